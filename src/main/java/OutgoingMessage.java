import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class OutgoingMessage extends MailItem {
    static final int FLAG_SELECTED = 1 << 8;
    static final int FLAG_SENT = 1 << 9;
    static final int FLAG_TRANSLIT = 1 << 12;
    
    long date = 0;
    String to, recipient;
    String cc;
    String subject, body;
    long[] contactIds = null;
    String attachment;
    Vector ccNames = null, ccAddresses = null;
    String cachedTitle = null;

    MessageView createForm(int index) {
        return new MessageView(this, getTitle(), index);
    }

    /**
     * Layout: flags, uid, a version byte, date, then to, recipient, subject and body. Version
     * >1 adds a count and contactIds, >2 cc, >3 attachment, and >=5 Cc name/address pairs. The field
     * order must stay in step with serialize.
     */
    boolean load(byte[] buffer, int length) throws Throwable {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, length);
        DataInputStream input = new DataInputStream(bais);
        flags = input.readInt();
        uid = input.readLong();
        byte version = input.readByte();
        date = input.readLong();
        to = input.readUTF();
        recipient = input.readUTF();
        subject = input.readUTF();
        body = input.readUTF();
        if (version > 1) {
            int n = input.readInt();
            if (n > 0) {
                contactIds = new long[n];
                for (int i = 0; i < n; i++)
                    contactIds[i] = input.readLong();
            }
        }
        // Older records get "" for cc and attachment. contactIds and the Cc vectors stay null when
        // absent or when their count is 0.
        cc = version > 2 ? input.readUTF() : "";
        attachment = version > 3 ? input.readUTF() : "";
        if (version >= 5) {
            int n = input.readInt();
            if (n > 0) {
                ccNames = new Vector(n);
                ccAddresses = new Vector(n);
                for (int i = 0; i < n; ++i) {
                    ccNames.addElement(input.readUTF());
                    ccAddresses.addElement(input.readUTF());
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
     * The title is computed once and then cached, so later changes to subject, to or cc do not
     * show. A null to field returns the placeholder without caching.
     */
    String getTitle() {
        if (to == null) return MailMan.localize("mi03");
        if (cachedTitle != null) return cachedTitle;
        cachedTitle = subject;
        if (cachedTitle == null) cachedTitle = "";
        else {
            int n = cachedTitle.length();
            // Subject is cut to 16 chars. Subject "Hello", to "a@b" and an empty cc give
            // "Hello [a@b]".
            if (n > 16) cachedTitle = cachedTitle.substring(0, 16);
            if (n > 0) cachedTitle += ' ';
        }
        cachedTitle += '[';
        boolean needComma = to != null && to.length() > 0;
        if (needComma) cachedTitle += to;
        if (cc != null && cc.length() > 0) {
            if (needComma) cachedTitle += ',';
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
     * Always writes version 5 with every optional field, so load reads all of them back. to,
     * recipient, subject, body, cc and attachment must be non-null, and each must stay within
     * writeUTF's 65535 encoded-byte limit.
     */
    ByteBuffer serialize() throws Throwable {
        int n = contactIds != null ? contactIds.length : 0;
        // len is only the starting capacity: char counts plus fixed sizes plus 32 bytes of slack.
        int len = 21 + to.length() + subject.length() + body.length() +
            recipient.length() + 2 + 2 + 2 + 2 + attachment.length() + 2 + 4 + n*8;
        len += 32;
        int m = 0;
        if (ccNames != null) m = ccNames.size();
        for (int i = 0; i < m; ++i)
            len += 2*2 + ((String)ccNames.elementAt(i)).length() + ((String)ccAddresses.elementAt(i)).length();
        ByteBuffer buffer = new ByteBuffer(len);
        DataOutputStream output = new DataOutputStream(buffer);
        output.writeInt(flags);
        output.writeLong(uid);
        output.writeByte(5);
        output.writeLong(date);
        output.writeUTF(to);
        output.writeUTF(recipient);
        output.writeUTF(subject);
        output.writeUTF(body);
        // The count is written even when zero, so the layout matches what load expects for version
        // >1.
        output.writeInt(n);
        for (int i = 0; i < n; ++i) output.writeLong(contactIds[i]);
        output.writeUTF(cc);
        output.writeUTF(attachment);
        output.writeInt(m);
        for (int i = 0; i < m; ++i) {
            output.writeUTF((String)ccNames.elementAt(i));
            output.writeUTF((String)ccAddresses.elementAt(i));
        }
        output.flush();
        return buffer;
    }
}
