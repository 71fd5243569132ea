package unnamed;

/**
 * One request waiting for its reply: the sequence number, the command read from the packet,
 * the packet bytes and the listener of the reply.
 */
public final class RequestEntry {
	public short type;
	public short code;
	public byte[] payload;
	public ResultListener listener;

	public RequestEntry(short seq, byte[] payload, ResultListener listener) {
		// The sequence number is kept in type.
		type = seq;
		this.payload = payload;
		this.listener = listener;
		// The command is read as a short at payload offset 5.
		code = ByteUtils.readShort(payload, 5);
	}
}
