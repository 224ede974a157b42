/*
 * Static helpers for the wire layouts: numbers written and read high byte first unless the
 * boolean says otherwise, type-length-value fields (2-byte type, 2-byte length, value), text in
 * the encodings the messages use, and the small conversions the screens need.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public final class Bytes {

    public static void writeInt(ByteArrayOutputStream out, int value, boolean bigEndian) {
        writeShort(out, bigEndian ? value >>> 16 : value, bigEndian);
        writeShort(out, bigEndian ? value : value >>> 16, bigEndian);
    }

    public static void writeShort(ByteArrayOutputStream out, int value, boolean bigEndian) {
        out.write(bigEndian ? value >> 8 : value);
        out.write(bigEndian ? value : value >> 8);
    }

    public static void writeByte(ByteArrayOutputStream out, int value) {
        out.write(value);
    }

    public static void writeBytes(ByteArrayOutputStream out, byte[] data) {
        out.write(data, 0, data.length);
    }

    /** A null value writes an empty field. */
    public static void writeTlv(ByteArrayOutputStream out, int type, byte[] value) {
        writeShort(out, type, true);
        writeShort(out, value == null ? 0 : value.length, true);
        if (value != null) {
            writeBytes(out, value);
        }
    }

    public static void writeInt(byte[] b, int pos, long value) {
        writeInt(b, pos, value, true);
    }

    public static void writeInt(byte[] b, int pos, long value, boolean bigEndian) {
        writeShort(b, pos + (bigEndian ? 0 : 2), (int) (value >> 16), bigEndian);
        writeShort(b, pos + (bigEndian ? 2 : 0), (int) value, bigEndian);
    }

    public static void writeShort(byte[] b, int pos, int value) {
        writeShort(b, pos, value, true);
    }

    public static void writeShort(byte[] b, int pos, int value, boolean bigEndian) {
        b[pos] = (byte) (bigEndian ? value >> 8 : value);
        b[pos + 1] = (byte) (bigEndian ? value : value >> 8);
    }

    public static void writeByte(byte[] b, int pos, int value) {
        b[pos] = (byte) value;
    }

    public static int toShort(int value) {
        return value & 0xFFFF;
    }

    /** Line ends go out as CR LF. */
    public static String encodeText(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                sb.append('\r');
            }
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /** One byte a character (ISO-8859-1). */
    public static byte[] wrap(String text) {
        return wrap(text, false);
    }

    /** UTF-8 when utf8 is true, else one byte a character. */
    public static byte[] wrap(String text, boolean utf8) {
        return encode(text, utf8 ? "UTF-8" : "ISO-8859-1");
    }

    /** Two bytes a character, high byte first. */
    public static byte[] wrapUnicode(String text) {
        return encode(text, "UTF-16BE");
    }

    private static byte[] encode(String text, String charset) {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /** Decodes in the named charset and drops the CR of each CR LF. */
    public static String decode(byte[] b, int off, int len, String charset) {
        String text;
        try {
            text = new String(b, off, len, charset);
        } catch (UnsupportedEncodingException e) {
            text = new String(b, off, len);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '\r') {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }

    public static String decodeString(byte[] b) {
        return decode(b, 0, b.length, "UTF-8");
    }

    /** The value of the type-length-value field at off. */
    public static byte[] readField(byte[] b, int off) {
        byte[] value = new byte[readIntAt(b, off + 2)];
        System.arraycopy(b, off + 4, value, 0, value.length);
        return value;
    }

    /** The type of the field at off: two bytes, high byte first, unsigned. */
    public static int readIntAt(byte[] b, int off) {
        return readShort(b, off) & 0xFFFF;
    }

    public static long readUInt(byte[] b, int off, boolean bigEndian) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | b[off + (bigEndian ? i : 3 - i)] & 0xFF;
        }
        return value;
    }

    public static int readByte(byte[] b, int off) {
        return b[off];
    }

    /** Two bytes, high byte first, as a signed short. */
    public static int readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
    }

    public static DataInputStream stream(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /** A number of two bytes, low byte first, as the profile parts write their numbers. */
    public static int readVarInt(DataInputStream in) throws IOException {
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }

    /** A length (readVarInt) and that many bytes of UTF-8 text, a trailing zero byte dropped. */
    public static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[readVarInt(in)];
        in.readFully(b);
        return decode(b, 0, b.length > 0 && b[b.length - 1] == 0 ? b.length - 1 : b.length, "UTF-8");
    }

    public static String byteToString(byte b) {
        return Integer.toString(b & 0xFF);
    }

    /** Four bytes from text such as "/127.0.0.1" or "127.0.0.1". */
    public static byte[] parseAddress(String text) {
        byte[] address = new byte[4];
        int start = text.indexOf('/') + 1;
        for (int i = 0; i < 4; i++) {
            int end = text.indexOf('.', start);
            address[i] = (byte) Integer.parseInt(text.substring(start, end < 0 ? text.length() : end));
            start = end + 1;
        }
        return address;
    }

    /** "hh:mm", with withDate "d.m.yyyy hh:mm". */
    public static String formatTime(boolean withDate, long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int minute = c.get(Calendar.MINUTE);
        String clock = c.get(Calendar.HOUR_OF_DAY) + ":" + (minute < 10 ? "0" : "") + minute;
        return withDate ? c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "."
                + c.get(Calendar.YEAR) + " " + clock : clock;
    }
}
