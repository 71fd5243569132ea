/*
 * Holds the header fields and payload that serialize lays out into a byte array of exactly length
 * bytes: 0x04 at index 0, sequence, length, flags and channel as shorts at 1, 3, 5 and 7,
 * timestamp at 9, the 8-byte key at 13, the payload from 21 and 0x03 in the last byte. setHeader
 * must run first, because length sizes the buffer.
 */
package unnamed;

public class Packet {

    public short sequence;
    public short length;
    public short flags;
    public short channel;
    public long timestamp;
    public byte[] key;
    public byte[] payload;

    {
        key = new byte[8];
        for(int index = 0; index < 8; index++)
            key[index] = 0;

    }

    public Packet() {
    }

    public final void setHeader(short seq, short len, short flags, short cmd, long timestamp) {
        sequence  = seq;
        length    = len;
        this.flags  = flags;
        channel = cmd;
        this.timestamp   = timestamp;
    }

    public final byte[] serialize() {
        byte[] buf = new byte[length];
        buf[0] = 0x04;                         // start marker
        ByteUtils.writeShort(buf, 1, sequence);
        ByteUtils.writeShort(buf, 3, length);
        ByteUtils.writeShort(buf, 5, flags);
        ByteUtils.writeShort(buf, 7, channel);
        ByteUtils.writeInt(buf, 9, timestamp);
        ByteUtils.copyBytes(buf, 13, key, 8);
        // Copies length - 22 payload bytes, which fills index 21 up to the end marker, so length
        // must be at least 22 and payload at least length - 22 bytes long.
        ByteUtils.copyBytes(buf, 21, payload, length - 22);
        buf[length - 1] = 0x03;                 // end-of-packet marker
        return buf;
    }
}
