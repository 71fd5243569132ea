/*
 * Holds a byte kind and a short count as public mutable fields.
 */
package unnamed;

public final class ByteShortRecord {
	public byte kind;
	public short count;
}
