/*
 * Data holder extending Packet2 with a two-byte tag, a timestamp and raw data.
 */
package unnamed;

public final class DataBlock extends Packet2 {
    public byte[] tag = new byte[2];
    public long timestamp3;
    public byte[] data;
}
