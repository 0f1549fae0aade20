import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class MailMessage2 extends MailItem {
    static final int FLAG_SELECTED = 1 << 8;
    static final int FLAG_SENT = 1 << 9;
    static final int FLAG_ARCHIVED = 1 << 12;
    
    long date = 0;
    String sender, recipient;
    String cc;
    String subject, body;
    long[] uids = null;
    String note;
    Vector headerNames = null, headerValues = null;
    String cachedTitle = null;

    MessageView createForm(int index) {
        return new MessageView(this, getTitle(), index);
    }

    /**
     * Layout: flags, uid, a version byte, date, then sender, recipient, subject and body. Version
     * >1 adds a uid count and uids, >2 cc, >3 note, and >=5 header name/value pairs. The field
     * order must stay in step with serialize.
     */
    boolean load(byte[] buffer, int length) throws Throwable {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, length);
        DataInputStream input = new DataInputStream(bais);
        flags = input.readInt();
        uid = input.readLong();
        byte version = input.readByte();
        date = input.readLong();
        sender = input.readUTF();
        recipient = input.readUTF();
        subject = input.readUTF();
        body = input.readUTF();
        if (version > 1) {
            int n = input.readInt();
            if (n > 0) {
                uids = new long[n];
                for (int i = 0; i < n; i++)
                    uids[i] = input.readLong();
            }
        }
        // Older records get "" for cc and note. uids and the header vectors stay null when absent
        // or when their count is 0.
        cc = version > 2 ? input.readUTF() : "";
        note = version > 3 ? input.readUTF() : "";
        if (version >= 5) {
            int n = input.readInt();
            if (n > 0) {
                headerNames = new Vector(n);
                headerValues = new Vector(n);
                for (int i = 0; i < n; ++i) {
                    headerNames.addElement(input.readUTF());
                    headerValues.addElement(input.readUTF());
                }
            }
        }
        return true;
    }

    /**
     * Each entry in the letters table is a lowercase Cyrillic letter followed directly by its
     * replacement, and entries are separated by spaces. Characters with no entry pass through
     * unchanged.
     */
    String transliterate(String what) {
        String letters = Settings.getString("translit", MailMan.localize("ot50"));
        int n = what.length();
        StringBuffer text = new StringBuffer(n + 8);
        try {
            for (int i = 0; i < what.length(); ++i) {
                char ch = what.charAt(i);
                // True for U+0400..U+04FF. Uppercase forms are lowered before the lookup: 'Ё' maps
                // to 'ё' and U+0410..U+042F shift by 32.
                boolean isCyrillic = (0x0400 == (ch & 0xFF00));
                char lowChar = ch;
                if (isCyrillic) {
                    if (lowChar == 'Ё') lowChar = 'ё';
                    else if (lowChar < 0x0430)
                        lowChar += 32;
                    int k = letters.indexOf(lowChar);
                    // Only matches at the start of an entry, so a letter appearing inside another
                    // entry's replacement is ignored.
                    if (k >= 0 && (0 == k || (' ' == letters.charAt(k - 1)))) {
                        int k2 = letters.indexOf(' ', k);
                        if (k2 < 0) k2 = letters.length();
                        // An entry holding the letter alone drops that character from the output.
                        if (k + 1 < k2) {
                            String tmp = letters.substring(k + 1, k2);
                            char[] buf = tmp.toCharArray();
                            // Keeps the case of the source letter. For example, an entry of the
                            // letter followed by "zh" turns the uppercase letter into "Zh".
                            if (ch < 0x0430) buf[0] = Character.toUpperCase(buf[0]);
                            text.append(buf);
                        }
                        continue;
                    }
                }
                text.append(ch);
            }
        } catch (Throwable ex) {
            // On failure, the text converted so far is returned with this marker appended.
            text.append("<ERROR!");
        }
        return text.toString();
    }

    /**
     * The title is computed once and then cached, so later changes to subject, sender or cc do not
     * show. A null sender returns the placeholder without caching.
     */
    String getTitle() {
        if (sender == null) return MailMan.localize("mi03");
        if (cachedTitle != null) return cachedTitle;
        cachedTitle = subject;
        if (cachedTitle == null) cachedTitle = "";
        else {
            int n = cachedTitle.length();
            // Subject is cut to 16 chars. Subject "Hello", sender "a@b" and an empty cc give
            // "Hello [a@b]".
            if (n > 16) cachedTitle = cachedTitle.substring(0, 16);
            if (n > 0) cachedTitle += ' ';
        }
        cachedTitle += '[';
        boolean needComa = sender != null && sender.length() > 0;
        if (needComa) cachedTitle += sender;
        if (cc != null && cc.length() > 0) {
            if (needComa) cachedTitle += ',';
            cachedTitle += cc;
        }
        cachedTitle += ']';
        return cachedTitle;
    }

    Navigator createScreen(int index) {
        return new MessageView(this, getTitle(), index);
    }

    Image getIcon() {
        if ((flags & FLAG_SELECTED) != 0) {
            return MailMan.loadIcon("emailsel.png");
        } else if ((flags & FLAG_SENT) != 0) {
            return MailMan.loadIcon("emailsended.png");
        } else {
            return MailMan.loadIcon("email.png");
        }
    }

    /**
     * Always writes version 5 with every optional field, so load reads all of them back. sender,
     * recipient, subject, body, cc and note must be non-null, and each must stay within writeUTF's
     * 65535 encoded-byte limit.
     */
    ByteBuffer serialize() throws Throwable {
        int n = uids != null ? uids.length : 0;
        // len is only the starting capacity: char counts plus fixed sizes plus 32 bytes of slack.
        int len = 21 + sender.length() + subject.length() + body.length() +
            recipient.length() + 2 + 2 + 2 + 2 + note.length() + 2 + 4 + n*8;
        len += 32;
        int m = 0;
        if (headerNames != null) m = headerNames.size();
        for (int i = 0; i < m; ++i)
            len += 2*2 + ((String)headerNames.elementAt(i)).length() + ((String)headerValues.elementAt(i)).length();
        ByteBuffer buffer = new ByteBuffer(len);
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeInt(flags);
        output.writeLong(uid);
        output.writeByte(5);
        output.writeLong(date);
        output.writeUTF(sender);
        output.writeUTF(recipient);
        output.writeUTF(subject);
        output.writeUTF(body);
        // The count is written even when zero, so the layout matches what load expects for version
        // >1.
        output.writeInt(n);
        for (int i = 0; i < n; ++i) output.writeLong(uids[i]);
        output.writeUTF(cc);
        output.writeUTF(note);
        output.writeInt(m);
        for (int i = 0; i < m; ++i) {
            output.writeUTF((String)headerNames.elementAt(i));
            output.writeUTF((String)headerValues.elementAt(i));
        }
        output.flush();
        return buffer;
    }
}
