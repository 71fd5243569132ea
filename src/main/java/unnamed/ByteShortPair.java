/*
 * Holds a byte kind and a short count as public mutable fields.
 */
package unnamed;

public final class ByteShortPair {
    public byte kind;
    public short count;
}
