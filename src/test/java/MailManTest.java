/*
 * Checks that the app starts on its main menu with the language-pack labels and an Exit command,
 * and that pruning record stores leaves only the newer one and the store named "binary".
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class MailManTest {
    @Test
    void startShowsTheMainMenuWithLabelsFromTheLanguagePack() {
        MailMan app = TestSupport.start();
        List menu = (List)TestSupport.current();
        assertSame(app.mainList, menu);
        String[] labels = {"Inbox", "Sent", "Drafts", "Address book", "Accounts", "Settings", "Memory"};
        assertEquals(labels.length, menu.size());
        for (int i = 0; i < labels.length; ++i) assertEquals(labels[i], menu.getString(i));
        assertEquals("Exit", app.exitCommand.getLabel());
    }

    /**
     * "older" stays empty and "newer" gets one 4-byte record, so the two stores differ in content
     * as well as in the order they were made.
     */
    @Test
    void startKeepsOnlyTheNewestRecordStore() throws Throwable {
        TestSupport.start();
        RecordStore older = RecordStore.openRecordStore("older", true);
        older.closeRecordStore();
        RecordStore newer = RecordStore.openRecordStore("newer", true);
        newer.addRecord(new byte[] {0, 0, 0, 7}, 0, 4);
        newer.closeRecordStore();
        String[] stores = {"older", "newer"};
        // The array is passed in and read back afterwards, so the test expects the kept store's
        // name to be written to index 0.
        StorageInfoForm.pruneRecordStores(stores);
        assertEquals("newer", stores[0]);
        String[] left = RecordStore.listRecordStores();
        java.util.Arrays.sort(left);
        assertArrayEquals(new String[] {"binary", "newer"}, left);
    }
}
