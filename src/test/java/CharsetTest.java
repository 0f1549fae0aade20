/*
 * Tests Charset decoding in two ways. Raw messages are parsed into MailMessage objects and their
 * screens read back, and decode, unpack, findHeader, getParameter, findTag, getCharsetCode and
 * parseAddress are also called directly. Raw mail is built as Java strings with one char per byte,
 * which ISO-8859-1 turns into the exact bytes; in builds such strings from text in a chosen
 * charset. The charset codes used are 0 for Latin-1 and US-ASCII, 1 for KOI8-R, 2 for
 * windows-1251, 3 for UTF-8 and -1 for unknown, as charsetsDecodeTheirBytes asserts.
 */
import static java.nio.charset.StandardCharsets.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.Test;

class CharsetTest {
    // a message stored as a receive stores it; raw holds one byte a char
    static MailMessage receive(String raw, boolean body) throws Exception {
        TestSupport.start();
        Thread.sleep(2); // fileId is the time in ms
        byte[] data = raw.getBytes(ISO_8859_1);
        MailMessage m = new MailMessage();
        // The fifth argument is where the body starts. For "A\r\n\r\nB", indexOf gives 1, and
        // adding 4 gives 5, where B begins.
        assertTrue(m.parseMessage(data.length, "u1", data, data.length, raw.indexOf("\r\n\r\n") + 4, body, false));
        return m;
    }

    static String in(String s, String cs) {
        // A null charset name means UTF-8.
        return new String(s.getBytes(cs == null ? UTF_8 : java.nio.charset.Charset.forName(cs)), ISO_8859_1);
    }

    static String text(Form f) {
        StringBuilder s = new StringBuilder();
        // Each item is printed as "label: text", and items without a label print as "null".
        for (int i = 0; i < f.size(); ++i)
            s.append(f.get(i).getLabel()).append(": ").append(((StringItem)f.get(i)).getText()).append('\n');
        return s.toString();
    }

    static String str(String raw, int code) {
        byte[] b = raw.getBytes(ISO_8859_1);
        char[] c = new char[b.length];
        // decode returns how many chars it wrote; one char per input byte is the most it can need.
        return new String(c, 0, Charset.decode(b, 0, b.length, c, 0, code));
    }

    @Test
    void readingShowsTheDecodedHeaderAndBody() throws Exception {
        MailMessage m = receive("From: =?KOI8-R?B?" + Base64.getEncoder().encodeToString("Иван".getBytes("KOI8-R")) +
            "?= <ivan@x.org>\r\nTo: \"Anna\" <anna@x.org>,\r\n bob@x.org\r\nSubject: =?utf-8?Q?" +
            "=D0=9F=D1=80=D0=B8=D0=B2=D0=B5=D1=82?=\r\nDate: Mon, 1 Jan 2024 10:00:00 +0000\r\n" +
            "Content-Type: text/plain; charset=\"windows-1251\"\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n" +
            "=CF=F0=E8=E2=E5=F2, =\r\nmir!\r\n", true);
        // The folded To line loses its line break, and the subject is decoded from its UTF-8 Q
        // form.
        assertEquals("Привет [\"Anna\" <anna@x.org>, bob@x.org]", m.getTitle());
        m.createScreen(0).attach(MailMan.display, MailMan.instance);
        // The body's "=\r\n" soft break joins "Привет, " and "mir!", and its bytes are read as
        // windows-1251.
        assertEquals("From: Иван <ivan@x.org>\nTo: \"Anna\" <anna@x.org>, bob@x.org\nSubject: Привет\n" +
            "Date: Mon, 1 Jan 2024 10:00:00 +0000\nnull: Привет, mir!\n\n", text(TestSupport.await(Charset.class)));
    }

