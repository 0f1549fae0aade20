import java.io.IOException;

// файл хранилища вложений и статический доступ к файловой системе
abstract class AttachmentStream {
    // драйвер файловой системы (класс из mm.conf, ключ filesys)
    static AttachmentStream fs = null;

    public abstract String[] listNames(String dir);
    public abstract void closeStreams();
    public abstract String getRootPath();
    public abstract int read(byte[] data, int offset, int length) throws IOException;
    public abstract boolean fileExists(String path);
    public abstract void write(byte[] data, int offset, int length) throws IOException;
    public abstract int available();
    public abstract void remove(String path);
    public abstract int getSize();
    public abstract int getPosition();
    public abstract AttachmentStream openFile(String path, int mode);

    /**
     * Makes the driver named by the "filesys" key of mm.conf; false when it can't be made.
     */
    static boolean initFileSystem(Settings settings) {
        fs = (AttachmentStream)MailMan.createInstance("filesys", false);
        return fs != null;
    }

    // открывает файл (биты MailItem.MODE_*), null при ошибке
    static AttachmentStream open(String name, int mode) {
        return fs == null ? null : fs.openFile(name, mode);
    }

    static boolean exists(String name) {
        return fs != null && fs.fileExists(name);
    }

    static void delete(String name) {
        if (fs != null) fs.remove(name);
    }

    static String[] listFiles(String dir) {
        return fs == null ? null : fs.listNames(dir);
    }

    static String getDirectory() {
        return fs == null ? "" : fs.getRootPath();
    }

    static int availableMemory() {
        return fs == null ? -1 : fs.available();
    }

    /**
     * Bit 0: no file system is attached.
     */
    static int getFlags() {
        return fs == null ? 1 : 0;
    }
}
