/*
 * Drives the folder screens the way a user would. Each test opens a folder from the main menu and
 * presses commands by priority. It then checks both the visible rows and the records that a fresh
 * ItemList reads back from the store. The helper next runs an action and polls the display until a
 * new screen of the wanted class is current, failing after about 5 seconds (250 tries of 20 ms).
 * The folder types used are 7 for mail accounts, 6 for the address book, 4 for saved drafts and 1
 * for the inbox; the POP3 test talks to a GreenMail server on the local host and deletes its
 * account record afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

// folder screens as MailMan opens them: accounts, address book, drafts, inbox
class FolderTest {
    // runs act and waits for a screen of that type other than the one current before
    static <T> T next(Class<T> type, Runnable act) {
        Displayable old = MailMan.display.getCurrent();
        act.run();
        for (int i = 0; i < 250; ++i) {
            Displayable now = MailMan.display.getCurrent();
            // Only the screen that was current just before act ran is excluded, so returning to an
            // earlier screen, such as the same folder list, counts.
            if (type.isInstance(now) && now != old) return type.cast(now);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        throw new AssertionError("no " + type.getName() + ", but " + MailMan.display.getCurrent());
    }

    // the folder of a main menu entry, opened from the main menu
    static FolderList open(String key) {
        return next(FolderList.class, () -> TestSupport.openMenu(key));
    }

    static void refused(Displayable form, String text) {
        // Priority 1 is the save command on these forms. A refusal must bring up an Alert, and its
        // text is compared.
        assertEquals(text, next(Alert.class, () -> TestSupport.press(form, 1)).getString());
    }

    // selects the row and presses the command of that priority
    static void pressOn(FolderList list, int row, int priority) {
        list.setSelectedIndex(row, true);
        TestSupport.press(list, priority);
    }

    @Test
    void accountsNewEditMarkDelete() {
        FolderList list = open("mm05");
        // Priority 3 on a folder list opens an editor for a new entry.
        AccountEditor ed = next(AccountEditor.class, () -> TestSupport.press(list, 3));
        ed.fields[0].setString("bob@");
        refused(ed, MailMan.localize("ae30"));
        // The refused account wrote no record to folder 7.
        assertNull(new ItemList(7).head);

        ed.fields[0].setString("ann@example.org");
        ed.fields[2].setString("ann");
        ed.fields[5].setString("1110");
        // An empty field 13 leads to the maxSize of 15872 asserted below.
        ed.fields[13].setString("");
        ed.auth.setSelectedIndex(3, true);
        ed.options.setSelectedIndex(0, false);
        ed.options.setSelectedIndex(5, true);
        // Saving returns to the very same list object, which now shows the account name in row 0.
        assertSame(list, next(FolderList.class, () -> TestSupport.press(ed, 1)));
        assertEquals("ann@example.org", list.getString(0));
        MailAccount a = (MailAccount)new ItemList(7).head;
        assertEquals("ann", a.login);
        assertEquals(1110, a.pop3Port);
        assertEquals(15872, a.maxSize);
        assertEquals(3, a.authType);
        assertFalse(a.fetchWhole);
        assertTrue(a.askLogin);
        // The stamp is set on the first save and must survive the later edit unchanged.
        long stamp = a.stamp;
        assertNotEquals(0, stamp);

        AccountEditor again = next(AccountEditor.class, () -> TestSupport.select(list, 0));
        assertEquals("ann", again.fields[2].getString());
        again.fields[1].setString("Ann");
        next(FolderList.class, () -> TestSupport.press(again, 1));
        a = (MailAccount)new ItemList(7).head;
        assertEquals("Ann", a.userName);
        assertEquals(stamp, a.stamp);
        // The edit rewrote the existing record in place instead of adding a second one, so folder
        // 7 still holds a single item.
        assertNull(a.next);

        pressOn(list, 0, 5);
        // Priority 5 adds the 0x10 bit to the flags, whose low 4 bits keep the folder type 7.
        assertEquals(0x10 | 7, new ItemList(7).head.flags);
        // Priority 4 deletes the row together with its record.
        pressOn(list, 0, 4);
        assertEquals(0, list.size());
        assertNull(new ItemList(7).head);
    }

    @Test
    void addressBookNewEditDelete() {
        FolderList list = open("mm04");
        // The address book may already hold contacts from other tests, so row counts are checked
        // relative to this start.
        int rows = list.size();
        AccountEditor ed = next(AccountEditor.class, () -> TestSupport.press(list, 3));
        ed.fields[0].setString("Carol");
        ed.fields[1].setString("bob@");
        refused(ed, MailMan.localize("ae30"));
        // A refused address adds no row.
        assertEquals(rows, list.size());
        ed.fields[1].setString("carol@example.org");
        next(FolderList.class, () -> TestSupport.press(ed, 1));
        assertEquals(rows + 1, list.size());
        int row = find(list, "Carol <carol@example.org>");

        AccountEditor again = next(AccountEditor.class, () -> TestSupport.select(list, row));
        assertEquals("Carol", again.fields[0].getString());
        again.fields[0].setString("Caro");
        // Priority 2 leaves without saving, so the row keeps the name Carol.
        next(FolderList.class, () -> TestSupport.press(again, 2));
        find(list, "Carol <carol@example.org>");
        AccountEditor third = next(AccountEditor.class, () -> TestSupport.select(list, row));
        third.fields[0].setString("Caro");
        next(FolderList.class, () -> TestSupport.press(third, 1));
        // Saving the rename keeps the contact in the same row.
        assertEquals(row, find(list, "Caro <carol@example.org>"));

        pressOn(list, row, 4);
        assertEquals(rows, list.size());
        // The deleted contact's record is gone from folder 6 as well.
        for (MailItem item = new ItemList(6).head; item != null; item = item.next)
            assertNotEquals("carol@example.org", ((AccountLogin)item).email);
    }

    static int find(Choice list, String text) {
        for (int i = 0; i < list.size(); ++i)
            if (list.getString(i).equals(text)) return i;
        throw new AssertionError(text + " not listed");
    }

    @Test
    void draftsWriteReopenMarkDelete() throws Throwable {
        AccountLogin dave = new AccountLogin();
        dave.name = "Dave";
        dave.email = "dave@example.org";
        TestSupport.start();
        // A contact is stored first so the message form lists it among its contacts, and the
        // 3-byte file gives the file browser something to pick.
        new ItemList(6).addItem(dave, true);
        AttachmentStream file = AttachmentStream.open("a:\\note.txt", MailItem.MODE_CREATE);
        file.write(new byte[] {1, 2, 3}, 0, 3);
        file.closeStreams();

        FolderList list = open("mm03");
        MessageView mv = next(MessageView.class, () -> TestSupport.press(list, 3));
        mv.to.setString("eve@example.org");
        mv.cc.setString("fred@example.org, bob@");
        // The error names the first bad Cc piece after a newline.
        refused(mv, MailMan.localize("ae30") + "\nbob@");
        mv.cc.setString("bob@example.org");
        mv.to.setString("bob@");
        refused(mv, MailMan.localize("ae30") + "\nbob@");
        // Neither refusal saved a draft to folder 4.
        assertNull(new ItemList(4).head);

        mv.to.setString("eve@example.org");
        mv.cc.setString("fred@example.org, gina@example.org");
        mv.subject.setString("Hello");
        mv.body.setString("Text");
        int contact = find(mv.contacts, dave.getTitle());
        mv.contacts.setSelectedIndex(contact, true);
        mv.options.setSelectedIndex(1, true);
        List files = next(List.class, () -> TestSupport.press(mv, 3));
        files.setSelectedIndex(find(files, "note.txt"), true);
        // Selecting the file returns to the message form with the file's path in the attachment
        // field.
        next(MessageView.class, () -> FileBrowser.getInstance().commandAction(List.SELECT_COMMAND, files));
        assertEquals("a:\\note.txt", mv.attachment.getString());
        next(FolderList.class, () -> TestSupport.press(mv, 1));
        // The row title is the subject, then the To address and the Cc text as typed, joined by
        // one comma inside brackets.
        assertEquals("Hello [eve@example.org,fred@example.org, gina@example.org]", list.getString(0));

        OutgoingMessage m = (OutgoingMessage)new ItemList(4).head;
        assertEquals("Text", m.body);
        // recipient was null in the new message, and save turns it into "".
        assertEquals("", m.recipient);
        assertEquals("[fred@example.org, gina@example.org]", m.ccAddresses.toString());
        assertEquals(2, m.ccNames.size());
        assertArrayEquals(new long[] {dave.id}, m.contactIds);
        // 4096 is FLAG_TRANSLIT, set from option row 1; FLAG_SELECTED stays clear because row 0
        // was not ticked.
        assertEquals(4096, m.flags & (4096 | OutgoingMessage.FLAG_SELECTED));

        // Reopening shows that every field, the contact and the options survive the trip through
        // the stored record.
        MessageView again = next(MessageView.class, () -> TestSupport.select(list, 0));
        assertEquals("eve@example.org", again.to.getString());
        assertEquals("fred@example.org, gina@example.org", again.cc.getString());
        assertEquals("Hello", again.subject.getString());
        assertEquals("Text", again.body.getString());
        assertEquals("a:\\note.txt", again.attachment.getString());
        assertTrue(again.contacts.isSelected(contact));
        assertTrue(again.options.isSelected(1));
        assertFalse(again.options.isSelected(0));
        next(FolderList.class, () -> TestSupport.press(again, 2));

        pressOn(list, 0, 5);
        // For a draft, priority 5 sets FLAG_SELECTED (0x100) and not the 0x10 bit it sets on
        // accounts.
        assertEquals(OutgoingMessage.FLAG_SELECTED, new ItemList(4).head.flags & 0x110);
        pressOn(list, 0, 4);
        assertEquals(0, list.size());
        assertNull(new ItemList(4).head);
    }

    // an inbox message as MailSender saves one: headers only
    static MailMessage received(String uidl, int flags) throws Throwable {
        TestSupport.start();
        Thread.sleep(5); // the file name is the time
        byte[] data = "To: hal@example.org\r\nSubject: Hi\r\n\r\n".getBytes();
        MailMessage m = new MailMessage();
        // This is a headers-only parse: body is false, and the body offset equals the data length.
        assertTrue(m.parseMessage(data.length, uidl, data, data.length, data.length, false, false));
        // The extra flags are OR-ed in before the message is written to folder 1.
        m.flags |= flags;
        new ItemList(1).addItem(m, true);
        return m;
    }

    static int row(FolderList list, String uidl) {
        for (int i = 0; i < list.size(); ++i)
            if (((MailMessage)list.itemAt(i)).uidl.equals(uidl)) return i;
        throw new AssertionError(uidl);
    }

    @Test
    void messageMenuAddsTheAddressToTheAddressBook() throws Throwable {
        received("menu", 0);
        FolderList list = open("mm01");
        MessageMenu menu = next(MessageMenu.class, () -> TestSupport.select(list, row(list, "menu")));
        menu.selector.setSelectedIndex(0, true);
        AccountEditor ed = next(AccountEditor.class, () -> menu.itemStateChanged(menu.selector));
        assertEquals("hal@example.org", ed.fields[1].getString());
        // Saving goes back to the message menu, not to the folder list.
        assertSame(menu, next(MessageMenu.class, () -> TestSupport.press(ed, 1)));
        MailItem item = new ItemList(6).head;
        while (item != null && !((AccountLogin)item).email.equals("hal@example.org")) item = item.next;
        assertNotNull(item);
    }

    @Test
    void deleteKeepsAMessageOnTheServerAndRemovesOthersWithTheirFiles() throws Throwable {
        MailMessage kept = received("kept", MailMessage.FLAG_SKIPPED);
        MailMessage gone = received("gone", 0);
        String hdr = AttachmentStream.getDirectory() + gone.fileId + ".hdr";
        assertTrue(AttachmentStream.exists(hdr));
        FolderList list = open("mm01");
        // FLAG_SKIPPED makes delete keep the record and set FLAG_DELETED on it, as checked at the
        // end; the other message loses both its record and its .hdr file.
        pressOn(list, row(list, "kept"), 4);
        pressOn(list, row(list, "gone"), 4);
        assertFalse(AttachmentStream.exists(hdr));
        int found = 0;
        for (MailItem item = new ItemList(1).head; item != null; item = item.next) {
            assertNotEquals(gone.slot, item.slot);
            if (item.slot == kept.slot) found = item.flags & MailMessage.FLAG_DELETED;
        }
        assertEquals(MailMessage.FLAG_DELETED, found);
    }

    @Test
    void receivePromptsForLoginAndPasswordThenGoesOn() throws Throwable {
        GreenMail mail = new GreenMail(ServerSetupTest.POP3);
        mail.start();
        mail.setUser("kim@example.org", "kim", "secret");
        MailAccount a = new MailAccount();
        a.accountName = "kim@example.org";
        a.pop3Host = "127.0.0.1";
        a.pop3Port = ServerSetupTest.POP3.getPort();
        a.askLogin = true;
        // 0x10 is the bit that priority 5 sets on an account in the first test.
        a.flags = 0x10;
        try {
            TestSupport.start();
            new ItemList(7).addItem(a, true);
            FolderList inbox = open("mm01");
            // Priority 6 in the inbox starts receiving. Because askLogin is set, an editor first
            // asks for the login and password.
            AccountEditor ed = next(AccountEditor.class, () -> TestSupport.press(inbox, 6));
            ed.fields[0].setString("kim");
            ed.fields[1].setString("secret");
            MailSender sender = next(MailSender.class, () -> TestSupport.press(ed, 1));
            assertEquals(0, sender.waitFlag);
            // The worker thread gets up to 10 seconds before the log is checked for the co18 text.
            sender.worker.join(10000);
            assertTrue(sender.log.toString().contains(MailMan.localize("co18")), sender.log.toString());
            // The login typed at the prompt is not written back, so the stored account still has
            // an empty login.
            assertEquals("", ((MailAccount)new ItemList(7).head).login);
        } finally {
            // The account record is deleted even when an assertion fails, so tests that expect
            // folder 7 to be empty are not affected.
            MailMan.recordStore.deleteRecord(a.slot);
            mail.stop();
        }
    }
}
