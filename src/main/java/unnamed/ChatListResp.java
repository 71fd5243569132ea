package unnamed;

/**
 * Chat list (command 96): name, time and code of each 36-byte entry.
 */
public final class ChatListResp extends Packet2 {
	/**
	 * names, times and codes share one index per 36-byte entry.
	 */
	public String[] names;
	public long[] times;
	public short[] codes;
}
