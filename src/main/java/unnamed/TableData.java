/*
 * BaseRecord subclass carrying four public arrays of bytes, shorts, strings and longs.
 */
package unnamed;

public final class TableData  extends BaseRecord {
    public byte[] bytes;
    public short[] shorts;
    public String[] strings;
    public long[] longs;
}
