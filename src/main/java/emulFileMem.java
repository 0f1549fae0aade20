/*
 * Keeps files in memory: a static Hashtable maps each full path to an emulFileMem holding that
 * file's buffer and streams. openFile creates or reopens an entry and write fills its buffer.
 * Opening the same path for reading flushes the writer and reads its bytes. Every open of one path
 * shares one entry until remove.
 */
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// memory-based implemention of file routines
class emulFileMem extends AttachmentStream {
    int bytesWritten;
	String path;
    ByteBuffer buffer = null;
    DataOutputStream output = null;
    ByteArrayInputStream input = null;
    static Hashtable files = new Hashtable(20);

    /**
     * Returns the names directly inside dir. An entry matches when its path, up to and including
     * the last backslash, equals dir, ignoring case: a:\store\x.txt matches a:\store\ and yields
     * x.txt. An empty dir, no files or no matches give null.
     */
    public String[] listNames(String dir) {
        if (files.size() > 0)
        try {
            int prefixLen = dir.length();
			Vector matches = new Vector(files.size());
            for (Enumeration e = files.elements(); e.hasMoreElements();) {
                String path = ((emulFileMem)e.nextElement()).path;
                if (prefixLen == 0 || prefixLen >= path.length()) continue;
                int j = path.lastIndexOf('\\');
                if (j < 0) continue;
                String p2 = path.substring(0, j + 1);
                if (p2.length() == prefixLen &&
                    p2.regionMatches(true, 0, dir, 0, prefixLen))
                    matches.addElement(path.substring(j + 1));
            }
            int n = matches.size();
            if (n == 0) return null;
            String result[] = new String[n];
            for (int i = 0; i < n; ++i)
                result[i] = (String)matches.elementAt(i);
            return result;
        } catch (Throwable ex) {}
        return null;
    }

    public void closeStreams() {
        if (output != null) {
            try {
                output.flush();
                output.close();
            } catch (Throwable ignore) {}
            output = null;
        }
        input = null;
    }

    public String getRootPath() {
        return "a:\\store\\";
    }

    public emulFileMem() {
		bytesWritten = 0;
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        return input.read(data, offset, length);
    }

    public boolean fileExists(String path) {
        return files.containsKey(path);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        output.write(data, offset, length);
		bytesWritten += length;
    }

    public int available() {
        // Reports free heap minus a 32000-byte reserve, clamped at 0.
        long t = Runtime.getRuntime().freeMemory() - 32000;
        if (t < 0) return 0;
        return (int)t;
    }

    public void remove(String path) {
        files.remove(path);
    }

	/**
	 * Counts bytes passed to write; reading leaves it unchanged.
	 */
	public int getSize( ) {
		return bytesWritten;
	}

	public int getPosition( ) {
		return 0;
	}

    public AttachmentStream openFile(String path, int mode) {
        if ((mode & MailItem.MODE_TRUNCATE) != 0)
            remove(path);
        // Exactly one of create and read must be set in the low two bits; both or neither return
        // null.
        if ((mode & 3) == 3 || (mode & 3) == 0)
            return null; // not supported
        emulFileMem file = (emulFileMem)files.get(path);
        if ((mode & MailItem.MODE_CREATE) != 0) {
            // Creating fails when the path already exists, unless truncate removed it first.
            if (file != null) return null;
            file = new emulFileMem();
			file.path = path;
            files.put(file.path, file);
            file.output = new DataOutputStream(file.buffer =
                new ByteBuffer(2048));
        }
        if ((mode & MailItem.MODE_READ) != 0) {
            file = (emulFileMem)files.get(path);
            if (file == null || file.buffer == null) return null;
            if (file.output != null) {
                try {
                    file.output.flush();
                    file.output.close();
                } catch (Throwable ignore) {}
                file.output = null;
            }
            // Each read open replaces input with a new stream over the buffer's bytes, so reading
            // starts again from the beginning.
            file.input = new ByteArrayInputStream(file.buffer.toByteArray());
        }
        return file;
    }
}
