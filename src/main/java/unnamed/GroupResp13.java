package unnamed;

/**
 * Reply to group sub-command 13: pairs of id and time.
 */
public final class GroupResp13 extends BaseRecord {
	/**
	 * ids[i] pairs with times[i], so both arrays must have the same length.
	 */
	public long[] ids;
	public long[] times;
}
