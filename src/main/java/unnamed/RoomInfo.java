package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RoomInfo {
	public int version;
	public int flags;
	public String name;
	public int level;
	public String description;
	public byte kind;
	public byte mode;
	public byte state;
	public String notice;

	/**
	 * Fields must be read in exactly this order; the skipped byte and int are still consumed so
	 * that notice is read from the correct offset.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		this.version = in.readInt();
		this.flags = in.readInt();
		this.name = PacketEncoder.readByteString(in);
		this.level = in.readInt();
		this.description = PacketEncoder.readByteString(in);
		this.kind = in.readByte();
		this.mode = in.readByte();
		this.state = in.readByte();
		in.readByte();
		in.readInt();
		this.notice = PacketEncoder.readShortString(in);
	}
}
