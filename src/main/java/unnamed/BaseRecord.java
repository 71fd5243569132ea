package unnamed;

/**
 * Reply to a group command (109): the sub-command, its result code and, on failure, the error
 * text.
 */
public class BaseRecord extends Packet2 {
	public byte resultCode;
	/**
	 * The sub-command of group command 109 that this reply answers.
	 */
	public byte subCmd;
	public String errorText;
}
