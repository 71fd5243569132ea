/*
 * Holds a short width and height as public mutable fields.
 */
package unnamed;

public final class ShortPair {
	public short width, height;
}
