/*
 * Big-endian reader over an in-memory byte array, plus a helper that loads a whole classpath
 * resource into such an array. Reads never throw: every read past the end yields 0 but still
 * advances the position, so a truncated record decodes as zeros with its offsets still counted.
 * Multi-byte reads are built from readByte, so they share that behaviour.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Big-endian reader over a byte array; reads past the end give 0.
public class ByteReader {

    private byte[] data;
    private int pos;

    public ByteReader(byte[] data) {
        this.data = data;
        this.pos = 0;
    }

    public byte readByte() {
        // The position also moves on an empty or closed reader, so position() still counts every
        // byte asked for.
        if (data == null || pos >= data.length) {
            pos++;
            return 0;
        }
        return data[pos++];
    }

    public int readUnsignedByte() {
        return readByte() & 0xff;
    }

    public short readShort() {
        int hi = readByte() & 0xff;
        int lo = readByte() & 0xff;
        // Example: bytes 0x01 0x2C give 300; 0xFF 0xFE gives -2 once narrowed to short.
        return (short) ((hi << 8) | lo);
    }

    public int readInt() {
        int hi = readShort() & 0xffff;
        int lo = readShort() & 0xffff;
        return (hi << 16) | lo;
    }

    // u16 byte count + modified UTF-8, as DataOutputStream.writeUTF writes it
    public String readUTF() {
        int len = readShort() & 0xffff;
        int end = pos + len;
        StringBuffer sb = new StringBuffer(len);
        // A lead byte of 0xE0 or more is decoded as three bytes; no four-byte form exists.
        while (pos < end) {
            int c = readByte() & 0xff;
            if (c < 0x80) {
                sb.append((char) c);
            } else if ((c & 0xe0) == 0xc0) {
                int c2 = readByte() & 0x3f;
                sb.append((char) (((c & 0x1f) << 6) | c2));
            } else {
                int c2 = readByte() & 0x3f;
                int c3 = readByte() & 0x3f;
                sb.append((char) (((c & 0x0f) << 12) | (c2 << 6) | c3));
            }
        }
        // Snaps to the declared end, so a sequence cut off at the boundary cannot shift the
        // following field.
        pos = end;
        return sb.toString();
    }

    public void skip(long n) {
        pos += (int) n;
    }

    public int position() {
        return pos;
    }

    public void seek(int offset) {
        pos = offset;
    }

    public void close() {
        data = null;
        pos = 0;
    }

    // Whole resource as bytes, or null when it is missing.
    public static byte[] readResource(String path) {
        InputStream in = null;
        try {
            in = GameCanvas.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Appends until read reports end of stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
