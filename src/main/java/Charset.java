import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

// разбор заголовков и кодировок; экран чтения письма
class Charset extends Form implements Navigator, CommandListener {
    static final byte[] HEADER_FROM = "From".getBytes();
    static final byte[] HEADER_TO = "To".getBytes();
    static final byte[] HEADER_SUBJECT = "Subject".getBytes();
    static final byte[] HEADER_CONTENT_TYPE = "Content-Type".getBytes();
    static final byte[] HEADER_ENCODING = "Content-Transfer-Encoding".getBytes();
    static final byte[] HEADER_DISPOSITION = "Content-Disposition".getBytes();
    static final String PARAM_CHARSET = "charset";

    static final String CHARSETS = " us-ascii:0 iso-8859-1:0 latin-1:0 koi8-r:1 windows-1251:2 cp1251:2 utf-8:3";
    static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    // верхние половины koi8-r и windows-1251 (байты 0x80..0xFF)
    static final String KOI8R =
        "\u2500\u2502\u250C\u2510\u2514\u2518\u251C\u2524\u252C\u2534\u253C\u2580\u2584\u2588\u258C\u2590" +
        "\u2591\u2592\u2593\u2320\u25A0\u2219\u221A\u2248\u2264\u2265\u00A0\u2321\u00B0\u00B2\u00B7\u00F7" +
        "\u2550\u2551\u2552\u0451\u2553\u2554\u2555\u2556\u2557\u2558\u2559\u255A\u255B\u255C\u255D\u255E" +
        "\u255F\u2560\u2561\u0401\u2562\u2563\u2564\u2565\u2566\u2567\u2568\u2569\u256A\u256B\u256C\u00A9" +
        "юабцдефгхийклмнопярстужвьызшэщчъЮАБЦДЕФГХИЙКЛМНОПЯРСТУЖВЬЫЗШЭЩЧЪ";
    static final String CP1251 =
        "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F" +
        "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\uFFFD\u2122\u0459\u203A\u045A\u045C\u045B\u045F" +
        "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407" +
        "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457" +
        "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя";

    Display display;
    Navigator from;
    MailMessage message;
    // имена и байты частей, которые можно сохранить; picked - выбранная
    Vector names = new Vector();
    Vector files = new Vector();
    int picked;

    /**
     * Mode 0 shows From, To, Subject, Date and the body (text parts decoded, other parts named,
     * each with a Save command of priority 10 + its number); mode 1 shows the decoded header.
     */
    Charset(MailItem item, int index, int mode) {
        super(((MailMessage)item).getSubject());
        message = (MailMessage)item;
        addCommand(new Command(MailMan.localize("mi00"), Command.BACK, 100));
        byte[] head = message.getHeaderBytes();
        int length = message.getLength();
        if (mode == 1) {
            char[] chars = new char[length];
            length = decode(head, 0, length, chars, 0, message.getCharset());
            add(null, new String(chars, 0, length < 0 ? 0 : length));
            return;
        }
        add(MailMan.localize("in14"), message.getSender());
        add(MailMan.localize("in11"), message.getRecipient());
        add(MailMan.localize("in13"), message.getSubject());
        add(MailMan.localize("cs00"), message.decodeText("Date".getBytes(), ""));
        byte[] body = MailMessage.readStoreBytes(AttachmentStream.getDirectory() + message.fileId + ".bdy");
        if (body != null)
            showPart(head, 0, length, body, 0, body.length, message.getCharset());
    }

    void add(String label, String text) {
        Item item = new StringItem(label, text);
        if (MailMan.midpVersion > 1) item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(item);
    }

