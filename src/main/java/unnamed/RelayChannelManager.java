/*
 * Keeps a registry of relay channels and pending ImResult requests, builds outgoing packets that
 * start with a 40-byte CCHead image followed by a 16-byte GUID, and parses incoming command-101
 * packets into typed message objects. onRecvBasicImData is the entry point for incoming data. It
 * calls parseCCMsg, gives the result to a matching waiting listener from the engine's
 * requestQueue, and otherwise routes it to a channel keyed by GUID index, uin and direction flag,
 * creating a receiver when needed. The channels and requests Vectors are shared state used by the
 * lookup, add, remove and cleanup methods. init must run first, because it sets the engine and
 * handler that every channel created here is given.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Implements ChannelListener; any channel it creates gets this manager, the engine and the handler
 * passed to init.
 */
public class RelayChannelManager implements ChannelListener {
   /**
    * Holds RelayChannel objects, each identified by the triple (msgType, lastTime, flags);
    * addChannel keeps at most one entry per triple, and findChannel returns the first one
    * matching.
    */
   public Vector channels = new Vector();
   /**
    * Holds ImResult entries looked up by fileId; addRequest skips an entry that Vector.indexOf
    * already finds, so duplicates by equals are not stored twice.
    */
   public Vector requests = new Vector();
   private CommEngine context;
   public ChannelHandler handler;
   /**
    * Both sequence counters start at a random value chosen in init and are read and advanced
    * through nextRecvSeq and nextSendSeq.
    */
   public short recvSeq = 0;
   public short sendSeq = 0;
   /**
    * Four fixed 16-byte GUIDs that differ only in their last byte; getGuid maps indices 0 to 3
    * onto them, and indexOfGuid maps them back.
    */
   public static final byte[] guidTagA = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 101};
   public static final byte[] guidTagB = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 124};
   public static final byte[] guidTagC = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -120};
   public static final byte[] guidTagD = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 102};

   /**
    * Must be called before the counters or any channel-creating method are used, since context and
    * handler are otherwise null.
    */
   public final void init(CommEngine commengine, ChannelHandler channelhandler) {
      this.context = commengine;
      this.handler = channelhandler;
      Random random = new Random();
      // nextInt(32767) yields 0..32766, so Math.abs and the modulo leave the value unchanged and
      // the counter starts somewhere in 0..32766.
      this.sendSeq = (short)((short)Math.abs(random.nextInt(32767)) % 32767);
      this.recvSeq = (short)((short)Math.abs(random.nextInt(32767)) % 32767);
   }

   /**
    * Post-increment: returns the current value and leaves the next one stored, e.g. sendSeq 5
    * returns 5 and leaves 6.
    */
   public final short nextSendSeq() {
      (new StringBuffer("^^^^^^^^^^^^^^^^^^^^^^^ wCC_SendSeq = ")).append(this.sendSeq).toString();
      short stmp = this.sendSeq++;
      if(this.sendSeq > 32767) {
         this.sendSeq = 0;
      }

      return stmp;
   }

   /**
    * Same pattern as nextSendSeq for the receive side: a recvSeq of 9 returns 9 and leaves 10 for
    * the next call.
    */
   public final short nextRecvSeq() {
      short word0 = this.recvSeq;
      (new StringBuffer("^^^^^^^^^^^^^^^^^^^^^^^ wCC_RecvSeq = ")).append(this.recvSeq).toString();
      ++this.recvSeq;
      if(this.recvSeq > 32767) {
         this.recvSeq = 0;
      }

      return word0;
   }

   /**
    * Linear search over channels for the first one whose lastTime, msgType and flags all equal the
    * arguments. Channels with flags 0 are cast to RelayChannelSender and those with flags 1 to
    * RelayChannelReceiver; any other flag value is never matched. Any exception during the scan,
    * such as a failed cast, is printed, and whatever was found so far is returned. The result is
    * null when nothing matches.
    */
   public final RelayChannel findChannel(int msgType, long lUin, int flags) {
      RelayChannel relaychannel = null;
      RelayChannelSender sender = null;

      try {
         for(int index = 0; index < this.channels.size(); ++index) {
            RelayChannel roomshowpanel1 = (RelayChannel)this.channels.elementAt(index);
            // Because the candidate's own flags is checked here and compared again below, the
            // flags argument in effect chooses between sender and receiver channels.
            if(roomshowpanel1.flags == 0) {
               sender = (RelayChannelSender)roomshowpanel1;
               if((lUin == sender.lastTime) && (msgType == sender.msgType) && (flags == sender.flags)) {
                  relaychannel = sender;
                  break;
               }
            } else if(roomshowpanel1.flags == 1) {
               RelayChannelReceiver roomshowrec = (RelayChannelReceiver)roomshowpanel1;
               if((lUin == roomshowrec.lastTime) && (msgType == roomshowrec.msgType) && (flags == roomshowrec.flags)) {
                  relaychannel = roomshowrec;
                  break;
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      (new StringBuffer("RelayChannelManager.() -    channel in the queue :")).append(relaychannel).toString();
      return relaychannel;
   }

   /**
    * Uses the request's type, lastTime and flag as the channel key, so a request and its channel
    * are tied only through these three values; the result is null when no request has the given
    * id.
    */
   public final RelayChannel findChannelForRequest(int reqId) {
      ImResult imreq = this.findRequest(reqId);
      return imreq == null?null:this.findChannel(imreq.type, imreq.lastTime, imreq.flag);
   }

   public final void addChannel(RelayChannel channel) {
      // An empty list gets the channel directly; the loop below would add it as well, because it
      // finds nothing to compare with.
      if(this.channels.size() == 0) {
         this.channels.addElement(channel);
         return;
      }

      // only add the channel when no queued channel has the same type, peer and direction
      for(int index = 0; index < this.channels.size(); ++index) {
         RelayChannel existing = (RelayChannel)this.channels.elementAt(index);
         if((channel.msgType == existing.msgType) && (channel.lastTime == existing.lastTime) && (channel.flags == existing.flags)) {
            return;
         }
      }

      this.channels.addElement(channel);
   }

   /**
    * Removes the first element equal to the argument; an absent channel leaves the list unchanged.
    */
   public final void removeChannel(RelayChannel channel) {
      int index;
      if((index = this.channels.indexOf(channel)) >= 0) {
         this.channels.removeElement(channel);
      }

   }

   /**
    * Both branches append; the size check only spares the indexOf scan when the list is empty.
    */
   public final void addRequest(ImResult req) {
      if(this.requests.size() == 0) {
         this.requests.addElement(req);
      } else {
         int index = this.requests.indexOf(req);
         if(index == -1) {
            this.requests.addElement(req);
         }
      }
   }

   /**
    * Removes the entry that findRequest picks, which is the last one with that fileId.
    */
   public final void removeRequest(int reqId) {
      this.requests.removeElement(this.findRequest(reqId));
   }

   /**
    * The loop has no break, so when several requests share a fileId the last one wins; null when
    * none matches.
    */
   public final ImResult findRequest(int requestid) {
      ImResult imreq = null;

      for(int i = 0; i < this.requests.size(); ++i) {
         if(requestid == ((ImResult)this.requests.elementAt(i)).fileId) {
            imreq = (ImResult)this.requests.elementAt(i);
         }
      }

      return imreq;
   }

   /**
    * Returns the shared static array itself, so a caller that writes into the result changes that
    * tag everywhere. Types other than 0 to 3 give null.
    */
   public static byte[] getGuid(int type) {
      byte[] bRet = null;
      switch(type) {
      case 0:
         bRet = guidTagA;
         break;
      case 1:
         bRet = guidTagB;
         break;
      case 2:
         bRet = guidTagC;
         break;
      case 3:
         bRet = guidTagD;
      }

      return bRet;
   }

   /**
    * Compares exactly the first 16 bytes; an array shorter than 16 makes the index go out of
    * bounds, and a null first argument throws NullPointerException.
    */
   private static boolean equalsGuid(byte[] guid1, byte[] guid2) {
      boolean b = true;

      for(int i = 0; i < 16; ++i) {
         if(guid1[i] != guid2[i]) {
            b = false;
            break;
         }
      }

      return b;
   }

   /**
    * Inverse of getGuid: tag A gives 0, B 1, C 2, D 3, and any other 16 bytes give -1.
    */
   public final int indexOfGuid(byte[] guid) {
      int index = -1;
      if(equalsGuid(guid, guidTagA)) {
         index = 0;
      } else if(equalsGuid(guid, guidTagB)) {
         index = 1;
      } else if(equalsGuid(guid, guidTagC)) {
         index = 2;
      } else if(equalsGuid(guid, guidTagD)) {
         index = 3;
      }

      return index;
   }

   /**
    * Writes an ASCII name of braces and digits into dest followed by 26 fixed trailer bytes, and
    * returns the same name with a file extension. fileType 0, 1 and 2 pick the type byte and
    * extension; any other value keeps the defaults set for 0.
    */
   public static String buildFileHeader(int fileType, byte[] dest) {
      int filetype = 65;
      String postname = "0.jpg";
      switch(fileType) {
      case 0:
         filetype = 65;
         postname = "0.jpg";
         break;
      case 1:
         filetype = 66;
         postname = "0.gif";
         break;
      case 2:
         filetype = 68;
         postname = "0.bmp";
      }

      int index = 0;
      String filename = null;
      String paramfilename = "{EADD2367-2334-4234-2434-23";
      // The current time in milliseconds supplies the ten digits that make the name vary between
      // calls.
      long timestamp = System.currentTimeMillis();
      filename = (new StringBuffer()).append(timestamp).toString();
      int length = filename.length();
      String append = "";
      // Forces exactly 10 digits: a 13-digit value such as 1234567890123 is cut to 1234567890, and
      // a shorter one is left-padded with zeros.
      if(filename.length() > 10) {
         filename = filename.substring(0, 10);
      } else if(length < 10) {
         for(index = 0; index < 10 - length; ++index) {
            append = (new StringBuffer(String.valueOf(append))).append("0").toString();
         }

         filename = (new StringBuffer(String.valueOf(append))).append(filename).toString();
      }

      // The 27-character prefix plus 10 digits plus the closing brace gives a 38-character name,
      // so the trailer starts at dest[38].
      paramfilename = (new StringBuffer(String.valueOf(paramfilename))).append(filename).append("}").toString();
      // the returned name carries the extension, the header bytes do not
      String fullname = (new StringBuffer(String.valueOf(paramfilename))).append(postname).toString();
      // paramfilename.length() works as a byte count here because every character in the name is
      // ASCII.
      ByteUtils.copyBytesRange(dest, 0, paramfilename.getBytes(), 0, paramfilename.length());
      // The trailer fills dest[38] through dest[63], so dest must hold at least 64 bytes or an
      // ArrayIndexOutOfBoundsException follows.
      index = 0 + paramfilename.length();
      dest[index] = 19;
      ++index;
      dest[index] = 76;
      ++index;
      dest[index] = 21;
      ++index;
      dest[index] = 50;
      ++index;
      // The only trailer byte that depends on fileType: 65, 66 or 68 for cases 0, 1 and 2.
      dest[index] = (byte)filetype;
      ++index;
      dest[index] = 65;
      ++index;
      dest[index] = 57;
      ++index;
      dest[index] = 57;
      ++index;
      dest[index] = 57;
      ++index;
      dest[index] = 57;
      ++index;
      dest[index] = 57;
      ++index;
      dest[index] = 57;
      ++index;
      dest[index++] = 32;
      dest[index++] = 0;
      dest[index++] = 57;
      dest[index++] = 0;
      dest[index++] = 0;
      dest[index++] = -1;
      dest[index++] = 0;
      dest[index++] = -122;
      dest[index++] = 2;
      dest[index++] = -53;
      dest[index++] = -50;
      dest[index++] = -52;
      dest[index++] = -27;
      dest[index] = 13;
      return fullname;
   }

   /**
    * Layout: CCHead bytes 0 to 39, GUID 40 to 55, the byte 2 at 56, zeros at 57 to 68, the
    * operation text from 69, a 0x1f separator, the file name and another 0x1f, then the size text.
    * For a name "a.jpg" the fixed part is 69 + 10 + 6 = 85 bytes plus the size text. Returns null
    * when head or guid is null, and a null fileName omits the name and its separator.
    */
   public static byte[] buildSendFilePacket(CCHead head, byte[] guid, String fileName, long fileLength) {
      if(head != null && guid != null) {
         byte[] FILE_OP_TYPE_SEND = "Send File".getBytes();
         int length = 69;
         int fileOpLen = 0;
         byte[] filenamebytes = null;
         String dynamicCode = "Send File";
         if(dynamicCode.length() > 0) {
            filenamebytes = dynamicCode.getBytes();
            fileOpLen = filenamebytes.length;
            length += fileOpLen + 1;
         }

         int filenamelen = 0;
         byte[] filenamelenbytes = null;
         if(fileName != null) {
            filenamelenbytes = fileName.getBytes();
            filenamelen = filenamelenbytes.length;
            length += filenamelen + 1;
         }

         // dynamicCode is reused for the size text: the decimal fileLength, a space and a unit
         // word. Its byte length in the default charset sizes the tail of the array.
         dynamicCode = (new StringBuffer()).append(fileLength).append(" 字节").toString();
         int sizeLen = dynamicCode.getBytes().length;
         byte[] ret = new byte[length + sizeLen];
         int index = 0;
         ByteUtils.copyBytes(ret, 0, head.toBytes(), 40);
         ByteUtils.copyBytes(ret, 40, guid, 16);
         index = 56;
         ret[index] = 2;
         // Offsets 57 to 68 are zero-filled as int, short, int, short, the same field pattern that
         // buildTransferPacket fills.
         ByteUtils.writeInt(ret, index + 1, 0L);
         ByteUtils.writeShort(ret, index + 5, (short)0);
         ByteUtils.writeInt(ret, index + 7, 0L);
         ByteUtils.writeShort(ret, index + 11, (short)0);
         ByteUtils.copyBytes(ret, index + 13, FILE_OP_TYPE_SEND, fileOpLen);
         // 56 + 9 + 13 = 78, the byte right after the nine operation-text bytes copied at offset
         // 69.
         index += fileOpLen + 13;
         ret[index] = 31;
         ++index;
         if(fileName != null) {
            ByteUtils.copyBytes(ret, index, filenamelenbytes, filenamelen);
            index += filenamelen;
            ret[index] = 31;
            ++index;
         }

         byte[] secondSeparatorBytes = dynamicCode.getBytes();
         // The size text is the last field and gets no trailing separator; the array was sized so
         // that it ends exactly at ret.length.
         ByteUtils.copyBytesRange(ret, index, secondSeparatorBytes, 0, secondSeparatorBytes.length);
         return ret;
      } else {
         return null;
      }
   }

   /**
    * Builds just the 56-byte prefix that every packet built here starts with; null when head or
    * guid is null.
    */
   public static byte[] buildPacketHeader(CCHead head, byte[] guid) {
      if(head != null && guid != null) {
         byte[] packet = new byte[56];
         ByteUtils.copyBytes(packet, 0, head.toBytes(), 40);
         ByteUtils.copyBytes(packet, 40, guid, 16);
         return packet;
      } else {
         return null;
      }
   }

   /**
    * 71 bytes: the 56-byte prefix, the byte 1 at 56, then zeros at 57 to 70 laid out as int,
    * short, short, int, short (4+2+2+4+2 = 14 bytes). Null when head or guid is null.
    */
   public final byte[] buildRequestPacket(CCHead head, byte[] guid) {
      if(head != null && guid != null) {
         int offset = 0;
         byte[] packet = new byte[71];
         offset = writePacketHeader(packet, 0, head, guid);
         packet[offset] = 1;
         ByteUtils.writeInt(packet, offset + 1, 0L);
         ByteUtils.writeShort(packet, offset + 5, (short)0);
         ByteUtils.writeShort(packet, offset + 7, (short)0);
         ByteUtils.writeInt(packet, offset + 9, 0L);
         ByteUtils.writeShort(packet, offset + 13, (short)0);
         return packet;
      } else {
         return null;
      }
   }

   /**
    * The message is appended raw in the default charset after the 56-byte prefix; the length comes
    * from getBytes, so multi-byte characters fit. A null or empty message yields the bare prefix.
    */
   public final byte[] buildMessagePacket(CCHead head, byte[] guid, String message) {
      if(head != null && guid != null) {
         int offset = 0;
         byte[] packet = null;
         int length = 56;
         if(message != null && message.length() > 0) {
            length += message.getBytes().length;
         }

         packet = new byte[length];
         offset = writePacketHeader(packet, 0, head, guid);
         if(message != null && message.length() > 0) {
            ByteUtils.copyBytes(packet, offset, message.getBytes(), message.getBytes().length);
         }

         return packet;
      } else {
         return null;
      }
   }

   /**
    * An acknowledgement carries no body: just the 56-byte prefix, or null when head or guid is
    * null.
    */
   public final byte[] buildAckPacket(CCHead head, byte[] guid) {
      if(head != null && guid != null) {
         int offset = 0;
         byte[] packet = new byte[56];
         offset = writePacketHeader(packet, 0, head, guid);
         return packet;
      } else {
         return null;
      }
   }

   /**
    * 96 bytes: prefix 0 to 55, the byte 2 at 56, zeros 57 to 68, the size at 69 to 72, the
    * fileType short at 73 to 74, the CRC int at 75 to 78, 16 token bytes at 79 to 94, and the byte
    * 1 at 95.
    */
   public final byte[] buildTransferPacket(CCHead pktHead, byte[] guid, long fileSize, short fileType, long fileCrc, byte[] fileToken) {
      if(pktHead != null && guid != null) {
         int offset = 0;
         byte[] packet = new byte[96];
         offset = writePacketHeader(packet, 0, pktHead, guid);
         packet[offset] = 2;
         ByteUtils.writeInt(packet, offset + 1, 0L);
         ByteUtils.writeShort(packet, offset + 5, (short)0);
         ByteUtils.writeInt(packet, offset + 7, 0L);
         ByteUtils.writeShort(packet, offset + 11, (short)0);
         // the file size goes out with its bytes reversed
         byte[] fileSizeBytes = new byte[4];
         ByteUtils.writeInt(fileSizeBytes, 0, fileSize);
         // The four bytes ByteUtils.writeInt produced are stored last-to-first, so the size's byte
         // order in the packet is the opposite of writeInt's.
         packet[offset + 13] = fileSizeBytes[3];
         packet[offset + 14] = fileSizeBytes[2];
         packet[offset + 15] = fileSizeBytes[1];
         packet[offset + 16] = fileSizeBytes[0];
         ByteUtils.writeShort(packet, offset + 17, fileType);
         ByteUtils.writeInt(packet, offset + 19, fileCrc);
         ByteUtils.copyBytes(packet, offset + 23, fileToken, 16);
         packet[offset + 39] = 1;
         return packet;
      } else {
         return null;
      }
   }

   /**
    * Always returns 56, the offset just past the header when writing starts at 0, which is what
    * every caller here passes.
    */
   private static int writePacketHeader(byte[] packet, int offset, CCHead pktHead, byte[] guid) {
      ByteUtils.copyBytes(packet, offset, pktHead.toBytes(), 40);
      offset += 40;
      ByteUtils.copyBytes(packet, offset, guid, 16);
      return 56;
   }

   /**
    * Body layout read: a type short at 34, the GUID at 46 (34 + 12), and the reason text from 62
    * (34 + 28) to the end, decoded by fromUnicodeBytes. code is forced to 0. A body shorter than
    * 62 makes the reason array size negative; that and any other exception are caught and give
    * false.
    */
   private static boolean parseRefuseMsg(CCHead head, byte[] body2) {
      int pos = 0;
      boolean bSucc = true;

      try {
         RefuseMsg netex = (RefuseMsg)head;
         netex.code = (short)0;
         short type = ByteUtils.readShort(body2, pos + 34);
         netex.type = type;
         pos += 34;
         if(netex.guid == null) {
            netex.guid = new byte[16];
         }

         ByteUtils.copyBytesOut(body2, pos + 12, netex.guid, 16);
         pos += 28;
         byte[] reason = new byte[body2.length - pos];
         ByteUtils.copyBytesOut(body2, pos, reason, body2.length - pos);
         netex.reason = ByteUtils.fromUnicodeBytes(reason);
      } catch (Exception e) {
         e.printStackTrace();
         bSucc = false;
      }

      return bSucc;
   }

   /**
    * After MsgPacker.parseSessionInfo, needs at least 62 bytes (GUID at 46 to 61), and the GUID
    * must equal one of the four tags or it is cleared and false returned. Fields from offset 73
    * are split on 0x1f. With two separators the first field is read and dropped, the second
    * becomes name and the tail becomes timestamp5. With one, the first becomes name and the tail
    * timestamp5. With none, nothing more is set and the result is still true.
    */
   private boolean parseMakeTcpConnMsg(TimestampedRecord head, byte[] body2) {
      int pos = 0;
      int offset = 0;
      boolean ret = false;

      try {
         ret = true;
         TimedName makeTcp = (TimedName)head;
         MsgPacker.parseSessionInfo(makeTcp, body2);
         if(62 > body2.length) {
            return false;
         }

         if(makeTcp.guid == null) {
            makeTcp.guid = new byte[16];
         }

         byte[] aGuid = makeTcp.guid;
         byte[] bGuid = body2;
         offset = 46;
         int destOffset = 0;
         int length = 16;
         ByteUtils.copyBytesRange(aGuid, destOffset, bGuid, offset, length);
         if(!ByteUtils.bytesPrefixEqual(makeTcp.guid, guidTagA, 16) && !ByteUtils.bytesPrefixEqual(makeTcp.guid, guidTagB, 16) && !ByteUtils.bytesPrefixEqual(makeTcp.guid, guidTagD, 16) && !ByteUtils.bytesPrefixEqual(makeTcp.guid, guidTagC, 16)) {
            // length is reused only to carry the GUID's last byte into the log text.
            length = makeTcp.guid[15];
            (new StringBuffer(" RelayChannelManager.parseMakeTcpConn()-号码:")).append(makeTcp.uin).append("发过来的GUID=").append(length).append("非法,抛弃").toString();
            makeTcp.guid = null;
            return false;
         }

         // fields after offset 73 are separated by 0x1f
         int sepCount = 0;
         int[] separators = new int[2];

         int scan;
         int dataLen;
         // A body of 73 bytes or fewer skips this loop, leaving sepCount 0. A third separator
         // overflows the two-slot array, and the exception is caught as a failed parse.
         for(scan = 73; scan < body2.length; ++scan) {
            if(body2[scan] == 31) {
               separators[sepCount] = scan;
               ++sepCount;
            }
         }

         int avatarLen = 0;
         byte[] field;
         if(sepCount == 2) {
            avatarLen = separators[0] - 73;
            if(avatarLen > 0) {
               field = new byte[avatarLen];
               ByteUtils.copyBytesOut(body2, 73, field, avatarLen);
               String str = new String(field);
            }

            dataLen = separators[1] - separators[0] - 1;
            if(dataLen > 0) {
               field = new byte[dataLen];
               ByteUtils.copyBytesOut(body2, separators[0] + 1, field, dataLen);
               makeTcp.name = new String(field);
            }

            // When the second separator is the last byte the tail is empty, and parseDigits then
            // yields 0.
            dataLen = body2.length - separators[1] - 1;
            byte[] tmpString = new byte[dataLen];
            ByteUtils.copyBytesOut(body2, separators[1] + 1, tmpString, dataLen);
            makeTcp.timestamp5 = parseDigits(tmpString);
         } else if(sepCount == 1) {
            avatarLen = separators[0] - 73;
            if(avatarLen > 0) {
               field = new byte[avatarLen];
               ByteUtils.copyBytesOut(body2, 73, field, avatarLen);
               makeTcp.name = new String(field);
            }

            // The text after the separator is read up to the end of the body.
            dataLen = body2.length - separators[0] - 1;
            byte[] digits = new byte[dataLen];
            ByteUtils.copyBytesOut(body2, separators[0] + 1, digits, dataLen);
            makeTcp.timestamp5 = parseDigits(digits);
         }
      } catch (Exception e) {
         ret = false;
         e.printStackTrace();
      }

      return ret;
   }

   /**
    * Reads the leading run of digit characters of the text and parses it, e.g. "123abc" gives 123.
    * No leading digit gives 0. A run that overflows int, such as "2147483648", makes parseInt
    * throw, and the catch turns that into 0. Null input gives 0 without parsing.
    */
   private static long parseDigits(byte[] data) {
      if(data == null) {
         return 0L;
      } else {
         long value = 0L;

         try {
            String text = new String(data);
            StringBuffer sb = new StringBuffer();
            char[] charA = text.toCharArray();

            for(int i = 0; i < charA.length && Character.isDigit(charA[i]); ++i) {
               sb.append(charA[i]);
            }

            if(sb.length() > 0) {
               value = (long)Integer.parseInt(sb.toString());
            }
         } catch (Exception e) {
            value = 0L;
            e.printStackTrace();
         }

         return value;
      }
   }

   /**
    * After MsgPacker.parseSessionInfo, only copies the GUID from body offsets 46 to 61. Unlike the
    * make-tcp and make-channel parsers it neither checks the length nor compares the GUID with the
    * tags. Any exception gives false.
    */
   private boolean parseSimpleMsg(TimestampedRecord head, byte[] body2) {
      int pos = 0;
      boolean ret = false;

      try {
         ExtraPanel simple = (ExtraPanel)head;
         MsgPacker.parseSessionInfo(simple, body2);
         if(simple.guid == null) {
            simple.guid = new byte[16];
         }

         byte[] aGuid = simple.guid;
         byte[] bGuid = body2;
         int offset = 46;
         int destOffset = 0;
         int length = 16;
         ByteUtils.copyBytesRange(aGuid, destOffset, bGuid, offset, length);
         ret = true;
      } catch (Exception e) {
         ret = false;
         e.printStackTrace();
      }

      return ret;
   }

   /**
    * Same steps as parseSimpleMsg, applied to a ChannelScreen: session info first, then the GUID
    * from offset 46, with no tag check.
    */
   private boolean parseStatusMsg(TimestampedRecord head, byte[] body2) {
      int pos = 0;
      boolean ret = false;

      try {
         ChannelScreen netStatus = (ChannelScreen)head;
         MsgPacker.parseSessionInfo(netStatus, body2);
         if(netStatus.guid == null) {
            netStatus.guid = new byte[16];
         }

         byte[] aGuid = netStatus.guid;
         byte[] bGuid = body2;
         int offset = 46;
         int destOffset = 0;
         int length = 16;
         ByteUtils.copyBytesRange(aGuid, destOffset, bGuid, offset, length);
         ret = true;
      } catch (Exception e) {
         ret = false;
         e.printStackTrace();
      }

      return ret;
   }

   /**
    * Same steps again for a ProtocolPacket: session info, then the GUID from offset 46. Any
    * exception gives false.
    */
   private boolean parseHeartbeatMsg(TimestampedRecord head, byte[] body2) {
      int pos = 0;
      boolean ret = false;

      try {
         ProtocolPacket heatBeat = (ProtocolPacket)head;
         MsgPacker.parseSessionInfo(heatBeat, body2);
         if(heatBeat.guid == null) {
            heatBeat.guid = new byte[16];
         }

         byte[] aGuid = heatBeat.guid;
         byte[] bGuid = body2;
         int offset = 46;
         int destOffset = 0;
         int length = 16;
         ByteUtils.copyBytesRange(aGuid, destOffset, bGuid, offset, length);
         ret = true;
      } catch (Exception e) {
         ret = false;
         e.printStackTrace();
      }

      return ret;
   }

   /**
    * Like parseMakeTcpConnMsg, with the fields starting at offset 77 and stored in text3 and
    * timestamp4. A body of 62 to 76 bytes makes the tmp size negative, and that exception gives
    * false. Exactly 77 bytes parses with no fields set. The three-slot array lets a third
    * separator pass, but that count matches neither branch, so no field is set; a fourth separator
    * overflows the array and gives false.
    */
   private boolean parseRequestMakeChannel(TimestampedRecord head, byte[] body2) {
      int pos = 0;
      int offset = 0;
      boolean ret = false;

      try {
         ret = true;
         NamedTimestamp requestMakeChannel = (NamedTimestamp)head;
         MsgPacker.parseSessionInfo(requestMakeChannel, body2);
         if(62 > body2.length) {
            return false;
         }

         if(requestMakeChannel.guid == null) {
            requestMakeChannel.guid = new byte[16];
         }

         byte[] aGuid = requestMakeChannel.guid;
         byte[] bGuid = body2;
         offset = 46;
         int destOffset = 0;
         int length = 16;
         ByteUtils.copyBytesRange(aGuid, destOffset, bGuid, offset, length);
         if(!ByteUtils.bytesPrefixEqual(requestMakeChannel.guid, guidTagA, 16) && !ByteUtils.bytesPrefixEqual(requestMakeChannel.guid, guidTagB, 16) && !ByteUtils.bytesPrefixEqual(requestMakeChannel.guid, guidTagD, 16) && !ByteUtils.bytesPrefixEqual(requestMakeChannel.guid, guidTagC, 16)) {
            length = requestMakeChannel.guid[15];
            (new StringBuffer(" RelayChannelManager.parseRequestMakeChannel()-号码：")).append(requestMakeChannel.uin).append("发过来的GUID=").append(length).append("非法,抛弃").toString();
            requestMakeChannel.guid = null;
            return false;
         }

         // fields after offset 77 are separated by 0x1f
         int scan = 77;
         int sepCount = 0;
         int[] separators = new int[3];
         byte[] tmp = new byte[body2.length - 77];
         ByteUtils.copyBytesRange(tmp, 0, body2, 77, body2.length - 77);

         for(; scan < body2.length; ++scan) {
            if(body2[scan] == 31) {
               separators[sepCount] = scan;
               ++sepCount;
            }
         }

         int lastLen = 0;
         int firstLen;
         int dataLen;
         byte[] field;
         if(sepCount == 2) {
            // With two separators the first field is read and then dropped; text3 comes from the
            // second field.
            firstLen = separators[0] - 77;
            if(firstLen > 0) {
               field = new byte[firstLen];
               ByteUtils.copyBytesOut(body2, 77, field, firstLen);
               String skipped = new String(field);
            }

            dataLen = separators[1] - separators[0] - 1;
            if(dataLen > 0) {
               field = new byte[dataLen];
               ByteUtils.copyBytesOut(body2, separators[0] + 1, field, dataLen);
               requestMakeChannel.text3 = new String(field);
            }

            lastLen = body2.length - separators[1] - 1;
            tmp = new byte[lastLen];
            ByteUtils.copyBytesOut(body2, separators[1] + 1, tmp, lastLen);
            requestMakeChannel.timestamp4 = parseDigits(tmp);
         } else if(sepCount == 1) {
            firstLen = separators[0] - 77;
            if(firstLen > 0) {
               field = new byte[firstLen];
               ByteUtils.copyBytesOut(body2, 77, field, firstLen);
               requestMakeChannel.text3 = new String(field);
            }

            dataLen = body2.length - separators[0] - 1;
            tmp = new byte[dataLen];
            ByteUtils.copyBytesOut(body2, separators[0] + 1, tmp, dataLen);
            requestMakeChannel.timestamp4 = parseDigits(tmp);
         }
      } catch (Exception e) {
         ret = false;
         e.printStackTrace();
      }

      return ret;
   }

   /**
    * Reads the GUID at 46, a fileSize int at 75, a fileType short at 79, a CRC int at 81 and the
    * 16-byte token at 85, so the body is read up to offset 100. Any exception inside the try gives
    * false.
    */
   private boolean parseFileMsg(TimestampedRecord head, byte[] body2) {
      int pos = 0;
      boolean ret = false;
      FileMsg file = (FileMsg)head;

      try {
         ret = true;
         MsgPacker.parseSessionInfo(file, body2);
         if(file.guid == null) {
            file.guid = new byte[16];
         }

         byte[] aGuid = file.guid;
         byte[] bGuid = body2;
         int offset = 46;
         int destOffset = 0;
         int length = 16;
         ByteUtils.copyBytesRange(aGuid, destOffset, bGuid, offset, length);
         file.fileSize = ByteUtils.readInt(body2, 75);
         file.fileType = ByteUtils.readShort(body2, 79);
         file.fileCrc = ByteUtils.readInt(body2, 81);
         if(file.fileToken == null) {
            file.fileToken = new byte[16];
         }

         ByteUtils.copyBytesOut(body2, 85, file.fileToken, 16);
      } catch (Exception e) {
         ret = false;
         e.printStackTrace();
      }

      return ret;
   }

   /**
    * Codes 0, 3, 5, 21 and 75 give true, and every other value, including the listed 1, 53 and 73,
    * gives false. onRecvBasicImData uses the result to choose channel flags 0 or 1: command 75
    * leads to 0, command 53 to 1.
    */
   private static boolean isSuccessCode(short errorId) {
      boolean bRet = false;
      switch(errorId) {
      case 0:
      case 3:
      case 5:
      case 21:
      case 75:
         bRet = true;
         break;
      case 1:
         bRet = false;
         break;
      case 53:
         bRet = false;
         break;
      case 73:
         bRet = false;
      }

      return bRet;
   }

   /**
    * Rejects the packet unless the header has at least 15 bytes, its short at offset 1 equals the
    * header length (a 15-byte header must carry 15), and its short at 5 is 101. Header byte 13
    * equal to 1 marks an error packet whose whole body is text. Otherwise the body supplies the
    * uin at 0 and two ints at 8 and 12: both zero marks a refusal, and any other pair selects a
    * parser by the short at 32. It returns the parsed object, or null on any failure or unhandled
    * subcommand.
    */
   private Packet2 parseCCMsg(byte[] hdrbuf, byte[] body2) {
      if(hdrbuf != null && body2 != null && hdrbuf.length >= 15) {
         int pos = 0;
         boolean bSucc = false;
         CCHead head = new CCHead();

         try {
            int hdrLen = hdrbuf.length;
            if(hdrLen < 15) {
               return null;
            }

            short pktLen = ByteUtils.readShort(hdrbuf, 1);
            if(pktLen != hdrLen) {
               return null;
            }

            short command = ByteUtils.readShort(hdrbuf, 5);
            if(command != 101) {
               return null;
            }

            int bodyLen = body2.length;
            int msgKind = hdrbuf[13];
            if(msgKind == 1) {
               // The whole body becomes the error text; no uin or GUID is read for this kind.
               byte[] tmpError = new byte[bodyLen];
               ByteUtils.copyBytesOut(body2, 0, tmpError, bodyLen);
               String errorStr = ByteUtils.fromUnicodeBytes(tmpError);
               head.text = errorStr;
               return head;
            } else {
               head.uin = ByteUtils.readInt(body2, 0);
               long firstId = ByteUtils.readInt(body2, 8);
               long secondId = ByteUtils.readInt(body2, 12);
               // both ids zero means the server refused the request
               if(firstId == 0L && secondId == 0L) {
                  RefuseMsg refuse = new RefuseMsg();
                  MsgPacker.parseHeader(refuse, hdrbuf);
                  bSucc = parseRefuseMsg(refuse, body2);
                  head = refuse;
                  (new StringBuffer("RelayChannelManager.parseCCMsg() - server refuse: reason=")).append(refuse.reason).toString();
                  if(bSucc) {
                     return refuse;
                  }

                  return null;
               }

               // Subcommands 0, 11 and any value without a case give null; 1, 3, 5, 53, 73 and 75
               // each build their own message type, fill its header from hdrbuf and parse the
               // body.
               short subCmd = ByteUtils.readShort(body2, 32);
               switch(subCmd) {
               case 0:
               default:
                  bSucc = false;
                  break;
               case 1:
                  TimedName makeTcp = new TimedName();
                  MsgPacker.parseHeader(makeTcp, hdrbuf);
                  bSucc = this.parseMakeTcpConnMsg(makeTcp, body2);
                  head = makeTcp;
                  break;
               case 3:
                  ExtraPanel simple = new ExtraPanel();
                  MsgPacker.parseHeader(simple, hdrbuf);
                  bSucc = this.parseSimpleMsg(simple, body2);
                  head = simple;
                  break;
               case 5:
                  ProtocolPacket heartBeat = new ProtocolPacket();
                  MsgPacker.parseHeader(heartBeat, hdrbuf);
                  bSucc = this.parseHeartbeatMsg(heartBeat, body2);
                  head = heartBeat;
                  break;
               case 11:
                  bSucc = false;
                  break;
               case 53:
                  NamedTimestamp requestMakeChannel = new NamedTimestamp();
                  MsgPacker.parseHeader(requestMakeChannel, hdrbuf);
                  bSucc = this.parseRequestMakeChannel(requestMakeChannel, body2);
                  head = requestMakeChannel;
                  break;
               case 73:
                  ChannelScreen netStatus = new ChannelScreen();
                  MsgPacker.parseHeader(netStatus, hdrbuf);
                  bSucc = this.parseStatusMsg(netStatus, body2);
                  head = netStatus;
                  break;
               case 75:
                  FileMsg file = new FileMsg();
                  MsgPacker.parseHeader(file, hdrbuf);
                  bSucc = this.parseFileMsg(file, body2);
                  head = file;
               }

               if(bSucc) {
                  return head;
               } else {
                  return null;
               }
            }
         } catch (Exception e) {
            bSucc = false;
            e.printStackTrace();
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Drops data that is not command 101 or that parseCCMsg rejects. A parsed packet first goes to
    * the first queued RequestEntry whose type equals the packet's flags. Otherwise it is routed to
    * a channel.
    */
   public final void onRecvBasicImData(byte[] headBuf, byte[] body) {
      if(headBuf != null && body != null && headBuf.length >= 15) {
         short command = MsgPacker.getCommand(headBuf);
         if(command != 101) {
            return;
         }

         Packet2 packet = this.parseCCMsg(headBuf, body);
         if(packet == null) {
            return;
         }

         short type = packet.flags;
         ResultListener listener = null;
         // Holds the queue's monitor during the scan so that the removals by index stay
         // consistent; the listener is called only after the lock is released.
         synchronized(this.context.requestQueue) {
            for(int i = 0; i < this.context.requestQueue.size(); ++i) {
               RequestEntry curRequest = (RequestEntry)this.context.requestQueue.elementAt(i);
               if(curRequest.type == type) {
                  listener = curRequest.listener;
                  // The index is not adjusted after removeElementAt here, because the loop stops
                  // right after the match.
                  this.context.requestQueue.removeElementAt(i);
                  break;
               }

               listener = null;
               // drop requests that waited too long and report their status
               if(this.context.seqNo - curRequest.type > 30) {
                  this.context.requestQueue.removeElementAt(i);
                  --i;
                  short code = ByteUtils.readShort(curRequest.payload, 5);
                  curRequest.listener.onStatus(code);
               }
            }
         }

         if(listener != null) {
            listener.onResult(packet);
            return;
         }

         // Packets no listener claimed are treated as ExtendedPacket2 and routed by their GUID
         // index (-1 for an unknown GUID), uin and the direction taken from isSuccessCode.
         ExtendedPacket2 channelPacket = (ExtendedPacket2)packet;
         int msgType = 0;
         long lastTime = 0L;
         int flags;
         int msgType1 = this.indexOfGuid(channelPacket.guid);
         long lUin = channelPacket.uin;
         if(isSuccessCode(channelPacket.command)) {
            flags = 0;
         } else {
            flags = 1;
         }

         RelayChannel channel;
         if((channel = this.findChannel(msgType1, lUin, flags)) != null) {
            channel.onResult(channelPacket);
            return;
         }

         // With flags 0 and no existing channel the packet is dropped; with flags 1 a new receiver
         // is set up for this uin and GUID index and gets the packet.
         switch(flags) {
         case 0:
            break;
         case 1:
            channel = new RelayChannelReceiver(this.context, this, this.handler);
            ((RelayChannelReceiver)channel).setTransfer(lUin, msgType1);
            break;
         default:
            channel = null;
         }

         if(channel != null) {
            channel.onResult(channelPacket);
         }
      }
   }

   /**
    * For type 3 the file type is derived from the name. An existing sender channel for (type,
    * lUin, 0) is reused only when its fileMsg exists and has type 1 or 3. Otherwise a new sender
    * is created, sent the packet and flushed. The method returns the chosen channel's fileMsg.
    */
   public final ImResult getImResult(long lUin, int type, String fileName, byte[] data) {
      int fileType = 0;
      if(type == 3) {
         fileType = getFileType(fileName);
      }

      // The type passes through a byte before findChannel widens it back to int, so values outside
      // -128..127 wrap, e.g. 200 becomes -56 for the lookup while sendPacket still gets 200.
      byte typeByte = (byte)type;
      RelayChannelSender channel;
      if((channel = (RelayChannelSender)this.findChannel(typeByte, lUin, 0)) != null && channel.fileMsg != null && (channel.fileMsg.type == 3 || channel.fileMsg.type == 1)) {
         channel.sendPacket(type, fileType, fileName, lUin, data);
         channel.sendFileMsg(type, fileName, lUin, data);
      } else {
         channel = new RelayChannelSender(this.context, this, this.handler);
         channel.sendPacket(type, fileType, fileName, lUin, data);
         channel.flushPending();
      }

      (new StringBuffer("RelayChannelManager.handleSendFile() - sender hashcode=")).append(channel.hashCode()).toString();
      return channel.fileMsg;
   }

   /**
    * Upper-cases the name and tests its suffix, so "x.jpeg" gives 0, "x.GIF" 1, "x.bmp" 2 and
    * anything else -1. These are the same codes buildFileHeader switches on. A null name throws
    * NullPointerException.
    */
   public static int getFileType(String fileName) {
      int fileType = -1;
      String upFileName = fileName.toUpperCase();
      if(!upFileName.endsWith("JPG") && !upFileName.endsWith("JPEG")) {
         if(upFileName.endsWith("GIF")) {
            fileType = 1;
         } else if(upFileName.endsWith("BMP")) {
            fileType = 2;
         }
      } else {
         fileType = 0;
      }

      return fileType;
   }

   /**
    * Does nothing without a request for reqId. It uses the channel keyed by that request, or else
    * starts a new receiver from the request, and then passes the enabled state to it.
    */
   public final void notifyImStatus(boolean enabled, int reqId) {
      ImResult request = this.findRequest(reqId);
      if(request == null) {
         return;
      }

      RelayChannelReceiver channel = (RelayChannelReceiver)this.findChannelForRequest(reqId);
      if(channel == null) {
         channel = new RelayChannelReceiver(this.context, this, this.handler);
         if(request != null) {
            channel.startTransfer(request);
         }
      }

      channel.handleResult(enabled);
   }

   /**
    * Closes the channel keyed by the request, if any. For a type-2 request it also drops every
    * type-2 request, this one included; requests of other types stay in the list.
    */
   public final void notifyImError(int reqId) {
      ImResult request = this.findRequest(reqId);
      if(request == null) {
         return;
      }

      RelayChannel channel;
      if((channel = this.findChannel(request.type, request.lastTime, request.flag)) != null) {
         channel.onClose();
      }

      if(request.type == 2) {
         this.removeAllRequests();
      }

   }

   public final int getRequestCount() {
      int value = this.requests == null?0:this.requests.size();
      return value;
   }

   /**
    * Returns the fileId of the first request whose lastTime equals lTarget and whose flag is 0 or
    * 1; requests with any other flag are skipped, and -1 means no match.
    */
   public final int getImValue(long lTarget) {
      int result = -1;
      ImResult imreq = null;
      if(this.requests != null && this.requests.size() > 0) {
         for(int i = 0; i < this.requests.size(); ++i) {
            imreq = (ImResult)this.requests.elementAt(i);
            if(imreq.flag == 1) {
               if(lTarget == imreq.lastTime) {
                  return imreq.fileId;
               }
            } else if(imreq.flag == 0 && lTarget == imreq.lastTime) {
               return imreq.fileId;
            }
         }

         return result;
      } else {
         return result;
      }
   }

   /**
    * Drops type-2 requests and type-2 channels of either direction whose lastTime equals lInfo;
    * both loops enumerate a copy, so removals skip nothing.
    */
   public final void removeRequestsFor(long lInfo) {
      if(this.requests == null) {
         return;
      }

      ImResult imreq = null;
      Enumeration elements;

      // A copy of the Vector is enumerated, so removing from the Vector skips no entry.
      for(elements = ((Vector)this.requests.clone()).elements(); elements.hasMoreElements(); imreq = null) {
         imreq = (ImResult)elements.nextElement();
         if(imreq.type == 2 && lInfo == imreq.lastTime) {
            this.requests.removeElement(imreq);
         }
      }

      RelayChannel channel = null;

      for(elements = ((Vector)this.channels.clone()).elements(); elements.hasMoreElements(); channel = null) {
         channel = (RelayChannel)elements.nextElement();
         if(channel.lastTime == lInfo && channel.msgType == 2) {
            this.channels.removeElement(channel);
         }
      }

   }

   /**
    * Removes sender channels of type 2 only. A copy of the Vector is enumerated.
    */
   private void removeFileChannels() {
      if(this.channels != null && this.channels.size() > 0) {
         RelayChannel channel = null;
         Enumeration elements = ((Vector)this.channels.clone()).elements();

         while(elements.hasMoreElements()) {
            channel = (RelayChannel)elements.nextElement();
            if(channel instanceof RelayChannelSender) {
               if(channel.msgType == 2) {
                  this.channels.removeElement(channel);
               }
            }

            channel = null;
         }
      }

   }

   /**
    * Removes only type-2 requests with flag 0 and type-2 sender channels; type-2 receivers, flag-1
    * requests and entries of other types stay.
    */
   public final void clearAll() {
      this.removeCompletedRequests();
      this.removeFileChannels();
   }

   /**
    * Removes type-2 requests whose flag is 0. A copy of the Vector is enumerated.
    */
   private void removeCompletedRequests() {
      if(this.requests == null) {
         return;
      }

      ImResult imreq = null;
      Enumeration elements = ((Vector)this.requests.clone()).elements();

      while(elements.hasMoreElements()) {
         imreq = (ImResult)elements.nextElement();
         if(imreq.type == 2 && imreq.flag == 0) {
            this.requests.removeElement(imreq);
         }

         imreq = null;
      }

   }

   /**
    * Removes every type-2 request whatever its flag. A copy of the Vector is enumerated, so
    * adjacent matches are all removed.
    */
   private void removeAllRequests() {
      if(this.requests == null) {
         return;
      }

      ImResult imreq = null;
      Enumeration elements = ((Vector)this.requests.clone()).elements();

      while(elements.hasMoreElements()) {
         imreq = (ImResult)elements.nextElement();
         if(imreq.type == 2) {
            this.requests.removeElement(imreq);
         }

         imreq = null;
      }

   }
}
