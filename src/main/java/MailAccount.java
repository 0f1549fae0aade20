import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

// e-mail account class

class MailAccount extends MailItem {
    static final int FLAG_SECURE = 1 << 8;

    String userName = "", accountName = "", password = "",
        signature = "";
    String pop3Host = "pop..ru", smtpHost = "smtp..ru";
    int pop3Port = 110, smtpPort = 25;
    int authType = 2;
    boolean leaveOnServer = true; // don't delete on server by default
    boolean sslEnabled = false;   // ssl is disabled
    int bufferSize = 512;
    int maxSize = 15872; // default max message size
    String displayName = "", replyAddress = "";
    // folder with downloaded mail
	String folderName = "";
    // timestamp of last mail synchronization
    long lastSync = 0;
    int syncLimit = 0;
    boolean autoSync = false;
    int syncCount = 0;
    // remove message on server once fetched
    boolean deleteOnFetch = false;
    // use signature flag
    boolean useSignature = false;
    // ssl ports
    int pop3SslPort = 995;
    int smtpSslPort = 465;
    // timeout
    int timeout = 10;
    boolean verified = false;

    static boolean iconsLoaded = false;
    static Image icon = null, selectedIcon = null;

    /**
     * The version byte gates later fields: >=2 display and reply names, >=3 folder, >=4 lastSync,
     * >=6 sync settings, >=7 delete, signature and SSL ports, and >=8 timeout and verified. Fields
     * not read keep their initial values.
     */
    boolean load(byte[] buf, int len) throws Throwable {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, len);
        DataInputStream input = new DataInputStream(bais);
        flags = input.readInt();
        uid = input.readLong();
        byte version = input.readByte();
        userName = input.readUTF();
        accountName = input.readUTF();
        password = input.readUTF();
        signature = input.readUTF();
        pop3Host = input.readUTF();
        smtpHost = input.readUTF();
        pop3Port = input.readInt();
        smtpPort = input.readInt();
        // authType is stored in one signed byte, so values above 127 come back negative.
        authType = input.readByte();
        leaveOnServer = input.readBoolean();
        sslEnabled = input.readBoolean();
        bufferSize = input.readInt();
        maxSize = input.readInt();
        if (version >= 2) {
            displayName = input.readUTF();
            replyAddress = input.readUTF();
        }
        if (version >= 3) folderName = input.readUTF();
        if (version >= 4) lastSync = input.readLong();
        if (version >= 6) {
            // syncCount is read before syncLimit, matching the order serialize writes them.
            syncCount = input.readInt();
            syncLimit = input.readInt();
            autoSync = input.readBoolean();
        }
        if (version >= 7) {
            deleteOnFetch = input.readBoolean();
            useSignature = input.readBoolean();
            pop3SslPort = input.readInt();
            smtpSslPort = input.readInt();
        }
        if (version >= 8) {
            timeout = input.readInt();
            verified = input.readBoolean();
        }
        return true;
    }

    static void loadIcons() {
        if (!iconsLoaded) {
            iconsLoaded = true;
            selectedIcon = MailMan.loadIcon("accsel.png");
            icon = MailMan.loadIcon("acc.png");
        }
    }

    String getTitle() {
        return accountName;
    }

    /**
     * Flag 0x10 selects the highlighted icon.
     */
    Image getIcon() {
        loadIcons();
        if ((flags & 0x10) != 0) {
            return MailMan.loadIcon("accsel.png");
        } else {
            return MailMan.loadIcon("acc.png");
        }
    }

    Navigator createScreen(int index) {
        return new AccountEditor(this, index, 0);
    }

    /**
     * Always writes the newest layout. len is only the starting capacity, and the 32 bytes are
     * slack. Every string must be non-null and within writeUTF's 65535 encoded-byte limit.
     */
    ByteBuffer serialize() throws Throwable {
		int len = 13 + // header
			userName.length() +
			accountName.length() +
			password.length() +
			signature.length() +
			pop3Host.length() +
			smtpHost.length() + 12 +
			4 + 4 + 1 + 1 + 1 + 4 + 4 + // ports, ssl and auth conf
			displayName.length() +
			replyAddress.length() + 4 + 8 +
            4 + 4 + 1 + 1 + 1 + 4 + 4 + 1 + 4 +
            32;
        ByteBuffer buf = new ByteBuffer(len);
        DataOutputStream output = new DataOutputStream(buf);
        output.writeInt(flags);
        output.writeLong(uid);
        // When adding fields, raise this value and add a matching version check in load, or older
        // records will be misread.
        output.writeByte(8); // version
        output.writeUTF(userName);
        output.writeUTF(accountName);
        output.writeUTF(password);
        output.writeUTF(signature);
        output.writeUTF(pop3Host);
        output.writeUTF(smtpHost);
        output.writeInt(pop3Port);
        output.writeInt(smtpPort);
        output.writeByte(authType);
        output.writeBoolean(leaveOnServer);
        output.writeBoolean(sslEnabled);
        output.writeInt(bufferSize);
        output.writeInt(maxSize);
        output.writeUTF(displayName);
        output.writeUTF(replyAddress);
        output.writeUTF(folderName);
        output.writeLong(lastSync);
        output.writeInt(syncCount);
        output.writeInt(syncLimit);
        output.writeBoolean(autoSync);
        output.writeBoolean(deleteOnFetch);
        output.writeBoolean(useSignature);
        output.writeInt(pop3SslPort);
        output.writeInt(smtpSslPort);
        output.writeInt(timeout);
        output.writeBoolean(verified);
        output.flush();
        return buf;
    }
}