    /**
     * Shows the part data[off, end) with its header head[hOff, hOff + hLen): a multipart one part
     * by part, a text one decoded, any other by name with a Save command.
     */
    void showPart(byte[] head, int hOff, int hLen, byte[] data, int off, int end, int code) {
        String[] type = {"text/plain", ""};
        int p = findHeader(head, hOff, hLen, HEADER_CONTENT_TYPE, type);
        int rest = hOff + hLen - p;
        String boundary = p < 0 ? null : getParameter(head, p, rest, "boundary", false);
        String cs = p < 0 ? null : getParameter(head, p, rest, PARAM_CHARSET, false);
        // у части своя кодировка; у письма - getCharset()
        if (cs != null && head == data) code = getCharsetCode(cs);
        if (type[0].startsWith("multipart/") && boundary != null) {
            byte[] delim = ("--" + boundary).getBytes();
            int i = findLine(data, off, end, delim);
            // "--boundary--" ends the parts
            while (i >= 0 && (i += delim.length) + 1 < end && data[i] != '-') {
                int hs = nextLine(data, i, end), bs = hs;
                while (bs < end && data[bs] != '\r' && data[bs] != '\n') bs = nextLine(data, bs, end);
                int start = nextLine(data, bs, end);
                i = findLine(data, start, end, delim);
                int be = i < 0 ? end : i;
                if (be > start && data[be - 1] == '\n') --be;
                if (be > start && data[be - 1] == '\r') --be;
                showPart(data, hs, bs - hs, data, start, be, code);
            }
            return;
        }
        byte[] bytes = unpack(head, hOff, hLen, data, off, end);
        if (type[0].startsWith("text/")) {
            char[] chars = new char[bytes.length];
            add(null, new String(chars, 0, put(bytes, 0, bytes.length, chars, 0, code, false)));
            return;
        }
        int[] pos = new int[2];
        String name = findTag(head, hOff, hLen, HEADER_DISPOSITION, pos) ?
            getParameter(head, pos[0], pos[1], "filename", false) : null;
        if (name == null && p >= 0) name = getParameter(head, p, rest, "name", false);
        if (name == null) name = "part" + names.size();
        add(type[0], name);
        addCommand(new Command(MailMan.localize("cs01") + " " + name, Command.SCREEN, 10 + names.size()));
        names.addElement(name);
        files.addElement(bytes);
    }

    public void show() {
        display.setCurrent(this);
        setCommandListener(this);
    }

    public void attach(Display display, Navigator from) {
        this.display = display;
        this.from = from;
        show();
    }

    public boolean handleResult(int how, MailItem item) {
        return false;
    }

    /**
     * 100 is Back; 10 + n saves part n into a folder picked with FileBrowser, which answers 2 when
     * one is picked and 1 on its Back.
     */
    public void commandAction(Command command, Displayable screen) {
        int it = command.getPriority();
        if (it == 100) {
            from.show();
        } else if (it == 1) {
            show();
        } else if (it == 2) {
            String path = FileBrowser.getInstance().currentPath + names.elementAt(picked);
            boolean ok = false;
            try {
                AttachmentStream as = AttachmentStream.open(path, MailItem.MODE_CREATE | MailItem.MODE_TRUNCATE);
                byte[] bytes = (byte[])files.elementAt(picked);
                as.write(bytes, 0, bytes.length);
                as.closeStreams();
                ok = true;
            } catch (Throwable err) {
            }
            add(MailMan.localize(ok ? "cs02" : "e00"), path);
            show();
        } else if (it >= 10) {
            picked = it - 10;
            FileBrowser.getInstance().open(this, 1, 2, true, display);
        }
    }

