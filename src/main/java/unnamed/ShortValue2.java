/*
 * Mutable holder for a single short value.
 */
package unnamed;

public final class ShortValue2 {

    public short value;
}
