/*
 * Turns the chat room's TCP byte stream into calls on a ChatMessageHandler. onData joins each new
 * chunk onto bytes left over from the previous call, and parseBuffer cuts the result into packets
 * using each packet's leading 2-byte big-endian length. It keeps any incomplete tail in the buffer
 * field for the next call. parsePacket checks the frame markers, reads the fixed header and
 * dispatches on the command number to a parse method that reads the body and reports to the
 * engine. Connection errors close the window through the engine.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** 聊天室数据包的解析 */
public final class ChatPacketParser implements ConnectionCallback
{
	/** 消息解析引擎 */
	private ChatMessageHandler engine;

	/**
	 * 接收包进行处理
	 * 
	 * @param engine 消息处理引擎
	 */
	public ChatPacketParser(ChatMessageHandler engine)
	{
		// 必须提供处理引擎
		if (engine == null)
		{
			// Every later method calls engine without a null check, so rejecting null here is what
			// makes those calls valid.
			throw new IllegalArgumentException("Must provide a engine instance for parser!");
		}
		// 得到消息处理引擎
		this.engine = engine;
	}

	/** 上次未解析完的剩余数据 */
	private byte[] buffer;

	/** 解析数据包 */
	public final void onData(byte[] notify, int len, TcpSocket conn)
	{
		// 没有数据时忽略
		if (notify == null)
		{
			// Returning leaves buffer unchanged, so any partial packet held from earlier still
			// waits for the next chunk.
			return;
		}
		// 没有剩余数据，直接解析刚刚收到的数据
		if (buffer == null || buffer.length == 0)
		{
			// 保存剩余数据
			buffer = parseBuffer(notify);
		}
		// 和之前剩余的数据拼接
		else
		{
			// 联合数据处理
			byte[] joinedBuffer = new byte[notify.length + buffer.length];
			// Old leftover bytes go first and the new chunk after them, so a length prefix split
			// across two reads is rebuilt in stream order.
			System.arraycopy(buffer, 0, joinedBuffer, 0, buffer.length);
			System.arraycopy(notify, 0, joinedBuffer, buffer.length, notify.length);
			// 保存剩余数据
			buffer = parseBuffer(joinedBuffer);
		}
	}

	/** 解析缓冲区，返回不完整的剩余数据 */
	private byte[] parseBuffer(byte[] buffer0)
	{
		// 当前位置
		int cursor = 0;
		// Each pass either parses one whole packet and advances cursor, or returns the unparsed
		// tail, which becomes the new buffer.
		do
		{
			// 剩余的字节数
			int rest = buffer0.length - cursor;
			// 不足以读取包长度
			if (rest < 2)
			{
				// With 0 or 1 bytes left the length cannot be read yet; an empty result is treated
				// by onData like no leftover.
				byte[] temp = new byte[rest];
				// 分离剩下来的数据
				System.arraycopy(buffer0, cursor, temp, 0, temp.length);
				return temp;
			}
			// 读取包的长度
			short packLen = (short) (buffer0[cursor] << 8 | buffer0[cursor + 1] & 0xFF);
			// 包长度小于长度字段本身，数据已无法对齐，丢弃剩余数据
			if (packLen < 2)
			{
				// The length counts its own 2 bytes, so anything below 2 is impossible; a first
				// byte with its top bit set also reads as a negative short and lands here. With no
				// way to find the next boundary, all remaining bytes are dropped.
				return new byte[0];
			}
			// 数据不完整时，把数据保存下来
			if (rest < packLen)
			{
				// The partial packet is kept from cursor, including its length prefix, so the next
				// pass reads the same length again.
				byte[] temp = new byte[rest];
				// 分离剩下来的数据
				System.arraycopy(buffer0, cursor, temp, 0, temp.length);
				return temp;
			}
			// 取出长度正确，可以整个解析的数据
			byte[] eachPacket = new byte[packLen];
			// Example: packLen 20 at cursor 0 copies bytes 0 to 19, and the next packet starts at
			// cursor 20.
			System.arraycopy(buffer0, cursor, eachPacket, 0, eachPacket.length);
			// 移到下一个包
			cursor += packLen;
			// 解析整个数据包
			parsePacket(eachPacket);
		}
		while (true);
	}

