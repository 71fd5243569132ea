/*
 * Plain field holder with a short count and long, byte, short and String arrays; it has no
 * methods.
 */
package unnamed;

public final class ConfigRecord extends Packet2 {
    public short count;
    public long[] stamps;
    public byte[] data;
    public byte[] extra;
    public short[] shortsA;
    public short[] shortsB;
    public String[] labels;
    public byte[] rawBytes;
}
