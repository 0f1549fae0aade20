import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

// обьект письма
public class MailMessage extends MailItem
{
  // сообщение содержит тело
  static final int FLAG_HAS_BODY = 256;
  // тело нужно выкачать для просмотра
  static final int FLAG_WAIT_BODY = 512;
  // сообщение помечено на удаление
  // (или уже удалено)
  static final int FLAG_DELETED = 1024;
  // флаг пропуска сообщения
  static final int FLAG_SKIPPED = 2048;
  // флаг указывает, содержатся в сообщении
  // вложения файлов или нет
  static final int FLAG_MULTIPART = 4096;
  // тело письма загружено частично
  static final int FLAG_PARTIAL = 8192;
  // флаг сообщения, которое находится
  // в состоянии доставки
  static final int FLAG_PENDING = 16384;

  // длина сообщения в байтах
  int totalLength = 0;

  // идентификатор файлов сообщения в хранилище
  long fileId = -1;

  // UIDL сообщения на сервере
  String uidl = "";
  String displayText = null;
  int charsetId = -1;
  String subject = null;
  String recipient = null;
  String spare = null;

  // отметка времени
  long stamp = 0;

  /**
   * headerLength is the usable part of rawHeader. parseMessage sets rawHeader to the whole data
   * but this length to the end of the header only.
   */
  protected int headerLength;
  protected byte[] rawHeader;

  // записывает данные в закрытое хранилище
  boolean writeStoreBytes(String name, byte[] bytes, int ofs, int len)
  {
    // On any failure the stream is closed and the file deleted, so a false result leaves no
    // partial file.
    AttachmentStream as = null;

    try
    {
      as = AttachmentStream.open(name, MODE_TRUNCATE | MODE_CREATE);
      as.write(bytes, ofs, len);
      as.closeStreams();
      return true;
    }
    catch (Throwable err)
    {
    }

    if (as != null)
    {
      as.closeStreams();
    }

    AttachmentStream.delete(name);
    return false;
  }

  // декодирует текст с использованием кодировки заголовка письма
  String decodeText(byte[] mb, String s)
  {
    // Looks up tag mb in the header and decodes it with the message charset. If the tag is not
    // found or there is no header, s is returned.
    String result = null;

    // getHeaderBytes comes first because it can load the file and reset headerLength.
    byte[] headerBytes = getHeaderBytes();
    int headerLength = getLength();

    if (headerBytes != null &&
        headerLength > 0)
    {
      int[] tagPos = new int[2];

      try
      {
        if (Charset.findTag(
            headerBytes, 0, headerLength,
            mb, tagPos))
        {
          int tagStart = tagPos[0];
          int length = tagPos[1];

          if (length > 0)
          {
            char[] mbChars;
            int decodedLength;

            if ((mbChars = new char[length]) != null)
            {
              if ((decodedLength = Charset.decode(
                  headerBytes, tagStart,
                  length, mbChars, 0,
                  getCharset())) >= 0)
              {
                result = new String(mbChars, 0, decodedLength);
              }
            }
          }

          // If decoding fails, the raw bytes are used with the platform charset. A zero-length
          // value gives "", not s.
          if (result == null)
          {
            // не удалось декодировать - берём байты как есть
            result = new String(
                headerBytes, tagStart,
                length);
          }
        }
      }
      catch (Throwable err)
      {
      }
    }
    
    if (result == null)
    {
      result = s;
    }
    
    return result;
  }

  // считывает байты закрытого хранилища
  static byte[] readStoreBytes(String name)
  {
    // Returns null if the file is missing, empty, or read short.
    byte[] entries = null;

    // открываем запакованный рикорд
    // для чтения
    if (AttachmentStream.exists(name))
    {
      AttachmentStream as = null;

      try
      {
        as = AttachmentStream.open(name, MODE_READ);
        int entriesLength = as.getSize();

        if (entriesLength > 0)
        {
          byte[] entriesBytes = new byte[entriesLength];

          if (as.read(entriesBytes, 0,
                                    entriesLength) ==
              entriesLength)
          {
            entries = entriesBytes;
          }
        }
      }
      catch (Throwable err)
      {
      }

      if (as != null)
      {
        as.closeStreams();
      }
    }

    return entries;
  }

