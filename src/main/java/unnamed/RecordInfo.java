/*
 * Holds one record read from a stream: an id, a label, a total and a list of ints, with the fixed
 * fields between them skipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordInfo{

	public int recordId;
	public String label;
	public int total;
	public int[] items;

	public RecordInfo(){
		items = new int[0];
	}

	public final void readFrom(DataInputStream datainputstream) throws IOException{
		recordId = datainputstream.readInt();
		label = PacketEncoder.readByteString(datainputstream);
		total = datainputstream.readInt();
		// These five reads skip 16 bytes whose values are not kept.
		datainputstream.readShort();
		datainputstream.readInt();
		datainputstream.readInt();
		datainputstream.readInt();
		datainputstream.readShort();
		int count = (int)PacketEncoder.toUnsigned(datainputstream.readByte(), 1);
		items = new int[count];
		for(int i = 0; i < count; i++){
			items[i] = datainputstream.readInt();
		}
		PacketEncoder.readByteString(datainputstream);
	}
}
