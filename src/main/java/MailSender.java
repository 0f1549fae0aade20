/*
 * Runs one mail session on a background thread behind a progress form. In send mode it delivers
 * every selected outgoing message over SMTP through the first matching account, optionally logging
 * in over POP3 first. Otherwise it visits each matching account over POP3, reads STAT, LIST and
 * UIDL, fetches messages with TOP or RETR, stores them and deletes server copies as the account
 * settings decide. start() builds the gauge and launches run(). The line helpers share lineBuffer,
 * parsePos and lineLength with a 128-byte read-ahead in inBuffer, and encodeAndSend writes either
 * to the socket or, given a null stream, into lineBuffer. A text log gathers the results and
 * replaces the status text when run() ends.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * The form is also the worker's Runnable and the stop command's listener, so UI callbacks and the
 * protocol thread share every field below.
 */
class MailSender extends Form
    implements Runnable, CommandListener
{

    /**
     * Chosen at construction: true delivers selected OutgoingMessage items, false fetches from
     * POP3.
     */
    boolean sendMode;
    Display display;
    FolderList store;
    Navigator parent;
    /**
     * Start of the item chain scanned for selected outgoing messages or for known UIDLs; run()
     * resets it to the folder head after each receive pass.
     */
    MailItem firstItem;
    ItemList addressBook;
    int totalCount;
    /**
     * progressMax and progressDone feed updateProgress; run() rescales them to steps, listing
     * lines or bytes depending on the phase.
     */
    int progressMax;
    int progressDone;
    Gauge progressGauge;
    StringItem statusItem;
    /**
     * Last text given to setStatus; the error handler in run() prefixes the exception message with
     * it.
     */
    String statusText;
    Command stopCommand;
    /**
     * Set by the stop command; readBlock, the attachment loop and the per-message receive loop
     * check it.
     */
    boolean aborted;
    Thread worker;
	/**
	 * Traffic counters written to the log at the end of run().
	 */
	int bytesWritten;
	int bytesRead;
    /**
     * lineLength is the length of the last line in lineBuffer, CRLF included; parsePos is the read
     * cursor used by readNumber and readRestOfLine.
     */
    int lineLength;
	int parsePos;
    /**
     * Allocated as 640 bytes in run(); holds one received protocol line or one encoded output
     * line.
     */
    byte lineBuffer[];
    /**
     * bufPos and bufLen index the unread part of inBuffer; closeSession zeroes both so bytes from
     * an old connection are never read.
     */
    int bufPos;
    int bufLen;
    byte inBuffer[];
    /**
     * Receives whole messages during fetches; ensureBuffer grows it, and it is kept between
     * accounts.
     */
    byte dataBuffer[] = null;
    /**
     * Per-account pause in milliseconds between attachment chunks.
     */
    int delayMs;
    StringBuffer log;
    /**
     * Set to 1 while the login editor is shown; run() polls it until resumeDisplay clears it.
     */
    int waitFlag;
    /**
     * Created lazily at the end of run() if still null; the stop command also sends it code 10.
     */
    StatusListener melodyPlayer;

    /**
     * Creates an untitled form with no display, folder or account state; only log is initialised.
     */
    MailSender()
    {
        super("");
        this.log = null;
    }

    /**
     * When itm is null the scan starts at the folder's first item, so folder must then be
     * non-null. The stop command is registered as a BACK command.
     */
    MailSender(String s, Display disp, FolderList folder, Navigator parent, boolean sendFlag, MailItem itm, ItemList logins)
    {
        super(s);
        this.sendMode = sendFlag;
        this.melodyPlayer = null;
        this.display = disp;
        this.store = folder;
        if(itm != null)
            firstItem = itm;
        else
            firstItem = store.items.head;
        this.parent = parent;
        addressBook = logins;
        bufLen = 0;
        bufPos = 0;
        // Read-ahead holds at most 128 bytes per socket read.
        inBuffer = new byte[128];
        progressDone = 0;
        statusText = "";
        delayMs = 0;
        log = null;
        stopCommand = new Command(MailMan.localize("mi00"), Command.BACK, 0);
        addCommand(stopCommand);
    }

    /**
     * Must run once after construction. It appends the 0..100 gauge and the status item, shows the
     * form and sets the listener before the worker starts. It always returns true.
     */
    boolean start()
    {
        append(progressGauge = new Gauge("", false, 100, 0));
        append(statusItem = new StringItem("", MailMan.localize("co02")));
        display.setCurrent(this);
        setCommandListener(this);
        worker = new Thread(this);
        worker.start();
        return true;
    }

    /**
     * Parses an unsigned decimal number at parsePos, skipping leading spaces and stopping at the
     * first non-digit. For "+OK 3 1200\r\n" after expectOk (parsePos 3), the first call returns 3
     * and leaves parsePos on the space. The next call returns 1200.
     */
    int readNumber()
        throws IOException
    {
        int res = 0;
        int numCount = 0;
        for(; parsePos < lineLength && lineBuffer[parsePos] == ' '; parsePos++);
        while(parsePos < lineLength)
        {
            byte ch = lineBuffer[parsePos];
            if(ch < '0' || ch > '9')
            {
                break;
            }
            res = res * 10 + (ch - '0');
            numCount++;
            parsePos++;
        }

        // A field with no digits at all is a protocol error, so callers never receive a default
        // zero.
        if(numCount == 0)
        {
            throw new IOException("Bad format!");
        } else
        {
            return res;
        }
    }

    /**
     * Reuses dataBuffer when it already holds size bytes; otherwise it drops it and allocates
     * again. On failure it runs the garbage collector and caps the request at free memory. It then
     * retries in steps of 1024 while more than 1200 bytes are requested. For size 50000 with 30000
     * bytes free it tries 30000, 28976 and so on. Any shrink is written to log, so log must
     * already exist. A buffer that still could not be allocated raises an IOException.
     */
    void ensureBuffer(int size)
        throws IOException
    {
        if(dataBuffer != null)
        {
            if(dataBuffer.length >= size)
            {
                return;
            }
        }
        // Released before reallocating so the old buffer's memory can count towards the new one.
        dataBuffer = null;
        int trialSize = size;
        try
        {
            dataBuffer = new byte[trialSize];
        }
        catch(Throwable th1)
        {
            System.gc();
            long freeMem = Runtime.getRuntime().freeMemory();
            if(freeMem < trialSize)
            {
                trialSize = (int)freeMem;
            }
            // shrink the request step by step until an allocation succeeds
            while(trialSize > 1200)
            {
                // Each failed attempt lowers the request by 1024 bytes; if the loop ends without
                // success dataBuffer stays null and the check below throws.
                try
                {
                    dataBuffer = new byte[trialSize];
                    break;
                }
                catch(Throwable th2)
                {
                    trialSize -= 1024;
                }
            }
        }

        // trialSize also differs when the loop gave up, so the log shows the last size tried
        // either way.
        if(trialSize != size)
        {
            log.append('\n');
            log.append(MailMan.localize("co23"));
            log.append(":\n");
            log.append(trialSize);
        }
        if(dataBuffer == null)
        {
            throw new IOException("Error: out of mem size=" + size);
        } else
        {
            return;
        }
    }

    /**
     * Returns the rest of the current line after skipping spaces, with the last two bytes (the
     * CRLF) cut off; used to read the UIDL string after the message number.
     */
    String readRestOfLine()
        throws IOException
    {
        while(parsePos < lineLength && lineBuffer[parsePos] == ' ')
            parsePos++;
        return new String(lineBuffer, parsePos, lineLength - parsePos - 2);
    }

    /**
     * Copies one line, terminator included, into data starting at offset remaining and returns the
     * bytes copied. State goes to 1 on CR and rises by one on LF, so CR LF ends the line. For
     * "ab\r\n" the states run 0,0,1,2 and 4 is returned. Two LFs in a row also reach 2, while any
     * other byte resets it. When inBuffer is drained it spins with Thread.yield until the stream
     * reports data, and throws once aborted is set.
     */
    int readBlock(DataInputStream in, byte data[], int remaining)
        throws IOException
    {
        int state = 0;
        int count = remaining;
        while(state != 2) 
        {
            if(bufPos < bufLen)
            {
                byte ch = inBuffer[bufPos++];
				// Counts every byte consumed, including line terminators.
				bytesRead++;
                if(ch == '\r')
                    state = 1;
                else
                if(ch == '\n')
                    state++;
                else
                    state = 0;
                data[remaining++] = ch;
                continue;
            }
            while(in.available() <= 0 || aborted) 
            {
                if(aborted)
                {
                    throw new IOException(MailMan.localize("e05"));
                } else
                {
                    Thread.yield();
                    continue;
                }
            }
            // Reads only what available() reports, capped at the 128-byte read-ahead, so the read
            // does not block beyond the data already waiting.
            bufLen = in.available();
            if(bufLen > inBuffer.length)
                bufLen = inBuffer.length;
            bufPos = 0;
            bufLen = in.read(inBuffer, 0, bufLen);
        }
        return remaining - count;
    }

    /**
     * lineLength includes the CRLF, so an empty line has length 2 and a "." terminator line has
     * length 3.
     */
    void readLine(DataInputStream in)
        throws IOException
    {
        lineLength = readBlock(in, lineBuffer, 0);
        parsePos = 0;
    }

    /**
     * POP3 success needs "+OK" plus at least a CRLF, hence the 5-byte minimum. parsePos is set to
     * 3 so readNumber can parse the fields after the status word. Any other reply becomes the
     * exception message.
     */
    void expectOk(DataInputStream in)
        throws IOException
    {
        readLine(in);
        parsePos = 3;
        if(lineLength < 5 || lineBuffer[0] != '+' || lineBuffer[1] != 'O' || lineBuffer[2] != 'K')
            throw new IOException(new String(lineBuffer, 0, lineLength));
        else
            return;
    }

    /**
     * Reads SMTP reply lines until one carries the expected three-digit code followed by a space.
     * Continuation lines with the same code and a dash, such as "250-SIZE" before "250 OK", are
     * skipped. Any other line, including a different code, throws with the line as its message.
     * Leaves parsePos just past the code and always returns true.
     */
    boolean expectReply(DataInputStream in, byte c1, byte c2, byte c3)
        throws IOException
    {
        do
        {
            readLine(in);
            if(lineLength >= 4 && lineBuffer[0] == c1 && lineBuffer[1] == c2 && lineBuffer[2] == c3)
            {
                if(lineBuffer[3] == '-')
                    continue;
                if(lineBuffer[3] == ' ')
                    break;
            }
            throw new IOException(new String(lineBuffer, 0, lineLength));
        } while(true);
        parsePos = 4;
        return true;
    }

    /**
     * Synchronised with updateProgress and showProgress because the worker thread calls them.
     */
    synchronized void setStatus(String text)
    {
        statusText = text;
        statusItem.setText(text);
        updateProgress(true);
    }

    /**
     * Shows progress as a percentage capped at 100; 3 of 8 steps gives 37. The gauge is touched
     * only when the value changes. A change, or forceUpdate, brings the form back to the front.
     * Nothing is shown while progressMax is zero.
     */
    synchronized void updateProgress(boolean forceUpdate)
    {
        if(progressMax > 0)
        {
            int val = 100;
            if(progressDone < progressMax)
            {
                val = progressDone * 100 / progressMax;
            }
            if(progressGauge.getValue() != val)
            {
                forceUpdate = true;
                progressGauge.setValue(val);
            }
        }
        if(forceUpdate)
        {
            display.setCurrent(this);
        }
        Thread.yield();
    }

    /**
     * Builds "current/total" from totalCount with an optional suffix, for example "2/5".
     */
    synchronized void showProgress(int val, String suffix)
    {
        StringBuffer status = new StringBuffer();
        status.append(val);
        status.append('/');
        status.append(totalCount);
        if(suffix.length() > 0)
        {
            status.append(' ');
            status.append(suffix);
        }
        setStatus(status.toString());
    }

    // encode: 0 = raw, 1 = quoted-printable, 2 = base64; with out == null the result stays in lineBuffer
    int encodeAndSend(DataOutputStream out, String src, int encode, boolean skipLeadingNL, byte srcData[], int dataLen)
        throws IOException
    {
        // Walks either the characters of src or the first dataLen bytes of srcData. It encodes
        // each one raw (0), quoted-printable (1) or base64 (2) into lineBuffer and flushes full
        // lines to out. A null out keeps the whole result in lineBuffer, with its length in
        // lineLength, and returns -1 if it would overflow one line. The result is 1 when no byte
        // needed escaping and 2 otherwise.
        int result = 0;
        int n = 0;
        boolean crSet = false;
        boolean prevCR = false;
        // A character found in this table becomes byte 128 plus its index; any other character
        // keeps its low eight bits.
        String charTable = Charset.getTable(1);
        // Turns 2 as soon as quoted-printable escapes a byte, and always in base64 mode;
        // appendEncodedWord uses it to decide whether to wrap the text.
        int headerSize = 1;
        // Base64 state: b accumulates input bits, numAccum counts bits not yet emitted, and
        // numWait counts the characters left in the current group of four, which gives the
        // padding.
        int numAccum = 0;
        int b = 0;
        int numWait = 4;
        // Output lines are capped at 512 bytes so that an escape, a soft break and CRLF still fit
        // in the 640-byte buffer.
        int maxLen = lineBuffer.length;
        if(maxLen > 512)
            maxLen = 512;
        if(src != null)
            dataLen = src.length();
        if(maxLen < 10)
            throw new IOException("Error!");
        // The loop runs past the last input while base64 bits remain, so the final partial
        // character and its padding are emitted.
        for(int i = 0; i < dataLen || numAccum > 0; i++)
        {
            if(i < dataLen)
            {
                if(src != null)
                {
                    result = src.charAt(i);
                    int pos = charTable.indexOf(result);
                    if(pos >= 0)
                        result = 128 + pos;
                    result &= 255;
                    // With this flag set every control character below 32 is dropped, which keeps
                    // header words on one line.
                    if(skipLeadingNL && result < 32)
                        continue;
                    // A newline that starts a line holding only "." becomes a space. For example
                    // "a\n.\nb" is sent as "a .\r\nb", so the text cannot end the SMTP DATA phase
                    // early.
                    if(result == 10 && src.startsWith("\n.\n", i))
                        result = 32;
                    // a CR goes before each LF that has none
                    if(result == 10 && !prevCR)
                    {
                        // The LF is replaced by a CR here, and crSet makes the inner loop emit the
                        // LF on its next pass.
                        result = 13;
                        crSet = true;
                    } else
                        prevCR = result == 13;
                } else
                {
                    // Binary input is taken byte for byte with no line-ending conversion.
                    result = srcData[i] & 255;
                }
            }
            // Only the first pass of the inner loop adds the input byte to the base64 accumulator;
            // later passes just drain bits already held.
            boolean first = true;
            while(true)
            {
                if(encode == 1)
                {
                    // High bytes and '.', space, '=' and '?' are written as "=XX" in upper-case
                    // hex; a space becomes "=20".
                    if(result > 127 || result == '.' || result == ' ' || result == '=' || result == '?')
                    {
                        headerSize = 2;
                        lineBuffer[n++] = 61;
                        lineBuffer[n++] = (byte)"0123456789ABCDEF".charAt((result & 240) >> 4);
                        lineBuffer[n++] = (byte)"0123456789ABCDEF".charAt(result & 15);
                    } else
                    {
                        lineBuffer[n++] = (byte)result;
                    }
                } else
                if(encode == 2)
                {
                    headerSize = 2;
                    if(first && i < dataLen)
                    {
                        b = b << 8 | result;
                        numAccum += 8;
                    }
                    if(numAccum > 0)
                    {
                        int v;
                        // Takes the top six pending bits. At the end, fewer than six bits are
                        // shifted left to pad with zeros. For the single byte 77 this gives 19 and
                        // then 16, written as "TQ" and padded below to "TQ==".
                        if(numAccum > 6)
                        {
                            v = b >> numAccum - 6;
                            numAccum -= 6;
                        } else
                        {
                            if(numAccum < 6)
                                v = b << 6 - numAccum;
                            else
                                v = b;
                            numAccum = 0;
                        }
                        v &= 63;
                        // Maps 0–25 to 'A'–'Z', 26–51 to 'a'–'z' (plus 71), 52–61 to '0'–'9'
                        // (minus 4), 62 to '+' and 63 to '/'.
                        if(v <= 25)
                            v += 65;
                        else
                        if(v <= 51)
                            v += 71;
                        else
                        if(v <= 61)
                            v -= 4;
                        else
                        if(v == 62)
                            v = 43;
                        else
                        if(v == 63)
                            v = 47;
                        lineBuffer[n++] = (byte)v;
                        // Counts down once per emitted character and resets after four, so
                        // whatever is left when input ends is the number of '=' pads needed.
                        numWait--;
                        if(numWait <= 0)
                            numWait = 4;
                    }
                    // Input is exhausted and a group of four is incomplete, so it is padded with
                    // '=' and the inner loop ends.
                    if(i >= dataLen && numAccum == 0 && numWait < 4)
                    {
                        for(int j = 0; j < numWait; j++)
                            lineBuffer[n++] = 61;

                        break;
                    }
                } else
                {
                    lineBuffer[n++] = (byte)result;
                }
                // When the line is full, a null stream makes the call fail with -1. Otherwise
                // quoted-printable adds a soft break "=", both encoded modes add CRLF, and raw
                // mode writes the bytes with no break.
                if(n >= maxLen)
                {
                    if(out == null)
                        return -1;
                    if(encode == 1)
                        lineBuffer[n++] = 61;
                    if(encode != 0)
                    {
                        lineBuffer[n++] = 13;
                        lineBuffer[n++] = 10;
                    }
                    out.write(lineBuffer, 0, n);
                    out.flush();
					bytesWritten += n;
                    n = 0;
                }
                // Emits the LF that follows an inserted CR on the same input character.
                if(crSet)
                {
                    crSet = false;
                    result = 10;
                    continue;
                }
                // With more than six bits still pending, base64 loops again to emit another
                // character before reading the next input.
                if(numAccum <= 6)
                    break;
                first = false;
            }
        }
        // Writes the last partial line; a base64 line under 512 characters gets no CRLF here, so
        // callers end it themselves.
        if(n > 0 && out != null)
        {
            out.write(lineBuffer, 0, n);
			out.flush();
			bytesWritten += n;
            n = 0;
        }
        // Zero after a write to the stream; with a null stream it is the length of the encoded
        // text left in lineBuffer.
        lineLength = n;
        return headerSize;
    }

    /**
     * Adds s unchanged when quoted-printable escaped nothing; otherwise it adds an encoded word
     * with the koi8-r charset and Q encoding. "Ann Lee" becomes "=?koi8-r?Q?Ann=20Lee?=" because
     * of the space. Text whose encoding exceeds one line raises an IOException.
     */
    void appendEncodedWord(StringBuffer buf, String s)
        throws IOException
    {
        int wordType = encodeAndSend(null, s, 1, true, null, 0);
        if(wordType < 0)
            throw new IOException("Error!");
        if(wordType == 1)
        {
            buf.append(new String(lineBuffer, 0, lineLength));
        } else
        {
            buf.append("=?koi8-r?Q?");
            buf.append(new String(lineBuffer, 0, lineLength));
            buf.append("?=");
        }
    }

    /**
     * Used for AUTH LOGIN credentials; the whole encoding must fit in one 512-character line or an
     * IOException is thrown.
     */
    String encodeBase64(String s)
        throws IOException
    {
        int i = encodeAndSend(null, s, 2, true, null, 0);
        if(i < 0)
            throw new IOException("Error!");
        else
            return new String(lineBuffer, 0, lineLength);
    }

    /**
     * Appends ` "name" <email>` with a leading space, encoding the name when needed; an empty or
     * null name gives just ` <email>`.
     */
    void appendAddress(StringBuffer buf, String name, String email)
        throws IOException
    {
        if(name != null && name.length() > 0)
        {
            buf.append(" \"");
            appendEncodedWord(buf, name);
            buf.append('"');
        }
        buf.append(" <");
        buf.append(email);
        buf.append('>');
    }

    /**
     * Copies the bytes of str in the default encoding into lineBuffer and appends CRLF, so str
     * must fit in 638 bytes. It overwrites any received line still held in lineBuffer.
     */
    void sendLine(DataOutputStream out, String str)
        throws IOException
    {
        byte buf[] = str.getBytes();
        int i = buf.length;
        System.arraycopy(buf, 0, lineBuffer, 0, i);
        lineBuffer[i++] = 13;
        lineBuffer[i++] = 10;
        out.write(lineBuffer, 0, i);
        out.flush();
		bytesWritten += i;
    }

    /**
     * Zeroes the read-ahead, sends QUIT without waiting for a reply and closes the output, input
     * and connection in separate try blocks, so one failure does not stop the others. Null
     * arguments are skipped.
     */
    void closeSession(Connection conn, DataInputStream in, DataOutputStream out)
    {
        bufLen = 0;
        bufPos = 0;
        if(out != null)
        {
            try
            {
                try
                {
                    sendLine(out, "QUIT");
                }
                catch(Throwable z)
                {
                }
                out.close();
            }
            catch(Throwable x) { }
        }
        try
        {
            if(in != null)
                in.close();
        }
        catch(Throwable x) { }
        try
        {
            if(conn != null)
                conn.close();
        }
        catch(Throwable x) { }
    }

	/**
	 * Clearing waitFlag releases the 500 ms polling loop in run() that waits while the login
	 * editor is shown.
	 */
	void resumeDisplay(int type)
	{
		display.setCurrent(this);
        setCommandListener(this);
		waitFlag = 0;
	}

    /**
     * Stop tells the melody player code 10 and sets aborted. If the worker has already finished it
     * goes straight back to the parent; otherwise the worker sees aborted at its next check.
     */
    public void commandAction(Command c, Displayable d)
    {
        if(c == stopCommand)
        {
            if (melodyPlayer != null)
            {
                melodyPlayer.onCode(10);
            }
            aborted = true;
            if(!worker.isAlive())
                parent.show();
        }
    }

    /**
     * Processes the accounts in list order, in send or receive mode. Any exception ends the
     * session with the current status text and the message in the log. The cleanup below always
     * closes the connection, appends traffic totals, optionally plays a melody and shows the log.
     */
    public void run()
    {
        Connection conn = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        totalCount = 0;
        progressMax = 0;
        int okCount = 0;
        boolean isError = false;
        AttachmentStream att = null;
        int attSize = 0;
        try
        {
            // The account list is filtered with mask 272 for receiving and 16 for sending; its
            // head is the first account processed.
            int typeMask = 272;
            log = new StringBuffer();
            ItemList accounts = new ItemList(7);
            if(sendMode)
                typeMask = 16;
            accounts.setFilter(typeMask);
            MailAccount currentItem = (MailAccount)accounts.head;
            // With no matching account the error text is logged and the account loop is skipped
            // entirely.
            if(currentItem == null)
            {
                isError = true;
                if(sendMode)
                    log.append(MailMan.localize("co03"));
                else
                    log.append(MailMan.localize("co04"));
            }
            lineLength = 0;
            // Holds one protocol line or one encoded line of up to 512 bytes plus escape and
            // break.
            lineBuffer = new byte[640];
            while(currentItem != null) 
            {
                delayMs = currentItem.chunkDelay;
                // Each message stored in this pass carries this stamp, so the cleanup after the
                // pass can find and remove deleted ones.
                long sessionMark = currentItem.stamp;
                int totalMsgCount = 0;
                setTitle(currentItem.accountName);
                if(sendMode)
                {
                    boolean hasContacts = false;
                    for(MailItem nxt = firstItem; nxt != null; nxt = nxt.next)
                    {
                        if((nxt.flags & OutgoingMessage.FLAG_SELECTED) != 0)
                        {
                            OutgoingMessage msgRef = (OutgoingMessage)nxt;
                            totalMsgCount++;
                            progressMax += 4;
                            if(msgRef.to.length() > 0)
                                progressMax++;
                            if(msgRef.contactIds != null)
                            {
                                progressMax += msgRef.contactIds.length;
                                hasContacts = true;
                            }
                            if(msgRef.ccNames != null)
                                progressMax += msgRef.ccNames.size();
                        }
                    }

                    // With nothing selected the account loop ends without connecting.
                    if(totalMsgCount == 0)
                    {
                        log.append(MailMan.localize("co05"));
                        break;
                    }
                    // Contact IDs are resolved against an address book, so one is loaded here when
                    // the caller passed none.
                    if(hasContacts && addressBook == null)
                    {
                        setStatus(MailMan.localize("co06"));
                        addressBook = new ItemList(6);
                        addressBook.setFilter(0);
                    }
                } else
                {
                    // Shows the login editor and polls every 500 ms until its callback runs
                    // resumeDisplay.
                    if(currentItem.askLogin)
                    {
						waitFlag = 1;
						AccountEditor ed = new AccountEditor(currentItem, 0, 3);
						ed.callback = this;
						ed.attach(display, null);
						while (waitFlag == 1)
							Thread.sleep(500);
                    }
                }
                // POP3 login, also used before SMTP when authType is 1
                if(!sendMode || currentItem.authType == 1)
                {
                    // Any connection left from the previous account is closed before a new one
                    // opens.
                    closeSession(conn, in, out);
                    conn = null;
                    in = null;
                    out = null;
                    if(!sendMode)
                        log.append(currentItem.accountName);
                    setStatus(MailMan.localize("co07"));
                    String prot = "socket://";
                    if(currentItem.pop3Ssl)
                        prot = "ssl://";
                    int port = currentItem.pop3SslPort;
                    if(!currentItem.pop3Ssl)
                        port = currentItem.pop3Port;
                    String addr = new StringBuffer().append(prot).append(currentItem.pop3Host).append(":").append(port).toString();
                    conn = Connector.open(addr, Connector.READ_WRITE, true);
                    in = ((InputConnection)conn).openDataInputStream();
                    out = ((OutputConnection)conn).openDataOutputStream();
                    // Cleared for each new connection, so only a stop pressed after this point
                    // interrupts its reads.
                    aborted = false;
                    // The greeting, USER and PASS must each be answered with +OK, or expectOk
                    // throws and the session ends.
                    expectOk(in);
                    setStatus(MailMan.localize("co09"));
                    sendLine(out, new StringBuffer().append("USER ").append(currentItem.login).toString());
                    expectOk(in);
                    setStatus(MailMan.localize("co10"));
                    sendLine(out, new StringBuffer().append("PASS ").append(currentItem.password).toString());
                    expectOk(in);
                }
                if(sendMode)
                {
                    // Closes the POP3 login connection first, so an authType 1 login finishes
                    // before the SMTP session opens.
                    closeSession(conn, in, out);
                    conn = null;
                    in = null;
                    out = null;
                    setStatus(MailMan.localize("co11"));
                    String prot = "socket://";
                    if(currentItem.smtpSsl)
                        prot = "ssl://";
                    int port = currentItem.smtpSslPort;
                    if(!currentItem.smtpSsl)
                        port = currentItem.smtpPort;
                    String addr = new StringBuffer().append(prot).append(currentItem.smtpHost).append(":").append(port).toString();
                    conn = Connector.open(addr, Connector.READ_WRITE, true);
                    in = ((InputConnection)conn).openDataInputStream();
                    out = ((OutputConnection)conn).openDataOutputStream();
                    aborted = false;
                    // The SMTP greeting must be code 220.
                    expectReply(in, (byte)'2', (byte)'2', (byte)'0');
                    // authType 2 or higher uses EHLO and AUTH LOGIN; lower types send HELO with no
                    // authentication.
                    boolean esmtp = currentItem.authType >= 2;
                    sendLine(out, new StringBuffer().append(esmtp ? "EHLO" : "HELO").append(" j2me.MailMan").toString());
                    // A multi-line EHLO answer is consumed by expectReply up to its final "250 "
                    // line.
                    expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                    if(esmtp)
                    {
                        setStatus(MailMan.localize("co12"));
                        sendLine(out, "AUTH LOGIN");
                        // Each 334 prompt is answered with a base64 line; type 3 uses separate
                        // SMTP credentials, and 235 confirms the login.
                        expectReply(in, (byte)'3', (byte)'3', (byte)'4');
                        setStatus(MailMan.localize("co09"));
                        addr = currentItem.login;
                        if(currentItem.authType == 3)
                            addr = currentItem.smtpLogin;
                        sendLine(out, encodeBase64(addr));
                        expectReply(in, (byte)'3', (byte)'3', (byte)'4');
                        setStatus(MailMan.localize("co10"));
                        addr = currentItem.password;
                        if(currentItem.authType == 3)
                            addr = currentItem.smtpPassword;
                        sendLine(out, encodeBase64(addr));
                        expectReply(in, (byte)'2', (byte)'3', (byte)'5');
                    }
                    // totalCount is the denominator of the "n/total" status text.
                    totalCount = totalMsgCount;
                    int sentCount = 0;
                    for(MailItem itm = firstItem; itm != null; itm = itm.next)
                    {
                        if((itm.flags & OutgoingMessage.FLAG_SELECTED) != 0)
                        {
                            OutgoingMessage msgRef = (OutgoingMessage)itm;
                            // sentCount counts messages started, including one whose delivery then
                            // fails.
                            sentCount++;
                            showProgress(sentCount, "");
                            // The attachment is opened before MAIL FROM; a missing file logs an
                            // error and stops all further sending.
                            if(msgRef.attachment.length() > 0)
                            {
                                att = AttachmentStream.open(msgRef.attachment, MailItem.MODE_READ);
                                if(att == null)
                                {
                                    log.append(MailMan.localize("co13"));
                                    log.append(" '");
                                    log.append(msgRef.attachment);
                                    log.append("' ");
                                    log.append(MailMan.localize("co14"));
                                    isError = true;
                                    break;
                                }
                                attSize = att.getSize();
                            }
                            // The account name is used as the envelope sender.
                            sendLine(out, new StringBuffer().append("MAIL FROM:<").append(currentItem.accountName).append('>').toString());
                            expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                            progressDone++;
                            updateProgress(false);
                            // Scans the whole address book and sends RCPT TO for each entry whose
                            // id appears in contactIds. If fewer entries match than there are IDs,
                            // for example 2 of 3, the error is logged and sending stops.
                            if(msgRef.contactIds != null)
                            {
                                int j = msgRef.contactIds.length;
                                int matched = 0;
                                for(MailItem item = addressBook.head; item != null; item = item.next)
                                {
                                    AccountLogin acc = (AccountLogin)item;
                                    boolean found = false;
                                    for(int k = 0; k < j; k++)
                                    {
                                        if(acc.id != msgRef.contactIds[k])
                                            continue;
                                        found = true;
                                        break;
                                    }

                                    if(found)
                                    {
                                        matched++;
                                        sendLine(out, new StringBuffer().append("RCPT TO:<").append(acc.email).append('>').toString());
                                        expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                                        progressDone++;
                                        updateProgress(false);
                                    }
                                }

                                if(matched != j)
                                {
                                    log.append(MailMan.localize("co15"));
                                    isError = true;
                                    break;
                                }
                            }
                            // ccNames sets the count and ccAddresses is read at the same index for
                            // each recipient.
                            int extraCount = msgRef.ccNames != null ? msgRef.ccNames.size() : 0;
                            for(int k = 0; k < extraCount; k++)
                            {
                                sendLine(out, new StringBuffer().append("RCPT TO:<").append((String)msgRef.ccAddresses.elementAt(k)).append('>').toString());
                                expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                                progressDone++;
                                updateProgress(false);
                            }

                            if(msgRef.to.length() > 0)
                            {
                                sendLine(out, new StringBuffer().append("RCPT TO:<").append(msgRef.to).append('>').toString());
                                expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                                progressDone++;
                                updateProgress(false);
                            }
                            // DATA must be answered with 354 before any header is written.
                            sendLine(out, "DATA");
                            expectReply(in, (byte)'3', (byte)'5', (byte)'4');
                            progressDone++;
                            updateProgress(false);
                            // Recipients are joined with ",\r\n", and appendAddress starts with a
                            // space, so each further address begins a folded continuation line of
                            // the To header.
                            StringBuffer body = new StringBuffer("To:");
                            boolean useComma = false;
                            if(msgRef.to.length() > 0)
                            {
                                body.append(" <");
                                body.append(msgRef.to);
                                body.append('>');
                                useComma = true;
                            }
                            if(msgRef.contactIds != null)
                            {
                                int j = msgRef.contactIds.length;
                                for(MailItem item = addressBook.head; item != null; item = item.next)
                                {
                                    AccountLogin acc = (AccountLogin)item;
                                    boolean found = false;
                                    for(int k = 0; k < j; k++)
                                    {
                                        if(acc.id != msgRef.contactIds[k])
                                            continue;
                                        found = true;
                                        break;
                                    }

                                    if(found)
                                    {
                                        if(useComma)
                                            body.append(",\r\n");
                                        appendAddress(body, acc.name, acc.email);
                                        useComma = true;
                                    }
                                }

                            }
                            for(int k = 0; k < extraCount; k++)
                            {
                                if(useComma)
                                    body.append(",\r\n");
                                appendAddress(body, (String)msgRef.ccNames.elementAt(k), (String)msgRef.ccAddresses.elementAt(k));
                                useComma = true;
                            }

                            // The From header is written only when the account name is non-empty.
                            if(currentItem.accountName.length() > 0)
                            {
                                body.append("\r\nFrom:");
                                appendAddress(body, currentItem.userName, currentItem.accountName);
                            }
                            if(msgRef.subject.length() > 0)
                            {
                                body.append("\r\nSubject: ");
                                appendEncodedWord(body, msgRef.subject);
                            }
                            // The message date is set to the moment of sending and written into
                            // the Date header.
                            msgRef.date = System.currentTimeMillis();
                            body.append("\r\nDate: ");
                            body.append(MailMan.formatDate(msgRef.date));
                            body.append("\r\nMIME-Version: 1.0\r\nContent-Type: ");
                            // With an attachment the message becomes multipart/mixed with boundary
                            // "=PART0=", and the text becomes its first part.
                            if(att != null)
                            {
                                body.append("multipart/mixed; boundary=\"=PART0=\"\r\n\r\nMulti-part message!");
                                body.append("\r\n\r\n--=PART0=");
                                body.append("\r\nContent-Type: ");
                            }
                            body.append("text/plain; charset=\"koi8-r\"\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
                            // The header block goes out in the default encoding; bytesWritten adds
                            // its character count.
                            out.write(body.toString().getBytes());
							bytesWritten += body.length();
                            progressDone++;
                            updateProgress(false);
                            // The body is sent raw, with lone LFs turned into CRLF and lone "."
                            // lines broken up; transliteration applies only when the message flag
                            // asks for it.
                            addr = msgRef.body;
                            if((msgRef.flags & OutgoingMessage.FLAG_TRANSLIT) > 0)
                                addr = msgRef.transliterate(addr);
                            encodeAndSend(out, addr, 0, false, null, 0);
                            if(currentItem.signature.length() > 0)
                            {
                                // Writes two blank lines before the signature, which passes
                                // through the same raw encoding.
                                sendLine(out, "\r\n\r\n");
                                String signature = currentItem.signature;
                                if((msgRef.flags & OutgoingMessage.FLAG_TRANSLIT) > 0)
                                    signature = msgRef.transliterate(signature);
                                encodeAndSend(out, signature, 0, false, null, 0);
                            }
                            if(att != null)
                            {
                                // Keeps only the part after the last '/', '\\' or ':', so
                                // "dir/pic.jpg" becomes "pic.jpg".
                                String filename = msgRef.attachment;
                                int pos1 = filename.lastIndexOf('/');
                                int pos2 = filename.lastIndexOf('\\');
                                int pos3 = filename.lastIndexOf(':');
                                if(pos2 > pos1)
                                    pos1 = pos2;
                                if(pos3 > pos1)
                                    pos1 = pos3;
                                if(pos1 != -1)
                                    filename = filename.substring(pos1 + 1);
                                body.setLength(0);
                                body.append("\r\n\r\n--=PART0=");
                                body.append("\r\nContent-Type: ");
                                // -1 once a content type has been appended
                                int dotPos = filename.lastIndexOf('.');
                                if(dotPos != -1)
                                {
                                    // Entries have the form ".ext:type", separated by spaces or
                                    // newlines, and ".eml" is always prepended to the setting. For
                                    // "photo.JPG" the key ".jpg:" is found with the default list
                                    // and "image/jpeg" is appended.
                                    String contentTypes = new StringBuffer().append(".eml:message/rfc822 ").append(Settings.getString("conttype", ".jpg:image/jpeg .gif:image/gif")).toString();
                                    String extKey = new StringBuffer().append(filename.substring(dotPos).toLowerCase()).append(':').toString();
                                    int keyLen = extKey.length();
                                    int matchPos;
                                    // keyLen above 2 requires at least one character after the
                                    // dot.
                                    if(keyLen > 2 && (matchPos = contentTypes.indexOf(extKey)) >= 0)
                                    {
                                        int endPos = contentTypes.indexOf(' ', matchPos);
                                        if(endPos < 0)
                                            endPos = contentTypes.indexOf('\n', matchPos);
                                        if(endPos < 0)
                                            endPos = contentTypes.length();
                                        // An entry with nothing after the colon is ignored and
                                        // falls through to the default type.
                                        if(matchPos + keyLen < endPos)
                                        {
                                            body.append(contentTypes.substring(matchPos + keyLen, endPos));
                                            dotPos = -1;
                                        }
                                    }
                                } else
                                {
                                    // Without a dot no lookup happens, and a non -1 value selects
                                    // the default type below.
                                    dotPos = 1;
                                }
                                if(dotPos != -1)
                                    body.append("application/octet-stream");
                                body.append("; name=\"");
                                body.append(filename);
                                body.append("\"\r\nContent-Disposition: attachment; filename=\"");
                                body.append(filename);
                                body.append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n");
                                out.write(body.toString().getBytes());
								bytesWritten += body.length();
                                if(attSize > 0)
                                {
                                    // For the upload, progress switches to attachment bytes and is
                                    // restored afterwards; the status shows the size rounded up to
                                    // kilobytes, so 1500 bytes shows as 2kb.
                                    int savedMax = progressMax;
                                    int savedProg = progressDone;
                                    progressDone = 0;
                                    progressMax = attSize;
                                    body.setLength(0);
                                    body.append(msgRef.attachment);
                                    body.append(' ');
                                    body.append((attSize + 1023) / 1024);
                                    body.append("kb");
                                    setStatus(body.toString());
                                    // Each 60-byte chunk encodes to exactly 80 base64 characters
                                    // with no padding, and sendLine("") ends that line with CRLF.
                                    byte chunk[] = new byte[60];
                                    while(attSize > 0)
                                    {
                                        int got = att.read(chunk, 0, 60);
                                        // A negative read means the file ended early and is an
                                        // error; a zero-length read just tries again.
                                        if(got < 0)
                                            throw new IOException(MailMan.localize("e00"));
                                        if(got > 0)
                                        {
                                            attSize -= got;
                                            encodeAndSend(out, null, 2, false, chunk, got);
                                            sendLine(out, "");
                                            progressDone += got;
                                            updateProgress(false);
                                            // Stop is checked after every chunk so a long upload
                                            // can be interrupted.
                                            if(aborted)
                                                throw new IOException(MailMan.localize("e05"));
                                            if(delayMs > 0)
                                                Thread.sleep(delayMs);
                                        }
                                    }

                                    progressDone = savedProg;
                                    progressMax = savedMax;
                                }
                                // Closes the multipart with "--=PART0=--", and the "." line ends
                                // DATA.
                                body.setLength(0);
                                body.append("\r\n\r\n--=PART0=");
                                body.append("--\r\n.");
                                sendLine(out, body.toString());
                                att.closeStreams();
                                att = null;
                            } else
                            {
                                // The CRLF before "." keeps the terminator on its own line even
                                // when the body did not end with a newline.
                                sendLine(out, "\r\n.");
                            }
                            // 250 means the server accepted the message.
                            expectReply(in, (byte)'2', (byte)'5', (byte)'0');
                            // Clears bits 8–15 of the flags, marks the message sent, gives it a
                            // negative time-based uid and adds it to the folder.
                            msgRef.flags &= ~0xFF00;
                            msgRef.flags |= OutgoingMessage.FLAG_SENT;
                            msgRef.uid = -System.currentTimeMillis();
                            if(store != null)
                                store.add(msgRef);
                            progressDone++;
                            okCount++;
                        }
                    }

                    log.append(MailMan.localize("co16"));
                    log.append(' ');
                    log.append(sentCount);
                    // Send mode finishes after the first account.
                    break;
                }
                setStatus(MailMan.localize("co17"));
                // STAT answers "+OK count size", read by the two readNumber calls.
                sendLine(out, "STAT");
                expectOk(in);
                int msgCount = readNumber();
                int totalSize = readNumber();
                if(msgCount > 0)
                {
                    // Message storage is sized to the account's maximum before anything is
                    // fetched.
                    ensureBuffer(currentItem.maxSize);
                    progressDone = 0;
                    // Two steps per message: one LIST line and one UIDL line.
                    progressMax = msgCount * 2;
                    int sizes[] = new int[msgCount + 1];
                    String uidls[] = new String[msgCount + 1];
                    sendLine(out, "LIST");
                    expectOk(in);
                    // LIST lines must be numbered 1, 2, 3 in order; any mismatch flags an error
                    // instead of storing a size.
                    for(int i = 1; i <= msgCount && !isError; i++)
                    {
                        progressDone++;
                        updateProgress(true);
                        readLine(in);
                        int n = readNumber();
                        int size = readNumber();
                        if(n == i)
                            sizes[i] = size;
                        else
                            isError = true;
                    }

                    if(!isError)
                    {
                        // The list must end with a ".\r\n" line, three bytes long, before UIDL is
                        // sent.
                        readLine(in);
                        if(lineLength == 3 && lineBuffer[0] == '.')
                        {
                            sendLine(out, "UIDL");
                            expectOk(in);
                            for(int i = 1; i <= msgCount && !isError; i++)
                            {
                                progressDone++;
                                updateProgress(true);
                                readLine(in);
                                if(readNumber() == i)
                                    uidls[i] = readRestOfLine();
                                else
                                    isError = true;
                            }

                            readLine(in);
                            if(lineLength != 3 || lineBuffer[0] != '.')
                                isError = true;
                        } else
                        {
                            isError = true;
                        }
                    }
                    // A listing error is logged and ends the whole account loop, so later accounts
                    // are not processed.
                    if(isError)
                    {
                        log.append("Error in 'LIST'!");
                        isError = true;
                        break;
                    }
                    int savedCount = 0;
                    int deletedCount = 0;
                    totalCount = msgCount;
                    // For fetching, progress is measured in bytes against the mailbox size from
                    // STAT.
                    progressMax = totalSize;
                    progressDone = 0;
                    int firstMsg = 1;
                    // With a sync limit only the newest messages are handled; 50 messages with
                    // limit 10 start at 41.
                    if(currentItem.syncLimit > 0 && (msgCount - currentItem.syncLimit) + 1 > 0)
                        firstMsg = (msgCount - currentItem.syncLimit) + 1;
                    for(int i = firstMsg; i <= msgCount; i++)
                    {
                        int startingProgress = progressDone;
                        showProgress(i, "");
                        boolean skipFetch = false;
                        boolean deleteMsg = false;
                        boolean removeLocal = false;
                        boolean retrieveFull = currentItem.fetchWhole;
                        boolean forceFull = false;
                        boolean refreshHeaders = false;
                        MailMessage mailRef = null;
                        String uidl = uidls[i];
                        int n;
                        // Finds the first local message whose stored UIDL begins with the server
                        // UIDL; items in the chain are cast to MailMessage.
                        if((n = uidl.length()) > 0)
                        {
                            for(mailRef = (MailMessage)firstItem; mailRef != null && !mailRef.uidl.regionMatches(false, 0, uidl, 0, n); mailRef = (MailMessage)mailRef.next);
                            if(mailRef != null)
                            {
                                // Deleted locally: delete on the server and locally, no fetch.
                                // Waiting for its body: force a full fetch. Pending: fetch headers
                                // again. Anything else is already held, so it is deleted on the
                                // server unless marked skipped.
                                if((mailRef.flags & MailMessage.FLAG_DELETED) != 0)
                                {
                                    deleteMsg = true;
                                    removeLocal = true;
                                    skipFetch = true;
                                } else
                                if((mailRef.flags & MailMessage.FLAG_WAIT_BODY) != 0)
                                {
                                    retrieveFull = true;
                                    forceFull = true;
                                } else
                                if((mailRef.flags & MailMessage.FLAG_PENDING) != 0)
                                {
                                    refreshHeaders = true;
                                } else
                                {
                                    skipFetch = true;
                                    if((mailRef.flags & MailMessage.FLAG_SKIPPED) == 0)
                                        deleteMsg = true;
                                }
                            }
                        }
                        // The size limit is the smaller of 500000 and the account maximum.
                        int maxMsgSize = 500000;
                        if(maxMsgSize > currentItem.maxSize)
                            maxMsgSize = currentItem.maxSize;
                        int msgSize = sizes[i];
                        if(!skipFetch)
                        {
                            // Adds a 10% margin, so 20000 bytes need 22000. A size of 0 forces a
                            // TOP request, and anything under the account threshold forces a full
                            // fetch.
                            int needed = msgSize + msgSize / 10;
                            if(msgSize <= 0)
                            {
                                retrieveFull = false;
                            } else
                            if(needed < currentItem.alwaysWholeBelow)
                            {
                                retrieveFull = true;
                            }
                            // A message over the limit is fetched whole only when forced and the
                            // buffer can grow to fit; otherwise only headers or first lines are
                            // taken.
                            if(retrieveFull && needed > maxMsgSize)
                            {
                                if(forceFull && needed > dataBuffer.length)
                                {
                                    ensureBuffer(needed);
                                    if(dataBuffer.length < needed)
                                        retrieveFull = false;
                                } else
                                {
                                    retrieveFull = false;
                                }
                            }
                            if(retrieveFull)
                            {
                                // A negative value means free memory is unknown and the check is
                                // skipped.
                                int memLeft = AttachmentStream.availableMemory();
                                if(memLeft >= 0 && memLeft < needed)
                                    throw new IOException(MailMan.localize("co19"));
                            }
                            int lines = 0;
                            boolean partial = false;
                            // TOP asks for the account's first lines only when a partial copy is
                            // wanted; otherwise it asks for 0 lines, which gives headers only.
                            if(!retrieveFull && (forceFull || currentItem.fetchFirstLines || refreshHeaders))
                            {
                                lines = currentItem.firstLines;
                                partial = true;
                            }
                            if(!retrieveFull)
                            {
                                sendLine(out, new StringBuffer().append("TOP ").append(i).append(' ').append(lines).toString());
                            } else
                            {
                                sendLine(out, new StringBuffer().append("RETR ").append(i).toString());
                            }
                            expectOk(in);
                            Throwable th = null;
                            int bodyStart = -1;
                            int dataLen = 0;
                            int bodyLines = 0;
                            try
                            {
                                // Lines are stored back to back in dataBuffer; the ".\r\n"
                                // terminator ends the loop and is not stored.
                                do
                                {
                                    int got = readBlock(in, dataBuffer, dataLen);
                                    if(got == 3 && dataBuffer[dataLen] == '.')
                                        break;
                                    // a stuffed ".." line is stored as "."
                                    if(got == 4 && dataBuffer[dataLen] == '.' && dataBuffer[dataLen + 1] == '.')
                                    {
                                        // Overwrites the second dot with CRLF and shortens the
                                        // line to 3 bytes.
                                        dataBuffer[dataLen + 1] = 13;
                                        dataBuffer[dataLen + 2] = 10;
                                        got = 3;
                                    }
                                    dataLen += got;
                                    // The first line holding only CRLF ends the headers; bodyStart
                                    // is the offset after it, and bodyLines counts from that blank
                                    // line on.
                                    if(bodyStart == -1 && got <= 2)
                                        bodyStart = dataLen;
                                    if(bodyStart != -1)
                                        bodyLines++;
                                    // Progress ignores the two bytes of each line's CRLF.
                                    progressDone += got - 2;
                                    updateProgress(false);
                                } while(true);
                            }
                            catch(Throwable readError)
                            {
                                // A failed full fetch that already reached the body is kept as a
                                // partial copy and the error is thrown again after saving; any
                                // other read failure propagates at once.
                                if(!retrieveFull || bodyStart == -1)
                                    throw readError;
                                retrieveFull = false;
                                partial = true;
                                th = readError;
                            }
                            if(mailRef == null)
                                mailRef = new MailMessage();
                            // With no blank line the whole data is treated as headers.
                            if(bodyStart == -1)
                                bodyStart = dataLen;
                            mailRef.flags &= ~MailMessage.FLAG_PARTIAL;
                            // When TOP returned fewer body lines than requested, the whole message
                            // arrived, so it is stored as complete.
                            if(!retrieveFull && bodyLines > 0 && lines > 0 && bodyLines < lines)
                            {
                                partial = false;
                                retrieveFull = true;
                            }
                            // Messages kept on the server or stored partially get the skipped
                            // flag, which later stops a sync from deleting them on the server.
                            if(!retrieveFull || currentItem.keepOnServer)
                                mailRef.flags |= MailMessage.FLAG_SKIPPED;
                            if(!mailRef.parseMessage(msgSize, uidl, dataBuffer, dataLen, bodyStart, retrieveFull, partial))
                                throw new Exception("Can't save!");
                            mailRef.flags |= 16;
                            mailRef.uid = System.currentTimeMillis();
                            // The session stamp lets the cleanup after this account find messages
                            // stored in this pass.
                            mailRef.stamp = sessionMark;
                            // Only messages the folder accepted are counted, and only a full copy
                            // not kept on the server allows deletion on the server.
                            if(store != null && store.add(mailRef))
                            {
                                savedCount++;
                                okCount++;
                                if(retrieveFull && !currentItem.keepOnServer)
                                    deleteMsg = true;
                            }
                            if(th != null)
                                throw th;
                        }
                        if(deleteMsg)
                        {
                            // DELE must be confirmed; removeLocal also drops the local copy of a
                            // message deleted locally.
                            sendLine(out, new StringBuffer().append("DELE ").append(i).toString());
                            deletedCount++;
                            expectOk(in);
                            if(removeLocal)
                                store.remove(mailRef, 100);
                        }
                        // Progress advances by the listed size even for skipped messages, and the
                        // UIDL string is released.
                        progressDone = startingProgress + msgSize;
                        uidls[i] = null;
                        if(aborted)
                            break;
                    }
                    // Closes the connection once all messages are handled and logs saved/total and
                    // the number deleted.
                    closeSession(conn, in, out);
                    conn = null;
                    in = null;
                    out = null;
                    log.append('\n');
                    log.append(MailMan.localize("co20"));
                    log.append(' ');
                    log.append(savedCount);
                    log.append('/');
                    log.append(totalCount);
                    if(deletedCount > 0)
                    {
                        log.append('\n');
                        log.append(MailMan.localize("co21"));
                        log.append(' ');
                        log.append(deletedCount);
                    }
                } else
                {
                    log.append('\n');
                    log.append(MailMan.localize("co18"));
                }
                // A non-zero stamp removes every stored message carrying this session's stamp that
                // is marked deleted, then restarts the scan chain at the folder head.
                if(sessionMark != 0L && store != null)
                {
                    MailMessage prevRef = (MailMessage)store.items.head;
                    while(prevRef != null) 
                    {
                        MailMessage cur = prevRef;
                        prevRef = (MailMessage)prevRef.next;
                        if(cur.stamp == sessionMark && (cur.flags & MailMessage.FLAG_DELETED) != 0)
                            store.remove(cur, 100);
                    }
                    firstItem = store.items.head;
                }
                currentItem = (MailAccount)currentItem.next;
                if(currentItem != null)
                    log.append('\n');
            }
        }
        catch(Throwable th2)
        {
            // The log entry reads "status: message", using the last status text, and an empty
            // message becomes "Error!".
            isError = true;
            String errorMessage = th2.getMessage();
            if(errorMessage == null || errorMessage.length() <= 0)
                errorMessage = "Error!";
            log.append('\n');
            log.append(statusText);
            log.append(':');
            log.append(errorMessage);
        }
        log.append('\n');
        log.append(MailMan.localize("co22"));
        log.append(":\n");
        // Traffic is logged as bytes read/bytes written.
        log.append(bytesRead);
        log.append('/');
        log.append(bytesWritten);
        closeSession(conn, in, out);
        conn = null;
        in = null;
        out = null;
        addressBook = null;
        // An attachment left open by an exception is closed here.
        if(att != null)
            att.closeStreams();
        if (melodyPlayer == null)
            melodyPlayer = (StatusListener)MailMan.createInstance("mediactl", false);
        if (melodyPlayer != null)
        {
			if (Settings.getInt("flashBacklight", 0) == 1)
				melodyPlayer.onState(3000);
            try
            {
                if (Settings.getInt("melodyPlay", 1) == 1)
                {
                    String melodyName = "";
                    boolean isDefault = false;
                    if(isError)
                    {
                        melodyName = Settings.getString("melodyPathErr", "").trim();
                        if(melodyName.length() <= 0)
                        {
                            melodyName = "/res/mailactionerr.mid";
                            isDefault = true;
                        }
                    } else
                    if(okCount > 0)
                    {
                        melodyName = Settings.getString("melodyPathOK", "").trim();
                        if(melodyName.length() <= 0)
                        {
                            melodyName = "/res/mailactionok.mid";
                            isDefault = true;
                        }
                    } else
                    {
                        melodyName = Settings.getString("melodyPath", "").trim();
                        if(melodyName.length() <= 0)
                        {
                            melodyName = "/res/mailaction.mid";
                            isDefault = true;
                        }
                    }
                    if (!isDefault)
                        melodyPlayer.onStatus("file://" + melodyName.replace('\\', '/'), 0);
                    else
                        melodyPlayer.onStatus(melodyName, isDefault ? 1 : 0);
                    melodyPlayer.onCode(1);
                } 
            }
            catch(Exception x)
            {
                log.append("\nMelody: ");
                log.append(x.getMessage());
            }
        }
        // The finished log replaces the progress text in the status item.
        setStatus(log.toString());
    }
}
