/*
 * Final Packet2 subclass carrying a chunk type byte, a payload and trailing bytes.
 */
package unnamed;

public final class FileChunk  extends Packet2 {
    public byte type;
    public byte[] payload;
    public short length2;
    public byte[] extra;
}
