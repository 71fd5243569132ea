package unnamed;

/**
 * Reply to group sub-command 14: a list of ids.
 */
public final class GroupResp14 extends BaseRecord {
	public long[] ids;
}
