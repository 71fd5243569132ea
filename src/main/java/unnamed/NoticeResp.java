package unnamed;

/**
 * Notice push (command 119): its type and flag, a text and a block of data.
 */
public final class NoticeResp extends Packet2 {
	public byte noticeType;
	public byte flag;
	/**
	 * The lengths given in the packet for message and data.
	 */
	public short textLen;
	public short dataLen;
	public String message;
	public byte[] data;
}
