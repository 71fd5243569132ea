/*
 * Plain data holder with identifying fields, a count and two arrays of times.
 */
package unnamed;

public final class RecordHeader2 {
    public byte kind;
    public short id;
    public String name;
    public short count;
    public long[] timesA;
    public long[] timesB;
}
