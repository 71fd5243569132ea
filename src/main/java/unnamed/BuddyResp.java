package unnamed;

/**
 * One page of the buddy list (command 84): the page status, the next stamp and token, and per
 * entry the uin, its type and its group index.
 */
public final class BuddyResp extends Packet2 {
	public long[] ids;
	public byte subType;
	public long countA;
	public long countB;
	/**
	 * buddyIds, statuses and levels share one index per entry.
	 */
	public long[] buddyIds;
	public byte[] statuses;
	public byte[] levels;
}
