/*
 * Plain holder whose fields are filled from a stream by readFrom.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordInfo2 {
  public int id;
  public String name;
  public short level;
  public byte status;
  public short count;
  public String description;
  public byte type;

  public RecordInfo2() {
  }

  /**
   * The wire order differs from the field order: id, name, level, count, type, description,
   * status, then four trailing bytes that are read and discarded.
   */
  public final void readFrom(DataInputStream dis) throws IOException {
    this.id = dis.readInt();
    this.name = PacketEncoder.readByteString(dis);
    this.level = dis.readShort();
    this.count = dis.readShort();
    this.type = dis.readByte();
    this.description = PacketEncoder.readByteString(dis);
    this.status = dis.readByte();
    dis.readInt();
  }
}