    // данные части без Content-Transfer-Encoding из её заголовка
    static byte[] unpack(byte[] head, int hOff, int hLen, byte[] data, int off, int end) {
        int[] pos = new int[2];
        String enc = findTag(head, hOff, hLen, HEADER_ENCODING, pos) ?
            new String(head, pos[0], pos[1]).toLowerCase() : "";
        byte[] out = new byte[end - off];
        int n = end - off;
        if (enc.indexOf("base64") >= 0) n = unbase64(data, off, end, out);
        else if (enc.indexOf("quoted-printable") >= 0) n = unquote(data, off, end, out, false);
        else System.arraycopy(data, off, out, 0, n);
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    // tag (any case) at data[i]
    static boolean match(byte[] data, int i, int end, byte[] tag) {
        int k = 0;
        while (k < tag.length && i + k < end && Character.toLowerCase((char)data[i + k]) ==
               Character.toLowerCase((char)tag[k])) ++k;
        return k == tag.length;
    }

    // конец значения заголовка: перевод строки, за которым нет пробела
    static int valueEnd(byte[] data, int i, int end) {
        while (i < end) {
            if (data[i] == '\n' && (i + 1 >= end ||
                (data[i + 1] != ' ' && data[i + 1] != '\t'))) break;
            ++i;
        }
        return i;
    }

    static int nextLine(byte[] data, int i, int end) {
        while (i < end && data[i++] != '\n');
        return i;
    }

    // строка, которая начинается с tag, или -1
    static int findLine(byte[] data, int i, int end, byte[] tag) {
        for (; i + tag.length <= end; ++i)
            if ((i == 0 || data[i - 1] == '\n') && match(data, i, end, tag)) return i;
        return -1;
    }

    /**
     * Finds the line that starts with tag (any case) followed by ':' and gives the offset and
     * length of its value in pos, folded continuation lines included. For example "To: a@b\r\n"
     * gives the position of "a@b" and 3.
     */
    static boolean findTag(byte[] data, int off, int len, byte[] tag, int[] pos) {
        int end = off + len;
        int n = tag.length;
        for (int i = off; i + n < end; ++i) {
            if (i > off && data[i - 1] != '\n') continue;
            if (!match(data, i, end, tag)) continue;
            int start = i + n;
            while (start < end && (data[start] == ' ' || data[start] == '\t')) ++start;
            if (start >= end || data[start] != ':') continue;
            ++start;
            while (start < end && (data[start] == ' ' || data[start] == '\t')) ++start;
            int last = valueEnd(data, start, end);
            while (last > start && (data[last - 1] == '\r' || data[last - 1] == '\n')) --last;
            pos[0] = start;
            pos[1] = last - start;
            return true;
        }
        return false;
    }

    /**
     * Gives the position of the header's value or -1. typeOut[0] gets the type before ';' in lower
     * case ("multipart/mixed"), typeOut[1] the parameters after it.
     */
    static int findHeader(byte[] data, int off, int len, byte[] header, String[] typeOut) {
        int[] pos = new int[2];
        if (!findTag(data, off, len, header, pos)) return -1;
        String s = new String(data, pos[0], pos[1]);
        int i = s.indexOf(';');
        typeOut[0] = (i < 0 ? s : s.substring(0, i)).trim().toLowerCase();
        typeOut[1] = i < 0 ? "" : s.substring(i + 1).trim();
        return pos[0];
    }

    /**
     * Reads name=value or name="value" after a ';' of the header value at off (folded lines
     * included), encoded words decoded; null if absent.
     */
    static String getParameter(byte[] data, int off, int len, String name, boolean flag) {
        int end = valueEnd(data, off, off + len);
        byte[] key = name.getBytes();
        for (int i = off; i < end; ++i) {
            if (data[i] != ';') continue;
            int k = i + 1;
            while (k < end && data[k] >= 0 && data[k] <= ' ') ++k;
            if (!match(data, k, end, key)) continue;
            k += key.length;
            while (k < end && data[k] == ' ') ++k;
            if (k >= end || data[k] != '=') continue;
            while (++k < end && data[k] == ' ');
            int v = k;
            if (k < end && data[k] == '"') {
                v = ++k;
                while (k < end && data[k] != '"') ++k;
            } else {
                while (k < end && data[k] != ';' && (data[k] < 0 || data[k] > ' ')) ++k;
            }
            char[] chars = new char[k - v];
            return new String(chars, 0, decode(data, v, k - v, chars, 0, -1));
        }
        return null;
    }

    /**
     * Bytes of charset code into dst from n; gives the new n. CR is dropped; with fold, a line
     * break followed by blanks becomes one space.
     */
    static int put(byte[] src, int i, int end, char[] dst, int n, int code, boolean fold) {
        String table = getTable(code);
        while (i < end) {
            int c = src[i++] & 0xFF;
            if (c == '\r') continue;
            if (c == '\n' && fold && i < end && (src[i] == ' ' || src[i] == '\t')) {
                while (i < end && (src[i] == ' ' || src[i] == '\t')) ++i;
                c = ' ';
            } else if (c >= 0xC0 && code == 3) {
                int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
                int k = 0, v = c & (0x3F >> more);
                while (k < more && i + k < end && (src[i + k] & 0xC0) == 0x80)
                    v = v << 6 | src[i + k++] & 0x3F;
                // a broken sequence keeps its bytes as latin-1
                if (k == more) {
                    i += k;
                    c = v;
                }
                if (c > 0xFFFF) {
                    dst[n++] = (char)(0xD7C0 + (c >> 10));
                    c = 0xDC00 | c & 0x3FF;
                }
            } else if (c >= 0x80 && table != null) {
                c = table.charAt(c - 0x80);
            }
            dst[n++] = (char)c;
        }
        return n;
    }

    /**
     * Turns bytes of charset code (-1: latin-1) into chars, with RFC 2047 encoded words in their own
     * charset and folded lines joined by one space. Gives the count, or -1.
     */
    static int decode(byte[] src, int off, int len, char[] dst, int dstOff, int code) {
        try {
            int end = off + len, n = dstOff, run = off, word = -1;
            for (int i = off; i < end; ++i) {
                int q, e;
                // =?charset?Q?text?= or =?charset?B?text?=
                if (src[i] != '=' || i + 1 >= end || src[i + 1] != '?' ||
                    (q = indexOf(src, i + 2, end)) < 0 || q + 2 >= end || src[q + 2] != '?' ||
                    (e = indexOf(src, q + 3, end)) < 0 || e + 1 >= end || src[e + 1] != '=') continue;
                // blanks between two encoded words are dropped
                int k = run;
                while (word == run && k < i && (src[k] & 0xFF) <= ' ') ++k;
                if (k < i || word != run) n = put(src, run, i, dst, n, code, true);
                byte[] bytes = new byte[e - q - 3];
                int m = (src[q + 1] | 0x20) == 'b' ? unbase64(src, q + 3, e, bytes) :
                    unquote(src, q + 3, e, bytes, true);
                n = put(bytes, 0, m, dst, n, getCharsetCode(new String(src, i + 2, q - i - 2)), false);
                i = e + 1;
                run = word = e + 2;
            }
            return put(src, run, end, dst, n, code, true) - dstOff;
        } catch (Throwable err) {
            return -1;
        }
    }

    static int indexOf(byte[] src, int i, int end) {
        while (i < end && src[i] != '?') ++i;
        return i < end ? i : -1;
    }

    // quoted-printable (word: RFC 2047 Q, where '_' is a space)
    static int unquote(byte[] src, int i, int end, byte[] out, boolean word) {
        int n = 0;
        while (i < end) {
            int c = src[i++];
            if (c == '_' && word) {
                c = ' ';
            } else if (c == '=' && i < end) {
                // soft line break
                if (src[i] == '\r' || src[i] == '\n') {
                    i += src[i] == '\r' && i + 1 < end && src[i + 1] == '\n' ? 2 : 1;
                    continue;
                }
                int h = Character.digit((char)src[i], 16);
                int l = i + 1 < end ? Character.digit((char)src[i + 1], 16) : -1;
                if (h >= 0 && l >= 0) {
                    c = h << 4 | l;
                    i += 2;
                }
            }
            out[n++] = (byte)c;
        }
        return n;
    }

    static int unbase64(byte[] src, int i, int end, byte[] out) {
        int n = 0, bits = 0, acc = 0;
        for (; i < end && src[i] != '='; ++i) {
            int v = BASE64.indexOf(src[i]);
            if (v < 0) continue;
            acc = acc << 6 | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte)(acc >> bits);
            }
        }
        return n;
    }

    // 0 us-ascii/latin-1, 1 koi8-r, 2 windows-1251, 3 utf-8, -1 unknown
    static int getCharsetCode(String name) {
        if (name == null) return -1;
        name = " " + name.replace('"', ' ').trim().toLowerCase() + ":";
        int i = CHARSETS.indexOf(name);
        return i < 0 ? -1 : CHARSETS.charAt(i + name.length()) - '0';
    }

    // верхняя половина 8-битной кодировки (1 koi8-r, 2 windows-1251), иначе null
    static String getTable(int code) {
        return code == 1 ? KOI8R : code == 2 ? CP1251 : null;
    }

    // {name, address} of "Name" <a@b>, Name <a@b> or a@b
    static String[] parseAddress(String s) {
        s = s.trim();
        int lt = s.lastIndexOf('<');
        if (lt < 0) return new String[] {"", s};
        int gt = s.indexOf('>', lt);
        return new String[] {s.substring(0, lt).replace('"', ' ').trim(),
                             s.substring(lt + 1, gt < 0 ? s.length() : gt).trim()};
    }
}
