/*
 * Checks the storage layer on its own: items of each folder type read back from the record store,
 * the account filter, moving a draft to Sent, the settings text editor with defaults, compacting
 * into a new record store, the memory file system's open modes, the file browser, and starting
 * with no file system. Each test calls TestSupport.start() first. ItemList is re-created for every
 * check, so values are read from the store rather than from the object that was saved.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

class StoreTest {
    /**
     * Only the address and flags are set; in these tests 0x10 marks the account that the send
     * filter keeps.
     */
    static MailAccount account(String address, int flags) {
        MailAccount acc = new MailAccount();
        acc.accountName = address;
        acc.flags = flags;
        return acc;
    }

    static byte[] readFile(String name) throws Exception {
        // Sizes the buffer from getSize and reads it with one call, so the whole file is expected
        // back at once.
        AttachmentStream in = AttachmentStream.open(name, MailItem.MODE_READ);
        byte[] data = new byte[in.getSize()];
        in.read(data, 0, data.length);
        in.closeStreams();
        return data;
    }

    @Test
    void itemsOfEveryFolderAreReadBackFromTheStoreByType() throws Throwable {
        TestSupport.start();
        MailMessage received = new MailMessage();
        assertTrue(received.parseMessage(30, "uidl-1", "Subject: hi\r\n\r\nbody\r\n".getBytes(), 21, 13, true, false));
        new ItemList(1).addItem(received, true);
        OutgoingMessage draft = new OutgoingMessage();
        draft.to = draft.recipient = draft.cc = draft.body = draft.attachment = "";
        draft.subject = "draft";
        new ItemList(4).addItem(draft, true);
        AccountLogin contact = new AccountLogin();
        contact.email = "ann@example.org";
        new ItemList(6).addItem(contact, true);
        new ItemList(7).addItem(account("a@example.org", 0x10), true);
        new ItemList(7).addItem(account("b@example.org", 0), true);

        assertEquals("uidl-1", ((MailMessage)new ItemList(1).head).uidl);
        assertEquals("draft", ((OutgoingMessage)new ItemList(4).head).subject);
        // A contact is matched by id, since its assigned id is the only value to compare.
        assertEquals(contact.id, ((AccountLogin)new ItemList(6).head).id);
        ItemList accounts = new ItemList(7);
        // The low four bits of a stored account's flags are expected to equal its folder type, 7.
        assertEquals(7, accounts.head.flags & 0x0F);
        assertNull(new ItemList(2).head);

        // the send filter keeps only the marked account
        accounts.setFilter(0x10);
        for (MailItem item = accounts.head; item != null; item = item.next)
            assertEquals("a@example.org", item.getTitle());
        accounts = new ItemList(7);
        accounts.setFilter(0);
        // With filter 0 the unmarked account is kept too, so a second item follows the head.
        assertNotNull(accounts.head.next);

        // a draft that is written to Sent leaves Drafts
        OutgoingMessage stored = (OutgoingMessage)new ItemList(4).head;
        // Writing the stored draft into Sent returns the same object and removes it from Drafts.
        assertSame(stored, new ItemList(2).addItem(stored, true));
        assertNull(new ItemList(4).head);
        assertEquals("draft", ((OutgoingMessage)new ItemList(2).head).subject);
    }

    @Test
    void settingsAreEditedSavedAndReadWithDefaults() {
        TestSupport.start();
        // With no settings saved, the given default comes back for both integer and string keys.
        assertEquals(7, Settings.getInt("btnExit", 7));
        assertEquals("x", Settings.getString("melodyPath", "x"));
        TextBox box = (TextBox)TestSupport.openMenu("mm06");
        box.setString("btnExit: 1\nmelodyPath: a:\\m.mid\nshowFIcon: no");
        TestSupport.press(box, 1);
        assertSame(MailMan.instance.mainList, TestSupport.current());
        assertEquals(1, Settings.getInt("btnExit", 0));
        assertEquals("a:\\m.mid", Settings.getString("melodyPath", ""));
        // "no" is not a number, so getInt falls back to the default of 1.
        assertEquals(1, Settings.getInt("showFIcon", 1));
        // Dropping the cache forces the path to be parsed again from the saved record.
        Settings.cache = null;
        assertEquals("a:\\m.mid", Settings.getString("melodyPath", ""));
        TestSupport.openMenu("mm06");
        // The editor shows the saved text exactly as typed, including the non-numeric line.
        assertEquals("btnExit: 1\nmelodyPath: a:\\m.mid\nshowFIcon: no", box.getString());
    }

    @Test
    void compactingCopiesEveryRecordIntoANewStore() throws Throwable {
        TestSupport.start();
        Settings.save("path1: a:\\x\\");
        new ItemList(7).addItem(account("a@example.org", 0x10), true);
        String oldName = MailMan.recordStore.getName();
        int records = MailMan.recordStore.getNumRecords();
        Form memory = (Form)TestSupport.openMenu("mm07");
        // Command 100 on the Memory form compacts the store and ends with an Alert reading
        // "\nOK!".
        TestSupport.press(memory, 100);
        Alert done = TestSupport.await(Alert.class);
        assertEquals("\nOK!", done.getString());
        assertNotEquals(oldName, MailMan.recordStore.getName());
        // The new store has a new name and the same record count, and it is the only store left;
        // both caches are cleared so that later reads load from it.
        assertEquals(records, MailMan.recordStore.getNumRecords());
        assertArrayEquals(new String[] {MailMan.recordStore.getName()},
            javax.microedition.rms.RecordStore.listRecordStores());
        assertNull(ItemList.cache);
        assertNull(Settings.cache);
        assertEquals("a:\\x\\", Settings.getString("path1", ""));
        assertEquals("a@example.org", new ItemList(7).head.getTitle());
        // written after compacting, the settings stay one record
        Settings.save("path1: a:\\y\\");
        assertEquals(records, MailMan.recordStore.getNumRecords());
    }

    @Test
    void memoryFileSystemOpenModes() throws Exception {
        TestSupport.start();
        String name = AttachmentStream.getDirectory() + "modes.txt";
        assertEquals("a:\\store\\", AttachmentStream.getDirectory());
        AttachmentStream out = AttachmentStream.open(name, MailItem.MODE_CREATE);
        out.write("hello".getBytes(), 0, 5);
        out.closeStreams();
        assertTrue(AttachmentStream.exists(name));
        // CREATE alone refuses a file that already exists, and asking for read and write together
        // is refused as well.
        assertNull(AttachmentStream.open(name, MailItem.MODE_CREATE), "create refuses an existing file");
        assertNull(AttachmentStream.open(name, MailItem.MODE_READ_WRITE), "both bits are refused");
        assertEquals("hello", new String(readFile(name)));
        // Adding TRUNCATE to CREATE replaces the old "hello" with "new".
        out = AttachmentStream.open(name, MailItem.MODE_CREATE | MailItem.MODE_TRUNCATE);
        out.write("new".getBytes(), 0, 3);
        out.closeStreams();
        assertEquals("new", new String(readFile(name)));
        AttachmentStream.delete(name);
        assertFalse(AttachmentStream.exists(name));
        assertNull(AttachmentStream.open(name, MailItem.MODE_READ));
        // 0 here, against 1 when no file system could be set up.
        assertEquals(0, AttachmentStream.getFlags());
    }

    @Test
    void fileBrowserListsDeletesAndPicksFiles() throws Exception {
        TestSupport.start();
        // path0 lacks the trailing separator and uses '/', yet the browser title below shows it as
        // "a:\store\".
        Settings.save("path0: a:/store\npath1: a:\\other\\");
        FileBrowser.instance = null;
        for (String name : new String[] {"a:\\store\\one.txt", "a:\\store\\two.txt", "a:\\other\\three.txt"})
            AttachmentStream.open(name, MailItem.MODE_CREATE).closeStreams();
        Form memory = (Form)TestSupport.openMenu("mm07");
        TestSupport.press(memory, 10);
        List files = TestSupport.await(List.class);
        FileBrowser browser = FileBrowser.getInstance();
        // The list is ".." plus the two files of path0, three rows in all.
        assertEquals("a:\\store\\", files.getTitle());
        assertEquals("..", files.getString(0));
        assertEquals(3, files.size());
        // Command 21 opens path1, where three.txt is row 1 after ".."; command 20 goes back to
        // path0.
        TestSupport.press(files, 21);
        assertEquals("three.txt", ((List)TestSupport.current()).getString(1));
        TestSupport.press(TestSupport.current(), 20);
        files = (List)TestSupport.current();
        // File order is not relied on, so the row of one.txt is found by name.
        int one = files.getString(1).equals("one.txt") ? 1 : 2;
        files.setSelectedIndex(one, true);
        TestSupport.press(files, 2);
        Form ask = TestSupport.await(Form.class);
        // Confirming the delete form with command 3 removes the file and leaves ".." and two.txt.
        TestSupport.press(ask, 3);
        assertFalse(AttachmentStream.exists("a:\\store\\one.txt"));
        files = (List)TestSupport.current();
        assertEquals(2, files.size());
        // '..' goes up to a:\, and picking a file hands its path to the caller
        TestSupport.select(files, 0);
        assertEquals("a:\\", browser.currentPath);
        // From a:\ command 20 returns to a:\store\, whose row 1 is now two.txt.
        TestSupport.press(TestSupport.current(), 20);
        TestSupport.select((List)TestSupport.current(), 1);
        assertEquals("a:\\store\\two.txt", browser.selectedFile);
        // the memory screen takes the pick as its Back
        assertSame(MailMan.instance.mainList, TestSupport.current());
    }

    @Test
    void startWithoutAFileSystemSaysSoAndTheMenuWorks() {
        TestSupport.start();
        byte[] config = MailMan.config;
        // A file system name that matches no class makes initialization fail.
        MailMan.config = "filesys: NoSuchFileSystem\n".getBytes();
        try {
            assertFalse(AttachmentStream.initFileSystem(Settings.getInstance()));
            assertEquals(1, AttachmentStream.getFlags());
            // Without a file system the flags read 1 and opening a file gives null, yet a folder
            // can still be opened from the main menu.
            assertNull(AttachmentStream.open("a:\\store\\x", MailItem.MODE_CREATE));
            assertInstanceOf(List.class, TestSupport.openMenu("mm01"));
        } finally {
            // The config is restored and the file system set up again, so later tests get the
            // memory file system back.
            MailMan.config = config;
            AttachmentStream.initFileSystem(null);
        }
    }
}