  // простой клон
  MailItem copy() throws Throwable
  {
    // Only complete messages are copied; with no body, or only part of one, the result is null.
    // The copy keeps uid and fileId, so it refers to the same stored files.
    if ((flags & FLAG_HAS_BODY) == 0 ||
        (flags & FLAG_PARTIAL) != 0)
    {
      return null;
    }

    MailMessage copy = new MailMessage();

    // копия обьекта MailItem
    ByteBuffer data = serialize();

    // читаем копию и очищаем UIDL
    if (copy.load(data.getData(), data.getData().length))
    {
      copy.uidl = "";

      // снимаем флаг пропуска, если он есть
      copy.flags = copy.flags & ~FLAG_SKIPPED;

      return copy;
    }

    return null;
  }

  // распознаёт кодировку текста в письме и
  // возвращает её обратно
  int getCharset()
  {
    // The charset is worked out once and cached. It falls back to 1 when the Content-Type header
    // has no charset or the lookup leaves -1.
    if (charsetId == -1)
    {
      byte[] headerBytes = getHeaderBytes();
      int headerLength = getLength();
      int scan = 0;

      if (headerBytes != null &&
          headerLength > 0)
      {
        try
        {
          // у нас есть MIME?
          String[] mimeContentType = new String[2];

          if ((scan = Charset.findHeader(headerBytes, 0, headerLength, Charset.HEADER_CONTENT_TYPE,
                                  mimeContentType)) >= 0)
          {
            // mime contentType data
            String mimeCharset = Charset.getParameter(headerBytes, scan, headerLength - scan,
                                             Charset.PARAM_CHARSET, false);

            // у нас есть имя встроенной кодировки?
            if (mimeCharset != null)
            {
              charsetId = Charset.getCharsetCode(mimeCharset);
            }
          }
        }
        catch (Throwable err)
        {
        }
      }

      if (charsetId == -1)
      {
        charsetId = 1;
      }
      }

    return charsetId;
  }

  // возвращает отправителя письма
  String getSender()
  {
    return decodeText(Charset.HEADER_FROM, "");
  }

  // загружает данные о сообщении из переданных данных
  // (ошибки чтения пробрасываются)
  boolean load(byte[] baseInfo, int baseInfoLength)
      throws Throwable
  {
    // Layout: int flags, long uid, byte version, int totalLength, long fileId, UTF uidl. Version 1
    // then holds an int length and the raw header bytes; other versions hold a UTF display text.
    // Version 3 and up add a long stamp. Only a short header read returns false; other read errors
    // are thrown.
    ByteArrayInputStream bbin =
        new ByteArrayInputStream(baseInfo, 0,
                                 baseInfoLength);

    // открываем поток чтения
    DataInputStream dis = new DataInputStream(bbin);
    flags = dis.readInt();
    uid = dis.readLong();

    byte version = dis.readByte();

    totalLength = dis.readInt(); // длина
    fileId = dis.readLong();

    uidl = dis.readUTF();

    // версия 1 хранит в сериализованном виде rawheader
    if (version == 1)
    {
      // считываем байты хэдера вместо текста
      headerLength = dis.readInt();

      if (headerLength > 0)
      {
        rawHeader = new byte[headerLength];

        if (dis.read(rawHeader, 0, headerLength) != headerLength)
        {
          return false;
        }
      }
      else
      {
        rawHeader = null;
      }
    }
    else
    {
      displayText = dis.readUTF(); // текст для отображения
    }

    if (version >= 3)
    {
      stamp = dis.readLong();
    }

    return true;
  }

  // возвращает получателя сообщения
  String getRecipient()
  {
    if (recipient == null)
    {
      recipient = decodeText(Charset.HEADER_TO, "");
    }

    return recipient;
  }

