/*
 * Holder extending Packet2 with arrays of byte chunks and offsets, a kind byte and a payload.
 */
package unnamed;

public final class DataBundle extends Packet2 {
    public byte[][] chunks;
    public long[] offsets;
    public byte kind2;
    public byte[] payload;
}
