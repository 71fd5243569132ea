/*
 * Reads a header from a stream in fixed order: int code, byte-string title through PacketEncoder,
 * short width and height, byte kind, and byte-string label. The stream must supply one more byte
 * after the label.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordHeader {
    public int code;
    public String title = "";
    public short width;
    public short height;
    public byte kind;
    public String label = "";

    public final void read(DataInputStream dis) throws IOException {
        this.code = dis.readInt();
        this.title = PacketEncoder.readByteString(dis);
        this.width = dis.readShort();
        this.height = dis.readShort();
        this.kind = dis.readByte();
        this.label = PacketEncoder.readByteString(dis);
        // trailing byte is skipped
        dis.readByte();
    }
}
