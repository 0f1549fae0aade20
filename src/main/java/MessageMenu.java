/*
 * Shows a received message's recipient, subject, sender and size in a Form. Its commands set
 * FLAG_WAIT_BODY or FLAG_PENDING and pass the message to the listener, or open the Charset screen.
 * Ticking the single checkbox opens an AccountLogin editor prefilled from the recipient address,
 * created with index -200, the code handleResult accepts. attach must run before show or
 * handleResult, since both use the display it stores.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

class MessageMenu extends Form implements CommandListener, Navigator, ItemStateListener {
    Display display;
    Navigator listener;
    int index;
    MailMessage message;
    ChoiceGroup selector;

    /**
     * Only code -200 is handled: the item is added to ItemList(6) and this form is shown again. It
     * returns false when addItem yields null or for any other code.
     */
    public boolean handleResult(int how, MailItem message) {
        if (how == -200) {
            MailItem added = new ItemList(6).
                addItem(message, true);
            if (added == null) return false;
            this.show();
            return true;
        }
        return false;
    }

    public MessageMenu(MailItem item, String title, int index) {
        super(title);
        message = (MailMessage)item;
        this.index = index;
        this.addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 100));
        // Commands 1 and 3 are offered only while the message has no body. commandAction uses each
        // command's priority as its identifier.
        if ((message.flags & MailMessage.FLAG_HAS_BODY) == 0) {
            this.addCommand(new Command(MailMan.localize("in08"), Command.SCREEN, 1));
            this.addCommand(new Command(MailMan.localize("in09"), Command.SCREEN, 3));
        }
        this.addCommand(new Command(MailMan.localize("in10"), Command.SCREEN, 2));

        // The detail items and the item listener exist only when the message is not deleted and
        // fileId is not -1. In every other case selector stays null.
        if ((message.flags & MailMessage.FLAG_DELETED) == 0 &&
            message.fileId != -1) {
            // Empty recipient, subject or sender text is shown as a single space.
            String recipient = message.getRecipient();
            this.append(applyLayout(new StringItem(MailMan.localize("in11"),
                recipient.length() > 0 ? recipient : " ")));
        this.append(applyLayout(selector = new ChoiceGroup("", Choice.MULTIPLE)));
        selector.insert(0, MailMan.localize("in12"), null);
        String subject = message.getSubject();
        this.append(applyLayout(new StringItem(MailMan.localize("in13"),
            subject.length() > 0 ? subject : " ")));
        String from = message.getSender();
        this.append(applyLayout(new StringItem(MailMan.localize("in14"),
            from.length() > 0 ? from : " ")));
            this.append(applyLayout(new StringItem(MailMan.localize("in15"),
                "" + message.totalLength + "b")));
            this.setItemStateListener(this);
        }
    }

    public void itemStateChanged(Item what) {
        // Fires only for the selector and only when its first choice is ticked. show clears it, so
        // each return to this form re-arms the checkbox.
        if (what == null || what != selector ||
            !selector.isSelected(0)) return;
        String[] addr = Charset.parseAddress(message.getRecipient());
        AccountLogin query = new AccountLogin();
        query.name = addr[0];
        query.email = addr[1];
        Navigator editor = query.createScreen(-200);
        if (editor != null)
            editor.attach(display, this);
    }

    Item applyLayout(Item item) {
        // setLayout exists only from MIDP 2, so on MIDP 1 items keep the default layout.
        if (MailMan.midpVersion > 1) item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }

    public void show() {
        if (selector != null) selector.setSelectedIndex(0, false);
        display.setCurrent(this);
        this.setCommandListener(this);
    }

    public void attach(Display display, Navigator from) {
        this.display = display;
        listener = from;
        this.show();
    }

    public void commandAction(Command command, Displayable screen) {
        // The back command has priority 100, which matches neither branch, so ok stays true and
        // control goes back to the listener.
        int it = command.getPriority();
        boolean ok = true;
        // Priorities 1 and 3 clear FLAG_DELETED, set FLAG_WAIT_BODY or FLAG_PENDING, and hand it to
        // the listener. Priority 2 opens the Charset screen and keeps this form as its return
        // target.
        if (it == 1 || it == 3) {
            message.flags &= ~MailMessage.FLAG_DELETED;
            message.flags |= it == 1 ? MailMessage.FLAG_WAIT_BODY : MailMessage.FLAG_PENDING;
            // If the listener rejects the message, this form stays current with the flags already
            // changed.
            ok = listener.handleResult(index, message);
        } else if (it == 2) {
            // Charset gets the message, 0 and 1 and returns to this form, so the early return
            // keeps the listener from being shown.
            new Charset(message, 0, 1).attach(display, this);
            return;
        }
        if (!ok) return;
        message = null;
        listener.show();
    }
}
