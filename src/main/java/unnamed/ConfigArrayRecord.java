/*
 * Plain field holder: a byte plus long, short and String arrays.
 */
package unnamed;

public final class ConfigArrayRecord extends Packet2 {
    public byte kind4;
    public long[] keys;
    public long[] values;
    public short[] counts;
    public String[] texts;
}
