/*
 * Holds one short in a public mutable field that any code can read or write.
 */
package unnamed;

public final class ShortHolder {
	
	public short value;
}
