/*
 * Shows record-store usage (size, record count, free space) and runtime memory, and offers three
 * commands: go back, open the file browser, or compact the store. Compacting copies every record
 * of MailMan.recordStore into a new store and points the shared static reference at the copy.
 * Afterwards the old store is closed and deleted, or on error the unfinished new one.
 * pruneRecordStores runs from MailMan at startup. attach must run before show, because it sets the
 * display.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// форма информации, также имеет функции копирования содержимого хранилища
// это позволяет компактить хранилище
class StorageInfoForm extends Form implements Navigator, CommandListener
{
  /**
   * Shown again when the back command (priority 1) is chosen.
   */
  private Navigator parent;
  private Display display;

  public boolean handleResult(int code, MailItem item)
  {
    return false;
  }

  public boolean isBusy()
  {
    return false;
  }

  public StorageInfoForm(String title)
  {
    super(title);
    // commandAction tells commands apart only by priority: 1 goes back, 10 opens the file browser,
    // 100 compacts. Any priority changed here must also change there.
    addCommand(new Command(MailMan.localize("mi00"),
                           Command.BACK, 1));
    addCommand(new Command(MailMan.localize("tl05"),
                           Command.SCREEN, 10));
    addCommand(new Command(MailMan.localize("tl00"), // Компактить
                           Command.SCREEN, 100));
    // Placeholder at index 0, which refreshInfo deletes and replaces on every call.
    append("");
    refreshInfo();
  }

  // оставляет только самое новое хранилище
  static void pruneRecordStores(String[] recordStores)
      throws Throwable
  {
    // пытаемся найти самый новый рикордстор
    int ver = -1, pos = -1;

    // Each store is opened only to read its version. The strict comparison keeps the first of
    // equal versions: versions 3, 7, 7 give pos 1.
    for (int i = 0; i < recordStores.length; i++)
    {
      RecordStore rs = RecordStore.openRecordStore(recordStores[i], false);

      if (rs.getVersion() > ver)
      {
        ver = rs.getVersion();
        pos = i;
      }

      rs.closeRecordStore();
    }

    // удаляем все рикордсторы кроме самого нового
    for (int i = 0; i < recordStores.length; i++)
    {
      if (i != pos)
      {
        RecordStore.deleteRecordStore(recordStores[i]);
      }
    }

    // The caller opens stores[0], so the newest name is moved there; when pos is 0 it is already
    // in place.
    if (pos > 0)
    {
      recordStores[0] = recordStores[pos];
    }
  }

  public void show()
  {
    display.setCurrent(this);
    this.setCommandListener(this);
  }

  public void attach(Display display, Navigator parent)
  {
    this.display = display;
    this.parent = parent;
    show();
  }

  public void commandAction(Command command, Displayable displayable)
  {
    int priority = command.getPriority();

    if (priority == 1)
    {
      parent.show();
    }
    else
    {
      if (priority == 10)
      {
        (FileBrowser.getInstance()).open(this,
            1, 1, false, display);
        return;

      }
      else if (priority == 100)
      {
        // Both caches are cleared before the store is swapped.
        ItemList.cache = null;
        Settings.cache = null;

        // компактим хранилище: копируем записи в новое хранилище
        String message = "\nError!";
        String rsname = null;
        RecordStore store = null;

        try
        {
          String name = MailMan.recordStore.getName();
          // The new store is named by the current time in milliseconds.
          rsname = "" + System.currentTimeMillis();
          RecordStore newStore = RecordStore.openRecordStore(rsname, true);
          // store names the store that the cleanup below closes: the new one until the copy
          // finishes.
          store = newStore;

          // пытаемся перенести элементы
          RecordEnumeration re = MailMan.recordStore.enumerateRecords(null, null, false);

          while (re.hasNextElement())
          {
            byte[] data = MailMan.recordStore.getRecord(re.nextRecordId());
            newStore.addRecord(data, 0, data.length);
          }

          re.destroy();

          // After a full copy the roles swap, so the cleanup closes and deletes the old store
          // under its old name, while MailMan.recordStore now refers to the copy.
          store = MailMan.recordStore;
          MailMan.recordStore = newStore;
          rsname = name;
          message = "\nOK!";
          refreshInfo();
        }
        catch (Throwable err)
        {
        }

        // закрываем и удаляем старое хранилище,
        // а при ошибке - недоделанное новое
        try
        {
          // If opening the new store failed, store is null and the exception is swallowed here.
          store.closeRecordStore();
        }
        catch (Exception err)
        {
        }

        try
        {
          RecordStore.deleteRecordStore(rsname);
        }
        catch (Exception err)
        {
        }

        Alert msg = new Alert(MailMan.localize("df00"),
                              message, null, null);

        msg.setTimeout(15000);
        display.setCurrent(msg);
      }
    }
  }

  void refreshInfo()
  {
    long recordCount = 0;
    long allocatedSpace = 0;
    long freeSpace = 0;

    String extra = "";

    try
    {
      recordCount = MailMan.recordStore.getNumRecords();
      allocatedSpace = MailMan.recordStore.getSize();
      freeSpace = MailMan.recordStore.getSizeAvailable();

      extra = "\n" +
          MailMan.localize("tl01") +
          ":\n" + allocatedSpace + "\n" +
          MailMan.localize("tl02") +
          ":\n" + recordCount + "\n" +
          MailMan.localize("tl03") +
          ":\n" + freeSpace;
    }
    catch (Throwable err)
    {
    }

    // используем объем памяти.

    Runtime runTime = Runtime.getRuntime();

    long tm = runTime.totalMemory();

    // Free memory is read after a garbage collection, total memory before it.
    System.gc();
    long fr = runTime.freeMemory();

    // Deleting item 0 before the append keeps the form at a single text item.
    delete(0);

    append("POP3/SMTP " +

           MailMan.localize("ww00") +

           "\n" +

           "(c)Example Author\nVer: 2.0\n" +

           "http://mailclient.example\n" +

           MailMan.localize("tl04") +
           ":\n" +
           tm + "\n" +
           MailMan.localize("tl03") +
           ":\n" + fr + extra);
  }
}