    @Test
    void headerViewShowsTheDecodedHeaderAndBackReturns() throws Exception {
        MailMessage m = receive("Subject: =?utf-8?B?" + Base64.getEncoder().encodeToString("Тема".getBytes(UTF_8)) +
            "?=\r\nX-Long: one\r\n\ttwo\r\n\r\n", false);
        m.createScreen(0).attach(MailMan.display, MailMan.instance);
        MessageMenu menu = TestSupport.await(MessageMenu.class);
        TestSupport.press(menu, 2);
        Charset view = TestSupport.await(Charset.class);
        // Passing false stores the message with its headers only, and the tab-folded X-Long header
        // becomes "one two".
        assertEquals("null: Subject: Тема\nX-Long: one two\n\n\n", text(view));
        TestSupport.press(view, 100);
        TestSupport.await(MessageMenu.class);
    }

    @Test
    void multipartShowsTextAndSavesAPartIntoAPickedFolder() throws Exception {
        MailMessage m = receive("Subject: files\r\nContent-Type: multipart/mixed; boundary=\"XY Z\"\r\n\r\n" +
            "preamble\r\n--XY Z\r\nContent-Type: text/plain; charset=koi8-r\r\n\r\n" + in("Привет", "KOI8-R") +
            "\r\n--XY Z\r\nContent-Type: application/octet-stream; name=\"x.bin\"\r\nContent-Disposition: attachment;" +
            " filename=\"=?utf-8?Q?=D1=84.bin?=\"\r\nContent-Transfer-Encoding: base64\r\n\r\nAAEC\r\n/w==\r\n--XY Z--\r\n", true);
        m.createScreen(0).attach(MailMan.display, MailMan.instance);
        Charset view = TestSupport.await(Charset.class);
        assertTrue(text(view).endsWith("null: Привет\napplication/octet-stream: ф.bin\n"), text(view));
        TestSupport.press(view, 10);
        TestSupport.await(List.class);
        FileBrowser.getInstance().commandAction(new Command("", Command.OK, 0), null); // ex00: this folder
        assertTrue(text(TestSupport.await(Charset.class)).endsWith("Saved: a:\\ф.bin\n"));
        // Base64 "AAEC" gives 0, 1 and 2, and "/w==" gives 255, stored as -1; the line break
        // between them is ignored.
        assertArrayEquals(new byte[] {0, 1, 2, -1}, MailMessage.readStoreBytes("a:\\ф.bin"));
    }

    @Test
    void charsetsDecodeTheirBytes() throws Exception {
        byte[] high = new byte[128];
        // Every byte from 128 to 255 is checked against the JDK's own decoders for codes 1 and 2.
        // Codes 0 and -1 both map each byte to the char with the same value.
        for (int i = 0; i < 128; ++i) high[i] = (byte)(128 + i);
        String raw = new String(high, ISO_8859_1);
        assertEquals(new String(high, "KOI8-R"), str(raw, 1));
        assertEquals(new String(high, "windows-1251"), str(raw, 2));
        assertEquals(raw, str(raw, 0));
        assertEquals(raw, str(raw, -1));
        // Covers the two-byte Ё, the three-byte euro sign and a four-byte character that becomes a
        // surrogate pair.
        assertEquals("Ёж € \uD834\uDD1E", str(in("Ёж € \uD834\uDD1E", null), 3));
        // C3 starts a two-byte sequence, but '(' is no continuation byte, so both bytes pass
        // through as Latin-1 chars.
        assertEquals("a\u00C3(", str("a\u00C3(", 3)); // broken utf-8 stays as it is
        // Names match after spaces and quotes are trimmed, and case does not matter; big5 and null
        // are unknown.
        String[] names = {" \"UTF-8\" ", "KOI8-R", "cp1251", "Windows-1251", "ISO-8859-1", "us-ascii", "latin-1", "big5", null};
        int[] codes = {3, 1, 2, 2, 0, 0, 0, -1, -1};
        for (int i = 0; i < names.length; ++i) assertEquals(codes[i], Charset.getCharsetCode(names[i]), names[i]);
    }

