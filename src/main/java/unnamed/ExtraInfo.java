package unnamed;

/**
 * Two text lengths of a server message of type 13.
 */
public final class ExtraInfo {
	/**
	 * num and num2 are the lengths of two texts in a type-13 message.
	 */
	public short num;
	public short num2;
}