  // удаляет файлы сообщения (при коде 50 только забывает ссылку);
  // возвращает false для пропущенного сообщения, кроме кода 100
  boolean removeFiles(int how)
  {
    // Code 50 only forgets fileId; any other code deletes the .hdr and .bdy files.
    if (how == 50)
    {
      fileId = -1;
    }
    else if (fileId >= 0)
    {
      String dir = AttachmentStream.getDirectory();
      String
          fileName = dir + fileId + ".hdr";

      if (AttachmentStream.exists(fileName))
      {
        AttachmentStream.delete(fileName);
      }

      fileName = dir + fileId + ".bdy";

      if (AttachmentStream.exists(fileName))
      {
        AttachmentStream.delete(fileName);
      }

      // убираем ссылку на файл
      fileId = -1;
    }

    // For a skipped message only code 100 returns true. Code 0 also marks it deleted. Every other
    // code clears the body flag and returns false.
    if (how != 100 &&
        (flags & FLAG_SKIPPED) != 0)
    {
      if (how == 0)
      {
        flags |= FLAG_DELETED;
      }

      // скрываем тело страницы
      flags = flags & ~FLAG_HAS_BODY;
      return false;
    }

    return true;
  }

  // сохраняет заголовок и, если нужно, тело сообщения
  boolean parseMessage(int totalLength, String uidl,
      byte[] data, int dataEnd, int headerEnd, boolean whole,
      boolean partial)
  {
    this.totalLength = totalLength;

    // With no file number yet, the current time in milliseconds becomes one. An existing header
    // file is reused as it is.
    long fnum = (fileId == -1 ? System.currentTimeMillis() : fileId);

    String nameHeader = AttachmentStream.getDirectory() + fnum + ".hdr";

    // если файл существует, он будет переиспользуемым
    if (!AttachmentStream.exists(nameHeader) &&
        !writeStoreBytes(nameHeader, data, 0, headerEnd))
    {
      return false;
    }

    // fileId is set only once the header file exists.
    fileId = fnum;

    // The body is stored only for whole or partial, and totalLength becomes dataEnd. If writing the
    // body fails, the flags stay unchanged.
    if ((whole || partial) && dataEnd - headerEnd >= 0)
    {
      this.totalLength = dataEnd;

      // очищаем кэш этого сообщения
      String nameBody = AttachmentStream.getDirectory() + fnum + ".bdy";

      if (AttachmentStream.exists(nameBody))
      {
        AttachmentStream.delete(nameBody);
      }

      if (writeStoreBytes(nameBody, data, headerEnd, dataEnd - headerEnd))
      {
        // устанавливаем флаги загруженного сообщения
        flags &= ~(FLAG_WAIT_BODY | FLAG_PENDING);
        flags |= FLAG_HAS_BODY;

        if (partial)
        {
          flags |= FLAG_PARTIAL;
        }
      }
    }

    this.uidl = uidl;
    // rawHeader points at the incoming data only while the title and Content-Type are read. After
    // it is cleared, later reads go through the .hdr file.
    this.rawHeader = data;
    this.headerLength = headerEnd;

    try
    {
      getTitle();
    }
    catch (Throwable err2)
    {
      displayText = "";
    }

    try
    {
      // This is a case-insensitive match on the first 15 characters.
      if (decodeText(Charset.HEADER_CONTENT_TYPE, "").trim().
          regionMatches(true, 0, "multipart/mixed", 0, 15))
      {
        flags |= FLAG_MULTIPART;
      }
    }
    catch (Throwable err)
    {
    }

    this.rawHeader = null;
    return true;
  }

  // возвращает заголовок письма
  // (наименование темы + e-mail получателя)
  String getTitle()
  {
    if (displayText != null)
    {
      return displayText; // всё готово
    }

    displayText = getSubject(); // наименование темы данного письма

    // The subject is cut to 16 characters before the recipient is appended, so "Quarterly report
    // draft" becomes "Quarterly report [a@b]".
    if (displayText.length() > 16)
    {
      displayText = displayText.substring(0, 16);
    }

    // наименование темы + e-mail получателя
    displayText = displayText + " [" + getRecipient() + "]";
    return displayText;
  }

  // длина заголовка
  int getLength()
  {
    return headerLength;
  }

