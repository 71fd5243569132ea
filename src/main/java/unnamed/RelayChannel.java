/*
 * Runs one relay transfer. It holds the file message, builds CC packets for the request, header,
 * chunk and relay-server steps and passes them to the CommEngine, and queues encrypted frames for
 * its own TCP socket. A Timer started in the constructor calls onTimer every 500 ms. While sending
 * is enabled, each tick creates the socket when needed and flushes the queued frames once it is
 * connected. While ticking is on, the ticks also count toward a 60-second timeout. reset and
 * stopSending drop the queued data and close the socket; the listener callbacks have empty bodies
 * here.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// 中继通道
public class RelayChannel extends TimerTask implements ResultListener, ConnectionCallback
{
    /**
     * The engine through which CC packets and bytes reach the peer.
     */
    public CommEngine relayManagerRef;
    /**
     * The registry of channels and file requests; reset and clearFileMsg remove this channel's
     * request from it.
     */
    public RelayChannelManager storage;
    public ChannelHandler pictureManagerRef;
    public ImResult fileMsg;
    public long relayIp, relayPort;
    public short relayFlag;

    public byte[] sessionKey = null;
    public byte[] sessionSecret = null;

    private boolean timerActive = false; //自定时器
    public int tickCount = 0; //从开始timer到结束timer的时间
    public int msgType; //消息类型
    public long lastTime;
    public byte[] headerBuf = new byte[288];

    public int flags;
    public TcpSocket socket = null;
    public RingBuffer buffer;
    
    public boolean ready = false, sending = false;

    private boolean ptOverActive = false;
    private Vector pendingData = new Vector(); //发送的数据
    /**
     * Frame objects that pair each queued buffer with its command sequence number.
     */
    private Vector pendingRequests = new Vector();

    private static String relayUrl = "";

    /**
     * Sequence number placed in each encrypted frame. It goes up by one after each frame is
     * queued, and addRequest sets it to 1 once it has become negative.
     */
    public short cmdSeq = 0;
    public short subCmdSeq = 0;

    private Timer timer;

    /**
     * Starts the 500 ms schedule at once, so each channel has its own Timer thread from
     * construction onward.
     */
    public RelayChannel(CommEngine manager, RelayChannelManager n, ChannelHandler picturemgr)
    {
        buffer = null;
        fileMsg = null;
        ready = false;
        sending = false;

        relayManagerRef = manager;
        storage = n;
        pictureManagerRef = picturemgr;

        if (timer == null)
        {
            timer = new Timer();
        }
        timer.schedule(this, 500, 500);
    }

    /**
     * Clears the relay address and keys and removes the current file request from storage. It then
     * stops sending, which closes the socket, and stops ticking.
     */
    public void reset()
    {
        lastTime = 0;
        sessionKey = null;
        sessionSecret = null;
        relayIp = 0;
        relayPort = 0;
        relayFlag = 0;

        if (fileMsg != null)
        {
            if (storage != null)
            {
                storage.removeRequest(fileMsg.fileId);
            }
        }

        fileMsg = null;
        stopSending();
        stopTicking();
    }

    /**
     * Creates the file message on first use, with the engine's uin and the current flags; later
     * calls return the same object.
     */
    public final ImResult getFileMsg()
    {
        if (fileMsg == null)
        {
            fileMsg = new ImResult();
            fileMsg.uin = this.relayManagerRef.uin;
            fileMsg.flag = this.flags;
        }
        return fileMsg;
    }

    /**
     * Allocates a 1024-byte ring buffer when there is none, then enables sending; a repeated call
     * keeps the existing buffer.
     */
    public final void startSending()
    {
        if (buffer == null)
        {
            buffer = new RingBuffer(1024);
        }

        if (ptOverActive)
        {
            return;
        }

        // 开启发送功能
        ptOverActive = true;
    }

    /**
     * Discards frames not yet flushed and drops the buffer, so a later startSending begins empty.
     */
    public final void stopSending()
    {
        ptOverActive = false;
        pendingData.removeAllElements();
        pendingRequests.removeAllElements();
        closeSocket();
        buffer = null;
    }

    public void run()
    {
        this.onTimer();
    }

    // Timer Operation--------------------------
    public final void startTicking()
    {
        if (this.timerActive)
        {
            return;
        }

        this.timerActive = true;
        this.tickCount = 0;
    }

    public final void stopTicking()
    {
        this.timerActive = false;
        this.tickCount = 0;
    }

    /**
     * Queued frames are flushed before the timeout check, so sending goes on even while ticking is
     * off. Exceptions are caught and printed, because one escaping run would end the Timer thread
     * and stop all later ticks.
     */
    public void onTimer()
    {
        try
        {
            // 如果收发功能启动，则维持socket连接
            if (!ptOverActive)
            {
                return;
            }

            if (socket == null)
            {
                socket = new TcpSocket();
            }

            if (socket.connected)
            {
                flushPending(); // 向服务器发送包
            }

            if (!this.timerActive)
            {
                return;
            }

            // 每500毫秒计数一次，超过60秒则超时
            tickCount++;

            // 120 ticks of 500 ms make 60 s, so the 121st tick calls onTimeout, which here only
            // stops ticking.
            if (tickCount <= 60 * 2)
            {
                return;
            }

            this.onTimeout();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onTimeout()
    {
        this.stopTicking();
    }

    public void onData(byte[] data, int i, TcpSocket source)
    {
    }

    public void onResult(Packet2 adp)
    {
    }

    public void onError(int i, String s, TcpSocket source)
    {
    }

    public void onStatus(short code)
    {
    }

    /**
     * Only type 3 sets subType; other types keep any subType an earlier call left. The time and
     * flags are stored on both the channel and the file message.
     */
    public final void setFileMsg(int type, int subType, String name, long uin, long time, byte data[], long size, int fileFlags)
    {
        this.msgType = type;
        this.lastTime = time;
        this.flags = fileFlags;

        if (fileMsg == null)
        {
            fileMsg = new ImResult();
        }
        
        fileMsg.type = type;
        if (type == 0x03)
        {
            fileMsg.subType = subType;
        }

        fileMsg.fileName = name;
        fileMsg.uin = uin;
        fileMsg.lastTime = time;
        fileMsg.fileData = data;
        fileMsg.fileLength = size;
        fileMsg.flag = fileFlags;
    }

    public final void openRelaySocket()
    {
        if ((relayUrl == null) || (relayUrl.length() <= 0)
                || !relayUrl.startsWith("socket://"))
        {
            relayUrl = CommEngine.getClientInfo();
            new StringBuffer("openRelaySocket : set relay URL = ").append(relayUrl).toString();
        }
        if ((relayUrl == null) || (relayUrl.length() <= 0)
                || !relayUrl.startsWith("socket://"))
        {
            relayUrl = ConfigSystem.getSetting("Relay-Server", "socket://203.0.113.10:14000");
        }
        new StringBuffer("openRelaySocket : relay URL = ").append(relayUrl).toString();

        if (socket == null)
        {
            socket = new TcpSocket();
        }
        // A connected socket is left as it is; otherwise the socket is set up with this channel as
        // its callback and started.
        if (socket.connected)
        {
            return;
        }

        socket.init(relayUrl, 1, 0, this);
        socket.start();
    }

    public final boolean isSocketOpen()
    {
        if (socket != null)
        {
            return socket.connected;
        }
        else
        {
            return false;
        }
    }

    /**
     * Stops the socket only when it is connected, but always drops the reference, so the next
     * timer tick builds a fresh one.
     */
    public final void closeSocket()
    {
        if (socket != null && socket.connected)
        {
            socket.stop();
        }
        socket = null;
    }


    /**
     * Integer division: a length of 10000 with a block size of 1024 gives 9.
     */
    public final long getProgress()
    {
        return getFileMsg().fileLength / getFileMsg().blockSize;
    }



    /**
     * Like the other send methods below, this first looks up a 16-byte GUID for the file type and
     * sends nothing when there is none of that length; this one sends command 0x05.
     */
    public final void sendFileRequest(int i, long fromUin, long toUin, short seq)
    {
        byte[] guid;
        if ((guid = RelayChannelManager.getGuid(i)) == null || guid.length != 16)
        {
            return;
        }

        CCHead id = new CCHead();
        id.setHeader(fromUin, toUin, (short) 0x05, seq);
        byte[] sendBuffer = RelayChannelManager.buildPacketHeader(id, guid);

        relayManagerRef.sendRawData(toUin, (short) sendBuffer.length, sendBuffer, this);
        return;
    }

    /**
     * Sends command 75, with the relay address, room number and key, from the file message's uin.
     */
    public final void sendUseRelayServer(long toUin, int fileType, long ip, short port, long roomNo,
                                         byte key[], short seq)
    {
        byte[] guid;
        if ((guid = RelayChannelManager.getGuid(fileType)) == null || guid.length != 16)
        {
            return;
        }

        new StringBuffer("RelayChannel.sendCCUseRelaySvr()-dwToUin=").append(toUin).append(
                ",fileType=").append(fileType).append(",dwIp=").append(ip).append(
                ",wPort=").append(port).append(",roomNo=").append(roomNo).append(
                ",key=").append(key).append(",seq=").append(seq).toString();

        CCHead id = new CCHead();
        id.setHeader(getFileMsg().uin, toUin, (short) 75, seq);
        byte[] sendBuffer = storage.buildTransferPacket(id, guid, ip, port, roomNo, key);
        relayManagerRef.sendRawData(toUin, (short) sendBuffer.length, sendBuffer, this);
        return;
    }

    public final void setRelayInfo(long ip, long port, short flag)
    {
        relayIp = ip;
        relayPort = port;
        relayFlag = flag;
    }

    /**
     * Ignored when there is no file message or storage has no channels; otherwise records i as the
     * stage and passes the message to the picture manager.
     */
    public final void onAck(int i)
    {
        if (fileMsg == null)
        {
            return;
        }

        if (storage.channels == null || storage.channels.size() <= 0)
        {
            return;
        }

        getFileMsg().stage = i;

        if (pictureManagerRef != null)
        {
            pictureManagerRef.sendFileMsg(fileMsg);
        }
    }

    public void onClose()
    {
    }

    /**
     * Splits whole frames off the ring buffer, each frame holding its total length in bytes 3 and
     * 4. A length under 5 empties the buffer so a bad header cannot stall the loop, and a partial
     * frame stays buffered for the next call. For example, with 12 bytes and a length of 8, one
     * frame is read and the 4 bytes left are under 5, so the loop stops. Returns null when no
     * whole frame is ready.
     */
    public static byte[][] readFrames(RingBuffer ringQ)
    {
        Vector vector = new Vector();

        // 帧长度保存在第3、4字节，不足一帧时停止读取
        while (ringQ.count >= 5)
        {
            byte header[];
            // The & 0xFFFF reads the length as unsigned, so values above 32767 do not turn
            // negative.
            int frameLength = ByteUtils.readShort(header = ringQ.peek(3, 2), 0) & 0xFFFF;
            if (frameLength < 5)
            {
                ringQ.read(ringQ.count);
                break;
            }
            if (ringQ.count < frameLength)
            {
                break;
            }

            byte frame[] = ringQ.read(frameLength);
            vector.addElement(frame);
        }

        if (vector.size() == 0)
        {
            return null;
        }

        byte[][] aaDataFrame = new byte[vector.size()][];
        for (int i = 0; i < aaDataFrame.length; i++)
        {
            aaDataFrame[i] = (byte[]) vector.elementAt(i);
        }
        return aaDataFrame;
    }

    public final void requestRelayAuth()
    {
        relayManagerRef.sendByte((byte) 4, this);
    }

    /**
     * Sends command 0x49, built by the storage's ack-packet builder.
     */
    public final void sendFileHeader(int i, long fromUin, long toUin, short seq)
    {
        byte[] guid;
        if ((guid = RelayChannelManager.getGuid(i)) == null
                || guid.length != 16)
        {
            return;
        }

        CCHead id = new CCHead();
        id.setHeader(fromUin, toUin, (short) 0x49, seq);
        byte packet[] = storage.buildAckPacket(id, guid);

        relayManagerRef.sendRawData(toUin, (short) packet.length, packet,
                this);
    }

    /**
     * Sends command 0x39, built as a message packet with no payload.
     */
    public final void sendFileChunk(int i, long fromUin, long toUin, short seq)
    {
        byte[] guid;
        if ((guid = RelayChannelManager.getGuid(i)) == null || guid.length != 16)
        {
            return;
        }

        CCHead id = new CCHead();
        id.setHeader(fromUin, toUin, (short) 0x39, seq);
        byte[] sendBuffer = storage.buildMessagePacket(id, guid, null);

        relayManagerRef.sendRawData(toUin, (short) sendBuffer.length, sendBuffer, this);
    }

    public final void sendPicName(long fromUin, long toUin, short seq, int i)
    {
        CCHead id = new CCHead();
        id.setHeader(fromUin, toUin, (short) 0x0b, seq);

        // The 64-byte buffer is filled with the file header for index i and sent as message type
        // 5.
        byte[] nameData = new byte[64];
        String picName = RelayChannelManager.buildFileHeader(i, nameData);

        relayManagerRef.sendMessage(toUin, (byte) 5, null, nameData, this);
        new StringBuffer("RelayChannel.sendCCMsgBeforeSendPic() - send pic name:").append(picName).toString();
    }

    /**
     * Does nothing when the data or the key is null. Otherwise it builds the frame with the
     * current cmdSeq and queues it for the timer to send.
     */
    public final void sendEncrypted(byte[] srcBuf, short m, long l, byte[] key)
    {
        if (srcBuf == null || key == null)
        {
            return;
        }
        PacketBuilder builder = new PacketBuilder(key);
        byte[] sendBuffer = builder.build(getFileMsg().uin, cmdSeq, (short) srcBuf.length, srcBuf, m, l, key);

        this.addRequest(cmdSeq, sendBuffer);
        cmdSeq++;
    }

    /**
     * The Frame goes to pendingRequests and the raw bytes to pendingData; each vector is locked on
     * its own for its append.
     */
    public final void addRequest(short s, byte[] sendBuffer)
    {
        Frame frame = new Frame(s, sendBuffer);
        synchronized (pendingRequests)
        {
            pendingRequests.addElement(frame);
        }
        synchronized (pendingData)
        {
            pendingData.addElement(sendBuffer);
        }

        if (cmdSeq < 0)
        {
            cmdSeq = 1;
        }

        new StringBuffer("发送：addRequest &&&&&&&&&&&&&&&&&&&&&&&&&& Relay Cmd Seq=").append((int)cmdSeq).append(",Relay SubCmd Seq=").append((int)subCmdSeq).toString();
    }

    /**
     * Hands each non-empty buffer to the socket and removes it. The i-- makes up for the shift
     * after a removal, so no entry is skipped. Null or empty entries stay queued.
     */
    private void flushPending()
    {
        synchronized (pendingData)
        {
            for (int i = 0; i < pendingData.size(); i++)
            {
                if ((byte[]) pendingData.elementAt(i) != null
                        && ((byte[]) pendingData.elementAt(i)).length > 0)
                {
                    // 向服务器发送信息
                    getSocket().enqueue((byte[]) pendingData.elementAt(i));
                    pendingData.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    private TcpSocket getSocket()
    {
        if (socket == null)
        {
            socket = new TcpSocket();
        }

        return socket;
    }

    public final void unregister()
    {
        storage.removeChannel(this);
    }

    /**
     * A type-2 message with flag 1 is reset and kept for reuse; any other message is removed from
     * storage and dropped.
     */
    public final void clearFileMsg()
    {
        if (fileMsg != null)
        {
            new StringBuffer("RelayChannel.clearFileMsg() - fileMsg type=").append(fileMsg.type).toString();

            if (fileMsg.type == 2 && fileMsg.flag == 1)
            {
                fileMsg.reset();
            }
            else
            {
                storage.removeRequest(fileMsg.fileId);
                fileMsg = null;
            }
        }
    }
}
