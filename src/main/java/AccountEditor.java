/*
 * Builds a form from a mail item, lets the user change it, and writes the values back on OK. The
 * constructor adds fields by mode and stores each text field in fields, in the order that save()
 * reads them. attach() remembers the display and the screen to return to. On OK, commandAction()
 * checks the address, calls save() and passes the item and its index to that screen's
 * handleResult(). Mode 3 instead stores the login and password and resumes callback.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// редактор учётной записи (и записи адресной книги)
class AccountEditor extends Form implements Navigator, CommandListener {
    /**
     * Used only in mode 3, where OK calls resumeDisplay(0), so it has to be set before OK is
     * pressed there.
     */
    MailSender callback;
    Display display;
    Navigator listener;
    MailItem account;
    /**
     * index is the item's place in the caller's list (FolderList passes -1 for a new item) and
     * goes back unchanged through handleResult(); count is the number of text fields added so far.
     */
    int index, mode, count;
    /**
     * Holds only the text fields, in creation order: 18 in mode 0 (0 account name through 17
     * signature) and 2 otherwise. The choice groups sit between them on the form but are not
     * stored here.
     */
    TextField[] fields;
    ChoiceGroup auth, options;

    /**
     * Mode 0 edits a MailAccount, 1 an AccountLogin (name and e-mail), 3 asks the login and
     * password of a MailAccount before a receive and resumes callback. Commands: 1 save (OK in
     * mode 3), 2 back.
     */
    AccountEditor(MailItem account, int index, int mode) {
        super(MailMan.localize(mode == 1 ? "mm04" : "mm05"));
        this.account = account;
        this.index = index;
        this.mode = mode;
        fields = new TextField[mode == 0 ? 18 : 2];
        if (mode == 1) {
            AccountLogin entry = (AccountLogin)account;
            field("ae31", entry.name, 0);
            field("ae00", entry.email, TextField.EMAILADDR);
        } else {
            MailAccount a = (MailAccount)account;
            // Mode 3 gets a single OK command and no Back, so the screen is left only through
            // callback.
            if (mode == 3) {
                setTitle(a.accountName);
                field("ae02", a.login, 0);
                field("ae03", a.password, TextField.PASSWORD);
                addCommand(new Command(MailMan.localize("ae32"), Command.OK, 1));
                return;
            }
            // порядок полей - как в save()
            field("ae00", a.accountName, TextField.EMAILADDR);
            field("ae01", a.userName, 0);
            field("ae02", a.login, 0);
            field("ae03", a.password, TextField.PASSWORD);
            field("ae04", a.pop3Host, 0);
            number("ae05", a.pop3Port);
            number("ae22", a.pop3SslPort);
            field("ae06", a.smtpHost, 0);
            number("ae07", a.smtpPort);
            number("ae23", a.smtpSslPort);
            append(auth = new ChoiceGroup(MailMan.localize("ae08"), Choice.EXCLUSIVE));
            // Keys ae09 to ae12 give four choices, so an authType outside 0..3 makes
            // setSelectedIndex throw IndexOutOfBoundsException.
            for (int i = 9; i <= 12; ++i) auth.append(MailMan.localize((i < 10 ? "ae0" : "ae") + i), null);
            auth.setSelectedIndex(a.authType, true);
            field("ae13", a.smtpLogin, 0);
            field("ae14", a.smtpPassword, TextField.PASSWORD);
            number("ae24", a.alwaysWholeBelow);
            number("ae25", a.maxSize);
            number("ae26", a.firstLines);
            number("ae27", a.syncLimit);
            number("ae29", a.chunkDelay);
            field("ae28", a.signature, 0);
            append(options = new ChoiceGroup(MailMan.localize("ae15"), Choice.MULTIPLE));
            // The order of these six flags, labelled ae16 to ae21, must match save(), which reads
            // them as options.isSelected(0..5).
            boolean[] on = {a.fetchWhole, a.keepOnServer, a.fetchFirstLines, a.pop3Ssl,
                a.smtpSsl, a.askLogin};
            for (int i = 0; i < on.length; ++i) {
                options.append(MailMan.localize("ae" + (16 + i)), null);
                options.setSelectedIndex(i, on[i]);
            }
        }
        addCommand(new Command(MailMan.localize("fl07"), Command.OK, 1));
        addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 2));
    }

    // добавляет поле в форму и в fields
    void field(String key, String text, int constraints) {
        // Each field holds up to 256 characters; count moves on so that the next field takes the
        // next slot in fields.
        append(fields[count++] = new TextField(MailMan.localize(key), text, 256, constraints));
    }

    void number(String key, int value) {
        field(key, "" + value, TextField.NUMERIC);
    }

    // число из поля или прежнее значение
    int number(int i, int old) {
        try {
            // For example " 995 " gives 995. Empty, non-numeric or out-of-int-range text keeps
            // old, so a cleared field leaves the setting unchanged.
            return Integer.parseInt(fields[i].getString().trim());
        } catch (Throwable err) {
            return old;
        }
    }

    String text(int i) {
        return fields[i].getString();
    }

    public void show() {
        display.setCurrent(this);
        setCommandListener(this);
    }

    public void attach(Display display, Navigator from) {
        this.display = display;
        listener = from;
        show();
    }

    public boolean handleResult(int how, MailItem item) {
        return false;
    }

    public void commandAction(Command command, Displayable screen) {
        // Priority 1 is the OK/save command. Back (priority 2) returns to the calling screen and
        // saves nothing.
        if (command.getPriority() != 1) {
            listener.show();
        } else if (mode == 3) {
            MailAccount a = (MailAccount)account;
            a.login = text(0);
            a.password = text(1);
            callback.resumeDisplay(0);
        } else if (!MailMan.isValidAddress(text(mode == 1 ? 1 : 0))) {
            MailMan.showError(MailMan.localize("ae30"));
        } else {
            save();
            // The caller gets the same item object, now changed, with the index it was opened
            // with; FolderList stores it and redraws its list.
            listener.handleResult(index, account);
        }
    }

    // переносит поля формы в запись
    void save() {
        if (mode == 1) {
            AccountLogin entry = (AccountLogin)account;
            entry.name = text(0);
            entry.email = text(1);
            return;
        }
        MailAccount a = (MailAccount)account;
        a.accountName = text(0);
        a.userName = text(1);
        a.login = text(2);
        a.password = text(3);
        a.pop3Host = text(4);
        a.pop3Port = number(5, a.pop3Port);
        a.pop3SslPort = number(6, a.pop3SslPort);
        a.smtpHost = text(7);
        a.smtpPort = number(8, a.smtpPort);
        a.smtpSslPort = number(9, a.smtpSslPort);
        a.smtpLogin = text(10);
        a.smtpPassword = text(11);
        a.alwaysWholeBelow = number(12, a.alwaysWholeBelow);
        a.maxSize = number(13, a.maxSize);
        a.firstLines = number(14, a.firstLines);
        a.syncLimit = number(15, a.syncLimit);
        a.chunkDelay = number(16, a.chunkDelay);
        a.signature = text(17);
        a.authType = auth.getSelectedIndex();
        a.fetchWhole = options.isSelected(0);
        a.keepOnServer = options.isSelected(1);
        a.fetchFirstLines = options.isSelected(2);
        a.pop3Ssl = options.isSelected(3);
        a.smtpSsl = options.isSelected(4);
        a.askLogin = options.isSelected(5);
        // stamp is set only when it is still 0, so later edits keep the first save time.
        if (a.stamp == 0) a.stamp = System.currentTimeMillis();
    }
}
