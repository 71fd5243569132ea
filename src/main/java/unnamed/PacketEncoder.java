/*
 * Static helpers that build big-endian byte arrays for request payloads and read length-prefixed
 * strings back from a DataInputStream. Each encode method allocates an array of exact size and
 * fills it with the write helpers, which return the number of bytes written so that calls chain
 * through a running offset. Strings are written as two bytes per char, high byte first, behind a
 * one- or two-byte prefix that counts bytes rather than chars. readByteString and readShortString
 * read those two layouts back, using toUnsigned for the prefix and decodeChars for the body.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PacketEncoder {

    public static byte[] emptyPayload() {
        return emptyArray();
    }

    // ── Encoding / serialization
    public static byte[] encodeShorts(short a,short b, short c, short d)
    {
        byte[] out = new byte[8];
        int off = 0;
        off += writeShort(out, off, a);
        off += writeShort(out, off, b);
        off += writeShort(out, off, c);
        writeShort(out, off, d);
        return out;
    }

    public static byte[] encodeShortString(short docId,String marks,short pageCount, short startPoint)
    {
        byte[] out = null;
        // Seven fixed bytes (docId 2, length prefix 1, pageCount 2, startPoint 2) plus two per
        // char; for example marks "ab" gives 11 bytes.
        out = new byte[7 + marks.length() * 2];
        int off = 0;
        off += writeShort(out, off, docId);
        off += writeByteString(out, off, marks);
        off += writeShort(out, off, pageCount);
        writeShort(out, off, startPoint);
        return out;
    }

    /** 0x10 marker, 16-byte ASCII id, then a byte-length-prefixed payload (or a single 0). */
    public static byte[] encodeMessage(String uin, byte[] payload) {
        // Build 16-byte ASCII uid field
        byte[] uidField = new byte[16];
        if (uin != null) {
            char[] chars = uin.toCharArray();
            for (int i = 0; i < 16; i++) {
                // Each char keeps only its low byte; ids longer than 16 chars are cut off and
                // shorter ones are padded with zeros, and a null uin leaves all 16 bytes zero.
                uidField[i] = (i < chars.length) ? (byte) chars[i] : 0;
            }
        }
        if (payload != null && payload.length != 0) {
            // Marker at 0, id at 1 to 16, length byte at 17, payload from 18; the length byte
            // keeps only the low 8 bits, so a 300-byte payload is announced as 44.
            byte[] buf = new byte[17 + payload.length + 1];
            buf[0] = 0x10;
            System.arraycopy(uidField, 0, buf, 1, uidField.length);
            buf[17] = (byte) payload.length;
            System.arraycopy(payload, 0, buf, 18, payload.length);
            return buf;
        } else {
            // A null or empty payload gives 18 bytes ending in a zero length byte.
            byte[] buf = new byte[18];
            buf[0] = 0x10;
            System.arraycopy(uidField, 0, buf, 1, uidField.length);
            buf[buf.length - 1] = 0;
            return buf;
        }
    }

    /** 4-byte big-endian int */
    public static byte[] encodeInt(int value) {
        byte[] out;
        writeInt(out = new byte[4], 0, value);
        return out;
    }

    /** byte-length-prefixed UTF-16BE string */
    public static byte[] encodeString(String value) {
        byte[] out;
        writeByteString(out = new byte[1 + value.length() * 2], 0, value);
        return out;
    }

    /** int, byte-prefixed string, two shorts, a byte and a byte-prefixed string */
    public static byte[] encodeComposite(
            int a, String b, short c, short d, byte e, String f) {
        // Example: b "x" and f "yz" give 4 + 3 + 2 + 2 + 1 + 5 = 17 bytes.
        byte[] out = new byte[4 + (1 + b.length() * 2) + 2 + 2 + 1 + (1 + f.length() * 2)];
        int off = 0;
        off += writeInt(out, off, a);
        off += writeByteString(out, off, b);
        off += writeShort(out, off, c);
        off += writeShort(out, off, d);
        out[off++] = e;
        writeByteString(out, off, f);
        return out;
    }

    /** 4-byte big-endian int */
    public static byte[] encodeIntPacked(int value) {
        byte[] out;
        writeInt(out = new byte[4], 0, value);
        return out;
    }

    /** two ints, three bytes and a short-prefixed string */
    public static byte[] encodeIntsAndString(
            int a, int b, byte c, byte d, byte e, String f) {
        // 11 fixed bytes (two ints and three bytes), then f with a 2-byte prefix and two bytes per
        // char.
        byte[] out = new byte[11 + (2 + f.length() * 2)];
        int off = 0;
        off += writeInt(out, off, a);
        off += writeInt(out, off, b);
        out[off++] = c;
        out[off++] = d;
        out[off++] = e;
        writeShortString(out, off, f);
        return out;
    }

    /** byte-length-prefixed UTF-16BE string */
    public static byte[] encodeStringPacked(String value) {
        byte[] out;
        writeByteString(out = new byte[1 + value.length() * 2], 0, value);
        return out;
    }

    /** int followed by three shorts */
    public static byte[] encodeIntShorts(int a, short b, short c, short d) {
        // 4 + 2 + 2 + 2 = 10 bytes.
        byte[] out = new byte[10];
        int off = 0;
        off += writeInt(out, off, a);
        off += writeShort(out, off, b);
        off += writeShort(out, off, c);
        writeShort(out, off, d);
        return out;
    }

    public static byte[] emptyArray() {
        return new byte[0];
    }

    public static byte[] emptyBuffer() {
        return emptyArray();
    }

    /** 4-byte big-endian int */
    public static byte[] encodeIntWide(int value) {
        byte[] out;
        writeInt(out = new byte[4], 0, value);
        return out;
    }

    /** 4-byte big-endian int */
    public static byte[] encodeIntWideCopy(int value) {
        byte[] out;
        writeInt(out = new byte[4], 0, value);
        return out;
    }

    private static String decodeChars(byte[] chars, int n) {
        char[] cs = new char[n / 2];
        for (int i = 0; i < cs.length; i++) {
            // The low byte is masked with 0xFF so that it does not sign-extend into the high byte;
            // with an odd n the last byte is ignored, because n / 2 rounds down.
            cs[i] = (char) (chars[i * 2] << 8 | chars[i * 2 + 1] & 0xFF);
        }
        return new String(cs);
    }

    // ===================== String Read Helpers =====================
    /**
     * Read a byte-prefixed (unsigned byte length) UTF-16BE string — mirrors writeByteString().
     * Returns "" for a zero length.
     */
    public static String readByteString(DataInputStream in) throws IOException {
        // The prefix is read as a signed byte and widened back to 0 to 255, so 0xC8 means 200
        // bytes; readFully throws EOFException if the stream ends first.
        int byteLen = (int) toUnsigned(in.readByte(), 1);
        if (byteLen == 0) return "";
        byte[] buf = new byte[byteLen];
        in.readFully(buf);
        return decodeChars(buf, buf.length);
    }

    /**
     * Read a short-prefixed (unsigned short length) UTF-16BE string — mirrors writeShortString().
     * Returns "" for a zero length.
     */
    public static String readShortString(DataInputStream in) throws IOException {
        // Same as readByteString with an unsigned 16-bit prefix of up to 65535 bytes.
        int byteLen = (int) toUnsigned(in.readShort(), 2);
        if (byteLen == 0) return "";
        byte[] buf = new byte[byteLen];
        in.readFully(buf);
        return decodeChars(buf, buf.length);
    }

    // ===================== Serialization Helpers =====================
    private static int writeByteString(byte[] dst, int off, String s) {
        char[] chars = s.toCharArray();
        int byteLen = chars.length * 2;
        // The prefix keeps the byte count modulo 256, so only strings of up to 127 chars read back
        // intact.
        dst[off] = (byte) byteLen;
        for (int i = 0; i < chars.length; i++) {
            dst[off + 1 + i * 2]     = (byte) (chars[i] >> 8);
            dst[off + 1 + i * 2 + 1] = (byte) chars[i];
        }
        return byteLen + 1;
    }

    private static int writeShortString(byte[] out, int off, String text) {
        char[] chars = text.toCharArray();
        int len = chars.length * 2;
        // The two-byte prefix covers strings of up to 32767 chars before the count wraps.
        out[off]     = (byte) (len >> 8);
        out[off + 1] = (byte) len;
        for (int i = 0; i < chars.length; i++) {
            out[off + 2 + i * 2]     = (byte) (chars[i] >> 8);
            out[off + 2 + i * 2 + 1] = (byte) chars[i];
        }
        return len + 2;
    }

    public static int writeShort(byte[] dst, int off, short v) {
        dst[off]     = (byte) (v >> 8);
        dst[off + 1] = (byte) v;
        // Returns the byte count so that callers can advance their offset.
        return 2;
    }

    // ── Reading primitives ───────────────────────────────────────────────────

    public static long toUnsigned(int v, int width) {
        // Undoes sign extension for the given byte width: toUnsigned(-1, 1) is 255 and
        // toUnsigned(-1, 2) is 65535. Non-negative values, and any width outside 1 to 4, are
        // returned unchanged.
        long u = v;
        if (u >= 0) return u;
        switch (width) {
            case 1: return u & 0xFFL;
            case 2: return u & 0xFFFFL;
            case 3: return u & 0xFFFFFFL;
            case 4: return u & 0xFFFFFFFFL;
        }
        return u;
    }

    // ── Writing primitives ───────────────────────────────────────────────────

    public static int writeInt(byte[] dst, int off, int v) {
        dst[off]     = (byte) (v >> 24);
        dst[off + 1] = (byte) (v >> 16);
        dst[off + 2] = (byte) (v >> 8);
        dst[off + 3] = (byte) v;
        return 4;
    }
}
