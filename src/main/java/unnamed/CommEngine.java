/*
 * Turns outgoing requests into packets, queues them for one TCP socket, and routes decoded replies
 * back to the listener that made each request. Each send method builds a packet, stamps it with
 * seqNo and passes it to addRequest, either directly or through the throttling in enqueueRequest;
 * addRequest records the listener in requestQueue and the bytes in sendQueue. Nothing reaches the
 * wire until flushPending runs: it first releases at most one delayed request, then drains
 * sendQueue into the socket if it is connected. Incoming bytes arrive through onData, are split
 * into frames and decrypted, then go to fixed listeners by command, to the auto-login delegate, or
 * to the queued request they answer. start must run before data arrives, because it allocates the
 * receive buffer that stop discards.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
共享通訊引擎
 */
public final class CommEngine implements ConnectionCallback {

	public static String socketUrl = null; // socket location
	public static ChannelData clientHelper = null; // 取得 user info
	/**
	 * Static copy of the inputip string last given to sendLogin, whose bytes go into the login
	 * packet.
	 */
	public static String password = null;
	// socket 接收資料的緩衝區
	private RingBuffer receiveBuffer = null;
	// 即時通訊的 socket
	private TcpSocket imSocket = null;
	// commListener: 一般回應的監聽者, imListener: 目前回應所對應請求的監聽者
	private ResultListener commListener, imListener;
	// 封包發送接收控制器
	private NetController packetListener;
	// id 資訊
	private ChannelHandler loginInfo = null;
	/**
	 * 等待尚未送出的封包
	 */
	private Vector sendQueue = new Vector();
	/**
	 * 等待回應的請求
	 */
	public Vector requestQueue = new Vector();
	/**
	 * 延遲送出的請求隊列
	 */
	private Vector delayedQueue = new Vector();
	/**
	 * 訊息序號
	 */
	public short seqNo = 0;
	/**
	 * 子訊息序號
	 */
	private long msgId = 0;
	/**
	 * user id
	 */
	public long uin;
	/**
	 * 尚未處理的請求
	 */
	private int pendingCount = 0;
	/**
	 * 是否在執行中
	 */
	private boolean running = false;
	/**
	 * im socket 是否已中斷
	 */
	private volatile boolean aborted = false;
	/**
	 * 自動登入時的委派處理者
	 */
	private ChannelListener imDelegate = null;
	/**
	 * 封包拆解者
	 */
	public MsgPacker packetBuilder = new MsgPacker();
	///////////////////////////////////////////////////////////////////

	/**
	 * 啟用狀態旗標
	 */
	private static boolean enabled = true;
	/**
	 * sendGetRichInfo 紀錄 [seqNo, uin, flag] - flag: -1 尚未加入請求隊列, 1 已加入
	 */
	private Vector richInfoRequests = new Vector();

	// 初始化
	public CommEngine(ResultListener commListener, NetController packetListener) {
		// Seeds the sequence counter from the clock, so separate runs start at different numbers.
		seqNo = initialSeqNo();
		this.commListener = commListener;
		this.packetListener = packetListener;

	}

 	/**
 	 * When auto-login is on, loads the relay manager by class name and hands it this engine and
 	 * loginInfo. If auto-login is off, or loading throws one of the three caught exceptions, a
 	 * do-nothing delegate is installed, so imDelegate is non-null whenever this method returns
 	 * normally.
 	 */
 	public final void initDelegate(ChannelHandler loginInfo) {
		this.loginInfo = loginInfo;
		if (MainController2.autoLogin) {
			try {
				this.imDelegate = (ChannelListener) Class.forName("unnamed.RelayChannelManager").newInstance();
				this.imDelegate.init(this, this.loginInfo);
			} catch (InstantiationException ex) {
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			}
		}
		// The fallback answers null or 0 and ignores notifications; the forwarding methods below
		// still check autoLogin before calling any delegate.
		if (this.imDelegate == null) {
			this.imDelegate = new ChannelListener() {
				public final ImResult getImResult(long tmpUin, int touser_id, String urlStr, byte[] protectionKey) {
					return null;
				}

				public final void notifyImStatus(boolean registerSuccess, int LoginState) {
				}

				public final int getImValue(long userIDpwd) {
					return 0;
				}

				public final void notifyImError(int imerror) {
				}

				public final void init(CommEngine hppEngine, ChannelHandler loginInfo) {
				}

				public final void onRecvBasicImData(byte[] robcode, byte[] robimData) {
				}
			};
		}
	}

