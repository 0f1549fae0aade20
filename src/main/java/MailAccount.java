/*
 * Holds one mail account's settings and turns them into and out of a binary record. serialize
 * always writes version 8 with every field, and load reads the same order back, skipping fields
 * that an older version byte lacks so they keep their initial values. Icons come from MailMan by
 * file name, and createScreen opens an AccountEditor on the account.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

// e-mail account class

class MailAccount extends MailItem {
    static final int FLAG_SECURE = 1 << 8;

    String userName = "", accountName = "", login = "",
        password = "";
    String pop3Host = "pop..ru", smtpHost = "smtp..ru";
    int pop3Port = 110, smtpPort = 25;
    int authType = 2;
    boolean fetchWhole = true; // fetch whole messages by default
    boolean keepOnServer = false;   // fetched messages are deleted on the server by default
    int alwaysWholeBelow = 512;
    int maxSize = 15872; // default max message size
    String smtpLogin = "", smtpPassword = "";
    // text added to each sent message
	String signature = "";
    // stamp put on the account's messages, set once
    long stamp = 0;
    int syncLimit = 0;
    boolean askLogin = false;
    int chunkDelay = 0;
    // POP3 over ssl
    boolean pop3Ssl = false;
    // SMTP over ssl
    boolean smtpSsl = false;
    // ssl ports
    int pop3SslPort = 995;
    int smtpSslPort = 465;
    // body lines fetched of a larger message
    int firstLines = 10;
    boolean fetchFirstLines = false;

    /**
     * Guards loadIcons so icon and selectedIcon are loaded at most once; the flag is set before
     * the loads run.
     */
    static boolean iconsLoaded = false;
    static Image icon = null, selectedIcon = null;

    /**
     * The version byte gates later fields: >=2 SMTP login and password, >=3 signature, >=4 stamp,
     * >=6 sync settings, >=7 SSL choices and ports, and >=8 firstLines and fetchFirstLines. Fields
     * not read keep their initial values.
     */
    boolean load(byte[] buf, int len) throws Throwable {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, len);
        DataInputStream input = new DataInputStream(bais);
        flags = input.readInt();
        uid = input.readLong();
        // Read as a signed byte: values 2 to 8 unlock optional fields, anything above 8 reads as 8
        // does, and lower or negative values read only the base fields.
        byte version = input.readByte();
        userName = input.readUTF();
        accountName = input.readUTF();
        login = input.readUTF();
        password = input.readUTF();
        pop3Host = input.readUTF();
        smtpHost = input.readUTF();
        pop3Port = input.readInt();
        smtpPort = input.readInt();
        // Stored as one byte, so only the low 8 bits survive a save and load; a value of 200 reads
        // back as -56.
        authType = input.readByte();
        fetchWhole = input.readBoolean();
        keepOnServer = input.readBoolean();
        alwaysWholeBelow = input.readInt();
        maxSize = input.readInt();
        if (version >= 2) {
            smtpLogin = input.readUTF();
            smtpPassword = input.readUTF();
        }
        if (version >= 3) signature = input.readUTF();
        if (version >= 4) stamp = input.readLong();
        if (version >= 6) {
            // chunkDelay is read before syncLimit, matching the order serialize writes them.
            chunkDelay = input.readInt();
            syncLimit = input.readInt();
            askLogin = input.readBoolean();
        }
        if (version >= 7) {
            pop3Ssl = input.readBoolean();
            smtpSsl = input.readBoolean();
            pop3SslPort = input.readInt();
            smtpSslPort = input.readInt();
        }
        if (version >= 8) {
            firstLines = input.readInt();
            fetchFirstLines = input.readBoolean();
        }
        // Always true; a short or malformed buffer surfaces as an exception from the stream, not
        // as false.
        return true;
    }

    static void loadIcons() {
        if (!iconsLoaded) {
            iconsLoaded = true;
            selectedIcon = MailMan.loadIcon("accsel.png");
            icon = MailMan.loadIcon("acc.png");
        }
    }

    /**
     * Returns accountName, which starts as an empty string.
     */
    String getTitle() {
        return accountName;
    }

    Image getIcon() {
        loadIcons();
        // Bit 0x10 of flags picks the selected image. The image returned comes from a fresh
        // MailMan.loadIcon call, not from the static fields that loadIcons fills.
        if ((flags & 0x10) != 0) {
            return MailMan.loadIcon("accsel.png");
        } else {
            return MailMan.loadIcon("acc.png");
        }
    }

    Navigator createScreen(int index) {
        return new AccountEditor(this, index, 0);
    }

    ByteBuffer serialize() throws Throwable {
		// Size hint for the buffer. String lengths count chars, while the constants cover
		// fixed-size fields and the 2-byte UTF length prefixes, plus 32 spare bytes. Non-ASCII
		// text encodes to more bytes than counted.
		int len = 13 + // header
			userName.length() +
			accountName.length() +
			login.length() +
			password.length() +
			pop3Host.length() +
			smtpHost.length() + 12 +
			4 + 4 + 1 + 1 + 1 + 4 + 4 + // ports, ssl and auth conf
			smtpLogin.length() +
			smtpPassword.length() + 4 + 8 +
            4 + 4 + 1 + 1 + 1 + 4 + 4 + 1 + 4 +
            32;
        ByteBuffer buf = new ByteBuffer(len);
        DataOutputStream output = new DataOutputStream(buf);
        output.writeInt(flags);
        output.writeLong(uid);
        // load gates its later fields on this byte, so a new field needs a higher number here and
        // a matching check there.
        output.writeByte(8); // version
        output.writeUTF(userName);
        output.writeUTF(accountName);
        output.writeUTF(login);
        output.writeUTF(password);
        output.writeUTF(pop3Host);
        output.writeUTF(smtpHost);
        output.writeInt(pop3Port);
        output.writeInt(smtpPort);
        output.writeByte(authType);
        output.writeBoolean(fetchWhole);
        output.writeBoolean(keepOnServer);
        output.writeInt(alwaysWholeBelow);
        output.writeInt(maxSize);
        output.writeUTF(smtpLogin);
        output.writeUTF(smtpPassword);
        output.writeUTF(signature);
        output.writeLong(stamp);
        output.writeInt(chunkDelay);
        output.writeInt(syncLimit);
        output.writeBoolean(askLogin);
        output.writeBoolean(pop3Ssl);
        output.writeBoolean(smtpSsl);
        output.writeInt(pop3SslPort);
        output.writeInt(smtpSslPort);
        output.writeInt(firstLines);
        output.writeBoolean(fetchFirstLines);
        output.flush();
        return buf;
    }
}
