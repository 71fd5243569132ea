package unnamed;

/**
 * Reply to group sub-command 15: ids with a text each.
 */
public final class GroupResp15 extends BaseRecord {
	public long[] ids;
	/**
	 * lengths[i] and texts[i] belong to ids[i].
	 */
	public short[] lengths;
	public String[] texts;
}
