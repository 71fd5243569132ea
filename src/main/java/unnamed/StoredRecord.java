/*
 * Field-only Packet2 subclass holding two bytes, a short, a long array and byte arrays.
 */
package unnamed;

public final class StoredRecord extends Packet2
{
    public byte kind6;
    public short count;
    public byte flags5;
    public long[] timestamps;
    public byte[][] blobs;
    public byte[] payload;
}
