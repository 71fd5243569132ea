package unnamed;

/**
 * Mutable holder for a single short result code.
 */
public final class ResultCode {
	public short code;
}