	/** 解析并处理一个完整的数据包 */
	private void parsePacket(byte[] pkg)
	{
		// The stream covers exactly one packet, so reading past the body ends in EOFException,
		// which is caught below.
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(pkg));
		try
		{
			// 读取数据包头部数据
			short packLen = stream.readShort();
			byte check1 = stream.readByte();
			// A valid frame has 0x02 right after the length and 0x03 as its last byte, and its
			// stated length must equal the bytes actually cut out.
			byte check2 = pkg[pkg.length - 1];
			// 解析的不是一个完整的数据包
			if (packLen != pkg.length || check1 != (byte) 0x02 || check2 != (byte) 0x03)
			{
				// Throwing reaches the catch below, so a malformed packet is logged and dropped
				// without any engine call.
				throw new Throwable("chatroom Parser -- Wrong Package!");
			}
			// 读取剩下的头部字段
			stream.readShort();
			// Header after the start marker: skipped short, command short, id int, skipped int,
			// sub-room int, flag short, then a byte string, which is read and discarded so the
			// stream sits at the body.
			short command = stream.readShort();
			int id = stream.readInt();
			stream.readInt();
			int subroomId = stream.readInt();
			short flag = stream.readShort();
			PacketEncoder.readByteString(stream);
			// 业务逻辑正常
			if (flag == 0)
			{
				// 解析不同类型的数据包
				switch (command)
				{
					// Commands 1, 3, 4, 5, 8, 9, 15 and 19 are handled only when engine.checkRoom
					// accepts the header's id and sub-room; unlisted commands are ignored.
					case 1:
					// 当前房间正确
					if (engine.checkRoom(command, id, subroomId))
					{
						// 解析房间列表
						parseRoomList(stream);
					}
					break;
					case 3:
					// 当前房间正确
					if (engine.checkRoom(command, id, subroomId))
					{
						// 解析用户列表
						parseUserList(stream);
					}
					break;
					case 4:
					// 当前房间正确
					if (engine.checkRoom(command, id, subroomId))
					{
						parseChatList(stream);
					}
					break;
					case 5:
					// 当前房间正确
					if (engine.checkRoom(command, id, subroomId))
					{
						// 解析状态数据
						parseStatus(stream);
					}
					break;
					case 7:
					{
						// 读取状态值
						short kind = stream.readShort();
						// Command 7 passes its short straight to the engine without the room
						// check.
						engine.scheduleRoomRefresh(kind);
						break;
					}
					case 8:
					// 当前房间正确
					if (engine.checkRoom(command, id, subroomId))
					{
						// 解析验证结果
						parseVerifyResult(stream);
					}
					break;
					case 9:
					// 当前房间正确
					if (engine.checkRoom(command, id, subroomId))
					{
						// 解析结果码
						parseResultCode(stream);
					}
					break;
					case 11:
					{
						// Commands 11, 12 and 13 are also handled without a room check.
						parseBadgeList(stream);
						break;
					}
					case 12:
					{
						parseError(stream);
						break;
					}
					case 13:
					{
						// 解析通知数据
						parseNotice(stream);
						break;
					}
					case 15:
					// 当前房间正确
					if (engine.checkRoom(command, id, subroomId))
					{
						// 解析成员列表
						parseMemberList(stream);
					}
					break;
					case 19:
					// 当前房间正确
					if (engine.checkRoom(command, id, subroomId))
					{
						parseChannelList(stream);
					}
					break;
				}
			}
			// "-10"和"-11"号状态码的处理方法
			else if (flag == -10 || flag == -11)
			{
				// 关闭窗口
				engine.closeWindow();
			}
		}
		catch (Throwable e)
		{
			// Because every failure is caught here, parseBuffer's loop continues with the packets
			// that follow a bad one.
			e.printStackTrace();
		}
		// 关闭输入流
		finally
		{
			try
			{
				// A close failure is ignored; the packet has already been fully handled or
				// dropped.
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** 解析状态通知包 */
	private void parseStatus(DataInputStream in) throws IOException
	{
		// 读取状态码
		short code = in.readShort();
		// 读取文本数据
		String text = PacketEncoder.readByteString(in);

		// 1. 成功
		if (code == 0)
		{
			// The text read above is discarded on success.
			engine.clearRoomView();
		}
		// 2. 图片数据
		else if (code == -1)
		{
			// The text field was already read, so for code -1 the int and the image's 16-bit
			// length and bytes follow it.
			int head = in.readInt();
			// 图片数据
			byte[] image = new byte[(int) PacketEncoder.toUnsigned(in.readShort(), 2)];
			in.readFully(image);
			engine.showPicture(head, Image.createImage(image, 0, image.length));
		}
		// 3. 没有登录QQ
		else if (code == -2)
		{
			// 提出警告
			engine.showMessage("您还没有登录QQ，请先登录QQ或者以游客身份登录聊天室。");
		}
		// 4. 远程服务器重定向
		else if (code == -3)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("socket://");
			sb.append(PacketEncoder.toUnsigned(in.readByte(), 1));
			sb.append('.');
			sb.append(PacketEncoder.toUnsigned(in.readByte(), 1));
			sb.append('.');
			sb.append(PacketEncoder.toUnsigned(in.readByte(), 1));
			sb.append('.');
			sb.append(PacketEncoder.toUnsigned(in.readByte(), 1));
			sb.append(':');
			sb.append(PacketEncoder.toUnsigned(in.readShort(), 2));
			// 新的服务器地址
			String serverip = sb.toString();
			engine.renameRoom(serverip);
		}
		else
		{
			// 消息通知
			engine.showMessage(text);
		}
	}

	/** 解析房间列表的通知包 */
	private void parseRoomList(DataInputStream in) throws IOException
	{
		// 房间数量
		int amount = (int) PacketEncoder.toUnsigned(in.readByte(), 1);
		// The count is one byte; a count of 0 still passes an empty array, which replaces the room
		// list.
		ServerEntry[] entries = new ServerEntry[amount];
		// 逐个读取房间
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = new ServerEntry();
			// 读取数据
			entries[i].readFrom(in);
		}
		// 更新房间列表
		engine.updateRoomList(entries);
	}