  // создаёт экран для показа сообщения
  Navigator createScreen(int index)
  {
    // без заголовка считаем, что тела нет
    if (((AttachmentStream.getFlags() &
          1) == 0) &&
        getHeaderBytes() == null)
    {
      flags &= ~FLAG_HAS_BODY;
    }

    // Only a stored body with a positive length opens the reader; otherwise the header menu is
    // shown.
    if ((flags & FLAG_HAS_BODY) != 0 &&
        totalLength > 0)
    {
      // у нас есть тело, тогда мы можем показать это
      return new Charset(this, index, 0);
    }
    else
    {
      // вот заголовок 
      return new MessageMenu(this, getTitle(), index);
    }
  }

  // получает набор байтов хейдера письма
  byte[] getHeaderBytes()
  {
    // уже загружен?
    if (rawHeader != null)
    {
      return rawHeader;
    }

    // читаем заголовок из файла, если он есть
    if (fileId != -1)
    {
      rawHeader = readStoreBytes(AttachmentStream.getDirectory() + fileId +
          ".hdr");

      if (rawHeader != null)
      {
        // headerLength follows the length of the file that was read.
        headerLength = rawHeader.length;
      }
    }

    return rawHeader;
  }

  // иконка сообщения по его флагам
  Image getIcon()
  {
    // Order of checks: deleted, waiting or pending, partial, no body, then bit 0x10, then
    // attachment.
    if ((flags & MailMessage.FLAG_DELETED) != 0)
    {
      return MailMan.loadIcon("emaildel.png");
    }
    if ((flags & (MailMessage.FLAG_WAIT_BODY |
                  MailMessage.FLAG_PENDING)) != 0)
    {
      return MailMan.loadIcon("emailwaitbody.png");
    }
    else if ((flags & MailMessage.FLAG_PARTIAL) != 0)
    {
      if ((flags & MailMessage.FLAG_MULTIPART) != 0)
      {
        return MailMan.loadIcon("emailnobdatt.png");
      }
      return MailMan.loadIcon("emailpart.png");
    }
    else if ((flags & MailMessage.FLAG_HAS_BODY) == 0)
    {
      if ((flags & MailMessage.FLAG_MULTIPART) != 0)
      {
        return MailMan.loadIcon("emailnobdatt.png");
      }
      return MailMan.loadIcon("emailnobody.png");
    }
    else
    {
      if ((flags & 0x10) != 0)
      {
        if ((flags & MailMessage.FLAG_MULTIPART) != 0)
        {
          return MailMan.loadIcon("emailselatt.png");
        }
        else
        {
          return MailMan.loadIcon("emailsel.png");
        }
      }

      // если письмо имеет вложение,
      // мы можем показать это по дополнительной иконке
      if ((flags & MailMessage.FLAG_MULTIPART) != 0)
      {
        return MailMan.loadIcon("emailatt.png");
      }

      return MailMan.loadIcon("email.png");
    }
  }

  // сериализует определённое сообщение
  // (без заголовка и тела)
  ByteBuffer serialize() throws Throwable
  {
    // 25 = 4 + 8 + 1 + 4 + 8 bytes of fixed fields, plus 2 length bytes for each UTF string; the
    // 32 covers the 8-byte stamp. displayText must not be null here.
    int size = 25 + // флаги, uid, версия, общая длина, fileId
        uidl.length() + 2 + // UIDL
        displayText.length() + 2 + // текст для отображения
        32;

    ByteBuffer bbout = new ByteBuffer(size);

    if (bbout == null)
    {
      return null;
    }

    DataOutputStream dos = new DataOutputStream(bbout);

    dos.writeInt(flags); // флаги
    dos.writeLong(uid);
    // Version 3 is always written, so load reads back the display text and the stamp. The version
    // 1 layout is only ever read.
    dos.writeByte(3); // версия
    dos.writeInt(totalLength);
    dos.writeLong(fileId);
    dos.writeUTF(uidl);
    dos.writeUTF(displayText);

    dos.writeLong(stamp);

    dos.flush();

    return bbout;
  }

  // возвращает тему письма
  String getSubject()
  {
    if (subject == null)
    {
      // Missing subjects read "No subject", and the result is cached.
      subject = decodeText(Charset.HEADER_SUBJECT, "No subject");
    }
    return subject;
  }
}
