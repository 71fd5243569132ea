/*
 * Sends a file or picture through a relay server as a state machine that changeState drives, with
 * sendState holding the step reached. Server replies arrive in onResult, and relay bytes go from
 * onData through doReceiveRelayData and processRelayPack to onChannelRecv; each of these moves the
 * state on. The usual path is: authentication, a make-connection request to the peer, the peer's
 * answer, opening the relay "door", a file head, the file name, data blocks paced by onTimer, and
 * a final block. finishRelay ends the transfer from the close, error, timeout and status paths.
 * The shared file message, sequence counters and session keys are inherited from RelayChannel.
 */
package unnamed;

public final class RelayChannelSender extends RelayChannel {
    private boolean timerActive;
    private int sendState;
    private short replyTimeout;
    private boolean ptOverActive;
    private int ptOverCount;

    /**
     * The inherited fileMsg is created and registered with the manager only when it is still null.
     * Its flag and uin are copied in either case, and the channel registers itself with the
     * manager last.
     */
    public RelayChannelSender(CommEngine engine, RelayChannelManager manager, ChannelHandler handler) {
        super(engine, manager, handler);
        timerActive = false;
        sendState = 0;
        replyTimeout = 0;
        ptOverActive = false;
        ptOverCount = 0;
        relayManagerRef = engine;
        storage = manager;
        flags = 0;
        if(fileMsg == null) {
            fileMsg = new ImResult();
            storage.addRequest(fileMsg);
        }
        fileMsg.flag = flags;
        fileMsg.uin = relayManagerRef.uin;
        storage.addChannel(this);
    }

    /**
     * Only the send-timer flag is cleared here; the final-block watchdog keeps its state.
     */
    public final void reset() {
        super.reset();
        timerActive = false;
    }

    /**
     * A null payload is sent with length 0.
     */
    public final void sendPacket(int type, int subType, String fileName, long time, byte[] data) {
        long dataLength = 0L;
        if(data != null) {
            dataLength = data.length;
        }

        super.setFileMsg(type, subType, fileName, relayManagerRef.uin, time, data, dataLength, 0);
    }

    /**
     * Unlike sendPacket, data must be non-null. Type 3 sends the picture name first. The method
     * then jumps straight to state 8 (file head), skipping the authentication and door states.
     */
    public final void sendFileMsg(int type, String fileName, long time, byte[] data) {
        startSending();
        openRelaySocket();
        lastTime = time;
        setFileMsg(type, getFileMsg().subType, fileName, relayManagerRef.uin, time, data, data.length, 0);
        if(type == 3) {
            sendPicName(getFileMsg().uin, getFileMsg().lastTime, storage.nextSendSeq(), getFileMsg().subType);
        }

        changeState(8);
    }

    /**
     * State 0 asks for relay authentication; ack 0 is reported right after.
     */
    public final void flushPending() {
        startSending();
        StringBuffer log = new StringBuffer();
        log.append("RelayChannelSend.sendRelayRequest()- fileMsg para:");
        log.append("fileID=").append(getFileMsg().fileId).append(",fitype=").append(getFileMsg().type).append(",fileName=");
        log.append(getFileMsg().fileName);
        changeState(0);
        onAck(0);
    }

    /**
     * ready is set so that finishSend reports ack 4. If the transfer had reached state 2 or later,
     * other than 51, it ends without a peer notice; states 0 and 1, or a refusal, send the notice
     * first.
     */
    public final void onClose() {
        ready = true;
        onAck(4);
        if(sendState >= 2 && sendState != 51) {
            finishRelay(false);
        }
        else {
            finishRelay(true);
        }
    }

    /**
     * Handles the peer's refusal. It sets the status text, reports ack 1 through state 3, then
     * stops sending and ticking and releases the channel and file message.
     */
    private void getSocket() {
        fileMsg.statusText = "\u5bf9\u65b9\u62d2\u7edd\u63a5\u53d7";
        changeState(3);
        stopSending();
        stopTicking();
        unregister();
        clearFileMsg();
    }

    /**
     * The request goes out only when the GUID for fileType is exactly 16 bytes; otherwise nothing
     * is sent and no error is raised. seq is the value kept in replyTimeout.
     */
    private void sendMakeTcpConnection(long toUin, int fileType, String fileName, long fileSize, short seq) {
        StringBuffer log = new StringBuffer();
        log.append("RelayChannelSender.sendCCMakeTcpConnection()- fromUin=").append(getFileMsg().uin);
        log.append(",toUin=").append(toUin);
        CCHead head = new CCHead();
        head.setHeader(getFileMsg().uin, toUin, (short)1, seq);
        byte[] guid = RelayChannelManager.getGuid(fileType);
        if(guid != null && guid.length == 16) {
            byte[] packet = RelayChannelManager.buildSendFilePacket(head, guid, fileName, fileSize);
            relayManagerRef.sendRawData(toUin, (short)packet.length, packet, this);
        }
    }

