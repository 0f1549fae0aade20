/*
 * Keeps the program's settings as UTF-8 "key: value" text in one store record, whose leading int
 * carries type bits 3, and lets the user edit that text in a text box. load finds and caches the
 * record. getString and getInt read keys from that cache, and save writes the record and replaces
 * the cache. The screen refills itself from the cache each time it is shown, and getInstance hands
 * out one shared instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;

// настройки: одна запись хранилища (тип 3) с текстом "ключ: значение" в UTF-8, и экран их правки
class Settings extends TextBox implements Navigator, CommandListener
{
  /**
   * The settings record as stored: the int 3, then the text. Null until read, and again after
   * compacting, when slot changes.
   */
  static byte[] cache = null;
  /**
   * This is the record id of the settings record, or -1 when none exists yet, in which case save
   * adds a new record.
   */
  static int slot = -1;
  static Settings instance = null;

  Display display;
  Navigator parent;

  public Settings()
  {
    super(MailMan.localize("mm06"), "", 4096, TextField.ANY);
    instance = this;
    load();
    addCommand(new Command(MailMan.localize("fl07"), Command.SCREEN, 1));
    addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 2));
  }

  static Settings getInstance()
  {
    if (instance == null)
    {
      instance = new Settings();
    }
    return instance;
  }

  // читает запись настроек (пустой текст, если её нет)
  static byte[] load()
  {
    if (cache != null)
    {
      return cache;
    }
    // With no matching record, only the 4-byte header is cached. It reads as the int 3 and leaves
    // the text empty.
    cache = new byte[] {0, 0, 0, 3};
    slot = -1;
    try
    {
      RecordEnumeration re = MailMan.recordStore.enumerateRecords(null, null, false);
      while (re.hasNextElement())
      {
        int id = re.nextRecordId();
        byte[] data = MailMan.recordStore.getRecord(id);
        if (data.length >= 4 && (MailItem.readInt(data, 0) & 0x0F) == 3)
        {
          cache = data;
          slot = id;
          break;
        }
      }
      re.destroy();
    }
    catch (Throwable err)
    {
    }
    return cache;
  }

  // значение ключа или def, если его нет
  static String getString(String key, String def)
  {
    byte[] data = load();
    try
    {
      int[] pos = new int[2];
      // Only the text after the 4-byte header is searched; pos gets the value's offset and its
      // byte length. A char array of that length is enough, since UTF-8 (code 3) never yields more
      // chars than bytes.
      if (Charset.findTag(data, 4, data.length - 4, key.getBytes(), pos))
      {
        char[] chars = new char[pos[1]];
        int n = Charset.decode(data, pos[0], pos[1], chars, 0, 3);
        if (n >= 0)
        {
          return new String(chars, 0, n);
        }
      }
    }
    catch (Throwable err)
    {
    }
    return def;
  }

  static int getInt(String key, int def)
  {
    try
    {
      // A missing key gives "", which fails to parse, so def is returned; a non-numeric value also
      // returns def.
      return Integer.parseInt(getString(key, "").trim());
    }
    catch (Throwable err)
    {
      return def;
    }
  }

  // записывает текст настроек
  static boolean save(String text)
  {
    try
    {
      byte[] bytes = text.getBytes("UTF-8");
      byte[] data = new byte[bytes.length + 4];
      data[3] = 3;
      System.arraycopy(bytes, 0, data, 4, bytes.length);
      // Called so that slot is found even after the cache was dropped; without it, a second
      // settings record would be added.
      load();
      if (slot < 0)
      {
        slot = MailMan.recordStore.addRecord(data, 0, data.length);
      }
      else
      {
        MailMan.recordStore.setRecord(slot, data, 0, data.length);
      }
      // The cache is replaced only after the write has succeeded.
      cache = data;
      return true;
    }
    catch (Throwable err)
    {
      return false;
    }
  }

  public void show()
  {
    byte[] data = load();
    try
    {
      // Each show reloads the text from the cache, so edits left unsaved by Back are gone the next
      // time the screen opens.
      setString(new String(data, 4, data.length - 4, "UTF-8"));
    }
    catch (Throwable err)
    {
    }
    display.setCurrent(this);
    setCommandListener(this);
  }

  public void attach(Display display, Navigator from)
  {
    this.display = display;
    parent = from;
    show();
  }

  public boolean handleResult(int how, MailItem item)
  {
    return false;
  }

  // 1 - сохранить, 2 - назад
  public void commandAction(Command command, Displayable screen)
  {
    // A failed save keeps this screen up; Back and a successful save both return to the parent.
    if (command.getPriority() == 1 && !save(getString()))
    {
      MailMan.showError(null);
      return;
    }
    parent.show();
  }
}