	/**
	 * 設置伺服器位置
	 */
	public final void setSocketUrl(String _socketUrl) {
		// Creates the socket object lazily so the URL can be stored on it before start connects.
		if (this.imSocket == null) {
			this.imSocket = new TcpSocket();
		}
		if (_socketUrl != null && _socketUrl.startsWith("socket://")) {
			this.socketUrl = _socketUrl;
		}
		this.imSocket.url = this.socketUrl;
	}

	/**
	 * 設置用戶資訊
	 */
	public static void setClientHelper(ChannelData _clientHelper) {
		clientHelper = _clientHelper;
	}

	/**
	 * 取得用戶資訊
	 */
	public static String getClientInfo() {
		// Empty string when no helper is registered; the text comes from a static ChannelData
		// call, not from the stored instance.
		String info = "";
		if (clientHelper != null) {
			info = ChannelData.getHelpText();
		}
		return info;
	}

	public final void start() {
		// The ring buffer of size 1024 is created once and kept across restarts until stop clears
		// it; onData writes into it, so start must come before incoming data.
		if (this.receiveBuffer == null) {
			this.receiveBuffer = new RingBuffer(1024);
		}
		running = true;
		if (imSocket == null) {
			imSocket = new TcpSocket();
		}

		if (!imSocket.connected) {
			this.openImSocket(this.socketUrl);
		}
	}

	public final void stop() {
		running = false;
		// Clearing all four queues means listeners of unanswered requests get neither a reply nor
		// an onStatus call.
		sendQueue.removeAllElements();
		requestQueue.removeAllElements();
		richInfoRequests.removeAllElements();
		delayedQueue.removeAllElements();
		// Aborting sets the aborted flag before the socket is reset. onError checks that flag
		// and so ignores errors caused by this shutdown.
		this.abortImSocket();
		// Dropping the buffer discards any partial frame, so the next start begins framing from an
		// empty buffer.
		this.receiveBuffer = null;
	}

