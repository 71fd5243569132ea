package unnamed;

/**
 * Data holder, extending Packet2, with two counts and per-entry arrays of ids, times, levels,
 * flags and names.
 */
public final class PlayerListData extends Packet2 {
	public short totalCount;
	public short pageCount;
	public long[] roomIds;
	public long[] roomTimes;
	public short[] levels;
	public byte[] avatars;
	public byte[] ranks;
	public byte[] statuses;
	public String[] names;
}
