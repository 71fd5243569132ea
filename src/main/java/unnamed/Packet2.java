package unnamed;

/**
 * IM packet: a 15-byte frame around the body (start marker, total length, version, command,
 * sequence, uin and reply code), then the body and an end marker.
 */
public class Packet2 {

	public short length;
	public short seq;
	public short cmd;
	public short flags;
	public long timestamp;
	public byte kind;
	public String text;
	public byte[] body;

	public Packet2() {
	}

	public final void setFields(short len, short seq, short cmd, short flags, long timestamp, byte kind) {
		length = len;
		this.seq = seq;
		this.cmd = cmd;
		this.flags = flags;
		this.timestamp = timestamp;
		this.kind = kind;
	}

	public final byte[] serialize() {
		// length is the whole frame, markers included; the body fills length - 15 bytes.
		byte[] buf = new byte[length];
		buf[0] = 0x02;                          // start marker
		ByteUtils.writeShort(buf, 1, length);
		ByteUtils.writeShort(buf, 3, seq);
		ByteUtils.writeShort(buf, 5, cmd);
		ByteUtils.writeShort(buf, 7, flags);
		// The value takes four bytes, 9 to 12, since kind follows at 13.
		ByteUtils.writeInt(buf, 9, timestamp);
		buf[13] = kind;
		// With length 40 the body's 25 bytes go to offsets 14 to 38 and the end marker to 39; body
		// must hold at least length - 15 bytes.
		ByteUtils.copyBytes(buf, 14, body, length - 15);
		buf[length - 1] = 0x03;                 // end marker
		return buf;
	}
}
