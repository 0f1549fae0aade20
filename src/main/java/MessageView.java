/*
 * Edits one outgoing message in a form. The constructor copies the message's fields, its
 * address-book contacts and two flag options into widgets, and save copies them back after
 * checking every address. Commands are told apart only by priority, so one handler serves both
 * this form's buttons and the file browser's replies. The address book is loaded once, and its
 * chain order must stay the row order of contacts, because the constructor and save both walk it
 * in step with the rows. After a successful save, the parent gets the message through handleResult
 * with the index given here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// форма письма из черновиков или отправленных
class MessageView extends Form implements Navigator, CommandListener {
    Display display;
    Navigator listener;
    OutgoingMessage message;
    int index;
    TextField to, cc, subject, body, attachment;
    ChoiceGroup contacts, options;
    // адресная книга в порядке строк contacts
    ItemList book = new ItemList(6);

    /**
     * Commands: 1 save, 2 back, 3 pick the attachment; FileBrowser answers with 4 (back) or 5
     * (a file picked).
     */
    MessageView(OutgoingMessage message, String title, int index) {
        super(title);
        this.message = message;
        this.index = index;
        append(to = new TextField(MailMan.localize("mv00"), message.to, 256, TextField.EMAILADDR));
        append(cc = new TextField(MailMan.localize("mv01"), message.cc, 512, 0));
        append(subject = new TextField(MailMan.localize("mv02"), message.subject, 256, 0));
        append(body = new TextField(MailMan.localize("mv03"), message.body, 4096, 0));
        append(contacts = new ChoiceGroup(MailMan.localize("mv04"), Choice.MULTIPLE));
        // A contact row is selected when its id appears anywhere in message.contactIds; a null
        // array selects none. The cast holds because folder 6 items are created as AccountLogin.
        for (MailItem item = book.head; item != null; item = item.next) {
            int n = contacts.append(item.getTitle(), null);
            for (int k = 0; message.contactIds != null && k < message.contactIds.length; ++k)
                if (message.contactIds[k] == ((AccountLogin)item).id) contacts.setSelectedIndex(n, true);
        }
        append(attachment = new TextField(MailMan.localize("mv05"), message.attachment, 256, 0));
        append(options = new ChoiceGroup(MailMan.localize("mv07"), Choice.MULTIPLE));
        options.append(MailMan.localize("mv08"), null);
        options.append(MailMan.localize("mv09"), null);
        // Row 0 mirrors FLAG_SELECTED and row 1 mirrors FLAG_TRANSLIT; save maps them back the
        // same way.
        options.setSelectedIndex(0, (message.flags & OutgoingMessage.FLAG_SELECTED) != 0);
        options.setSelectedIndex(1, (message.flags & OutgoingMessage.FLAG_TRANSLIT) != 0);
        // commandAction dispatches on the priorities 1, 2 and 3, not on the command objects.
        addCommand(new Command(MailMan.localize("fl07"), Command.OK, 1));
        addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 2));
        addCommand(new Command(MailMan.localize("mv06"), Command.SCREEN, 3));
    }

    /**
     * The listener is set on every show, so the form takes commands again when the file browser
     * returns to it.
     */
    public void show() {
        display.setCurrent(this);
        setCommandListener(this);
    }

    public void attach(Display display, Navigator from) {
        this.display = display;
        listener = from;
        show();
    }

    /**
     * Always false, because the file browser answers through commands 4 and 5 instead.
     */
    public boolean handleResult(int how, MailItem item) {
        return false;
    }

    public void commandAction(Command command, Displayable screen) {
        int it = command.getPriority();
        if (it == 2) {
            listener.show();
        } else if (it == 3) {
            FileBrowser.getInstance().open(this, 4, 5, false, display);
        } else if (it == 4 || it == 5) {
            // Priority 5 copies the browser's chosen path, for example a:\note.txt, into the
            // attachment field; 4 only comes back.
            if (it == 5) attachment.setString(FileBrowser.getInstance().selectedFile);
            show();
        } else if (it == 1 && save()) {
            listener.handleResult(index, message);
        }
    }

    /**
     * Checks To and each comma-separated Cc address and moves the form into the message; false
     * (after an error) when an address is refused.
     */
    boolean save() {
        Vector names = new Vector(), values = new Vector();
        String list = cc.getString();
        // A bad To skips the Cc loop entirely, since the loop runs only while bad is null.
        String bad = MailMan.isValidAddress(to.getString()) ? null : to.getString();
        for (int start = 0; bad == null && start < list.length(); ) {
            int end = list.indexOf(',', start);
            if (end < 0) end = list.length();
            String piece = list.substring(start, end).trim();
            start = end + 1;
            if (piece.length() == 0) continue;
            String[] address = Charset.parseAddress(piece);
            if (!MailMan.isValidAddress(address[1])) bad = piece;
            // Names and addresses are added in pairs, with a missing name added as "", so both
            // vectors keep the same length.
            names.addElement(address[0] != null ? address[0] : "");
            values.addElement(address[1]);
        }
        if (bad != null) {
            MailMan.showError(MailMan.localize("ae30") + "\n" + bad);
            return false;
        }
        // Fields are written only after every address has passed, so a refused save leaves the
        // message unchanged.
        message.to = to.getString();
        message.cc = list;
        message.subject = subject.getString();
        message.body = body.getString();
        message.attachment = attachment.getString();
        if (message.recipient == null) message.recipient = "";
        // Both vectors are stored only when at least one Cc piece was found; otherwise both become
        // null.
        message.ccNames = names.size() > 0 ? names : null;
        message.ccAddresses = names.size() > 0 ? values : null;
        // The first pass counts the selected rows to size the array. The second fills it by
        // walking book, where row i is the i-th item.
        int n = 0;
        for (int i = 0; i < contacts.size(); ++i)
            if (contacts.isSelected(i)) ++n;
        message.contactIds = n > 0 ? new long[n] : null;
        n = 0;
        int i = 0;
        for (MailItem item = book.head; item != null; item = item.next, ++i)
            if (contacts.isSelected(i)) message.contactIds[n++] = ((AccountLogin)item).id;
        message.flags &= ~(OutgoingMessage.FLAG_SELECTED | OutgoingMessage.FLAG_TRANSLIT);
        if (options.isSelected(0)) message.flags |= OutgoingMessage.FLAG_SELECTED;
        if (options.isSelected(1)) message.flags |= OutgoingMessage.FLAG_TRANSLIT;
        // Clearing the cached title makes getTitle rebuild it from the new subject, To and Cc.
        message.cachedTitle = null;
        return true;
    }
}
