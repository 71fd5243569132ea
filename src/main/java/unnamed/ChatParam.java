package unnamed;

/**
 * Parameters of a command 107 request: the kind, its byte and long values, and for kind 1 the
 * users with their types and six texts each.
 */
public final class ChatParam {
	public byte kind;
	public byte subKind;
	public long id;
	public byte flags;
	/**
	 * For kind 1, uins, types and texts1 to texts6 share one index per user.
	 */
	public long[] uins;
	public byte[] types;
	public String[] texts1;
	public String[] texts2;
	public String[] texts3;
	public String[] texts4;
	public String[] texts5;
	public String[] texts6;
}
