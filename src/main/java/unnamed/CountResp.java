package unnamed;

/**
 * Reply to command 115: one count.
 */
public final class CountResp extends Packet2 {
	public long count;
}
