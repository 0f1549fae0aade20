/*
 * Holds an address-book entry with its own lasting id and stores it as flags, uid, a version byte,
 * id, name and e-mail; load() reads the fields back in that same order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

// запись адресной книги: имя и e-mail
class AccountLogin extends MailItem {
    // постоянный номер записи (на него ссылаются письма, OutgoingMessage.contactIds)
    long id = System.currentTimeMillis();
    String name = "", email = "";

    boolean load(byte[] buf, int len) throws Throwable {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(buf, 0, len));
        flags = input.readInt();
        uid = input.readLong();
        input.readByte(); // version
        id = input.readLong();
        name = input.readUTF();
        email = input.readUTF();
        return true;
    }

    /**
     * "Name <e-mail>", or the e-mail alone when there is no name.
     */
    String getTitle() {
        return name.length() > 0 ? name + " <" + email + ">" : email;
    }

    Navigator createScreen(int index) {
        // Mode 1 of AccountEditor edits only the name and the e-mail.
        return new AccountEditor(this, index, 1);
    }

    Image getIcon() {
        return MailMan.loadIcon("contact.png");
    }

    ByteBuffer serialize() throws Throwable {
        // The capacity is only a starting size: the fixed part takes 25 bytes, and a non-ASCII
        // char takes up to three UTF bytes, so the buffer grows when needed.
        ByteBuffer buf = new ByteBuffer(32 + name.length() + email.length());
        DataOutputStream output = new DataOutputStream(buf);
        output.writeInt(flags);
        output.writeLong(uid);
        output.writeByte(1); // version
        output.writeLong(id);
        output.writeUTF(name);
        output.writeUTF(email);
        output.flush();
        return buf;
    }
}