    /**
     * The packet is queued under the current cmdSeq before the increment, so each queued request
     * keeps its own sequence number.
     */
    private void sendOpenDoor(long roomNo, byte[] signature, byte[] key) {
        StringBuffer log = new StringBuffer();
        log.append("RelayChannelSend.sendOpenDoor() - roomNo=").append(roomNo);
        log.append(",key.hashCode=").append(key.hashCode());
        PacketBuilder builder = new PacketBuilder(key);
        byte[] packet = builder.buildOpenDoor(getFileMsg().uin, cmdSeq, roomNo, signature, key);
        addRequest(cmdSeq, packet);
        ++cmdSeq;
    }

    /**
     * Command 100 stores the session secret and key and moves to state 1. Command 101 branches on
     * the peer command: 0 is a refusal (state 51), 3 is acceptance with the peer's receive
     * sequence (state 4), 5 tears down through getSocket, and 75 carries relay address data and a
     * token (state 6). Other values are ignored.
     */
    public final void onResult(Packet2 message) {
        StringBuffer log = new StringBuffer();
        log.append("RelayChannelSender.handleIMMsg() - CC Cmd=0X").append(Integer.toHexString(message.cmd));
        switch(message.cmd) {
        case 100: {
            FileChunk chunk = (FileChunk)message;
            sessionSecret = chunk.payload;
            sessionKey = chunk.extra;
            changeState(1);
            break;
        }
        case 101: {
            CCHead head = (CCHead)message;
            switch(head.command) {
            case 0: {
                RefuseMsg refuse = (RefuseMsg)message;
                getFileMsg().statusText = refuse.reason;
                changeState(51);
                break;
            }
            case 3: {
                ExtraPanel panel = (ExtraPanel)head;
                openRelaySocket();
                storage.recvSeq = panel.subCommand;
                changeState(4);
                break;
            }
            case 5: {
                getSocket();
                break;
            }
            case 75: {
                openRelaySocket();
                FileMsg door = (FileMsg)message;
                setRelayInfo(door.fileCrc, door.fileSize, door.fileType);
                sessionSecret = door.fileToken;
                changeState(6);
            }
            }

            break;
        }
        }

    }

    public final void onStatus(short status) {
    }