	/**
	 * 送出延遲的請求與等待中的封包
	 */
	public final void flushPending() {
		try {
			// Returns early after stop or abort, leaving queued packets unsent.
			if (!this.running || aborted) {
				return;
			}
			// Runs before the connection check, so a delayed request moves into sendQueue even
			// while the socket is down and waits there for a later flush.
			this.sendPendingRequest();
			if (imSocket == null) {
				imSocket = new TcpSocket();
			}
			if (imSocket.connected == false)
			{
				return;
			}
			this.sendQueuedData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static short initialSeqNo() {
		Date d = new Date();
		// The cast keeps the low 16 bits of the millisecond time; 0x1234 shifts to 0x091A. A
		// negative short is sign-extended before the shift, so 0xFFFE yields 0xFFFF, and
		// addRequest resets such a negative counter to 1 after its first use.
		short random = (short) d.getTime();
		return (short) (random >>> 1);
	}

	/**
	 * 送出取得金鑰的請求
	 */
	public final void sendGetKey(long useridpwd, String comSvr, ResultListener resultListener) {
		// A null or empty server string sends nothing and leaves seqNo unchanged.
		if (comSvr == null || comSvr.length() <= 0) {
			return;
		}
		byte[] packet = MsgPacker.buildStringPacket(useridpwd, seqNo, comSvr);
		if (packet == null)
		{
			return;
		}
		new StringBuffer().append("CommEngein.sendGetKey() - iSeqNo=").append(seqNo).toString();
		// The listener is stored under this sequence number before the counter advances; most send
		// methods below follow this add-then-increment order.
		addRequest(seqNo, packet, resultListener);
		seqNo++;
	}

	/**
	 * 送出登入訊息
	 */
	public final void sendLogin(long uin, String addresslist_strAccount, short addresslist_id, short onlinestatus, String inputip, long[] Contacts, ResultListener imListener) {
		if (inputip == null || inputip.length() <= 0) {
			return;
		}
		byte[] packet = null;
		// Set before any packet is built, because the keep-alive, list and other builders all take
		// this field as the sender.
		this.uin = uin;//為建立封包取得 uin
		password = inputip;
		new StringBuffer().append("CommEngien.sendLogin ( state ), seq=").append(seqNo).append(",cmd=").append(Integer.toHexString(0x50)).toString();
		// 發送 form 登入訊息
		if (Contacts == null || Contacts.length == 0) {
			packet = packetBuilder.buildAuthPacket(uin, seqNo, (short) 8, (short) 1, onlinestatus, password.getBytes(), addresslist_strAccount, addresslist_id);
		} else {
			packet = packetBuilder.buildSessionPacket(uin, seqNo, (short) 8, (short) 1, onlinestatus, password.getBytes(), addresslist_strAccount, addresslist_id, (short) Contacts.length, Contacts);
		}
		if (packet == null)
		{
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
		// Updated only when a login packet was built; a failed build returns earlier and leaves
		// packetBuilder's uin unchanged.
		packetBuilder.uin = uin;
	}

	public final void sendKeepAlive(ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd82Packet(uin, seqNo);
		if (packet == null)
		{
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendLogout(ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd81Packet(uin, seqNo);
		if (packet == null)
		{
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	/**
	 * 取得聯絡人名單
	 */
	public final void sendList(long A, long B, ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd84Packet(uin, seqNo, A, B);
		if (packet == null)
		{
			return;
		}
		new StringBuffer().append("CommEngine.sendList() - this.uin=").append(uin).append(",seq=").append(seqNo).toString();
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	/**
	 * 字串加上固定結尾後送出
	 */
	public final void sendWithSuffix(long modeId, String infoStr, ResultListener imListener) {
		// Builds the same 16-byte trailer as buildStringBytes and appends it after the encoded
		// infoStr.
		byte[] additionbytes = new byte[16];
		additionbytes[1] = 0x20;
		additionbytes[4] = 9;
		additionbytes[9] = (byte) 0x86;
		additionbytes[10] = 2;
		additionbytes[11] = (byte) 0x8b;
		additionbytes[12] = (byte) 0x5b;
		additionbytes[13] = (byte) 'S';
		additionbytes[14] = (byte) 'O';
		additionbytes[15] = 0xd;
		byte[] uinbytes = ByteUtils.toUnicodeBytes(infoStr);
		byte[] authIdbytes = new byte[uinbytes.length + additionbytes.length];
		System.arraycopy(uinbytes, 0, authIdbytes, 0, uinbytes.length);
		System.arraycopy(additionbytes, 0, authIdbytes, uinbytes.length, additionbytes.length);
		byte[] packet = packetBuilder.buildCmd85Packet(uin, seqNo, modeId, authIdbytes);
		if (packet == null)
		{
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendShort(short sec, ResultListener resultListener) {
		byte[] packet = packetBuilder.buildCmd87Packet(uin, seqNo, sec);
		if (packet == null)
		{
			return;
		}
		addRequest(seqNo, packet, resultListener);
		seqNo++;
	}

	/**
	 * 查詢指定用戶的資訊
	 */
	public final void sendGetRichInfo(long userId, short queryType,
		ResultListener resultListener) {
		byte[] packet = packetBuilder.buildCmd90Packet(uin, seqNo, queryType, userId);
		if (packet == null)
		{
			return;
		}
		// Records [seq, user, -1]; addRequest flips the flag to 1, possibly later if
		// enqueueRequest delays the packet, and replies are matched only against flagged entries.
		richInfoRequests.addElement(new long[]{
				seqNo, userId, -1});
		// Goes through enqueueRequest, so it may wait in delayedQueue behind earlier throttled
		// requests.
		enqueueRequest(seqNo, packet, resultListener);
		seqNo++;
		new StringBuffer().append("CommEngine.sendGetRichInfo() - destUin=").append(userId).append(",info level=").append(queryType).toString();
	}

	/**
	 * 送出資訊查詢 ( 不遞增序號 )
	 */
	public final void sendRichInfoQuery(short kind, ResultListener imListener) {
		// Because the counter stays put, the next request built shares this sequence number.
		byte[] packet = packetBuilder.buildCmd105Packet(uin, seqNo, kind);
		if (packet == null)
		{
			return;
		}
		enqueueRequest(seqNo, packet, imListener);
	}

	public final void sendContactRequest(ContactRequest request, ResultListener imListener) {
		if (request == null)
		{
			return;
		}

		byte[] packet = packetBuilder.buildCmd98Packet(uin, seqNo, request);
		if (packet == null)
		{
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendShortTriple(short A, short door, short Ks, ResultListener listener) {
		byte[] packet = packetBuilder.buildCmd91Packet(uin, seqNo, A, door, Ks);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, listener);
		seqNo++;
	}

	/**
	 * 自訂通信訊息
	 */
	public final void sendRawData(long uin, short code, byte[] msg, ResultListener imListener) {
		if (msg == null) {
			return;
		}
		// this.uin is the sender, while the uin parameter is the destination.
		byte[] packet = packetBuilder.buildCmd101Packet(this.uin, seqNo, uin, code, msg);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	/**
	 * message ( 11 ) send
	 */
	public final void sendMessage(long destId, byte msgType, String msg, byte[] byteCode, ResultListener imListener) {
		CCHead head = new CCHead();
		byte[] msgBufferBytes = null;
		byte[] result = null;
		int msglen = 0;
		// The inner header carries sender, destination, type 11 and the current seqNo, which the
		// outer packet built in sendRawData also uses.
		head.setHeader(uin, destId, (short) 11, seqNo);
		if (msg != null) {
			try {
				msgBufferBytes = ByteUtils.toUnicodeBytes(msg);
			} catch (Exception exe) {
				exe.printStackTrace();
				msgBufferBytes = null;
			}
			// A string that encodes to nothing sends nothing; byteCode is used only when msg is
			// null.
			if (msgBufferBytes == null || msgBufferBytes.length <= 0) {
				return;
			}
		} else {
			if (byteCode == null) {
				return;
			}
			msgBufferBytes = byteCode;
		}
		// Layout is header, 4-byte msgId, 1-byte msgType, then body; a 6-byte body gives
		// headerSize + 11 bytes, and that length travels as sendRawData's code.
		msglen = CCHead.headerSize + 4 + 1 + msgBufferBytes.length;
		result = new byte[msglen];
		ByteUtils.copyBytes(result, 0, head.toBytes(), CCHead.headerSize);
		int i = CCHead.headerSize;

		ByteUtils.writeInt(result, i, msgId);
		i += 4;
		result[i++] = msgType;

		ByteUtils.copyBytes(result, i, msgBufferBytes, msgBufferBytes.length);

		this.sendRawData(destId, (short) msglen, result, imListener);
		// msgId advances once per message that reaches this point, whether or not sendRawData
		// queued a packet.
		msgId++;
	}

	public final void sendLong(long userId, ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd92Packet(uin, seqNo, userId);
		if (packet == null)
		{
			return;
		}
		// Throttled through enqueueRequest, as are sendLongShortString, sendLongQuery,
		// sendUinPairs and sendGetRichInfo.
		enqueueRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendLongShortString(long userId, short queryType, String userName, ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd93Packet(uin, seqNo, userId, queryType, userName);
		if (packet == null)
		{
			return;
		}
		enqueueRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendLongQuery(long userId, ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd94Packet(uin, seqNo, userId);
		if (packet == null)
		{
			return;
		}
		enqueueRequest(seqNo, packet, imListener);
		seqNo++;
	}

	/**
	 * 自訂通信訊息
	 */
	public final void sendByte(byte value, ResultListener resultListener) {
		byte[] packet = packetBuilder.buildCmd100Packet(uin, seqNo, value);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, resultListener);
		seqNo++;
	}

	public final void sendUinArrays(long[] msg, short[] code, ResultListener imListener) {
		if (msg == null || code == null) {
			return;
		}
		if (msg.length != code.length) {
			return;
		}
		// The count is cast to byte: 128 elements become -128 and are rejected, 256 become 0 and
		// are rejected, while 300 become 44.
		byte length = (byte) msg.length;
		if (length <= 0) {
			return;
		}
		byte[] packet = packetBuilder.buildCmd116Packet(uin, seqNo, length, msg, code);
		if (packet == null)
		{
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendStringRequest(String str, ResultListener imListener) {
		RecordHeader2 rh2 = new RecordHeader2();
		rh2.kind = 1;
		rh2.name = str;
		byte[] packet = packetBuilder.buildCmd106Packet(uin, seqNo, rh2);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendUinPairs(long[] userIdList, long[] roleidList, ResultListener imListener) {
		if (userIdList == null || roleidList == null || userIdList.length != roleidList.length) {
			return;
		}
		short length = (short) userIdList.length;
		RecordHeader2 rh2 = new RecordHeader2();
		rh2.kind = 3;
		rh2.count = length;
		rh2.timesA = new long[length];
		rh2.timesB = new long[length];
		for (int i = 0; i < length; i++) {
			rh2.timesA[i] = userIdList[i];
			rh2.timesB[i] = roleidList[i];
		}
		byte[] packet = packetBuilder.buildCmd106Packet(uin, seqNo, rh2);
		if (packet == null) {
			return;
		}
		enqueueRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendByteQuery(byte mode, ResultListener imListener) {
		ChatParam cp = new ChatParam();
		cp.kind = 0;
		cp.subKind = mode;
		byte[] packet = packetBuilder.buildCmd107ListPacket(uin, seqNo, cp);
		if (packet == null)
		{
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendLongStat(long timeId, ResultListener imListener) {
		ChatParam cp = new ChatParam();
		cp.kind = 3;
		cp.id = timeId;
		byte[] packet = packetBuilder.buildCmd107ListPacket(uin, seqNo, cp);
		if (packet == null)
		{
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendByteLongString(byte kind, long userId, String text, ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd107Packet(uin, seqNo, kind, userId, text);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendByteByteLong(byte CTP, byte gender, long ID, ResultListener imListener) {
		FrameHeader fh = new FrameHeader();
		fh.kind = CTP;
		fh.flag = gender;
		fh.length = ID;
		byte[] packet = packetBuilder.buildCmd108Packet(uin, seqNo, fh);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendFourBytes(byte A, byte door, byte Ks, byte mode, ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd111Packet(uin, seqNo, A, door, Ks, mode);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendShortBytesLongs(short subType, byte[] msg, long[] mark, ResultListener imListener) {
		if (msg == null || mark == null || msg.length <= 0 || mark.length <= 0) {
			return;
		}
		if (msg.length != mark.length) {
			return;
		}
		byte[] packet = packetBuilder.buildCmd112Packet(uin, seqNo, subType, msg, mark);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendByteLong(byte orderType, long timeId, ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd113Packet(uin, seqNo, orderType, timeId);
		if (packet == null) {
			return;
		}
		new StringBuffer().append("CommEngine.sendQueryStat2() - this.uin=").append(uin).append(",seq=").append(seqNo).toString();
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendByteShortLong(byte mode, short gender, long A, ResultListener imListener) {
		// Only modes 1 and 2 are sent; anything else returns without using a sequence number.
		if (mode != 1 && mode != 2) {
			return;
		}
		byte[] packet = packetBuilder.buildCmd114Packet(uin, seqNo, mode, gender, A);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendComplexRequest(long idNum, byte classId, byte subClassID, short time, String pw, byte gender, ResultListener imListener) {
		if (pw == null) {
			return;
		}
		byte[] packet = packetBuilder.buildCmd115Packet(uin, seqNo, idNum, classId, subClassID, time, pw, gender);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendLongStatD(long userId, ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd4Packet(uin, seqNo, userId);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendLongStatE(long timeId, ResultListener imListener) {
		byte[] packet = packetBuilder.buildCmd11Packet(uin, seqNo, timeId);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	public final void sendLongArray(long uid, long[] infoUIDs, ResultListener imListener) {
		if (infoUIDs == null || infoUIDs.length <= 0) {
			return;
		}
		byte[] packet = packetBuilder.buildCmd12Packet(uin, seqNo, uid, infoUIDs);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	/**
	 * 字串轉成 bytes 並加上固定結尾
	 */
	private static byte[] buildStringBytes(String infoStr) {
		// Returns null for a null or empty string; sendStringWithUin checks for that before
		// calling.
		if (infoStr != null && infoStr.length() > 0) {
			byte[] additionbytes = new byte[16];
			additionbytes[1] = 0x20;
			additionbytes[4] = 9;
			additionbytes[9] = (byte) 0x86;
			additionbytes[10] = 2;
			additionbytes[11] = (byte) 0x8b;
			additionbytes[12] = (byte) 0x5b;
			additionbytes[13] = (byte) 'S';
			additionbytes[14] = (byte) 'O';
			additionbytes[15] = 0xd;
			byte[] uinbytes = ByteUtils.toUnicodeBytes(infoStr);
			byte[] authIdbytes = new byte[uinbytes.length + additionbytes.length];
			System.arraycopy(uinbytes, 0, authIdbytes, 0, uinbytes.length);
			System.arraycopy(additionbytes, 0, authIdbytes, uinbytes.length, additionbytes.length);
			return authIdbytes;
		} else {
			return null;
		}
	}

	public final void sendStringWithUin(long uin, String info, ResultListener imListener) {
		if (info == null || info.length() <= 0) {
			return;
		}
		byte[] msg = buildStringBytes(info);
		byte[] packet = packetBuilder.buildCmd26Packet(this.uin, seqNo, uin, msg);
		if (packet == null) {
			return;
		}
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}

	// 有待處理的請求時先放入延遲隊列, 否則直接加入請求
	private void enqueueRequest(short code, byte[] req, ResultListener imListener) {
		// Each request adds 5 to pendingCount, and while the count is positive new ones wait in
		// delayedQueue. E.g. two back-to-back requests: the first is added at once (count 5), the
		// second waits (count 10) and leaves on the fifth flush, when the count drops to 5.
		if (pendingCount > 0) {
			synchronized (delayedQueue) {
				RequestEntry reEntry = new RequestEntry(code, req, imListener);
				delayedQueue.addElement(reEntry);
			}
			pendingCount += 5;
		} else {
			addRequest(code, req, imListener);
			pendingCount += 5;
		}
		if (seqNo == 0xffff) {
			seqNo = 1;
		}
	}

	// 如果有需要等待的請求發送
	private void sendPendingRequest() {
		// Each call lowers the count by one; on a multiple of five the oldest delayed request
		// moves to the request and send queues. Once the count reaches 0, every flush checks the
		// queue.
		if (pendingCount >= 0) {
			if (pendingCount > 0) {
				pendingCount--;
			}
			if (pendingCount % 5 == 0) {
				synchronized (delayedQueue) {
					if (delayedQueue.size() == 0) {
						return;
					}
					RequestEntry pendingRequest = (RequestEntry) delayedQueue.elementAt(0);
					addRequest(pendingRequest.type, pendingRequest.payload, pendingRequest.listener);
					delayedQueue.removeElementAt(0);
				}
			}
		}
	}

	private void addRequest(short code, byte[] payload, ResultListener imListener) {
		RequestEntry request = new RequestEntry(code, payload, imListener);
		synchronized (requestQueue) {
			requestQueue.addElement(request);

			// For a command-90 entry, marks the first rich-info record with this sequence number
			// as sent, making it eligible for reply matching in onRecvBasicImData.
			if (request.code == 90) {
				for (Enumeration _enu = richInfoRequests.elements(); _enu.hasMoreElements();) {
					long _vector_pack[] = (long[]) _enu.nextElement();
					if (_vector_pack[0] == code) {
						_vector_pack[2] = 1;
						break;
					}
				}
			}
		}
		synchronized (sendQueue) {
			// Only the bytes go to sendQueue; the listener stays in requestQueue until a reply or
			// trimming removes it.
			sendQueue.addElement(payload);
		}
		// After the short counter wraps past 32767 it turns negative; the entry just added keeps
		// that value, the counter resets to 1, and the caller's increment makes the next request
		// use 2.
		if (this.seqNo < 0) {
			this.seqNo = 1;
		}
		new StringBuffer().append("CommEngine.addRequest() - cmd=").append(Integer.toHexString(request.code)).append(" seq=").append(this.seqNo).toString();
	}

	// 取出待送封包並透過 socket 送出
	private void sendQueuedData() {
		// Locks per element, so other threads can add packets while this drains; null or empty
		// entries are skipped.
		while (sendQueue.size() > 0) {
			byte[] payload = null;
			synchronized (sendQueue) {
				payload = (byte[]) sendQueue.elementAt(0);
				sendQueue.removeElementAt(0);
			}
			if (payload == null || payload.length == 0) {
				continue;
			}
			new StringBuffer().append("CommEngine.doSend() - cmd=").append(ByteUtils.byteToHex((byte) ByteUtils.readShort(payload, 5))).toString();
			imSocket.enqueue(payload);
		}
	}

	// 解析收到的封包並分派給對應的監聽者
	private void onRecvBasicImData(byte[] robcode, byte[] robimData) {
		// A frame analyzePacket cannot turn into a message is dropped.
		Packet2 imMsg = packetBuilder.analyzePacket(robcode, robimData);
		if (imMsg == null)
		{
			return;
		}
		short cmd = imMsg.cmd;
		short imListerType = imMsg.flags;

		// Commands 86, 88 and 119 go to commListener and 102 and 117 to packetListener, without
		// consulting requestQueue.
		if (cmd == 86 || cmd == 88 || cmd == 119)
		{
			commListener.onResult(imMsg);
		} else if (cmd == 102 || cmd == 117) {
			packetListener.onResult(imMsg);
		} else if (cmd == 101) {
			ChatEvent ce = (ChatEvent) imMsg;
			// A command-101 event reaches commListener only when kind3 is 2; other values are
			// dropped here.
			if (ce.kind3 == 2) {
				commListener.onResult(imMsg);
			}
		} else {
			int sourceType = -1;
			// Rich-info replies are matched by user id to the first sent record, which supplies
			// the original sequence number and is removed, so a second reply for the same user
			// matches the next record.
			if (cmd == 90) {
				RoleRecord rr = (RoleRecord) imMsg;
				for (Enumeration _enu = richInfoRequests.elements(); _enu.hasMoreElements();) {
					long[] _vector_pack = (long[]) _enu.nextElement();//[seqNo, destUin, flag];
					if (_vector_pack[1] == rr.longField && _vector_pack[2] > 0) {
						sourceType = (int) _vector_pack[0];
						richInfoRequests.removeElement(_vector_pack);
						break;
					}
				}
			}
			synchronized (requestQueue) {
				// The shared imListener field is reset and reused to carry the match out of the
				// locked block.
				imListener = null;
				for (int i = 0; i < requestQueue.size(); i++) {
					RequestEntry tmpListener = (RequestEntry) requestQueue.elementAt(i);
					// && binds tighter than ||: a rich-info reply matches on its recorded sequence
					// alone, and any other reply needs both type equal to the reply's flags and
					// code equal to its command. Only the first match is taken and removed.
					if (cmd == 90 && sourceType == tmpListener.type || tmpListener.type == imListerType && cmd == tmpListener.code) {
						imListener = tmpListener.listener;
						requestQueue.removeElementAt(i);
						break;
					} else {
						imListener = null;
					}
				}
				// Caps waiting requests at 60: the oldest extras are removed and their listeners
				// get onStatus with the command code. This runs only for replies that take the
				// lookup path.
				while (requestQueue.size() > 60) {
					RequestEntry failedEntry = (RequestEntry) requestQueue.elementAt(0);
					short timeoutCmds = failedEntry.code;
					new StringBuffer().append("CommEngine.onRecvBasicImData() - delete requestQueue cmd=").append(timeoutCmds).toString();
					requestQueue.removeElementAt(0);
					failedEntry.listener.onStatus(timeoutCmds);
				}
			}
			// A reply with no matching request is dropped.
			if (imListener != null)
			{
				new StringBuffer().append("---CommEngine.onRecvBasicImData() - cmd = ").append(ByteUtils.byteToHex((byte) cmd)).append(", imListener=").append(imListener).append(",imMsg=").append(imMsg.toString()).toString();
				imListener.onResult(imMsg);
			} else {
				new StringBuffer().append("---CommEngine.onRecvBasicImData() - cmd = ").append(ByteUtils.byteToHex((byte) cmd)).append(", imListener=NULL").toString();
			}
		}
	}

	// 處理收到的單一封包: 解密後分派, 或交給 imDelegate
	private void doReceiveImData(byte[] imData) {
		// Packets shorter than 15 bytes are ignored. onData applies the same minimum.
		if (imData == null || imData.length < 15)
		{
			return;
		}
		short cmd = MsgPacker.getCommand(imData);
		new StringBuffer().append("CommEngine.doReceiveImData() - cmd = ").append(ByteUtils.byteToHex((byte) cmd)).toString();
		byte[] robimData1 = null;
		// Commands 73 and 117 are not decrypted, so the body passed on for them is null.
		if (cmd != 73 && cmd != 117) {
			robimData1 = packetBuilder.decryptBody(imData);
		}
		// A command-101 frame whose reply code is not 11 goes only to the auto-login delegate and
		// is dropped when auto-login is off; everything else, including 101 with code 11, takes
		// the normal dispatch.
		if (cmd == 101 && 11 != MsgPacker.getReplyCode(robimData1)) {
			if (MainController2.autoLogin && this.imDelegate != null) {
				this.imDelegate.onRecvBasicImData(imData, robimData1);
			}
		} else {
			this.onRecvBasicImData(imData, robimData1);
		}
	}

	/**
	 * 從接到的 data 分組返回
	 */
	private static byte[][] splitPackets(RingBuffer receiveBuffer) {
		Vector result = new Vector();
		// Each frame's total length is the short read through peek(1, 2); a complete frame is read
		// out and collected, an incomplete one waits for the next onData. E.g. with 20 bytes
		// buffered and a length of 30, the loop stops and returns what it already has.
		while (receiveBuffer.count >= 3) {
			byte[] lengthBuff = receiveBuffer.peek(1, 2);
			short length = ByteUtils.readShort(lengthBuff, 0);
			// Negative values from the signed short also land here.
			if (length < 3) {
				// 長度欄位不合理, 捨棄緩衝區中剩餘的資料
				receiveBuffer.read(receiveBuffer.count);
				break;
			}
			if (receiveBuffer.count < length) {
				break;
			}
			byte[] temp = receiveBuffer.read(length);
			result.addElement(temp);
		}

		// Returns null instead of an empty array; onData checks for this.
		if (result.size() == 0) {
			return null;
		}

		byte[][] trimmedResult = new byte[result.size()][];
		for (int i = 0; i < trimmedResult.length; i++) {
			trimmedResult[i] = (byte[]) result.elementAt(i);
		}
		return trimmedResult;
	}

	/////////////////////////////////////////////////////////////////////

	// 轉交給 imDelegate
	public final ImResult getImResult(long tmpUin, int touser_id, String urlStr, byte[] protectionKey) {
		// The delegate is consulted only in auto-login mode; otherwise the result is null.
		return MainController2.autoLogin && this.imDelegate != null ? this.imDelegate.getImResult(tmpUin, touser_id, urlStr, protectionKey) : null;
	}

	// 轉交給 imDelegate
	public final void notifyImStatus(boolean registerSuccess, int LoginState) {
		if (MainController2.autoLogin && this.imDelegate != null) {
			this.imDelegate.notifyImStatus(registerSuccess, LoginState);
		}
	}

	// 轉交給 imDelegate
	public final void notifyImError(int imerror) {
		if (MainController2.autoLogin && this.imDelegate != null) {
			imDelegate.notifyImError(imerror);
		}
	}

	///////////////////////////////////////////////////////////////////////
	// 轉交給 imDelegate
	public final int getImValue(long userIDpwd) {
		// Returns -1 when auto-login is off, whereas the fallback delegate returns 0.
		return MainController2.autoLogin && this.imDelegate != null ? this.imDelegate.getImValue(userIDpwd) : -1;
	}

	///////////////////////////////////////////////////////////////////////
	// 開啟 im socket
	private void openImSocket(String url) {
		new StringBuffer().append("\n\nCommEngine.openImSocket() - url = ").append(url).toString();
		// Clearing aborted before connecting lets onError report failures of this new connection.
		aborted = false;
		if (url != null && url.length() > 0 && url.startsWith("socket://")) {
			if (imSocket == null) {
				imSocket = new TcpSocket();
			}
			new StringBuffer().append(" commEngine.openImSocket() - socket hashcode : ").append(imSocket.hashCode()).toString();
			if (imSocket.connected) {
				return;
			}
			// This engine is registered as the callback, so socket data and errors come back
			// through onData and onError.
			imSocket.init(url, 0, 0, this);
			imSocket.start();
		}
	}

	//中斷上個連線
	private void abortImSocket() {
		aborted = true;
		if (imSocket != null) {
			imSocket.reset();
			new StringBuffer().append(" commEngine.abortImSocket() - socket hashcode : ").append(imSocket.hashCode()).toString();
		}
		// Dropping the reference makes start and flushPending create a fresh socket next time.
		imSocket = null;
	}

	public final void onData(byte[] buff, int bytesRead, TcpSocket tcpSocket) {
		try {
			// Only socket type 0 is processed; data on other types is ignored.
			if (tcpSocket.socketType == 0) {
				receiveBuffer.write(buff, bytesRead);
				byte[][] packets = splitPackets(receiveBuffer);
				if (packets == null)
				{
					return;
				}
				for (int i = 0; i < packets.length; i++) {
					// Frames shorter than 15 bytes are skipped; each kept frame resets the
					// controller's timeout count before dispatch.
					if (packets[i].length >= 15) {
						packetListener.clearTimeoutCount();
						this.doReceiveImData(packets[i]);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void onError(int param, String errorMsg, TcpSocket tcpSocket) {
		if (tcpSocket.socketType == 0 && !aborted)
		{
			packetListener.onError(param);
		}
	}

	//////////////////////////////////////////////
	public static void setEnabled(boolean enable) {
		// Static, so the flag is shared by every engine.
		enabled = enable;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * 送出驗證碼
	 */
	public final void sendValidateCode(byte bCode, String sCode, ResultListener imListener) {
		// E.g. after a request used 41 the counter is 42; this packet gets 41 and the counter
		// returns to 42, so it shares its sequence number with the preceding request.
		seqNo--;    // 沿用前一個序號
		byte[] packet = packetBuilder.buildCmd119Packet(uin, seqNo, bCode, sCode);
		if (packet == null)
		{
			// Restores the counter so a failed build leaves it unchanged.
			seqNo++;
			return;
		}
		new StringBuffer().append("CommEngine.sendValidateCode() - this.uin=").append(uin).append(",seq=").append(seqNo).toString();
		addRequest(seqNo, packet, imListener);
		seqNo++;
	}
///////////////////////////////////////////////////////////////////////
}