	/** 解析用户列表的通知包 */
	private void parseUserList(DataInputStream in) throws IOException
	{
		// 跳过两个字段
		in.readShort();
		// Body: two skipped shorts, room id short, page int, one-byte count, then the entries.
		in.readShort();
		// 房间号
		short roomId = in.readShort();
		// 页码号
		int pageNo = in.readInt();
		// 条目数量
		int amount = (int) PacketEncoder.toUnsigned(in.readByte(), 1);
		RecordInfo[] entries = new RecordInfo[amount];
		// 逐个读取条目
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = new RecordInfo();
			entries[i].readFrom(in);
		}
		engine.updateRoomMembers(roomId, pageNo, entries);
	}

	/** 解析成员列表 */
	private void parseMemberList(DataInputStream in) throws IOException
	{
		// 跳过一个字段
		in.readShort();
		// 房间号
		short roomId = in.readShort();
		// 页码号
		int pageNo = in.readInt();
		// 条目数量
		int amount = (int) PacketEncoder.toUnsigned(in.readByte(), 1);
		// Same layout as the chat list but with one skipped short and RecordInfo2 entries.
		RecordInfo2[] entries = new RecordInfo2[amount];
		// 逐个读取条目
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = new RecordInfo2();
			entries[i].readFrom(in);
		}
		engine.updateRoomPictures(roomId, pageNo, entries);
	}

	/**
	 * <p>解析条目列表</p>
	 * 
	 * @param in
	 *            输入数据流
	 * @throws IOException
	 *             读取出错
	 */
	private void parseChatList(DataInputStream in) throws IOException
	{
		// 跳过一个字段
		in.readShort();
		// 房间号
		short roomId = in.readShort();
		// 页码号
		int pageNo = in.readInt();
		// 条目数量
		int amount = (int) PacketEncoder.toUnsigned(in.readByte(), 1);
		// Entries are read in wire order, so a short body stops at the first incomplete entry with
		// EOFException.
		RecordInfo[] entries = new RecordInfo[amount];
		// 逐个读取条目
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = new RecordInfo();
			entries[i].readFrom(in);
		}
		engine.showRoomSearchResult(roomId, pageNo, entries);
	}

	/** 解析验证结果的通知包 */
	private void parseVerifyResult(DataInputStream in) throws IOException
	{
		// 读取状态码
		short code = in.readShort();
		// 获取文本数据
		String reason = PacketEncoder.readByteString(in);
		// reason is read before the switch, so for code -1 the image length follows the text.
		switch (code)
		{
			case 0:
			{
				engine.clearError();
				break;
			}
			case -1:
			{
				// 图片数据长度
				int totalLength = (int) PacketEncoder.toUnsigned(in.readShort(), 2);
				byte[] buf = new byte[totalLength];
				in.readFully(buf);
				// 显示验证码
				engine.showCaptchaError(Image.createImage(buf, 0, buf.length));
				break;
			}
			case -2:
			{
				// Code -2 shows a fixed message and ignores the received text.
				engine.showError("验证失败，请稍后再试！");
				break;
			}
			default:
			{
				// 显示错误消息
				engine.showError(reason);
				break;
			}
		}
	}

	/**
	 * <p>解析结果码</p>
	 * 
	 * @param in
	 *            输入数据流
	 * @throws IOException
	 *             读取出错
	 */
	private void parseResultCode(DataInputStream in) throws IOException
	{
		// 跳过一个整数字段
		in.readInt();
		// 获取结果码
		short resultCode = in.readShort();
		// 成功时没有文本
		if (resultCode >= 0)
		{
			// Only negative codes carry a detail string; zero or positive codes read nothing more.
			engine.onRoomJoinResult(resultCode, (String) null);
		}
		// 失败时读取说明文本
		else
		{
			String detail = PacketEncoder.readByteString(in);
			engine.onRoomJoinResult(resultCode, detail);
		}
	}

	/** 解析条目列表 */
	private void parseChannelList(DataInputStream in) throws IOException
	{
		// 条目数量
		int amount = (int) PacketEncoder.toUnsigned(in.readByte(), 1);
		// Each RecordHeader reads itself through read, not readFrom like the other record types.
		RecordHeader[] entries = new RecordHeader[amount];
		// 逐个读取条目
		for (int i = 0; i < entries.length; i++)
		{
			entries[i] = new RecordHeader();
			entries[i].read(in);
		}
		engine.updateOnlineIds(entries);
	}

	/**
	 * <p>解析带类型的消息列表</p>
	 * 
	 * @param in
	 *            输入数据流
	 * @throws IOException
	 *             读取出错
	 */
	private void parseBadgeList(DataInputStream in) throws IOException
	{
		// 类型
		byte type = in.readByte();
		// 条目数量
		int amount = (int) PacketEncoder.toUnsigned(in.readByte(), 1);
		// type is passed to the engine unchanged, together with the decoded RoomInfo entries.
		RoomInfo[] badges = new RoomInfo[amount];
		// 逐个读取条目
		for (int i = 0; i < badges.length; i++)
		{
			badges[i] = new RoomInfo();
			badges[i].readFrom(in);
		}
		engine.dispatchRoomMessages(type, badges);
	}

	/**
	 * <p>文本房间通知</p>
	 * 
	 * @param in
	 *            输入数据流
	 * @throws IOException
	 *             读取出错
	 */
	private void parseNotice(DataInputStream in) throws IOException
	{
		// 房间号
		int roomId = in.readInt();
		// 类型
		short kind = in.readShort();
		// 文本
		String text = PacketEncoder.readByteString(in);
		// The room id here is a full int, unlike the short room ids in the list bodies.
		engine.showRoomNoticeForRoom(roomId, kind, text);
	}

	/** 解析状态码和文本的通知包 */
	private void parseError(DataInputStream in) throws IOException
	{
		// 读取状态码
		short code = in.readShort();
		// 文本
		String reason = PacketEncoder.readByteString(in);
		// The status code and text go to the engine as they are, without interpretation.
		engine.showRoomNotice(code, reason);
	}

	/** 连接断开 */
	public final void onError(int code, String packet, TcpSocket conn)
	{
		// 关闭窗口
		engine.closeWindow();
	}
}
