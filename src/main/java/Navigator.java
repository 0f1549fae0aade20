import javax.microedition.lcdui.Display;

// экран программы: показывается, подключается к родителю и принимает результат дочернего экрана
interface Navigator
{
  /**
   * Makes this screen current again.
   */
  void show();

  /**
   * Shows this screen on display; from is the screen that gets the result.
   */
  void attach(Display display, Navigator from);

  /**
   * A child screen hands back its item; true when it was taken.
   */
  boolean handleResult(int how, MailItem item);
}
