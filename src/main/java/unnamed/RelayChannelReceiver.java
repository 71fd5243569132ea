/*
 * Runs the receiving side of a relayed transfer. Control commands arrive in onResult and fill in
 * the transfer record. Command 0x64 supplies the session key and secret that PacketBuilder needs
 * for every later relay packet. Socket bytes flow through onData, processBuffer,
 * processRelayPacket and handleRelayCommand; file data is placed by storeFileData, and each step
 * answers through handleAction, which maps action codes to outgoing requests. Replies are queued
 * with addRequest under an increasing cmdSeq. doCloseRoom tears the channel down in a fixed order,
 * and getSocket can block its caller until checkState wakes it.
 */
package unnamed;

/**
 * 服务器中转接收通道
 */
public final class RelayChannelReceiver extends RelayChannel {
	
	/**
	 * Deferred flag; the next onTimer tick that finds sending true runs action 27 once and clears
	 * it.
	 */
	private boolean needsRefresh;
	
	/**
	 * Set by control command 0x35. It decides which close command doCloseRoom sends and how
	 * actions 22 and 25 behave.
	 */
	private boolean channelOpened;
	/**
	 * Four-byte marker that hasJpegMagic compares with bytes 6 to 9 of a chunk.
	 */
	private byte[] jpegMagic = new byte[] {74, 70, 73, 70};
	/**
	 * Holds the 623-byte header taken from a type-2 marker chunk; it is copied to the front of
	 * fileData when the last chunk arrives.
	 */
	private byte[] headerBuffer;
	/**
	 * Counts received file sub-commands 80, 82, 84 and 86.
	 */
	private int packetCount;

	/**
	 * 是否正在进行视频计时
	 */
	private boolean videoActive;
	/**
	 * Ticks counted while videoActive is set; once it passes 50, onTimer closes the room.
	 */
	private int videoCount;
	/**
	 * Set by refuse(); afterwards control command 0x49 is ignored.
	 */
	private boolean closing;
	/**
	 * Set by getSocket before it blocks; checkState clears it and calls notify to release the
	 * waiting thread.
	 */
	private boolean waiting;
	


	/**
	 * 构造方法
	 * @param mgr CommEngine
	 * @param storage RelayChannelManager
	 * @param callback ChannelHandler
	 */
	public RelayChannelReceiver(CommEngine mgr, RelayChannelManager storage, ChannelHandler callback) {
		super(mgr, storage, callback);
		needsRefresh=false;
		 channelOpened = false;
		 headerBuffer = null;
		 packetCount = 0;
		 videoActive = false;
		 videoCount = 0;
		 closing = false;
		 waiting = false;
		relayManagerRef = mgr;
		this.storage = storage;
		flags = 1;
		//设置传输消息
		if (fileMsg == null) {
			fileMsg = new ImResult();
		}
		// The channel's flag (1) and own uin are stamped into the transfer record before the
		// channel is registered with the storage.
		fileMsg.flag = this.flags;
		fileMsg.uin = relayManagerRef.uin;
		//向储存器中添加channel
		storage.addChannel(this);
	}

	/**
	 * 重置方法
	 */
	public final void reset() {
		// The parent state is cleared first. Video counters, headerBuffer and packetCount are not
		// touched here.
		super.reset();
		needsRefresh = false;
		channelOpened = false;
		//是否正在销毁
		closing = false;
	}
	
	/**
	 * 设置传输方法
	 * @param lastTime long
	 * @param msgType int
	 */
	public final void setTransfer(long lastTime, int msgType) {
		this.lastTime = lastTime;
		this.msgType = msgType;
		flags = 1;
	}
	
	/**
	 * 建立传输通道
	 * @param msg ImResult
	 */
	public final void startTransfer(ImResult msg){
		fileMsg = msg;
		// The record's own uin is swapped for this channel's uin, with flag 1 as the last
		// argument.
		super.setFileMsg(msg.type, msg.subType, msg.fileName, relayManagerRef.uin, msg.lastTime, msg.fileData,
						 msg.fileLength, 1);
	}	
	
	
	
