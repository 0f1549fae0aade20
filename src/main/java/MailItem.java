/*
 * Abstract base for stored list items such as accounts and outgoing messages: each subclass loads
 * itself from a byte record, serializes back, and supplies a title, an icon and a screen.
 */
import javax.microedition.lcdui.Image;

abstract class MailItem { // base class
    static final int MODE_TRUNCATE = 1 << 4;
    static final int FLAG_HIDDEN = 1 << 7;
    static final int MODE_READ = 2;
    static final int MODE_APPEND = 4;
    static final int TYPE_SEARCH = 6;
    static final int TYPE_ATTACHMENT = 7;
    static final int TYPE_FOLDER = 8;

    int flags = 0;
    long uid = 0;
    int folderId = -1;
    int slot = -1;
    MailItem next = null;

    MailItem copy( ) throws Throwable { return null; }
    abstract boolean load(byte[] buf, int len) throws Throwable;
    boolean removeFiles(int how) { return true; }
    abstract String getTitle();
    abstract Navigator createScreen(int index);
    abstract Image getIcon();

    /**
     * Open modes for openFile: the low two bits mean 1 create, 2 read and 3 both. Append (4) and
     * truncate (16) are extra bits.
     */
    static final int MODE_CREATE = 1, MODE_READ_WRITE = 3;
    abstract ByteBuffer serialize() throws Throwable;

    // big-endian int at the given offset
    static int readInt(byte[] buf, int index) {
        return ((buf[index++] & 0xFF) << 24) +
            ((buf[index++] & 0xFF) << 16) +
            ((buf[index++] & 0xFF) << 8) +
            (buf[index++] & 0xFF);
    }
}
