/*
 * Data holder extending Packet2 with file metadata: size, path, state, tags, timestamps, priority
 * and several raw byte arrays.
 */
package unnamed;

public final class FileInfo  extends Packet2 {
    public byte flags2;
    public long size;
    public byte mode;
    public short version;
    public String path;
    public byte state;
    public String[] tags;
    public byte[] headerBytes;
    public byte[] bodyBytes;
    public byte priority;
    public long[] times;
    public byte[] checksumBytes;
    public byte[] extraBytes;
}
