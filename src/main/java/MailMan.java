import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Root screen of the program and the holder of shared state. Other screens reach the display,
 * record store, language pack and config through these statics, and return here through show().
 */
public class MailMan extends MIDlet implements CommandListener, Navigator
{
  static Display display;

  List mainList;
  Command exitCommand;
  int inboxIndex;     // входящие
  int sentIndex;      // отправленные
  int accountsIndex;  // учётные записи
  int addressBookIndex; // адресная книга
  int storageIndex;   // место хранилища
  int draftsIndex;    // черновики
  int settingsIndex;

  static RecordStore recordStore = null; // хранилище
  static MailMan instance = null; // ссылка на текущий обьект
  static int midpVersion = 1; // версия MIDP

  // простой кэш картинок
  static Hashtable imageCache = new Hashtable(30);

  static int charsetCode = -1; // кодировка локализации

  static byte[] langPack = null; // текущий языковой пакет

  // конфигурация (mm.conf)
  static byte[] config = null;

  // месяцы для даты
  final static String[] monthNames =
      {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

  // конструктор и инициализация
  public MailMan()
  {
    // The display is set here, before startApp, so showDialog and showError work from the first
    // screen.
    display = Display.getDisplay(this);

    // если свойство fastload не задано, заранее загружаем классы
    if (getAppProperty("fastload") == null)
    {
      // Building one object of each class makes it load now. Any failure is ignored so startup
      // still goes on. Setting the "fastload" application property skips this step.
      try
      {
        // предзагрузим классы
        // (игнорируем все ошибки, чтобы не нарушить работу программы)
        new MailMessage();
        new AccountLogin();
        new FolderList();
        new ItemList(-1);
        new MailSender();
        new MailAccount();
      }
      catch (Throwable err)
      {
      }
    }

    // The major version is read from the profile text, so "MIDP-2.0" gives 2. If there is no dot
    // after position 5, midpVersion stays 1.
    String profiles = System.getProperty("microedition.profiles");
    int point;
    if (profiles.regionMatches(true, 0, "MIDP-", 0, 5) &&
        (point = profiles.indexOf(".", 5)) > 5)
    {
      midpVersion = Integer.parseInt(
          profiles.substring(5, point));
    }
  }

  // проверяет валидность мейл-адреса
  static boolean isValidAddress(String addr)
  {
    // A null address counts as valid, and so does an empty one (see the length check at the end).
    if (addr == null)
    {
      return true;
    }

    int atPos = -1;
    int length = addr.length();

    for (int i = 0; i < length; i++)
    {
      char curChar = addr.charAt(i);
      // Any character above 0xFF rejects the address; the checks below only look at the low byte.
      int hiChar = (curChar & 0xff00);
      curChar = (char)(curChar & 0x00ff);

      // non-ascii chars (so we will filter out russian chars too)
      if (hiChar != 0)
      {
        return false;
      }

      // ASCII symbols
      // (also filter out whitespace)
      if (curChar <= ' ' || curChar >= 127)
      {
        return false;
      }

      // запрещённые символы : ; < >
      if ((curChar >= ':' && curChar <= '<') ||
          curChar == '>')
      {
        return false;
      }

      if (curChar == '(' || curChar == ')' ||
          curChar == ',' || curChar == '"' ||
          curChar == '\\')
      {
        return false;
      }

      if (atPos == -1 && (curChar == '[' || curChar == ']'))
      {
        return false;
      }

      if (curChar == '@')
      {
        // atPos keeps the last '@' found, so "a@b@c" is judged by the '@' at index 3.
        atPos = i;
      }
    }

    // The last '@' must be neither the first nor the last character: "a@b" is true, "@b" and "a@"
    // are false.
    if ((atPos > 0 && atPos < length - 1) || length == 0)
    {
      return true;
    }

    return false;
  }

  // заменяет переданную строку локализованной строкой
  static String localize(String in)
  {
    // A key missing from the language pack comes back unchanged, so the screen shows the key. If
    // langPack and config are the same array, for example both null, the result is null instead.
    return decodeText(in, langPack);
  }

  // декодирует текст с использованием кодировки указанного языкового пакета
  static String decodeText(String text, byte[] langData)
  {
    // Any failure, including a null langData, falls through to the fallback below.
    try
    {
      byte[] textBytes = text.getBytes();
      int[] tagPos = new int[2];

      // tagPos receives the byte offset and byte length of the value stored under this key.
      if (Charset.findTag(langData, 0,
                    langData.length, textBytes, tagPos))
      {
        int tagStart = tagPos[0];
        int length = tagPos[1];
        char[] mbChars;

        if (length > 0 &&
            (mbChars = new char[length]) != null)
        {
          // A negative result means decoding failed, and the fallback below is used.
          if ((length = Charset.decode(
              langData, tagStart, length, mbChars,
              0, charsetCode)) >= 0)
          {
            return new String(mbChars, 0, length);
          }
        }
      }
    }
    catch (Throwable err)
    {
    }

    // для конфигурации ненайденная строка даёт null
    if (langData == config)
    {
      // Config lookups return null when the key is missing, so callers can tell it is absent.
      // Language lookups return the key itself.
      return null;
    }
    else
    {
      return text;
    }
  }
  //------------------------------------------------------

  // приостанавливаем программу
  protected void pauseApp()
  {
    notifyPaused();
  }

  // загружает пиктограмму (используя внутренний кэш)
  static Image loadIcon(String name)
  {
    // Only successful loads are cached, so a missing icon is tried again on every call and gives
    // null each time.
    Image im = (Image)imageCache.get(name);

    if (im != null)
    {
      return im;
    }

    try
    {
      im = Image.createImage("/res/" + name);

      if (im != null)
      {
        imageCache.put(name, im);
      }

      return im;
    }
    catch (Throwable err)
    {
      return null;
    }
  }

  // показать диалоговое окно
  static void showDialog(CommandListener listener, String msg, int button1Index, int button2Index)
  {
    // The two commands carry priorities chosen by the caller; the listener tells them apart by
    // priority. Button 1 is a SCREEN command and button 2 is a BACK command.
    Form dlg = new Form(localize("d00"));

    if (msg == null)
    {
      msg = localize("d09");
    }

    dlg.append(new StringItem(null, msg));
    dlg.addCommand(new Command(localize("d01"), Command.SCREEN, button1Index));
    dlg.addCommand(new Command(localize("d02"), Command.BACK, button2Index));

    display.setCurrent(dlg);
    dlg.setCommandListener(listener);
  }

  // основная процедура
  public static void main(String[] args)
  {
    // просто запускаем обьект обработки событий
    new MailMan().startApp();
  }

  // форматирует дату
  static String formatDate(long theTime)
  {
    // пишем дату в формате RFC-822
    Calendar calendar = Calendar.getInstance();
    // The Calendar and the zone suffix use the default zone. Day, hour, minute and second are
    // zero-padded; the year is not. For example, day 5, month index 2, 9:07:03 at UTC+4
    // gives "05 Mar <year> 09:07:03 +0400".
    calendar.setTime(new Date(theTime));
    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    int month = calendar.get(Calendar.MONTH);
    int year = calendar.get(Calendar.YEAR);
    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    int seconds = calendar.get(Calendar.SECOND);
    int zone = calendar.getTimeZone().getOffset(1, year, month, dayOfMonth,
        calendar.get(Calendar.DAY_OF_WEEK), ((hours * 60 + minutes) * 60 + seconds) * 1000) / 60000;

    return (dayOfMonth < 10 ? "0" : "") + dayOfMonth + " " + monthNames[month] +
        " " + year + " " + (hours < 10 ? "0" : "") + hours + ":" +
        (minutes < 10 ? "0" : "") + minutes + ":" +
        (seconds < 10 ? "0" : "") + seconds + (zone < 0 ? " -" : " +") +
        ("" + (10000 + Math.abs(zone) / 60 * 100 + Math.abs(zone) % 60)).substring(1);
  }

  // уничтожаем апплет
  protected void destroyApp(boolean unconditional)
  {
    // закрываем хранилище, если нужно
    if (recordStore != null)
    {
      try
      {
        // A close error is ignored so that notifyDestroyed always runs.
        recordStore.closeRecordStore();
      }
      catch (Exception err)
      {
      }
    }

    notifyDestroyed();
  }

  // показать главное меню
  public void show()
  {
    display.setCurrent(mainList);
    mainList.setCommandListener(this);
  }

  /**
   * As the root screen, attach does nothing, and handleResult and isBusy always return false.
   */
  public void attach(Display display, Navigator navigator)
  {
    // nothing to do
  }

  public boolean handleResult(int code, MailItem item)
  {
    return false;
  }

  public boolean isBusy()
  {
    return false;
  }

  // программа запущена
  protected void startApp()
  {
    // startApp can be called again after pauseApp. This guard makes the setup below run only once.
    if (instance != null)
    {
      return;
    }

    instance = this;

    // config must load before langPack, because the pack's file name is read from the "langpack"
    // key of config.
    config = readResource("mm.conf");
    langPack = readResource(decodeText("langpack", config));
    // charsetCode is set to 0 first so that the "charset" lookup itself decodes with code 0 and
    // not -1.
    charsetCode = 0;
    charsetCode = Charset.getCharsetCode(localize("charset"));
    inboxIndex = sentIndex = addressBookIndex =
        accountsIndex = settingsIndex = -1;

    int count = 0;

    // открываем хранилище, не более 3 попыток
    while (true)
    {
      try
      {
        // With several stores, pruning leaves the newest at stores[0]. With none, listRecordStores
        // gives null and a new "binary" store is created. At most 3 attempts are made; after that
        // recordStore stays null.
        String[] stores = RecordStore.listRecordStores();
        if (stores != null && stores.length > 1)
        {
          // несколько хранилищ: оставляем только самое новое
          StorageInfoForm.pruneRecordStores(stores);
        }

        // Creation is allowed only when no store exists yet.
        recordStore = RecordStore.openRecordStore((stores == null ? "binary" : stores[0]),
                                                  stores == null);
        break;
      }
      catch (Throwable err)
      {
        if (++count >= 3)
        {
          break;
        }
      }
    }

    if (recordStore == null)
    {
      notifyDestroyed();
      return;
    }

    Settings settings = new Settings();

    // подключаем файловую систему
    boolean fileSystemAttached = AttachmentStream.
                                 initFileSystem(settings);

    // создаёт главное меню
    mainList = new List(localize("mm00"), List.IMPLICIT);

    // If the "btnExit" setting is nonzero, Exit becomes a BACK command; otherwise it is a SCREEN
    // command.
    mainList.addCommand(exitCommand = new Command(localize("mm99"), // выход
        ((Settings.getInt("btnExit", 0) != 0) ? Command.BACK : Command.SCREEN), 0));

    // Icons are shown only when "showMIcon" is 1, which is also the default.
    boolean showIcons = (Settings.getInt("showMIcon", 1) == 1);

    // commandAction compares the selection against the indexes returned here. The order of these
    // appends is the order of the menu.
    inboxIndex = mainList.append(localize("mm01"), // входящие
                                 (showIcons ? loadIcon("1.png") : null));
    sentIndex = mainList.append(localize("mm02"), // отправленные
                                 (showIcons ? loadIcon("2.png") : null));
    draftsIndex = mainList.append(localize("mm03"), // черновики
                                 (showIcons ? loadIcon("3.png") : null));
    addressBookIndex = mainList.append(localize("mm04"), // адресная книга
                                 (showIcons ? loadIcon("4.png") : null));
    accountsIndex = mainList.append(localize("mm05"), // учётные записи
                                 (showIcons ? loadIcon("5.png") : null));
    settingsIndex = mainList.append(localize("mm06"), // Настройки
                                 (showIcons ? loadIcon("6.png") : null));
    storageIndex = mainList.append(localize("mm07"), // Память
                                 (showIcons ? loadIcon("7.png") : null));
    show();

    // The alert comes after show(), so when it closes the display returns to the main menu.
    if (!fileSystemAttached)
    {
      showError("FileSystem failed!");
    }
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (command == exitCommand)
    {
      destroyApp(false);
      return;
    }

    // The list is IMPLICIT, so a selection arrives as SELECT_COMMAND. Errors while opening a
    // screen are ignored and the menu stays.
    if (command == List.SELECT_COMMAND)
    {
      try
      {
        int sel = mainList.getSelectedIndex();

        if (sel < 0)
        {
          return;
        }

        if (sel == inboxIndex)
        {
          new FolderList(localize("mm01"), 1).attach(display, this);
        }
        else if (sel == draftsIndex)
        {
          new FolderList(localize("mm03"), 4).attach(display, this);
        }
        else if (sel == sentIndex)
        {
          new FolderList(localize("mm02"), 2).attach(display, this);
        }
        else if (sel == accountsIndex)
        {
          new FolderList(localize("mm05"), 263).attach(display, this);
        }
        else if (sel == settingsIndex)
        {
          Settings.getInstance().attach(display, this);
        }
        else if (sel == addressBookIndex)
        {
          new FolderList(localize("mm04"), 262).attach(display, this);
        }
        else if (sel == storageIndex)
        {
          // показываем объем хранилища, также позволяет скомпактить хранилище
          (new StorageInfoForm(localize("mm07"))).attach(display, this);
        }
      }
      catch (Throwable err)
      {
      }
    }
  }

  // показать ошибку
  static void showError(String err)
  {
    // A null message is replaced by the localized "e00" text. The alert stays for 15000 ms.
    if (err == null)
    {
      err = localize("e00");
    }

    Alert alert = new Alert("Error!", err, null, AlertType.ERROR);
    alert.setTimeout(15000);

    display.setCurrent(alert);
  }


  // загружает класс по имени, зашифрованному в конфигурации;
  // возвращает сам класс или его новый экземпляр
  static Object createInstance(String name, boolean asClass)
  {
    // The class name is looked up in config by key and trimmed. A missing key, a missing class or
    // a failed construction returns null. asClass true returns the Class itself; otherwise a new
    // instance is made with the no-argument constructor.
    try
    {
      // декодируем имя класса
      Class classObj = Class.forName(decodeText(name, config).trim());

      // нужно просто выбрать и создать обьект класса?
      if (!asClass)
      {
        return classObj.newInstance();
      }
      else
      {
        return classObj;
      }
    }
    catch (Throwable err)
    {
      return null;
    }
  }

  // читает файл из пакета
  byte[] readResource(String filename)
  {
    // A missing resource or any read error returns null. The stream is closed on both paths.
    InputStream istream = null;

    try
    {
      // открываем файл
      istream = getClass().getResourceAsStream("/res/" + filename);
      // available() and one read may give less than the whole file, so read up to the end
      ByteBuffer mmdata = new ByteBuffer(istream.available());
      byte[] chunk = new byte[512];
      int got;
      // читаем данные в массив
      while ((got = istream.read(chunk)) > 0)
      {
        mmdata.write(chunk, 0, got);
      }
      // закрываем обьект ресурса
      istream.close();
      return mmdata.toByteArray();
    }
    catch (Throwable err)
    {
      try
      {
        if (istream != null)
        {
          istream.close();
        }
      }
      catch (Throwable err2)
      {
      }

      return null;
    }
  }
  //------------------------------------------------------
}
