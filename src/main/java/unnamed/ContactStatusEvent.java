package unnamed;

/**
 * Reply to command 107: the list type, the page flag or value, and per user the uin, state and
 * seven texts (the last one is the signature).
 */
public final class ContactStatusEvent extends Packet2 {
	public byte listType;
	public byte subKind;
	public byte value;
	/**
	 * uins, states and the seven text arrays share one index per user.
	 */
	public long[] uins;
	public byte[] states;
	public String[] nicks;
	public String[] remarks;
	public String[] groups;
	public String[] phones;
	public String[] emails;
	public String[] mobiles;
	public String[] signs;
}
