/*
 * ShortRecord subclass adding a time, dimensions and two flag bytes; extended by timed subclasses.
 */
package unnamed;

public class SizedItem  extends ShortRecord {
    public long iTime;
    public short width;
    public short height;
    public byte flagA;
    public byte flagB;
}
