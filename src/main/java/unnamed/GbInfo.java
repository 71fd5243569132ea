package unnamed;

/**
 * Two text lengths (one byte, one short) of a server message of type 37.
 */
public final class GbInfo {
	/**
	 * A signed byte, so a length above 127 reads back negative.
	 */
	public byte size;
	public short size2;
}
