/*
 * Parses a server reply header and copies out its body.
 */
package unnamed;

import java.util.Date;

public final class ServerPacket {

    public short version;
    public byte status;
    public long serverTime;
    public byte[] body;

    public ServerPacket(byte[] src) {
        version = 0;
        body = null;
        // Input of 11 bytes or fewer leaves version 0 and body null.
        if (src == null || src.length <= 11) {
            return;
        }
        // Layout from the start: 3 skipped bytes, the version at 3, a four-byte time at 5, the
        // status at 9, and the length at 10. The body starts at 12.
        int index = 0;
        index++;
        index += 2; // skip prefix bytes
        version = ByteUtils.readShort(src, index);
        index += 2;
        // Multiplying by 1000L widens to long and scales the time to the millisecond scale of
        // Date.getTime().
        serverTime = ByteUtils.readInt(src, index) * 1000L;
        index += 4;
        new StringBuffer("serverTime = ").append(serverTime).append(", localTime = ").append(new Date().getTime()).toString();
        status = src[index];
        index++;
        int length = ByteUtils.readShort(src, index);
        index += 2;
        if (status == 0) {
            // For version 1 the length field is ignored, and the body starts at offset 10 and
            // takes src.length-11 bytes. For a 20-byte input that is 9 bytes, from 10 to 18.
            if (version == 1) {
                index -= 2;
                length = src.length - 10 - 1;
            }
            // A length that is negative or runs past the input leaves body null.
            if (length < 0 || length > src.length - index) {
                return;
            }
            body = new byte[length];
            ByteUtils.copyBytesOut(src, index, body, length);
        } else {
            ByteUtils.writeInt(src, 12, length);
        }
    }
}
