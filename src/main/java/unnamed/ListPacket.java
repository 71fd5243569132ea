/*
 * Data holder for one reply type, filled elsewhere. LoginSession reads ids, types and kind5 from
 * it when handling command 113 replies; the other arrays are only carried.
 */
package unnamed;

public final class ListPacket extends Packet2 {
    public byte kind5;
    public short flags4;
    public long[] ids;
    public byte[] data;
    public long[] keys;
    public short[] indexes;
    public short[] types;
    public short[] states;
    public byte[][] blobs;
    public long[] timestamps;
    public short[] codes;
    public byte[] extra;

    public ListPacket() {
    }
}
