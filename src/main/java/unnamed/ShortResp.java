package unnamed;

/**
 * Redirect push (command 117): the address value and the two bytes that follow it.
 */
public final class ShortResp extends Packet2 {
	public long value;
	/**
	 * Fixed at two bytes.
	 */
	public byte[] data = new byte[2];
}
