/*
 * Stores a batch of MessageRecord entries under a key made of the owner store's name and a record
 * id. Records live in two vectors: writeTo writes the first list, then the overflow list, field by
 * field, stops after 100 records in all, and ends with an Integer.MAX_VALUE marker. readFrom
 * rebuilds both lists, filling the first list up to capacity and putting the rest into the
 * overflow list, so after a round trip the split follows capacity, not the earlier split. Static
 * accessors let other code read or replace either list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class RecordBatch implements Storable {
    private long recordId;
    /**
     * Most records readFrom puts into firstList; 0 from the two-argument constructor sends every
     * read record to overflowList.
     */
    private int capacity;
    private Vector overflowList;
    private Vector firstList;
    public final RecordStore2 owner;

    public RecordBatch(RecordStore2 owner, long recordId) {
        this.owner = owner;
        this.overflowList = new Vector();
        this.firstList = new Vector();
        this.recordId = recordId;
        this.capacity = 0;
    }

    public RecordBatch(RecordStore2 owner, long recordId, int capacity) {
        this.owner = owner;
        this.overflowList = new Vector();
        this.firstList = new Vector();
        this.recordId = recordId;
        this.capacity = capacity;
    }

    public final String getKey() {
        // Store name, a dot, then the id; for example store "msgs" with id 42 gives "msgs.42".
        return new StringBuffer(String.valueOf(this.owner.storeName)).append('.').append(this.recordId).toString();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        int written = 0;

        int i = 0;
        // written is only incremented while records remain, and both loops share it, so the two
        // lists together write at most 100 records; a full first list leaves no room for overflow
        // records.
        while (i < this.firstList.size() && written++ < 100) {
            MessageRecord record = (MessageRecord) this.firstList.elementAt(i);
            out.writeInt(record.kind);
            out.writeInt(record.mode);
            out.writeLong(record.groupId);
            out.writeUTF(record.text);
            out.writeLong(record.parentId);
            out.writeUTF(record.extra);
            out.writeLong(record.timestamp);
            out.writeInt(record.priority);
            out.writeUTF(record.content);
            out.writeInt(record.count);
            i++;
        }

        i = 0;
        while (i < this.overflowList.size() && written++ < 100) {
            MessageRecord record = (MessageRecord) this.overflowList.elementAt(i);
            out.writeInt(record.kind);
            out.writeInt(record.mode);
            out.writeLong(record.groupId);
            out.writeUTF(record.text);
            out.writeLong(record.parentId);
            out.writeUTF(record.extra);
            out.writeLong(record.timestamp);
            out.writeInt(record.priority);
            out.writeUTF(record.content);
            out.writeInt(record.count);
            i++;
        }

        // End marker read back by readFrom in the place of a record's first int, so a record kind
        // equal to Integer.MAX_VALUE also ends reading there.
        out.writeInt(Integer.MAX_VALUE);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        this.overflowList = new Vector();
        this.firstList = new Vector();
        try {
            // With capacity 3 and 5 stored records, the first 3 go to firstList and 2 to
            // overflowList.
            for (int kind = in.readInt(); kind != Integer.MAX_VALUE; kind = in.readInt()) {
                MessageRecord record = new MessageRecord();
                record.kind = kind;
                record.mode = in.readInt();
                record.groupId = in.readLong();
                record.text = in.readUTF();
                record.parentId = in.readLong();
                record.extra = in.readUTF();
                record.timestamp = in.readLong();
                record.priority = in.readInt();
                record.content = in.readUTF();
                record.count = in.readInt();
                if (this.firstList.size() < this.capacity) {
                    this.firstList.addElement(record);
                } else {
                    this.overflowList.addElement(record);
                }
            }
        } catch (EOFException e) {
        }
    }

    public static Vector getFirstList(RecordBatch batch) {
        return batch.firstList;
    }

    public static void setOverflowList(RecordBatch batch, Vector overflowList) {
        batch.overflowList = overflowList;
    }

    public static Vector getOverflowList(RecordBatch batch) {
        return batch.overflowList;
    }

    public static void setFirstList(RecordBatch batch, Vector firstList) {
        batch.firstList = firstList;
    }
}
