/*
 * Shows folder listings as an IMPLICIT List and lets the user walk folders, jump to up to ten
 * configured root paths, delete files, and pick a file or folder. open stores the caller's
 * listener and result codes, navigate builds and shows each listing, and commandAction routes
 * commands by priority into navigate or back to the caller. The shared instance keeps currentPath
 * between openings.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

//! file and path selector (returns full path)

class FileBrowser implements CommandListener {
 public FileBrowser() {
  instance = this;
  if (Settings.getInt("showFIcon", 1) == 1) {
   backIcon = MailMan.loadIcon("back.png");
   folderIcon = MailMan.loadIcon("folder.png");
   fileIcon = MailMan.loadIcon("file.png");
  } else backIcon = folderIcon = fileIcon = null;
   
  rootPaths = new String[10];
  // Reads settings path0 to path9. An empty path0 leaves slot 0 null and reading goes on, but any
  // later empty entry ends the loop, so path0 "a:/" with an empty path1 yields just a:\ in slot 0.
  for (int t = 0; ; ) {
   rootPaths[t] = null;
   String p = Settings.getString("path" + t, t == 0 ? "a:\\" : "").replace('/', '\\');
   if (p == null || (p = p.trim()).length() <= 0) {
    if (t > 0) break;
   } else {
    // check if path ends with backslash
    if (p.charAt(p.length() - 1) != '\\') p += '\\';
    if (t == 0) currentPath = p;
    rootPaths[t] = p;
   }
   if (++t >= 10) break;
  }
 } // construct

 static FileBrowser getInstance() {
  if (instance == null)
   instance = new FileBrowser();
  return instance;
 } // getInstance

 static FileBrowser instance = null;
 Display display;
 CommandListener callback;
 public  String currentPath ="", selectedFile;
 List list;
 int okPriority, cancelPriority; // return codes
 boolean folderMode;
 String[] rootPaths;
 Image backIcon;
 Image folderIcon;
 Image fileIcon;
 /**
  * Priorities 20 to 29 pick rootPaths[0..9]; 12 reloads currentPath and cannot clash with the
  * priorities 0 to 4 handled in commandAction.
  */
 private static final int
  NAV_ROOT     = 20,
  NAV_ROOT_LAST= 29,
  NAV_REFRESH  = 12;

 /**
  * Call this before any other use, since navigate needs display and callback.
  */
 public void open(CommandListener notify, int okCode, int cancelCode,
  boolean selectFolders, Display display) {
  this.okPriority = okCode;
  this.cancelPriority = cancelCode;
  this.callback = notify;
  this.display = display;
  folderMode = selectFolders;
  navigate(NAV_REFRESH);
 }

 public void commandAction(Command command, Displayable unused) {
  if (command == null) return;
  // Priority is the command's identifier: 0 is the folder-mode OK, 1 back, 2 the delete request,
  // and 3 and 4 the codes given to the dialog.
  int type = command.getPriority();
  if (command == List.SELECT_COMMAND)
   navigate(0);
  else if (type < NAV_ROOT || type > NAV_ROOT_LAST) {
   if (type == 1 || type == 0) {
    // return to the caller with the matching code:
    callback.commandAction(new Command("", Command.SCREEN,
     type == 1 ? okPriority : cancelPriority), null);
   } else if (type == 2 || type == 3) {
    // delete request or its confirmation:
    int n = list.getSelectedIndex();
    if (n < 0) return;
    String name = list.getString(n);
    if (n == 0 && name.equals("..")) return; // can't delete parent
    if (name.endsWith("\\")) return; // can't delete folders this way
    if (type == 2) // delete
     MailMan.showDialog(this, MailMan.localize("d08") + '\n' + name + '?',
      3, 4);
    else { // deletion confirmed
     AttachmentStream.delete(currentPath + name);
     type = 4;
    }
   }
  } else navigate(type); // select root path
  // A confirmed delete, or any command of priority 4, rebuilds the listing.
  if (type == 4) navigate(NAV_REFRESH); // refresh current path
 }

 void navigate(int screenType) {
  try {
   String newPath;
   if (screenType == NAV_REFRESH) newPath = currentPath;
   else if (screenType >= NAV_ROOT && screenType <= NAV_ROOT_LAST)
    newPath = rootPaths[screenType - NAV_ROOT];
   else {
    int n = list.getSelectedIndex();
    if (n < 0) return;
    String selection = list.getString(n);
    // The parent of a:\docs\mail\ is a:\docs\ and the parent of a:\docs\ is a:\. With no earlier
    // backslash the path is cut after the drive colon.
    if (n == 0 && selection.equals("..")) {
     n = currentPath.lastIndexOf('\\', currentPath.length() - 2);
     // parent path, if not from root
     if (n < 0) n = currentPath.lastIndexOf(':');
     if (n <= 0) return;
     newPath = currentPath.substring(0, n + 1);
    } else {
     // get selection and use as new path
     newPath = currentPath + list.getString(n);
     // A selection without a trailing backslash is a file: it goes into selectedFile and the
     // caller gets cancelPriority.
     if (!newPath.endsWith("\\")) {
      selectedFile = newPath;
      callback.commandAction(new Command("", Command.SCREEN,
       cancelPriority),null);
      return;
     }
    }
   }

   int n = newPath.length();
   if (n > 0 && !newPath.endsWith("\\")) newPath += '\\';
   String[] fList = AttachmentStream.listFiles(newPath);
   // Assigned only after listFiles returns, so a failed listing keeps the previous path.
   currentPath = newPath;

   n = fList != null ? fList.length : 0;
   List newList = new List(currentPath, List.IMPLICIT);
   if (currentPath.lastIndexOf('\\', currentPath.length() - 2) >= 0)
    newList.append("..", backIcon);
   // Folders go first and are nulled in fList, so the second pass appends only files, and only
   // outside folder mode.
   for (int t = 0; t < n; ++t) {
    if (fList[t].endsWith("\\")) {
     newList.append(fList[t], folderIcon);
     fList[t] = null;
    }
   }
   if (!folderMode) {
    for (int t = 0; t < n; ++t) {
     if (fList[t] != null) newList.append(fList[t], fileIcon);
    }
   }

   if (folderMode)
    newList.addCommand(new Command(MailMan.localize("ex00"), Command.OK, 0));
   else
    newList.addCommand(new Command(MailMan.localize("ex01"), Command.SCREEN, 2));
   newList.addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 1));
   for (int t = 0; ; ) {
    if (rootPaths[t] != null)
     newList.addCommand(new Command(rootPaths[t], Command.SCREEN, NAV_ROOT + t));
    if (++t >= 10) break;
   }
   newList.setCommandListener(this); // must be active for next calls
   list = newList;
   display.setCurrent(list);
  } catch (Throwable ex) {
   MailMan.showError("Error!\n" + ex.getMessage());
  }
 } // navigate
} // class FileBrowser