	/**
	 * 送发指令到服务器 
	 * @param state int
	 * @param uin long
	 * @param lastTime long
	 * @param seq short
	 */
  private void sendCommand(int state,long uin,long lastTime, short seq){
	// The guid for the state must be exactly 16 bytes; otherwise nothing is sent and the caller is
	// not told.
	byte[] ip = RelayChannelManager.getGuid(state);
	if ( ip == null || ip.length != 16 ) {
		return;
	}

	CCHead cchead = new CCHead();
	// Request header with command 0x37, carrying the given sequence number.
	cchead.setHeader(uin, lastTime, (short)0x37, seq);
	byte[] msg = storage.buildRequestPacket(cchead, ip);
	relayManagerRef.sendRawData(lastTime,(short)msg.length, msg,this);

	}
  
  

	
	/**
	 * 处理收到的CC命令
	 * @param res 报文
	 */
	public final void onResult(Packet2 res){
		StringBuffer buffer = new StringBuffer("RelayChannelRecver.handleIMMsg() - CC Cmd=0X");
		buffer.append(Integer.toHexString(res.cmd));

		switch ( res.cmd ) {
			case 0x65:	// tcp cc命令
				// Assumes every packet with cmd 0x65 is a CCHead.
				int cmd = ((CCHead)res).command;
				
				switch ( cmd ) {
					case 0x35:
						channelOpened = true;
						 NamedTimestamp recvcmd1 = (NamedTimestamp)res;
						 storage.recvSeq = recvcmd1.subCommand;
						 StringBuffer buf2 = new StringBuffer("RelayChannelRecv.handleIMMsg() - 接受 make channel cc head seq=");
						 buf2.append(recvcmd1.subCommand);
						 String s2 = buf2.toString();
						//获取当前的状态
						 int state  = storage.indexOfGuid(recvcmd1.guid);
						 // State 2 replaces a running transfer. getSocket closes it and waits only
						 // when its stage is 30 or more.
						 if ( state == 2 ) {
							// 先关闭当前通道，再使用新的传输信息
							boolean ret  = getSocket();
							if ( ret ) {
								reset();
								// reset() cleared channelOpened, so it is set again before the new
								// transfer starts.
								channelOpened = true;
								//设置传输信息
								lastTime = recvcmd1.uin;
							}
						 }
						 if ( fileMsg == null ) {
							
							fileMsg = new ImResult();
						 }
						 // Sending and ticking start before the record is filled; action 21 then
						 // decides whether to accept the request.
						 startSending();
						 //开始计时
						 startTicking(); 
						 int channelState = storage.indexOfGuid(recvcmd1.guid);
						 setFileMsg(channelState,0,recvcmd1.text3,relayManagerRef.uin,recvcmd1.uin,null,recvcmd1.timestamp4,1);
						 handleAction(21);
					return;
					case 0x01:
						 TimedName recvcmd2 = (TimedName)res;	
						 storage.recvSeq = recvcmd2.subCommand;
						 // Only an unopened channel is restarted here; an opened one just gets its
						 // record refreshed.
						 if ( !channelOpened ) {
							 int state1  = storage.indexOfGuid(recvcmd2.guid);
							 if ( state1 == 2 ) {
								// 先关闭当前通道，再使用新的传输信息
								boolean ret1  = getSocket();
								if ( ret1 ) {
									reset();
									//设置传输信息
									lastTime = recvcmd2.uin;
								}
							 }
							 startSending();
							 startTicking(); 
						 }
						 if ( fileMsg == null ) {
							fileMsg = new ImResult();
						 }
					    int ret3  = storage.indexOfGuid(recvcmd2.guid);
	    
						setFileMsg(ret3,0,recvcmd2.name,relayManagerRef.uin,recvcmd2.uin,null,recvcmd2.timestamp5,1);
						 StringBuffer text = new StringBuffer("RelayChannelRecv.handleIMMsg() - 接受 make tcp cc head seq=");
						 text.append(recvcmd2.subCommand).append(",fileID=").append(fileMsg.fileId);
						 String strtest = text.toString();
						// Action 22 sets needsRefresh on an opened channel; otherwise it runs
						// processRequestAsk at once.
						handleAction(22);
					return;
					case 0x49:
						if ( closing ) return;
						else handleAction(23);
					return;
				}

			break;
			case 0x64:	// pt cc命令
				FileChunk recvcmd5=(FileChunk)res;
				// The key and secret from this command feed every later PacketBuilder call.
				// Setting sending makes onTimer honour needsRefresh and makes action 24 skip
				// authentication.
				sessionKey= recvcmd5.extra;
				sessionSecret = recvcmd5.payload;
				sending = true;
			return ;	
		}

		return;
	}

	
	/**
	 * 将状态为2且阶段为0的等待会话置为失败
	 */
	private void flushPending() {
		// Marks each waiting request of type 2 with flag 0 as stage 10 and passes it to the
		// picture manager.
		if ( (storage.requests == null) ||  storage.requests.size() == 0 ) return;
		ImResult msg = null;
		for ( int index=0; index<storage.requests.size(); index++ ) {
			msg = (ImResult)storage.requests.elementAt(index);
			if ( msg.type!= 2 || msg.flag!= 0 ) continue;
			msg.stage = 10;
			pictureManagerRef.update(msg);
		}
	}
	