    /**
     * Only relay sockets (type 1) are read; any exception is printed and swallowed, so a bad frame
     * does not reach the socket layer.
     */
    public final void onData(byte[] data, int length, TcpSocket socket) {
        try {
            if(socket.socketType == 1) {
                doReceiveRelayData(data, length);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ack 4 is reported once per ready flag, which it clears; otherwise ack 5 is reported.
     */
    private void finishSend() {
        getFileMsg();
        if(ready) {
            ready = false;
            onAck(4);
        }
        else {
            onAck(5);
        }
    }

    /**
     * A relay socket error ends the transfer without notifying the peer.
     */
    public final void onError(int code, String message, TcpSocket socket) {
        if(socket.socketType == 1) {
            finishRelay(false);
        }
    }

    /**
     * Frames under 22 bytes are ignored, and frames that do not parse with the session secret are
     * dropped. Relay flag 1 answers with an open-door request and moves to state 5; flag 2 with
     * cellX 0 moves to state 7; flag 3 goes to onChannelRecv. For flag 5, status 0 starts the file
     * head, and status 1 or 2 ends without a notice.
     */
    private void processRelayPack(byte[] data, int length) {
        if(data.length >= 22) {
            PacketBuilder builder = new PacketBuilder(sessionSecret);
            short relayCmd = ByteUtils.readShort(data, 5);
            StringBuffer log = new StringBuffer();
            log.append("RelayChannelSend.doReceiveRelayData() - Relay cmd=0X");
            log.append(Integer.toHexString(relayCmd));
            Packet packet = builder.parsePacket(data, ((short)length));
            if(packet == null) {
                return;
            }

            StringBuffer packLog = new StringBuffer();
            packLog.append("RelayChannelSender.processeAPack() - relay Cmd=0X");
            packLog.append(Integer.toHexString(packet.flags));
            switch(packet.flags) {
            case 1: {
                ExtendedPacket openDoor = (ExtendedPacket)packet;
                sendOpenDoor(openDoor.targetTime, openDoor.sourceTime, openDoor.targetId);
                StringBuffer roomLog = new StringBuffer();
                roomLog.append("RelayChannelSend.processeAPack() - roomNo=").append(openDoor.targetTime);
                roomLog.append(",key.hashCode=").append(sessionSecret.hashCode());
                changeState(5);
                break;
            }
            case 2: {
                Position position = (Position)packet;
                if(position.cellX == 0) {
                    changeState(7);
                }

                break;
            }
            case 3: {
                onChannelRecv(packet);
                break;
            }
            case 5: {
                ShortRecord relayStatus = (ShortRecord)packet;
                switch(relayStatus.status) {
                case 0: {
                    changeState(8);
                    break;
                }
                case 1: {
                    finishRelay(false);
                    break;
                }
                case 2: {
                    finishRelay(false);
                }
                }

                break;
            }
            case 6: {
                break;
            }
            default: {
                break;
            }
            }
        }

    }

    /**
     * Incoming bytes build up in the inherited buffer; readFrames returns null until at least one
     * whole frame is present.
     */
    private void doReceiveRelayData(byte[] data, int length) {
        buffer.write(data, length);
        byte[][] frames = readFrames(buffer);
        if(frames == null) {
            return;
        }

        int index;
        for(index = 0; index < frames.length; ++index) {
            if(frames[index].length >= 22) {
                this.processRelayPack(frames[index], frames[index].length);
            }
        }
    }

    /**
     * Each file packet uses command 17 and a sub-command byte: 80 for the head, 82 for the name,
     * 84 for a data block and 86 for the final block. Both cmdSeq and subCmdSeq advance here.
     */
    private void sendFileHead() {
        PacketBuilder builder = new PacketBuilder(sessionSecret);
        byte[] body = new byte[5];
        PacketBuilder.writeTime(body, 1000L);
        byte[] packet = builder.build(getFileMsg().uin, cmdSeq, ((short)17), subCmdSeq, ((byte)80), ((byte)0), ((byte)0), body, 5, relayIp, sessionSecret);
        addRequest(cmdSeq, packet);
        ++cmdSeq;
        ++subCmdSeq;
    }

    /**
     * The tail starts at 1000 times blocksTransferred. With a fileLength of 2500 and 2 blocks
     * sent, the offset is 2000, 500 bytes remain, and the body is 9+500=509 bytes. Afterwards
     * bytesSent equals the whole file length.
     */
    private void sendFilePtOver() {
        PacketBuilder builder = new PacketBuilder(sessionSecret);
        long totalBlocks = this.getProgress();
        long offset = 1000L * getFileMsg().blocksTransferred;
        long remaining = getFileMsg().fileLength - offset;
        byte[] tail = new byte[((int)remaining)];
        byte[] fileData = getFileMsg().fileData;
        ByteUtils.copyBytesRange(tail, 0, fileData, ((int)offset), ((int)remaining));
        int ptOverLen = (int)(9L + remaining);
        byte[] body = new byte[ptOverLen];
        PacketBuilder.fillPtOverBlock(body, getFileMsg().fileLength - getFileMsg().blockSize * totalBlocks, totalBlocks, tail, getFileMsg().blockSize);
        StringBuffer log = new StringBuffer();
        log.append("RelayChannelSend.sendFileData_PTOver() - ptOverLen=").append(ptOverLen).append(",fileSize=").append(getFileMsg().fileLength).append(",m_dwBlockSize=").append(getFileMsg().blockSize);
        byte[] packet = builder.build(getFileMsg().uin, cmdSeq, ((short)17), subCmdSeq, ((byte)86), ((byte)0), ((byte)0), body, ptOverLen, relayIp, sessionSecret);
        addRequest(cmdSeq, packet);
        getFileMsg().bytesSent = getFileMsg().fileLength;
        ++cmdSeq;
        ++subCmdSeq;
    }

    /**
     * bytesSent is set to the start offset of this block before it is built. With a blockSize of
     * 1000 and 3 blocks sent, the block starts at 3000 and the body is 1005 bytes. Only cmdSeq and
     * blocksTransferred advance; subCmdSeq does not.
     */
    private void sendFilePtData() {
        PacketBuilder builder = new PacketBuilder(sessionSecret);
        getFileMsg().bytesSent = getFileMsg().blocksTransferred * getFileMsg().blockSize;
        int packetLen = (int)(5L + getFileMsg().blockSize);
        byte[] body = new byte[packetLen];
        PacketBuilder.fillPtDataBlock(body, getFileMsg().blocksTransferred, getFileMsg().fileData, getFileMsg().bytesSent, getFileMsg().blockSize);
        if(packetLen < 0) {
            return;
        }

        byte[] packet = builder.build(getFileMsg().uin, cmdSeq, ((short)17), subCmdSeq, ((byte)84), ((byte)0), ((byte)0), body, packetLen, relayIp, sessionSecret);
        addRequest(cmdSeq, packet);
        getFileMsg().blocksTransferred += 1L;
        ++cmdSeq;
        StringBuffer log = new StringBuffer();
        log.append("RelayChannelSend.sendFileData_PTData()--blockCntTransfered=").append(getFileMsg().blocksTransferred);
    }

    /**
     * If getBytes throws, no name packet is sent. The name is copied into the shared headerBuf,
     * and the 301-byte body is built from the file size, block count and that buffer.
     */
    private void sendFileName() {
        PacketBuilder builder = new PacketBuilder(sessionSecret);
        byte[] nameBytes = null;
        try {
            nameBytes = getFileMsg().fileName.getBytes();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        if(nameBytes == null) {
            return;
        }

        int nameLength = nameBytes.length;
        byte[] encodedData = TextCodec.encode(getFileMsg().fileData);
        byte[] encodedName = TextCodec.encode(nameBytes);
        // header layout: name at 0 (zero-terminated), 16 bytes at 256, then data at 272
        ByteUtils.copyBytes(headerBuf, 0, nameBytes, nameLength);
        headerBuf[nameLength] = 0;
        ByteUtils.copyBytesRange(headerBuf, 256, encodedData, 0, 16);
        ByteUtils.copyBytes(headerBuf, 272, encodedName, 16);
        byte[] nameCopy = new byte[nameLength];
        ByteUtils.copyBytesRange(nameCopy, 0, headerBuf, 0, nameLength);
        byte[] body = new byte[301];
        long fileSize = getFileMsg().fileLength;
        PacketBuilder.fillFileInfoBlock(body, fileSize, this.getProgress(), headerBuf, 1000L);
        byte[] packet = builder.build(getFileMsg().uin, cmdSeq, ((short)17), subCmdSeq, ((byte)82), ((byte)0), ((byte)0), body, 301, relayIp, sessionSecret);
        addRequest(cmdSeq, packet);
        ++cmdSeq;
        ++subCmdSeq;
    }

    /**
     * Each tick with the send timer on sends one data block, or the final block. Once the final
     * block is out, the watchdog counts ticks, and on the 41st tick without a stop it ends the
     * transfer without a peer notice.
     */
    public final void onTimer() {
        super.onTimer();
        if(timerActive) {
            onChannelSend();
        }

        if(ptOverActive) {
            ++ptOverCount;
            StringBuffer log = new StringBuffer();
            log.append("RelayChannelSend.onRelayTimer() - ptOverCnt=").append(ptOverCount);
            if(ptOverCount > 40) {
                stopPtOverTimer();
                finishRelay(false);
            }
        }
    }

    /**
     * A timeout reports ack 7 and ends the transfer with a peer notice.
     */
    public final void onTimeout() {
        super.onTimeout();
        onAck(7);
        finishRelay(true);
    }

    private void enableSendTimer() {
        timerActive = true;
    }

    private void disableSendTimer() {
        timerActive = false;
    }

    /**
     * With 3 total blocks, ticks send blocks 0, 1 and 2, and the fourth tick sends the final
     * block. The send timer then stops, the watchdog starts, ack 6 is reported and the channel is
     * released.
     */
    private void onChannelSend() {
        long totalBlocks = this.getProgress();
        StringBuffer log = new StringBuffer();
        log.append("RelayChannelSend.onChannelSend() - blockCntTransfered=").append(getFileMsg().blocksTransferred);
        if(getFileMsg().blocksTransferred >= totalBlocks) {
            sendFilePtOver();
            startPtOverTimer();
            disableSendTimer();
            onAck(6);
            clearFileMsg();
            unregister();
            return;
        }

        sendFilePtData();
    }

    /**
     * Only relay packets with flag 3 and command 17 count. Sub-command 81 sends the file name
     * (state 9). 83 either sends only the final block when there are no whole blocks, or resumes
     * from the block count the peer reports and starts the send timer. 87 ends the data phase
     * (state 12). All others are ignored.
     */
    private void onChannelRecv(Packet packet) {
        if(packet.flags != 3) {
            return;
        }

        SizedItem item = ((SizedItem)packet);
        StringBuffer log = new StringBuffer();
        log.append("RelayChannel.onChannelRecv() - \u6536\u5230 file data PT CMD=0X").append(Integer.toHexString(item.width));
        switch(item.width) {
        case 17: {
            StringBuffer cmdLog = new StringBuffer();
            cmdLog.append("RelayChannel.onChannelSender() - cmd=").append(ByteUtils.byteToHex(((byte)item.width)));
            cmdLog.append(",ptsubcmd=").append(ByteUtils.byteToHex(item.flagA));
            switch(item.flagA) {
            case 80: 
            case 82: 
            case 86: {
                break;
            }
            case 81: {
                changeState(9);
                break;
            }
            case 83: {
                if(this.getProgress() == 0L) {
                    changeState(11);
                    break;
                }

                TimedRecord record = ((TimedRecord)item);
                getFileMsg().blocksTransferred = record.extraTime;
                changeState(10);
                break;
            }
            case 84: {
                break;
            }
            case 85: {
                break;
            }
            case 87: {
                changeState(12);
                break;
            }
            }

            break;
        }
        }

    }

    /**
     * sendState is recorded before the step runs, so onClose sees the step even when the step
     * itself fails.
     */
    private void changeState(int state) {
        sendState = state;
        switch(state) {
        case 0: {
            if(sending) {
                break;
            }

            requestRelayAuth();
            break;
        }
        case 1: {
            if(fileMsg == null || this.fileMsg.type != 2) {
                // Ticking is skipped only for type-2 transfers.
                this.startTicking();
            }

            if(getFileMsg().type == 3) {
                sendPicName(getFileMsg().uin, getFileMsg().lastTime, storage.nextSendSeq(), getFileMsg().subType);
            }

            // This sequence number tags the make-connection request and is reused by finishRelay's
            // peer notice.
            replyTimeout = storage.nextSendSeq();
            sendMakeTcpConnection(getFileMsg().lastTime, getFileMsg().type, getFileMsg().fileName, getFileMsg().fileLength, replyTimeout);
            break;
        }
        case 2: 
        case 4: {
            sendEncrypted(sessionKey, ((short)2000), getFileMsg().lastTime, sessionSecret);
            onAck(2);
            break;
        }
        case 3: {
            onAck(1);
            break;
        }
        case 5: {
            sendUseRelayServer(getFileMsg().lastTime, getFileMsg().type, relayPort, relayFlag, relayIp, sessionSecret, storage.nextRecvSeq());
            break;
        }
        case 6: {
            sendOpenDoor(relayIp, sessionKey, sessionSecret);
            break;
        }
        case 8: {
            sendFileHead();
            onAck(3);
            break;
        }
        case 9: {
            sendFileName();
            break;
        }
        case 10: {
            stopTicking();
            enableSendTimer();
            break;
        }
        case 11: {
            sendFilePtOver();
            startPtOverTimer();
            onAck(6);
            clearFileMsg();
            break;
        }
        case 12: {
            disableSendTimer();
            subCmdSeq = 0;
            clearFileMsg();
            if(getFileMsg().type != 0) {
                break;
            }

            finishRelay(false);
            break;
        }
        // Reports ack 8 and then falls into the empty state-7 case.
        case 51: {
            onAck(8);
        }
        case 7: {
        }
        }

    }

    /**
     * Teardown order: the optional cancel is sent first, while fileMsg still has its uins, and
     * finishSend reports ack 4 or 5 (depending on ready) before fileMsg is cleared and the
     * channel unregistered, since onAck reports only for a registered channel.
     */
    private void finishRelay(boolean notifyPeer) {
        if(notifyPeer) {
            sendFileHeader(getFileMsg().type, getFileMsg().uin, getFileMsg().lastTime, replyTimeout);
        }

        stopSending();
        disableSendTimer();
        stopTicking();
        finishSend();
        clearFileMsg();
        closeSocket();
        unregister();
    }

    /**
     * The final-block watchdog runs only for type-0 transfers; stopPtOverTimer has the same limit.
     */
    private void startPtOverTimer() {
        if(getFileMsg().type == 0) {
            ptOverActive = true;
            ptOverCount = 0;
        }
    }

    private void stopPtOverTimer() {
        if(getFileMsg().type == 0) {
            ptOverActive = false;
            ptOverCount = 0;
        }
    }
}
