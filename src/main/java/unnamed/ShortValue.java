/*
 * Mutable holder for a single short value in its code field.
 */
package unnamed;

/**
 * 短整型持有类
 */
public final class ShortValue{

	public short code;

}
