import java.io.ByteArrayOutputStream;

// буфер сериализации с доступом к внутреннему массиву
class ByteBuffer extends ByteArrayOutputStream {
    ByteBuffer(int size) {
        super(size);
    }

    /**
     * The internal array itself, not a copy: only the first size() bytes are data.
     */
    byte[] getData() {
        return buf;
    }
}
