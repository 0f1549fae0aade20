/*
 * Shows the items of one folder as a list and runs the folder's commands on the selected item.
 * Each show() reloads the folder into a fresh ItemList and rebuilds the rows in linked-list order,
 * so a row number passed to itemAt() finds the same item. Child screens are attached with this
 * list as their navigator and return edited items through handleResult(), which stores them and
 * redraws. Delete, mark and copy change the records and then redraw as well.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// экран одной папки: письма, адресная книга или учётные записи
class FolderList extends List implements CommandListener, Navigator {
    Display display;
    Navigator parent;
    ItemList items;
    // тип папки в младшем байте; 0x100 - не почтовая папка (262 адреса, 263 учётные записи)
    int type;

    /**
     * Leaves type at 0 and items unset until show() loads them.
     */
    FolderList() {
        super("", List.IMPLICIT);
    }

    /**
     * Commands are told apart by priority: 1 back, 2 open, 3 new, 4 delete, 5 mark, 6 receive,
     * 7 copy, 8 send. Each folder gets the ones that make sense for it.
     */
    FolderList(String title, int type) {
        super(title, List.IMPLICIT);
        this.type = type;
        // Only the low byte selects the stored folder; for example 263 & 0xFF loads folder 7.
        items = new ItemList(type & 0xFF);
        addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 1));
        addCommand(new Command(MailMan.localize("fl00"), Command.ITEM, 2));
        // New goes to folder 4 and the non-mail folders. Mark goes to folder 4 and the accounts
        // folder. Receive and copy go only to folder 1, and send only to folder 4.
        if (type == 4 || type > 0xFF)
            addCommand(new Command(MailMan.localize("fl01"), Command.SCREEN, 3));
        addCommand(new Command(MailMan.localize("fl02"), Command.ITEM, 4));
        if (type == 4 || type == 263)
            addCommand(new Command(MailMan.localize("fl03"), Command.ITEM, 5));
        if (type == 1) {
            addCommand(new Command(MailMan.localize("fl04"), Command.SCREEN, 6));
            addCommand(new Command(MailMan.localize("fl05"), Command.ITEM, 7));
        }
        if (type == 4)
            addCommand(new Command(MailMan.localize("fl06"), Command.SCREEN, 8));
    }

    // перечитывает папку (другой экран мог перенести элементы) и показывает её
    public void show() {
        items = new ItemList(type & 0xFF);
        deleteAll();
        for (MailItem item = items.head; item != null; item = item.next)
            append(item.getTitle(), item.getIcon());
        display.setCurrent(this);
        setCommandListener(this);
    }

    public void attach(Display display, Navigator from) {
        this.display = display;
        parent = from;
        show();
    }

    // сохраняет элемент, переданный дочерним экраном
    public boolean handleResult(int how, MailItem item) {
        // Returns whether addItem stored the item; the list is redrawn either way.
        boolean ok = add(item);
        show();
        return ok;
    }

    boolean add(MailItem item) {
        return items.addItem(item, true) != null;
    }

    /**
     * Deletes the item's record and unlinks it when item.removeFiles(how) allows; otherwise saves
     * it as changed (a message still on the server is only marked).
     */
    void remove(MailItem item, int how) {
        if (!item.removeFiles(how)) {
            add(item);
            return;
        }
        // A failed record delete is ignored, so the item still leaves the list.
        try {
            MailMan.recordStore.deleteRecord(item.slot);
        } catch (Throwable err) {
        }
        // The head is unlinked first; the loop then finds and relinks the predecessor anywhere in
        // the chain.
        if (items.head == item) items.head = item.next;
        for (MailItem prev = items.head; prev != null; prev = prev.next)
            if (prev.next == item) prev.next = item.next;
    }

    // элемент по номеру в списке
    MailItem itemAt(int index) {
        MailItem item = items.head;
        // A negative index, such as -1 from an empty list, returns head, which is then null, so
        // item commands do nothing.
        for (; item != null && index > 0; --index) item = item.next;
        return item;
    }

    public void commandAction(Command command, Displayable screen) {
        // The list's implicit select action counts as open (2).
        int it = command == List.SELECT_COMMAND ? 2 : command.getPriority();
        String title = getTitle();
        int index = getSelectedIndex();
        MailItem item = itemAt(index);
        try {
            if (it == 1) {
                parent.show();
            } else if (it == 3) {
                // Makes a new item of the folder's own kind, opened with index -1. An outgoing
                // message starts with all its text fields empty.
                item = ItemList.newItem(type & 0xFF);
                if (item instanceof OutgoingMessage) {
                    OutgoingMessage message = (OutgoingMessage)item;
                    message.to = message.recipient = message.cc = message.subject =
                        message.body = message.attachment = "";
                }
                item.createScreen(-1).attach(display, this);
            } else if (it == 6) {
                new MailSender(title, display, this, this, false, null, null).start();
            } else if (it == 8) {
                // Send passes the whole chain from items.head and a new list of folder 2.
                new MailSender(title, display, new FolderList(MailMan.localize("mm02"), 2),
                    this, true, items.head, null).start();
            } else if (item != null) {
                if (it == 2) {
                    item.createScreen(index).attach(display, this);
                    // Returns without show() so that the child screen stays current.
                    return;
                } else if (it == 4) {
                    remove(item, 0);
                } else if (it == 5) {
                    // Marking flips FLAG_SELECTED in folder 4 and bit 0x10 elsewhere; add() then
                    // saves the new flags.
                    item.flags ^= type == 4 ? OutgoingMessage.FLAG_SELECTED : 0x10;
                    add(item);
                } else if (it == 7) {
                    MailItem copy = item.copy();
                    // Copying and then removing with how 50 moves the item. If the copy can't be
                    // made or stored, the original stays and the list is not redrawn.
                    if (copy == null || !add(copy)) return;
                    remove(item, 50);
                }
                show();
            }
        } catch (Throwable err) {
            // A command that fails shows its message as an error and skips the redraw.
            MailMan.showError(err.getMessage());
        }
    }
}
