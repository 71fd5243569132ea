/*
 * Frames a request as a byte array: a 2-byte length, marker byte 2, command 200, the code, a
 * serial number, a zero reserved int, the token, kind byte 1, the payload and a closing byte 3.
 * Serial numbers come from a shared static counter that each construction increments.
 */
package unnamed;

public final class RequestPacket {
    public static int serialCounter = 0;
    public final short length;
    public final short command;
    public final short code;
    public final int serial;
    public final int reserved;
    public final int token;
    public final byte kind;
    public final byte[] payload;

    public RequestPacket(short code, byte[] payload, int token) {
        // The fixed fields take 21 bytes (2+1+2+2+4+4+4+1 before the payload and 1 after), so a
        // 10-byte payload gives 31 bytes; the total fits the short only for payloads up to 32746
        // bytes.
        this.length = (short)(21 + payload.length);
        this.command = 200;
        this.code = code;
        this.serial = serialCounter++;
        this.reserved = 0;
        this.token = token;
        this.kind = 1;
        this.payload = payload;
    }

    public final byte[] encode() {
        byte[] bytes = new byte[this.length];
        int offset = 0 + PacketEncoder.writeShort(bytes, 0, this.length);
        bytes[offset++] = 2;
        int position = offset + PacketEncoder.writeShort(bytes, offset, this.command);
        position += PacketEncoder.writeShort(bytes, position, this.code);
        position += PacketEncoder.writeInt(bytes, position, this.serial);
        position += PacketEncoder.writeInt(bytes, position, this.reserved);
        offset = position + PacketEncoder.writeInt(bytes, position, this.token);
        bytes[offset++] = this.kind;
        System.arraycopy(this.payload, 0, bytes, offset, this.payload.length);
        bytes[offset + this.payload.length] = 3;
        return bytes;
    }
}
