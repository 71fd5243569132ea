/*
 * Keeps the fields of a fixed 40-byte packet header and serializes them. setHeader fills the
 * session, user and command fields, and toBytes lays every field out at fixed offsets, stamping
 * sentTime with the current clock first.
 */
package unnamed;

public class CCHead extends TimestampedRecord {
    public static int headerSize = 40; // 0x28
    public long uin;
    public byte headerTag = 12;
    public byte headerType = 23;
    public long sessionId;
    public long userId;
    public byte[] token = new byte[16];
    public short command;
    public short subCommand;
    public long sentTime;
    public short version = 5;
    public long flags3 = 0L;

    public final void setHeader(long sessionId, long userId, short cmd, short subCmd) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.command = cmd;
        this.subCommand = subCmd;
    }

    public final byte[] toBytes() {
        // Offsets: tag 0, type 1, sessionId 2, userId 6, token 10–25, command 26, subCommand 28,
        // sentTime 30, version 34, flags3 36. headerSize must stay 40 so the last four bytes fit.
        byte[] out = new byte[headerSize];
        out[0] = headerTag;
        out[1] = headerType;
        ByteUtils.writeInt(out, 2, sessionId);
        ByteUtils.writeInt(out, 6, userId);
        ByteUtils.copyBytes(out, 10, token, 16);
        ByteUtils.writeShort(out, 26, command);
        ByteUtils.writeShort(out, 28, subCommand);
        this.sentTime = System.currentTimeMillis();
        ByteUtils.writeInt(out, 30, sentTime);
        ByteUtils.writeShort(out, 34, version);
        ByteUtils.writeInt(out, 36, flags3);

        StringBuffer sb = new StringBuffer();
        sb.append("CCHead.toByte() CCHeadCMD=");
        sb.append(Integer.toHexString(command));
        sb.toString();

        return out;
    }
}
