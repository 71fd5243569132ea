/*
 * Sends request packets to a room server over one lazily opened TcpSocket. Static factories build
 * each RequestPacket from a numeric type code, a payload from PacketEncoder and a sequence number
 * supplied by the caller. The ChatPacketParser built in the constructor from the given handler is
 * handed to every connection this sender opens. clearRoomView drops the current connection, and
 * the next send opens a new one.
 */
package unnamed;

public final class PacketSender {
	private TcpSocket connection;
	private ChatPacketParser session;
	/**
	 * Taken from the "Room-Server" setting with a fixed fallback, and read only when a connection
	 * is created, so a change takes effect only after clearRoomView and the next send.
	 */
	public String serverAddress = ConfigSystem.getSetting("Room-Server", "socket://203.0.113.1:4899");
	public PacketSender(ChatMessageHandler p_observer) {
		session = new ChatPacketParser(p_observer);
	}
	/**
	 * The first call, or the first after clearRoomView, creates, initialises and starts the
	 * connection before the encoded packet is queued on it.
	 */
	public final void send(RequestPacket p_data) {
		if(connection == null) {
			connection = new TcpSocket();
			connection.init(this.serverAddress, -1, -1, session);
			connection.start();
		}
		connection.enqueue(p_data.encode());
	}
	public final void clearRoomView() {
		// The listener is cleared before stop, and the field is nulled so the next send builds a
		// fresh connection; with no connection this does nothing.
		if(connection != null) {
			connection.listener = null;
			connection.stop();
			connection = null;
		}
	}
	
	public static RequestPacket createPacket7(int p_id, int p_seq) {
		return new RequestPacket((short)7, PacketEncoder.encodeInt(p_id), p_seq);
	}
	public static RequestPacket scheduleRoomRefresh(int p_seq) {
		return new RequestPacket((short)19, PacketEncoder.emptyBuffer(), p_seq);
	}
	/**
	 * The two middle shorts are always 0 and 10, so only p_id and p_id1 vary.
	 */
	public static RequestPacket createPacket15(int p_id, short p_id1, int p_seq) {
		return new RequestPacket((short)15, PacketEncoder.encodeIntShorts(p_id, (short)0, (short)10, p_id1), p_seq);
	}

	public static RequestPacket createPacket1(int p_seq) {
		return new RequestPacket((short)1, PacketEncoder.emptyArray(), p_seq);
	}
	public static RequestPacket createPacket3(short p_id1, short p_id2, short p_id3, short p_id4, int p_seq) {
		return new RequestPacket((short)3, PacketEncoder.encodeShorts(p_id1, p_id2, p_id3, p_id4), p_seq);
	}
	public static RequestPacket createPacket4(short p_length, String p_chatUid, short p_flags, short p_nick, int p_seq) {
		return new RequestPacket((short)4, PacketEncoder.encodeShortString(p_length, p_chatUid, p_flags, p_nick), p_seq);
	}
	public static RequestPacket createPacket8(String p_message, int p_seq) {
		return new RequestPacket((short)8, PacketEncoder.encodeString(p_message), p_seq);
	}
	public static RequestPacket createPacket5(String p_charset, byte[] p_password, int p_seq) {
		return new RequestPacket((short)5, PacketEncoder.encodeMessage(p_charset, p_password), p_seq);
	}
	public static RequestPacket createPacket17(int p_zoneId, int p_seq) {
		return new RequestPacket((short)17, PacketEncoder.encodeIntWide(p_zoneId), p_seq);
	}
	public static RequestPacket createPacket18(int p_zoneId, int p_seq) {
		return new RequestPacket((short)18, PacketEncoder.encodeIntWideCopy(p_zoneId), p_seq);
	}
	/**
	 * Copies six RoomInfo fields into the payload in the order version, level, kind, mode, state,
	 * notice.
	 */
	public static RequestPacket createPacket13(RoomInfo p_packet, int p_seq) {
		return new RequestPacket((short)13, PacketEncoder.encodeIntsAndString(p_packet.version, p_packet.level, p_packet.kind, p_packet.mode,
				p_packet.state, p_packet.notice), p_seq);
	}
	public static RequestPacket createPacket14(String p_roomId, int p_seq) {
		return new RequestPacket((short)14, PacketEncoder.encodeStringPacked(p_roomId), p_seq);
	}
	public static RequestPacket createPacket9(int p_id, String p_userId, short p_flags, short p_nick, byte p_avatarId, String p_roomId, int p_seq) {
		return new RequestPacket((short)9, PacketEncoder.encodeComposite(p_id, p_userId, p_flags, p_nick, p_avatarId, p_roomId), p_seq);
	}
	public static RequestPacket createPacket10(int p_roomId, int p_seq) {
		return new RequestPacket((short)10, PacketEncoder.encodeIntPacked(p_roomId), p_seq);
	}
	public static RequestPacket createPacket6(int p_seq) {
		return new RequestPacket((short)6, PacketEncoder.emptyPayload(), p_seq);
	}
}