	/**
	 * 当前传输阶段不小于30时关闭当前通道并等待其结束
	 * @return boolean
	 */
	private boolean getSocket() {
		// Pending requests are flushed and all commands cleared even when the method then returns
		// false.
		flushPending();
		boolean ret = false;
		//清除所有的命令
		storage.clearAll();
		// With no record, or a stage below 30, nothing is closed and the caller does not block.
		if ( (fileMsg == null) || (fileMsg.stage < 30) )  return false;
		ret = true;
		waiting = true;
		stopSending();
		stopTicking();
		stopVideo();
		closeSocket();
		
		// Any exception while waiting is printed and the method still returns true.
		try {
			synchronized (this){
				 // Blocks the calling thread until checkState clears waiting and calls notify.
				 while (waiting) {
					 this.wait();
				 }
			}
        } catch (Exception e) {
           e.printStackTrace();
        }
		
		return ret;
	}
	
	/**
	 * 定时器回调
	 */
	public final void onTimer() {
		try {
		// The whole tick is wrapped so an exception never escapes to the timer.
		super.onTimer();
		if (sending){
			if (needsRefresh){
					needsRefresh = false;
					handleAction(27);
		    }
		}
		if (!videoActive) {
			return;
		}
		videoCount++;
		StringBuffer buffer = new StringBuffer("RelayChannelRecv.onRelayTimer() - videoCnt=");
		buffer.append(videoCount);
		String s = buffer.toString();
		// Example: startVideo sets the count to 0; tick 51 makes it 51, which is above 50, so the
		// room closes.
		if (videoCount <= 50) {
			return;
		}
		//关闭视频连接方
		closeVideoRoom();
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动视频定时器
	 */
	private void startVideo() {
		videoCount = 0;
		videoActive = true;
		
	}
	
	/**
	 * 停止视频方法
	 */
	private void stopVideo() {
		videoActive = false;
		videoCount = 0;
	}
	
	/**
	 * 关闭视频连接
	 */
	private void closeVideoRoom() {
		stopVideo();
		// Passing false closes without sending a refuse command.
		doCloseRoom(false);
	}
	
	private void sendAck(){
		PacketBuilder builder = new PacketBuilder(sessionSecret);
		// Command 32 with no payload, queued under the current cmdSeq before the sequence moves
		// on.
		byte[] msg = builder.build(getFileMsg().uin,cmdSeq,(short)32,(short)0,
				(byte)0,(byte)0,
				(byte)0,
				null,0,relayIp,this.sessionSecret);
		this.addRequest(cmdSeq, msg);
		cmdSeq++;
		 
	}
	
	/**
	 * 当发送超出最大次数是的动作
	 */
	public final void onTimeout() {
		super.onTimeout();
		// Reports code 25, then closes and sends a refuse command.
		onAck(25);
		doCloseRoom(true);
	}

	
	/**
	 * 接收端发起连接
	 * @param success boolean
	 */
	public final void handleResult(boolean success){
		if (!success) {
			onAck(24);
			refuse();
			return;
		}
		// Opens the relay socket and starts sending. Action 24 authenticates unless already
		// sending, action 25 sends the channel command or defers it, and code 30 is reported last.
		openRelaySocket();		
		startSending();
		handleAction(24);
		handleAction(25);
		onAck(30);
	}
	
	/**
	 * 关闭连接方法
	 */
	public final void onClose(){
		// ready tells checkState this close was asked for. If the socket is not open, a refuse
		// command is sent as well.
		ready = true;
		if (!isSocketOpen()) {
			onAck(27);
			doCloseRoom(true);
			return;
		}
		doCloseRoom(false);
	}

	/**
	 * 拒绝并关闭通道
	 */
	private void refuse() {
		closing = true;
		stopSending();
		stopTicking();
		doCloseRoom(true);
	}
	
	/**
	 * 当socket到来中转数据时的回调
	 * @param data byte[]
	 * @param len int
	 * @param socket TcpSocket
	 */
	public final void onData(byte[] data, int len,TcpSocket socket) {
 		try {
 			int type = socket.socketType;
 			// Only socket type 1 carries relay data; all exceptions here are swallowed.
 			if (type != 1) {
 				return;
 			}
			processBuffer(data ,len);
 		} catch (Exception e) {
 		}
	}
	
	/**
	 * 关闭后根据状态发出通知
	 */
	private void checkState(){
		//如果请求关闭
		if (ready){
			ready = false;
			// Releases a thread blocked in getSocket before any status is reported.
			if (waiting) {
				waiting = false;
				synchronized (this){
					this.notify();
				}
			}
			if (getFileMsg().type == 2) {
				stopVideo();
				onAck(27);
				storage.removeRequestsFor(lastTime);
				return;
			}
			onAck(27);
			return;
		}
		// Unrequested close: type 2 reports code 26, drops requests for lastTime and, if a caller
		// is blocked, clears the record and wakes it.
		if (getFileMsg().type == 2) {
			stopVideo();
			onAck(26);
			if (waiting) {
				waiting = false;
				storage.removeRequestsFor(lastTime);
				fileMsg = null;
				try {
					synchronized (this){
						 this.notify();
					}
		        } catch (Exception e) {
		           e.printStackTrace();
		        }
				return;
			}
			storage.removeRequestsFor(lastTime);
			return;
		}
		// Stages 31, 24 and 27 close without reporting code 26.
		if ((fileMsg.stage == 31 )
				|| (fileMsg.stage == 24)
		         || (fileMsg.stage == 27)) {
			return;
		}
		onAck(26);
		return;
	}
	
	/**
	 * 当出错时的回调
	 * @param code int
	 * @param desc String
	 * @param socket TcpSocket
	 */
	public final void onError(int code,String desc,TcpSocket socket) {
		int type = socket.socketType;
		// Only type-1 socket errors close the room, and no refuse command is sent.
		if (type == 1) {
			doCloseRoom(false);
		}
	}

	
	/**
	 * 设置请求序号
	 * @param h short
	 */
	private void setSubSeq(short h){
		subCmdSeq = h;
	}
	
	
	private void processRelayPacket(byte[] arr, int len) {
		// Frames shorter than 22 bytes are skipped; parsing uses the session secret from command
		// 0x64.
		if (arr.length < 22) {		// at least 22 bytes long
			return;
		}
		PacketBuilder builder = new PacketBuilder(sessionSecret);
		Packet recvPack = builder.parse(arr,(short)len);
		if (recvPack == null) {
			return;
		}

		
		StringBuffer buffer = new StringBuffer("RelayChannelRecver.processeAPack() - relay Cmd=0X");
		buffer.append(Integer.toHexString(recvPack.flags));
		String s = buffer.toString();
		buffer = new StringBuffer("\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5 \u63a5\u6536\uff1arelay cmd seq = ");
		buffer.append(recvPack.channel);
		s = buffer.toString();
		// Flag 1 stores the relay allocation and answers with action 28. Flag 3 carries file
		// commands. Flag 5 is a status, where 1 or 2 closes without a refuse command.
		switch (recvPack.flags){
		case 1:
			Alloc aloc = (Alloc)recvPack;
			setRelayInfo(aloc.timestamp1, aloc.timestamp2, aloc.inode);
			 handleAction(28);
			return;
		case 3:
			handleRelayCommand(recvPack);
		break;
		/*
		 * [传输状态命令]
		 */
		case 5:
			ShortRecord relayStatus = (ShortRecord)recvPack;
			switch(relayStatus.status){
			case 0:
				 return;
			case 1:
				doCloseRoom(false);
				break;
			case 2:
				doCloseRoom(false);
				break;
			}
			return;
		default:
			break;
		}
	}	
	
	/**
	 * 处理通过socket中转过来的包
	 * @param buf byte[]
	 * @param len int
	 */
  private void processBuffer(byte[] buf,int len) {
		// Bytes are added to the shared buffer; a null result from readFrames means there is
		// nothing to process.
		buffer.write(buf,len);

		byte[][] list = readFrames(buffer);
		if (list == null) {
			return;
		}


	for (int index = 0; index < list.length; index++) {
    
			if (list[index].length < 22) {
			continue;
		}

		processRelayPacket(list[index],list[index].length);

	}
	}
	
	
	private void sendSizeRequest(){
		PacketBuilder builder = new PacketBuilder(sessionSecret);
		byte[] size = new byte[5];
		// The 5-byte field carries 1000 here, 0 in the stop request and the chunk count in the
		// progress request; sub-commands 81, 83 and 85 tell them apart.
		PacketBuilder.writeTime(size, 1000L);
		byte[] arr = builder.build(getFileMsg().uin,cmdSeq,(short)17,this.subCmdSeq,
				(byte)81,(byte)0,
				(byte)0,
				size,5,relayIp,this.sessionSecret);
		this.addRequest(cmdSeq, arr);
		cmdSeq++;
	}
	
	/**
	 * 发送停止请求
	 */
	private void sendStopRequest(){
		PacketBuilder builder = new PacketBuilder(sessionSecret);
		byte[] size = new byte[5];
		PacketBuilder.writeTime(size, 0L);
		byte[] arr = builder.build(getFileMsg().uin,cmdSeq,(short)17,this.subCmdSeq,
				(byte)83,(byte)0,
				(byte)0,
				size,5,relayIp,this.sessionSecret);
		this.addRequest(cmdSeq, arr);
		cmdSeq++;
	}
	 /**
	  * 发送接受进度
	  */
	private void sendProgressRequest(){
		PacketBuilder builder = new PacketBuilder(sessionSecret);
		byte[] size = new byte[5];
		PacketBuilder.writeTime(size, getFileMsg().chunkCount);
		byte[] arr = builder.build(getFileMsg().uin,cmdSeq,(short)17,this.subCmdSeq,
				(byte)85,(byte)0,
				(byte)0,size,5,this.relayIp,this.sessionSecret);
		this.addRequest(cmdSeq, arr);
		cmdSeq++;
		
	}
	/**
	 * 发送结束请求
	 */
	private void sendEndRequest(){
		try {
		PacketBuilder builder = new PacketBuilder(sessionSecret);
		byte[] size = new byte[1];
		PacketBuilder.writeEndFlag(size);
		byte[] arr = builder.build(getFileMsg().uin,cmdSeq,(short)17,this.subCmdSeq,
				(byte)86,(byte)0,
				(byte)0,
				size,1,relayIp,this.sessionSecret);
		this.addRequest(cmdSeq, arr);
		cmdSeq++;
		}catch (Exception e ){
			e.printStackTrace();
		}
		
	}
	
	// 处理中转数据包
	private void handleRelayCommand(Packet recvPack) {
		if (recvPack.flags != 3) {
			return;
		}
		SizedItem cmd = (SizedItem)recvPack;
		// The packet's height becomes subCmdSeq, which every reply below echoes.
		setSubSeq(cmd.height);
		StringBuffer buf = new StringBuffer();
		buf.append("\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5 \u63a5\u6536\uff1arelay cmd seq = ");
		buf.append(cmd.channel).append(",sub seq=").append(cmd.height);
		String strTemp = buf.toString();
		buf = new StringBuffer("RelayChannelRecver.onChannelRecver() - 收到file data：PT CMD=0x");
		buf.append(Integer.toHexString(cmd.width));
		strTemp = buf.toString();
		
		// Each sub-command gets its own reply: 80 (start) is answered with a size request, 82
		// stores fileLength and answers with a stop request, 84 stores data and answers with
		// progress, and 86 stores the last chunk and answers with an end request.
		switch (cmd.width){
/**************文件数据类型********/
		case 17:
			switch(cmd.flagA){
			case 80:
				stopTicking();
				packetCount++;
				TimedItem timed = (TimedItem)cmd;
				getFileMsg().remoteTime = timed.extraTime;
				getFileMsg().lastTime = lastTime;
				if (getFileMsg().type == 2){
					startVideo();
				}
				handleAction(29);
				return;
			case 81:
			case 83:
			case 85:
			case 87:
				return;
			case 82:
				packetCount++;
				BinaryMessage csize = (BinaryMessage)cmd;
				getFileMsg().fileLength = csize.date;
				handleAction(30);
				return;
			case 84:
				packetCount++;
				FileDataCommand dcmd = (FileDataCommand)cmd;
				storeFileData(dcmd.data, false);
				handleAction(31);
				//每隔30个包应答一次
				if ((dcmd.index % 30 == 0) && (dcmd.index != 0) ) {
					sendAck();
				}
				return;
			case 86:
				packetCount++;
				FileEndCommand dendcd = (FileEndCommand)cmd;
				storeFileData(dendcd.data,true);
				sendEndRequest();
				// Type 2 keeps the room open after the last chunk; other types close it without a
				// refuse command.
				if ( getFileMsg().type != 2 ) {
					doCloseRoom(false);
				}
				//数据接受完成
				clearFileMsg();
				return;
			}
			return;
			default:
				return;
			}
	}
	/**
	 * 存储文件包
	 * @param buf byte[]
	 * @param end boolean
	 */
  private void storeFileData(byte[] buf,boolean end){
    try {
        if (buf == null) {
            return;
        }
        // Chunks are rejected when the length is unknown or smaller than the chunk, or so large
        // that adding the 623-byte header would overflow an int.
        if (getFileMsg().fileLength == 0||getFileMsg().fileLength < buf.length) {
           return;
        }
        if (getFileMsg().fileLength > Integer.MAX_VALUE - 623) {
           return;
        }
    	int start=0;
        if (getFileMsg().type != 2) {
			// Other types write at offset bytesReceived into a buffer sized on the first chunk.
			// Example: fileLength 1000 and bytesReceived 900 accept a 100-byte chunk at 900 but
			// reject a 101-byte one.
			start = (int)getFileMsg().bytesReceived;
        	if ( getFileMsg().fileData == null )
            {
                getFileMsg().fileData = new byte[(int)getFileMsg().fileLength];
            }
        	if (start < 0 || start > getFileMsg().fileData.length - buf.length) {
        		return;
        	}
        	ByteUtils.copyBytes(getFileMsg().fileData, (int)start, buf,buf.length);
        	//加入接受计数
        	getFileMsg().chunkCount++;
        	getFileMsg().bytesReceived += buf.length;
    	}else {
            if ( hasJpegMagic(buf) ) {
            	// 保存623字节的头部
                if (headerBuffer == null) {
                    headerBuffer = new byte[623];
                }
                ByteUtils.copyBytesRange(headerBuffer,0,buf,0,623);
            } else {
                if (getFileMsg().fileData == null) {
                    getFileMsg().fileData = new byte[(int)getFileMsg().fileLength + 623];
                }
                // The data offset is shifted 623 bytes to leave room for the header. Example: with
                // bytesReceived 0 the first chunk lands at 623.
                start += (int)getFileMsg().bytesReceived + 623;
                if (start < 623 || start > getFileMsg().fileData.length - buf.length) {
                    return;
                }
                ByteUtils.copyBytes(getFileMsg().fileData,(int) start, buf, buf.length);

                getFileMsg().chunkCount++;
                getFileMsg().bytesReceived += buf.length;

                if (end) {
                    ByteUtils.copyBytes(getFileMsg().fileData, 0, headerBuffer,623);
                }
            }
        }
        if (end) {
            onAck(31);
        }
	} catch (Exception e ){
		e.printStackTrace();
	}
}

	  private boolean hasJpegMagic(byte[] buf) {
	        if (getFileMsg().type != 2) {
	            return false;
	        }
	        // Only type-2 chunks longer than 10 bytes with a non-zero byte 6 are tested.
	        if ((buf == null) || (buf.length<=10)) {
	            return false;
	        }
	        if (buf[6] == 0) {
	            return false;
	        }
            byte[] test = new byte[4];
            ByteUtils.copyBytesRange(test,0,buf,6,4);
            if ( ByteUtils.bytesPrefixEqual(test, jpegMagic,4) ) {
            	return true;
            }
            return false;
	    }	
	
		/**
		 * 处理传输请求
		 */
		  private void processRequestAsk(){
		  		if (fileMsg == null) {
		  			return;
		  		}
				// Any pending request makes this one refused with code 20. Otherwise the record is
				// queued and handled by type.
				if (storage.getRequestCount() > 0) {
					onAck(20);
					refuse();
				} else {
					Runtime r = Runtime.getRuntime();
					long free = r.freeMemory();
					// Despite the log text, this is total heap minus file length, not free memory.
					// Example: 2,000,000 minus 100,000 gives 1,900,000, which passes the 512000
					// threshold.
					long total = r.totalMemory() - getFileMsg().fileLength;
					StringBuffer bufa = new StringBuffer("RelayChanel.processRequestAsk()- 文件大小=");
					bufa.append(getFileMsg().fileLength).append(",剩余内存=").append(free);
					String t = bufa.toString();
					storage.addRequest(fileMsg);
					switch (getFileMsg().type ) {
					case 0:
						onAck(22);
						refuse();
					return;
					case 1:
							if (CommEngine.isEnabled()) {
								// Type 1 is accepted only when the engine is enabled, this value
								// is at least 512000 and the file is at most 204800 bytes;
								// otherwise it is refused with code 23.
								if ((total >= 512000L)
									&& (fileMsg.fileLength <= 204800L)) {
									handleResult(true);
								} else {
									onAck(23);
									refuse();
								}
							} else {
								onAck(21);
								refuse();
							}
						return;
					case 2:
						break;
					case 3:
							if (CommEngine.isEnabled()) {
								if (total < 512000L) {
									onAck(23);
									refuse();
									return;
								} else if( getFileMsg().fileLength > 51200L) {
									break;
								}
								handleResult(true);
							} else {
								onAck(21);
								refuse();
							}
						return;
					default:
						return;
					}
					// Reached by type 2 and by large type-3 files: code 28 is reported without
					// calling handleResult.
					onAck(28);
		}
	
}

    /**
	 * 动作处理
	 * @param type int
	 */
  private void handleAction(int type){
		switch (type) {
		case 21:	//启动请求
			processRequestAsk();
			return;

		case 22:
			startTicking();
			if (channelOpened) {
				needsRefresh = true;
				return;
			}
			processRequestAsk();
			return;
		case 23:	//取消
			stopTicking();
			onAck(26);
			// Cancelling removes the request by fileId and drops the record.
			storage.removeRequest(fileMsg.fileId);
			fileMsg = null;
			return;
		case 24:
			if (sending) {
				return;
			}
			requestRelayAuth();
			return;

		case 25:
			onAck(29);
			if (!channelOpened) {
				needsRefresh = true;
				return;
			}
			sendCommand(getFileMsg().type, getFileMsg().uin, getFileMsg().lastTime, storage.nextRecvSeq());
			return;
		case 27:
			sendEncrypted(sessionKey,(short)2000,getFileMsg().lastTime,this.sessionSecret);
			return;
		case 28:
			// Answers the relay allocation with port, flag, address and secret, using the next
			// receive sequence number.
			sendUseRelayServer(getFileMsg().lastTime, getFileMsg().type, relayPort, relayFlag, relayIp, sessionSecret, storage.nextRecvSeq());
			return;
		case 29:
			sendSizeRequest();
			return;
		case 30:
			sendStopRequest();
			return;
		case 31:
			sendProgressRequest();
			return;
		case 34:
			// Cases 34 and 32 end with break instead of return, which has the same effect here.
			channelOpened = false;
	    	onAck(23);
			doCloseRoom(true);
			break;
		case 32:
			onAck(31);
		break;
		case 51:
			doCloseRoom(true);
			return;
	
		case 26:
			return;
		}
	}
	
	
	
	
	/**
	 * 关闭通道
	 * @param needSendCC boolean
	 */
	private void doCloseRoom(boolean needSendCC) {
		stopVideo();
		StringBuffer buffer = new StringBuffer("\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5\uffe5 RelaychannelRecv.doCloseRoom() -  needSendCC=");
		buffer.append(needSendCC);
		String s = buffer.toString();
		// An opened channel is refused with sendFileChunk, otherwise with sendFileRequest; both
		// use up one receive sequence number.
		if ( needSendCC ) {
			short seq  = storage.nextRecvSeq();
			if ( channelOpened ){
				buffer = new StringBuffer("RelayChannelRecv.doCloseRoom() - 发起 refuse channel seq = ");
				buffer.append(seq);
				s = buffer.toString();
				sendFileChunk(getFileMsg().type, getFileMsg().uin, getFileMsg().lastTime, seq);
			} else {
				buffer = new StringBuffer("RelayChannelRecv.doCloseRoom() - 发起 refuse tcp seq = ");
				buffer.append(seq);
				s = buffer.toString();
				sendFileRequest(getFileMsg().type, getFileMsg().uin, getFileMsg().lastTime, seq);
			}
		}
		stopTicking();
		stopSending();
		closeSocket();
		// checkState reads fileMsg and the ready flag, and onAck reports only while the channel
		// is registered, so it must run before unregister, reset and clearFileMsg.
		checkState();
		unregister();
		reset();
		clearFileMsg();
	}
	
}
