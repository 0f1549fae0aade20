/*
 * Runs whole send and receive sessions through the app's own menus against GreenMail's SMTP and
 * POP3 servers, or against the scripted Fake servers, and checks the session log, the local
 * folders, the server's mailboxes and the melody requested afterwards. The static state is shared
 * by all tests: one GreenMail instance and user, the record store, which clean() empties before
 * each test, and MelodyProbe.asked, which gathers melody requests across threads. Each test first
 * stores an account and any drafts with save(), then runs session(), which opens a folder, presses
 * Send or Receive and waits for the MailSender worker to end. It then reads results back through
 * new ItemList views and the stored files.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.util.*;

import javax.microedition.rms.RecordEnumeration;

import org.junit.jupiter.api.*;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.*;

import jakarta.mail.Multipart;
import jakarta.mail.internet.*;

// send (Drafts) and receive (Inbox) sessions against GreenMail, and the melody after them
class MailSessionTest {
    static GreenMail greenMail;
    static GreenMailUser ann;

    @BeforeAll
    static void boot() {
        // The fixed default zone is why the Date header of a sent message is expected to end in
        // +0530.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        TestSupport.start();
        // the same config, with a listener that notes which melody is asked for
        MailMan.config = "filesys: emulFileMem\nmediactl: MelodyProbe\n".getBytes();
        // SMTP_POP3 starts GreenMail's SMTP server on port 3025 and its POP3 server on port 3110;
        // account() points at these ports.
        greenMail = new GreenMail(ServerSetupTest.SMTP_POP3);
        greenMail.start();
        ann = greenMail.setUser("ann@test.local", "ann", "secret");
    }

    @AfterAll
    static void halt() {
        greenMail.stop();
    }

    @BeforeEach
    void clean() throws Exception {
        // Deleting every record, including accounts and settings, means each test begins with
        // empty folders, so head and size checks below count only what that test saved.
        RecordEnumeration re = MailMan.recordStore.enumerateRecords(null, null, false);
        while (re.hasNextElement()) MailMan.recordStore.deleteRecord(re.nextRecordId());
        // Clearing the cache makes Settings read from the now-empty store again, so a value saved
        // by an earlier test cannot leak in.
        Settings.cache = null;
        greenMail.purgeEmailFromAllMailboxes();
        MelodyProbe.asked.clear();
    }

    /**
     * Builds an account for GreenMail's user on the loopback address; callers change ports,
     * credentials or authType afterwards and then save it.
     */
    static MailAccount account(int authType) {
        MailAccount a = new MailAccount();
        a.accountName = "ann@test.local";
        a.userName = "Ann Smith";
        a.login = "ann";
        a.password = "secret";
        a.pop3Host = a.smtpHost = "127.0.0.1";
        a.pop3Port = 3110;
        a.smtpPort = 3025;
        a.authType = authType;
        a.flags = 0x10;
        return a;
    }

    /**
     * addItem with true is expected to return non-null once the item is stored, and the item is
     * returned so a caller can keep editing it. Saving the same object again updates its record
     * rather than adding a second one, which is why the later checks find only one copy.
     */
    static <T extends MailItem> T save(int type, T item) {
        assertNotNull(new ItemList(type).addItem(item, true));
        return item;
    }

    /**
     * Blank recipient, cc and attachment fields keep every string field non-null. Only drafts
     * whose flags include 256 are picked up by Send: the draft with flags 0 stays in Drafts.
     */
    static OutgoingMessage draft(String to, String subject, String body, int flags) {
        OutgoingMessage m = new OutgoingMessage();
        m.to = to;
        m.recipient = m.cc = m.attachment = "";
        m.subject = subject;
        m.body = body;
        m.flags = flags;
        return save(4, m);
    }

    /**
     * Builds a raw message with CRLF line ends and drops it straight into ann's POP3 mailbox,
     * without going through SMTP.
     */
    static void deliver(String subject, String body) throws Exception {
        ann.deliver(GreenMailUtil.newMimeMessage(
            "From: x@test.local\r\nTo: ann@test.local\r\nSubject: " + subject + "\r\n\r\n" + body));
    }

    // the folder of a main menu entry, opened from the main menu
    static FolderList open(String menu) throws Exception {
        MailMan app = TestSupport.start();
        app.show();
        // Polls at most 250 times every 20 ms, so it waits up to 5 seconds for the main list to
        // become the current screen before the menu entry is chosen.
        for (int i = 0; i < 250 && MailMan.display.getCurrent() != app.mainList; ++i) Thread.sleep(20);
        TestSupport.openMenu(menu);
        return TestSupport.await(FolderList.class);
    }

    // Send (8) in Drafts or Receive (6) in Inbox; the session's log once it ended
    static String session(String menu, int priority) throws Exception {
        TestSupport.press(open(menu), priority);
        MailSender sender = TestSupport.await(MailSender.class);
        // The join waits up to 20 seconds, and the next assertion fails the test if the worker is
        // still running, so statusText is read only after the session has finished writing it.
        sender.worker.join(20000);
        assertFalse(sender.worker.isAlive());
        return sender.statusText;
    }

    // a count line of the log: "Sent: 2", "Saved: 1/2", "Deleted on the server: 1"
    static String count(String key, String n) {
        return MailMan.localize(key) + " " + n;
    }

    static List<MailMessage> inbox() {
        List<MailMessage> list = new ArrayList<>();
        // Folder type 1 is the Inbox; the list is sorted by title so that index 0 is "Large..." or
        // "Medium..." whatever order the store keeps.
        for (MailItem i = new ItemList(1).head; i != null; i = i.next) list.add((MailMessage)i);
        list.sort(Comparator.comparing(MailMessage::getTitle));
        return list;
    }

    static String stored(MailMessage m, String ext) {
        // Files are named by the message's fileId plus ".hdr" or ".bdy"; a missing file gives
        // null, so a caller can tell "not stored" from an empty body.
        byte[] data = MailMessage.readStoreBytes(AttachmentStream.getDirectory() + m.fileId + ext);
        return data == null ? null : new String(data);
    }

    static MimeMessage received(String subject) throws Exception {
        // Returns the first received message with that subject, or null when none has it.
        for (MimeMessage m : greenMail.getReceivedMessages())
            if (m.getSubject().equals(subject)) return m;
        return null;
    }

    @Test
    void sendingTwoDraftsDeliversThemAndMovesThemToSent() throws Exception {
        MailAccount acc = account(2);
        acc.signature = "-- from my phone";
        save(7, acc);
        AccountLogin bob = new AccountLogin();
        bob.name = "Bob";
        bob.email = "bob@test.local";
        save(6, bob);
        // The values wrap past 127, e.g. i = 4 gives 148, stored as -108, so the attachment holds
        // non-text bytes that must survive the encoding unchanged.
        byte[] bytes = new byte[62];
        for (int i = 0; i < bytes.length; ++i) bytes[i] = (byte)(i * 37);
        AttachmentStream file = AttachmentStream.open(AttachmentStream.getDirectory() + "a.txt", MailItem.MODE_CREATE);
        file.write(bytes, 0, bytes.length);
        file.closeStreams();
        // The draft is saved once here and again after the attachment and contact are set; the
        // second save updates the same record.
        OutgoingMessage first = draft("carol@test.local", "Hello there", "Line one\nLine two", 256);
        first.attachment = AttachmentStream.getDirectory() + "a.txt";
        first.contactIds = new long[] {bob.id};
        save(4, first);
        draft("dave@test.local", "Plain", "Just text\n".repeat(60), 256);
        draft("erin@test.local", "Not marked", "stays", 0);

        String log = session("mm03", 8);
        assertTrue(log.contains(count("co16", "2")), log);
        assertEquals(List.of("/res/mailactionok.mid 1"), MelodyProbe.asked);

        // Three because GreenMail keeps one copy per recipient: "Hello there" goes to carol and to
        // the contact bob, and "Plain" goes to dave.
        assertEquals(3, greenMail.getReceivedMessages().length);
        MimeMessage hello = received("Hello there");
        assertEquals(1, greenMail.findReceivedMessages(u -> u.getEmail().equals("bob@test.local"),
            m -> true).count());
        InternetAddress from = (InternetAddress)hello.getFrom()[0];
        assertEquals("ann@test.local", from.getAddress());
        assertEquals("Ann Smith", from.getPersonal());
        // Whitespace is collapsed because a long To header may be folded over lines; the saved
        // contact appears with its display name, the typed address without one.
        assertEquals("<carol@test.local>, \"Bob\" <bob@test.local>",
            hello.getHeader("To", null).replaceAll("\\s+", " ").trim());
        assertTrue(hello.getHeader("Date", null).endsWith(" +0530"), hello.getHeader("Date", null));
        Multipart parts = (Multipart)hello.getContent();
        assertEquals(2, parts.getCount());
        String text = GreenMailUtil.getBody(parts.getBodyPart(0));
        // The draft's LF line breaks are expected to arrive as CRLF, with the account signature at
        // the end of the text part.
        assertTrue(text.startsWith("Line one\r\nLine two"), text);
        assertTrue(text.trim().endsWith("-- from my phone"), text);
        assertEquals("a.txt", parts.getBodyPart(1).getFileName());
        assertArrayEquals(bytes, parts.getBodyPart(1).getInputStream().readAllBytes());
        MimeMessage plain = received("Plain");
        assertEquals("text/plain; charset=\"koi8-r\"", plain.getContentType());
        // longer than the send buffer: its lines arrive as they were
        assertTrue(GreenMailUtil.getBody(plain).startsWith("Just text\r\n".repeat(60) + "\r\n\r\n\r\n-- from"));

        // Drafts is left holding only the unmarked draft, and Sent holds the two that were sent,
        // each with FLAG_SENT in its upper byte.
        assertEquals("Not marked", ((OutgoingMessage)new ItemList(4).head).subject);
        assertNull(new ItemList(4).head.next);
        int sent = 0;
        for (MailItem i = new ItemList(2).head; i != null; i = i.next, ++sent)
            assertEquals(OutgoingMessage.FLAG_SENT, i.flags & 0xFF00);
        assertEquals(2, sent);
    }

    @Test
    void nonAsciiSubjectIsAnEncodedWordAndTheBodyIsTransliterated() throws Exception {
        MailAccount acc = account(2);
        acc.signature = "Саша";
        save(7, acc);
        // This draft carries 4096 as well as 256; the assertions expect the encoded-word subject
        // and a transliterated body and signature.
        draft("carol@test.local", "Жук ест", "Жук и ёж", 256 | 4096);
        assertTrue(session("mm03", 8).contains(count("co16", "1")));
        MimeMessage m = greenMail.getReceivedMessages()[0];
        // KOI8-R bytes of the letters, a space as =20
        assertEquals("=?koi8-r?Q?=F6=D5=CB=20=C5=D3=D4?=", m.getHeader("Subject", null));
        String body = GreenMailUtil.getBody(m);
        assertTrue(body.startsWith("Zhuk i yozh"), body);
        assertTrue(body.trim().endsWith("Sasha"), body);
    }

    // a scripted SMTP (or POP3) server that notes the commands it is sent
    static class Fake extends Thread {
        final ServerSocket socket;
        final boolean pop;
        final List<String> lines = Collections.synchronizedList(new ArrayList<>());

        Fake(boolean pop) throws IOException {
            // Port 0 lets the system choose a free port, which the test reads back with
            // getLocalPort; accepting only on loopback keeps the server local.
            socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            this.pop = pop;
            setDaemon(true);
            start();
        }

        public void run() {
            // One connection is served at a time. Closing the ServerSocket from the test makes
            // accept throw, and the catch then ends the thread.
            while (true) try (Socket c = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
                Writer out = new OutputStreamWriter(c.getOutputStream(), "ISO-8859-1");
                // A POP3 server greets with "+OK", an SMTP server with a 220 line.
                String reply = pop ? "+OK hi" : "220 hi", l;
                int auth = 0;
                boolean data = false;
                do {
                    // A null reply, used inside DATA, writes nothing, so message lines get no
                    // answer until the final ".".
                    if (reply != null) out.write(reply + "\r\n");
                    out.flush();
                    if ((l = in.readLine()) == null) break;
                    // Lines of the message body are not recorded: "DATA" itself is noted because
                    // data is still false when it arrives, but the "." that ends the message is
                    // not.
                    if (!data) lines.add(l);
                    // POP3 answers every command with "+OK". Under SMTP AUTH LOGIN, auth goes 1,
                    // 2, 3: the first line after the command gets the second 334 prompt and the
                    // next gets "235 ok". That is why exactly two encoded lines follow "AUTH
                    // LOGIN" in the expected transcripts.
                    if (pop) reply = "+OK";
                    else if (data) reply = (data = !l.equals(".")) ? null : "250 queued";
                    else if (auth > 0 && auth < 3) reply = auth++ == 1 ? "334 UGFzc3dvcmQ6" : "235 ok";
                    else if (l.startsWith("EHLO")) reply = "250-hi\r\n250 AUTH LOGIN";
                    else if (l.equals("AUTH LOGIN")) reply = (auth = 1) > 0 ? "334 VXNlcm5hbWU6" : "";
                    else if (l.equals("DATA")) reply = (data = true) ? "354 go" : "";
                    else if (l.contains("bad@")) reply = "550 5.1.1 <bad@x> no such user";
                    else reply = "250 ok";
                } while (!l.equals("QUIT"));
            } catch (IOException e) {
                return;
            }
        }
    }

    @Test
    void eachAuthTypeSpeaksItsDialogueAndBase64EncodesTheLogin() throws Exception {
        // Indexed by authType: types 0 and 1 greet with HELO and never authenticate over SMTP,
        // while types 2 and 3 use EHLO and AUTH LOGIN. The two types send different encoded
        // credentials, from different login fields set below.
        String[] expected = {"HELO j2me.MailMan", "HELO j2me.MailMan",
            "EHLO j2me.MailMan, AUTH LOGIN, YWI=, YWJj", "EHLO j2me.MailMan, AUTH LOGIN, YQ==, YWJjZA=="};
        for (int type = 0; type < 4; ++type) {
            // New fake servers for each type keep their recorded lines apart.
            Fake smtp = new Fake(false), pop = new Fake(true);
            MailAccount acc = account(type);
            acc.login = "ab";
            acc.password = "abc";
            acc.smtpLogin = "a";
            acc.smtpPassword = "abcd";
            acc.smtpPort = smtp.socket.getLocalPort();
            acc.pop3Port = pop.socket.getLocalPort();
            // clean() runs by hand because @BeforeEach runs once for the whole loop; without it
            // each pass would find earlier accounts and drafts.
            clean();
            save(7, acc);
            draft("carol@x", "s", "b", 256);
            String log = session("mm03", 8);
            assertTrue(log.contains(count("co16", "1")), log);
            String seen = smtp.lines.toString(), popSeen = pop.lines.toString();
            assertTrue(seen.startsWith("[" + expected[type] +
                ", MAIL FROM:<ann@test.local>, RCPT TO:<carol@x>, DATA"), type + " " + seen);
            // Only type 1 logs in to POP3 before sending; for every other type the fake POP3
            // server must see no command at all.
            assertTrue(type == 1 ? popSeen.startsWith("[USER ab, PASS abc") : popSeen.equals("[]"), popSeen);
            smtp.socket.close();
            pop.socket.close();
        }
    }

    @Test
    void aRefusedRecipientOrLoginShowsTheServersLine() throws Exception {
        Fake smtp = new Fake(false);
        MailAccount acc = account(0);
        acc.smtpPort = smtp.socket.getLocalPort();
        save(7, acc);
        draft("bad@x", "s", "b", 256);
        String log = session("mm03", 8);
        assertTrue(log.contains("550 5.1.1 <bad@x> no such user"), log);
        // A refused recipient leaves the draft in Drafts and asks for the error melody.
        assertNotNull(new ItemList(4).head);
        assertEquals(List.of("/res/mailactionerr.mid 1"), MelodyProbe.asked);
        smtp.socket.close();

        // The second half reuses GreenMail's SMTP with a wrong password, so authentication fails
        // with a 535 reply and nothing is delivered.
        acc.smtpPort = 3025;
        acc.authType = 2;
        acc.password = "wrong";
        save(7, acc);
        log = session("mm03", 8);
        assertTrue(log.contains("535"), log);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void receiveFetchesSmallWholeAndLargeHeadersOnlyThenNothingNew() throws Exception {
        save(7, account(2));
        deliver("Small", "Hello small\r\n");
        // Each line is 40 digits plus CRLF, 42 bytes, so the body is 42 × 500 = 21000 bytes. That
        // is the length checked once it is fetched whole.
        deliver("Large", "0123456789012345678901234567890123456789\r\n".repeat(500));

        String log = session("mm01", 6);
        // "2/2" is two messages saved of two on the server. The "Deleted on the server" count of 1
        // is Small: Large, taken as headers only, stays on the server.
        assertTrue(log.contains(count("co20", "2/2")), log);
        assertTrue(log.contains(count("co21", "1")), log);
        assertEquals(List.of("/res/mailactionok.mid 1"), MelodyProbe.asked);
        assertEquals("Large", greenMail.getReceivedMessages()[0].getSubject());
        List<MailMessage> in = inbox();
        int kept = MailMessage.FLAG_HAS_BODY | MailMessage.FLAG_SKIPPED;
        assertEquals("Large [ann@test.local]", in.get(0).getTitle());
        // Large has only its header file and FLAG_SKIPPED; Small has its body and FLAG_HAS_BODY.
        assertEquals(MailMessage.FLAG_SKIPPED, in.get(0).flags & kept);
        assertTrue(stored(in.get(0), ".hdr").contains("Subject: Large"));
        assertEquals("Small [ann@test.local]", in.get(1).getTitle());
        assertEquals(MailMessage.FLAG_HAS_BODY, in.get(1).flags & kept);
        assertEquals("Hello small\r\n", stored(in.get(1), ".bdy"));

        MelodyProbe.asked.clear();
        log = session("mm01", 6);
        // With nothing new, the log shows 0 of the 1 message still on the server, has no delete
        // line, and asks for the neutral melody.
        assertTrue(log.contains(count("co20", "0/1")), log);
        assertFalse(log.contains(MailMan.localize("co21")), log);
        assertEquals(2, inbox().size());
        assertEquals(List.of("/res/mailaction.mid 1"), MelodyProbe.asked);

        // the large one opens its menu, whose in08 makes the next receive fetch it whole
        FolderList list = open("mm01");
        // The row is found by title because the list order is not relied on.
        int large = list.getString(0).startsWith("Large") ? 0 : 1;
        TestSupport.select(list, large);
        TestSupport.press(TestSupport.await(MessageMenu.class), 1);
        // The press is expected to set FLAG_WAIT_BODY on the item the list holds.
        assertNotEquals(0, ((MailMessage)list.itemAt(large)).flags & MailMessage.FLAG_WAIT_BODY);
        log = session("mm01", 6);
        assertTrue(log.contains(count("co20", "1/1")), log);
        MailMessage whole = inbox().get(0);
        int bodyFlags = MailMessage.FLAG_HAS_BODY | MailMessage.FLAG_WAIT_BODY | MailMessage.FLAG_PARTIAL;
        // After the whole fetch the body flags must be exactly FLAG_HAS_BODY, with the wait and
        // partial marks cleared.
        assertEquals(MailMessage.FLAG_HAS_BODY, whole.flags & bodyFlags);
        assertEquals(21000, stored(whole, ".bdy").length());
    }

    @Test
    void receiveTakesTheNewestOnlySmallOnesWholeAndTheFirstLinesOfLarger() throws Exception {
        MailAccount acc = account(2);
        acc.fetchWhole = false;
        acc.alwaysWholeBelow = 1000;
        acc.fetchFirstLines = true;
        acc.firstLines = 2;
        acc.syncLimit = 2;
        save(7, acc);
        deliver("Oldest", "old\r\n");
        deliver("Tiny", "tiny\r\n");
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 50; ++i) lines.append("line ").append(i).append(" of a medium message\r\n");
        deliver("Medium", lines.toString());

        String log = session("mm01", 6);
        // syncLimit = 2 takes only the two newest of the three messages, so "Oldest" is never
        // fetched.
        assertTrue(log.contains(count("co20", "2/3")), log);
        List<MailMessage> in = inbox();
        assertEquals(2, in.size());
        assertEquals("Medium [ann@test.local]", in.get(0).getTitle());
        assertEquals("line 1 of a medium message\r\nline 2 of a medium message\r\n", stored(in.get(0), ".bdy"));
        assertNotEquals(0, in.get(0).flags & MailMessage.FLAG_PARTIAL);
        assertEquals("tiny\r\n", stored(in.get(1), ".bdy"));
        assertEquals(0, in.get(1).flags & (MailMessage.FLAG_PARTIAL | MailMessage.FLAG_SKIPPED));
        MimeMessage[] left = greenMail.getReceivedMessages();
        // Left on the server: "Oldest", never fetched, and "Medium", only partly fetched; "Tiny",
        // fetched whole, was deleted.
        assertEquals("Oldest Medium", left[0].getSubject() + " " + left[1].getSubject());
        assertEquals(2, left.length);
    }

    /**
     * A message taken from the server has a non-empty uidl and a local copy an empty one. The
     * method returns the first row of the asked kind, or -1.
     */
    static int row(FolderList list, boolean original) {
        for (int i = 0; i < list.size(); ++i)
            if (((MailMessage)list.itemAt(i)).uidl.length() > 0 == original) return i;
        return -1;
    }

    @Test
    void copyKeepsALocalCopyAndDeleteThenReceiveSendsDele() throws Exception {
        MailAccount acc = account(2);
        acc.keepOnServer = true; // keep on the server
        save(7, acc);
        deliver("Kept", "kept body\r\n");
        assertTrue(session("mm01", 6).contains(count("co20", "1/1")));
        assertEquals(1, greenMail.getReceivedMessages().length);

        FolderList list = open("mm01");
        // Command 7 on the server-backed row adds a local copy, giving two Inbox items; command 4
        // on the original then marks it for deletion.
        list.setSelectedIndex(row(list, true), true);
        TestSupport.press(list, 7);
        assertEquals(2, inbox().size());
        list.setSelectedIndex(row(list, true), true);
        TestSupport.press(list, 4);

        String log = session("mm01", 6);
        // The next receive is expected to delete the message on the server, leaving GreenMail
        // empty and only the local copy, with its body, in the Inbox.
        assertTrue(log.contains(count("co21", "1")), log);
        assertEquals(0, greenMail.getReceivedMessages().length);
        List<MailMessage> in = inbox();
        assertEquals(1, in.size());
        assertEquals("", in.get(0).uidl);
        assertEquals("kept body\r\n", stored(in.get(0), ".bdy"));
    }

    @Test
    void receiveErrorsShowInTheLog() throws Exception {
        MailAccount acc = account(2);
        // With flags 0 the receive session stops at once: its first log line is the localized
        // "co04" text and the error melody is asked for.
        acc.flags = 0;
        save(7, acc);
        assertEquals(MailMan.localize("co04"), session("mm01", 6).split("\n")[0]);
        assertEquals(List.of("/res/mailactionerr.mid 1"), MelodyProbe.asked);

        acc.flags = 0x10;
        acc.password = "wrong";
        save(7, acc);
        String log = session("mm01", 6);
        assertTrue(log.contains(MailMan.localize("co10") + ":-ERR"), log);

        // Binding to port 0 and closing again yields a port with no listener, so the connection is
        // refused and the log carries the "co07" text.
        ServerSocket free = new ServerSocket(0);
        acc.pop3Port = free.getLocalPort();
        free.close();
        save(7, acc);
        log = session("mm01", 6);
        assertTrue(log.contains(MailMan.localize("co07") + ":"), log);
    }

    @Test
    void melodyFilesAreMidiAndAPathFromSettingsWins() throws Exception {
        // Each bundled melody must parse as a MIDI sequence with a non-zero length.
        for (String name : new String[] {"mailaction", "mailactionok", "mailactionerr"})
            assertTrue(javax.sound.midi.MidiSystem.getSequence(
                getClass().getResourceAsStream("/res/" + name + ".mid")).getTickLength() > 0);
        Settings.save("melodyPathOK: a:\\x.mid\nflashBacklight: 1\n");
        save(7, account(2));
        deliver("One", "one\r\n");
        String log = session("mm01", 6);
        assertEquals(List.of("flash 3000", "file://a:/x.mid 0"), MelodyProbe.asked);
        assertTrue(log.contains("\nMelody: "), log);
    }
}

// notes the melody MailSender asks for, then plays it as MediaControl does
class MelodyProbe extends MediaControl {
    /**
     * Synchronized because the session's worker thread adds to the list while the test thread
     * reads and clears it.
     */
    static final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    /**
     * Records the request and then passes it to MediaControl, so the melody is still played; the
     * diag value is part of the recorded text.
     */
    public void onStatus(String name, int diag) throws Exception {
        asked.add(name + " " + diag);
        super.onStatus(name, diag);
    }

    public void onState(int ms) {
        asked.add("flash " + ms);
        super.onState(ms);
    }
}