    @Test
    void transferEncodingsAreUndone() {
        String[] enc = {"Quoted-Printable", "base64", "8bit", "7bit"};
        // Quoted-printable drops its soft breaks and turns =3D into '=', while C3 A9 stay as raw
        // bytes. unpack undoes only the transfer encoding, not the charset, and 8bit and 7bit
        // bodies come back unchanged.
        String[] data = {"a=3Db=\r\nc=C3=A9 =\r\n", "SGVs\r\nbG8=\r\n", "\u00E9\r\n", "x"};
        String[] out = {"a=bc\u00C3\u00A9 ", "Hello", "\u00E9\r\n", "x"};
        for (int i = 0; i < enc.length; ++i) {
            byte[] head = ("X: 1\r\nContent-Transfer-Encoding: " + enc[i] + "\r\n\r\n").getBytes(ISO_8859_1);
            byte[] body = data[i].getBytes(ISO_8859_1);
            assertEquals(out[i], new String(Charset.unpack(head, 0, head.length, body, 0, body.length), ISO_8859_1));
        }
    }

    @Test
    void encodedWordsAndFoldedLines() {
        // Code 0 still decodes an encoded word in that word's own charset, and '_' in Q form
        // stands for a space.
        assertEquals("café au lait", str("=?utf-8?Q?caf=C3=A9_au_lait?=", 0));
        assertEquals("Иван <i@x>", str("=?koi8-r?b?" + Base64.getEncoder().encodeToString(in("Иван", "KOI8-R")
            .getBytes(ISO_8859_1)) + "?= <i@x>", 3));
        // The whitespace between two adjacent encoded words is dropped, so "a" and "b" join, while
        // the space before the plain c stays.
        assertEquals("ab c", str("=?utf-8?Q?a?=\r\n =?UTF-8?B?Yg==?= c", 0));
        // A break followed by a tab or by several spaces becomes one space; a break before a
        // non-blank char stays a newline.
        assertEquals("one two three\nnext", str("one\r\n\ttwo\r\n   three\r\nnext", 0));
        assertEquals("Жук =?x", str(in("Жук", "KOI8-R") + " =?x", 1)); // raw bytes take the given charset
        // With an unknown charset name, the byte E9 comes out as U+00E9, even though code 3 was
        // asked for.
        assertEquals("\u00E9", str("=?x-unknown?Q?=E9?=", 3));
    }

    @Test
    void headersAndParameters() {
        byte[] h = ("Subject: s\r\ncontent-type : Multipart/Mixed;\r\n\tboundary=\"b;1 x\"; CHARSET=koi8-r\r\n" +
            "X: 1; name=y\r\n\r\n").getBytes(ISO_8859_1);
        String[] type = new String[2];
        // The header name matches despite its lower case and the space before the colon. The
        // returned offset points at the value; type gets the lowercased media type in slot 0 and
        // the parameter text after the semicolon and fold in slot 1.
        int p = Charset.findHeader(h, 0, h.length, Charset.HEADER_CONTENT_TYPE, type);
        assertEquals("Multipart", new String(h, p, 9, ISO_8859_1));
        assertArrayEquals(new String[] {"multipart/mixed", "boundary=\"b;1 x\"; CHARSET=koi8-r"}, type);
        // The quoted value keeps its semicolon and space, and the upper-case CHARSET parameter is
        // still found.
        assertEquals("b;1 x", Charset.getParameter(h, p, h.length - p, "boundary", false));
        assertEquals("koi8-r", Charset.getParameter(h, p, h.length - p, Charset.PARAM_CHARSET, false));
        // missing: a parameter of the next header line, a header, a value
        assertNull(Charset.getParameter(h, p, h.length - p, "name", false));
        assertEquals(-1, Charset.findHeader(h, 0, h.length, Charset.HEADER_FROM, type));
        // A tag must match a whole header name, so "Subj" does not find Subject.
        assertFalse(Charset.findTag(h, 0, h.length, "Subj".getBytes(), new int[2]));
    }

    @Test
    void addressesSplitIntoNameAndAddress() {
        // Quotes and surrounding spaces are removed, and a bare address gets "" as its name.
        assertArrayEquals(new String[] {"Anna Smith", "anna@x.org"}, Charset.parseAddress(" \"Anna Smith\" <anna@x.org> "));
        assertArrayEquals(new String[] {"Bob", "bob@x.org"}, Charset.parseAddress("Bob <bob@x.org>"));
        assertArrayEquals(new String[] {"", "c@x.org"}, Charset.parseAddress(" c@x.org "));
    }
}
