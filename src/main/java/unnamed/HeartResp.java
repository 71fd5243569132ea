package unnamed;

/**
 * Status push of one user (command 88).
 */
public final class HeartResp extends Packet2 {
	public long serverTime;
	/**
	 * A short, so a value above 32767 does not fit.
	 */
	public short interval;
}
