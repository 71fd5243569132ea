package unnamed;

/**
 * Relay frame codec. Frame (Packet.serialize): 0x04, u16 0, u16 frame length, u16 relay cmd,
 * u16 seq, u32 uin, 8 zero bytes, payload, 0x03; big-endian. The payload is Cipher (TEA)
 * encrypted with the 16-byte key given to the constructor (the room's key: the receiving side's
 * relay secret, which the sending side learns from CC 75). Plain payloads by relay cmd:
 * 1 client->relay: u32 peer uin, u16 2000, u16 n, n bytes ticket (the cmd 100 ticket).
 * 1 relay->receiving side (Alloc): u32 room, u32 ip, u16 port.
 * 1 relay->sending side (ExtendedPacket): u32 room, u16 n, n bytes signature, 16 bytes key.
 * 2 client->relay (open door): u32 room, u16 n, n bytes signature (the sender's ticket).
 * 2 relay->client (Position): u16 code (0 ok), u16.
 * 3 both ways, forwarded to the room's other side (PT): u32 room, u16 pt cmd (17 file data,
 *   32 ack), u16 sub seq, u8 pt sub cmd, u8 0, u8 0, then the body: 80/81/83/85 u8 0, u32 value;
 *   82 u8 0, u32 file size, u32 block count, u32 block size, 288 bytes name and digests;
 *   84 u8 0, u32 block index, the 1000-byte block; 86 u8 0, u32 block count, u32 n, the last n
 *   bytes (the receiver answers 86 with the single byte 1); 87 none.
 * 5 relay->client (ShortRecord): u16 status (0 ok, 1 and 2 close).
 * 6 relay->client (PairedShortPacket): u16, u16.
 */
public final class PacketBuilder {
    /**
     * The 16-byte room key used both to encrypt and to decrypt.
     */
    private byte[] key;

    public PacketBuilder(byte[] key) {
        this.key = key;
    }

    private byte[] wrap(long uin, short seq, short cmd, byte[] plain) {
        // Only the payload is encrypted; the header stays plain.
        byte[] body = new Cipher().encrypt(plain, key);
        Packet packet = new Packet();
        // 22 bytes of frame: 21 header bytes (marker, 0, length, cmd, seq, uin, 8 zeros) and the
        // end marker; a 16-byte cipher text makes a 38-byte frame.
        packet.setHeader((short)0, (short)(22 + body.length), cmd, seq, uin);
        packet.payload = body;
        return packet.serialize();
    }

    /**
     * Relay cmd 1: the ticket that logs this side in for a room with the peer.
     */
    public final byte[] build(long uin, short seq, short len, byte[] ticket, short wait, long peer, byte[] secret) {
        // 8 fixed bytes, then the ticket; len sets the size and is written as n, so ticket must
        // hold at least len bytes.
        byte[] plain = new byte[8 + len];
        ByteUtils.writeInt(plain, 0, peer);
        ByteUtils.writeShort(plain, 4, wait);
        ByteUtils.writeShort(plain, 6, len);
        ByteUtils.copyBytes(plain, 8, ticket, len);
        return wrap(uin, seq, (short)1, plain);
    }

    /**
     * Relay cmd 3: one PT frame for the other side of the room.
     */
    public final byte[] build(long uin, short seq, short ptCmd, short subSeq, byte ptSub, byte b2, byte b3, byte[] body, int bodyLen, long roomNo, byte[] secret) {
        // The 11-byte PT header (room, pt cmd, sub seq, three bytes), then bodyLen bytes of body.
        byte[] plain = new byte[11 + bodyLen];
        ByteUtils.writeInt(plain, 0, roomNo);
        ByteUtils.writeShort(plain, 4, ptCmd);
        ByteUtils.writeShort(plain, 6, subSeq);
        plain[8] = ptSub;
        plain[9] = b2;
        plain[10] = b3;
        ByteUtils.copyBytes(plain, 11, body, bodyLen);
        return wrap(uin, seq, (short)3, plain);
    }

    /**
     * Relay cmd 2: enter the room.
     */
    public final byte[] buildOpenDoor(long uin, short seq, long roomNo, byte[] signature, byte[] doorKey) {
        // The signature length is written as a u16, so it must stay below 65536 bytes.
        byte[] plain = new byte[6 + signature.length];
        ByteUtils.writeInt(plain, 0, roomNo);
        ByteUtils.writeShort(plain, 4, (short)signature.length);
        ByteUtils.copyBytes(plain, 6, signature, signature.length);
        return wrap(uin, seq, (short)2, plain);
    }

    /**
     * Frames for the receiving side; null when the frame does not decrypt or parse.
     */
    public final Packet parse(byte[] data, short len) {
        return parse(data, len, false);
    }

    /**
     * Frames for the sending side.
     */
    public final Packet parsePacket(byte[] data, short len) {
        return parse(data, len, true);
    }

    private Packet parse(byte[] data, short len, boolean sender) {
        try {
            // The payload lies between the 21-byte header and the end marker.
            byte[] plain = new Cipher().decrypt(data, 21, len - 22, key);
            if (plain == null) {
                return null;
            }
            Packet packet;
            // The relay cmd is read from the plain header at offset 5.
            switch (ByteUtils.readShort(data, 5)) {
            case 1:
                // Relay cmd 1 carries a different packet to each side, so the caller picks the
                // parser.
                if (sender) {
                    ExtendedPacket door = new ExtendedPacket();
                    door.targetTime = ByteUtils.readInt(plain, 0);
                    door.sourceTime = new byte[ByteUtils.readShort(plain, 4)];
                    ByteUtils.copyBytesRange(door.sourceTime, 0, plain, 6, door.sourceTime.length);
                    door.targetId = new byte[16];
                    // The 16-byte key follows the signature directly.
                    ByteUtils.copyBytesRange(door.targetId, 0, plain, 6 + door.sourceTime.length, 16);
                    packet = door;
                } else {
                    Alloc alloc = new Alloc();
                    alloc.timestamp1 = ByteUtils.readInt(plain, 0);
                    alloc.timestamp2 = ByteUtils.readInt(plain, 4);
                    alloc.inode = ByteUtils.readShort(plain, 8);
                    packet = alloc;
                }
                break;
            case 2:
                Position position = new Position();
                position.cellX = ByteUtils.readShort(plain, 0);
                position.cellY = ByteUtils.readShort(plain, 2);
                packet = position;
                break;
            case 3:
                packet = parsePt(plain);
                break;
            case 5:
                ShortRecord status = new ShortRecord();
                status.status = ByteUtils.readShort(plain, 0);
                packet = status;
                break;
            case 6:
                PairedShortPacket pair = new PairedShortPacket();
                pair.primaryCode = ByteUtils.readShort(plain, 0);
                pair.secondaryCode = ByteUtils.readShort(plain, 2);
                packet = pair;
                break;
            default:
                return null;
            }
            // The header fields are copied back as received, with len as the frame length.
            packet.setHeader(ByteUtils.readShort(data, 1), len, ByteUtils.readShort(data, 5), ByteUtils.readShort(data, 7), ByteUtils.readInt(data, 9));
            // Bytes 13 to 20: the 8 header bytes after the uin.
            ByteUtils.copyBytesRange(packet.key, 0, data, 13, 8);
            packet.payload = plain;
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SizedItem parsePt(byte[] plain) {
        int bodyLen = plain.length - 11;
        SizedItem item;
        // Only pt cmd 17 has its sub cmd dispatched; acks and other cmds become a plain SizedItem.
        switch (ByteUtils.readShort(plain, 4) == 17 ? plain[8] : 0) {
        case 80:
            TimedItem head = new TimedItem();
            // Offset 11 holds the zero byte, so body values start at 12.
            head.extraTime = ByteUtils.readInt(plain, 12);
            item = head;
            break;
        case 81:
        case 87:
            item = new DefaultView();
            break;
        case 82:
            BinaryMessage info = new BinaryMessage();
            info.date = ByteUtils.readInt(plain, 12);
            // 13 body bytes are fixed (zero, size, count, block size); date takes the file size,
            // content the rest from 24.
            info.content = new byte[bodyLen - 13];
            ByteUtils.copyBytesRange(info.content, 0, plain, 24, bodyLen - 13);
            item = info;
            break;
        case 83:
            TimedRecord resume = new TimedRecord();
            resume.extraTime = ByteUtils.readInt(plain, 12);
            item = resume;
            break;
        case 84:
            FileDataCommand block = new FileDataCommand();
            block.index = (int)ByteUtils.readInt(plain, 12);
            // E.g. a full block: body 1005 bytes, plain 1016, data 1000 bytes from offset 16.
            block.data = new byte[bodyLen - 5];
            ByteUtils.copyBytesRange(block.data, 0, plain, 16, bodyLen - 5);
            item = block;
            break;
        case 85:
            item = new ExtendedRecord();
            break;
        case 86:
            FileEndCommand last = new FileEndCommand();
            // Offset 12 holds the block count, 16 the tail length n; the tail starts at 20.
            last.data = new byte[(int)ByteUtils.readInt(plain, 16)];
            ByteUtils.copyBytesRange(last.data, 0, plain, 20, last.data.length);
            item = last;
            break;
        default:
            item = new SizedItem();
        }
        // The PT header fields go into the item whatever its type.
        item.iTime = ByteUtils.readInt(plain, 0);
        item.width = ByteUtils.readShort(plain, 4);
        item.height = ByteUtils.readShort(plain, 6);
        item.flagA = plain[8];
        item.flagB = plain[9];
        return item;
    }

    /**
     * The 5-byte body of PT 80, 81, 83 and 85: a zero byte and the value.
     */
    public static void writeTime(byte[] body, long value) {
        // Body bytes: 0, then the value as a u32 at 1 to 4.
        body[0] = 0;
        ByteUtils.writeInt(body, 1, value);
    }

    public static void writeEndFlag(byte[] body) {
        // The single byte the receiver answers PT 86 with.
        body[0] = 1;
    }

    public static void fillFileInfoBlock(byte[] body, long fileSize, long blockCount, byte[] header, long blockSize) {
        body[0] = 0;
        ByteUtils.writeInt(body, 1, fileSize);
        ByteUtils.writeInt(body, 5, blockCount);
        ByteUtils.writeInt(body, 9, blockSize);
        // Copies body.length - 13 bytes, so header must be at least that long.
        ByteUtils.copyBytes(body, 13, header, body.length - 13);
    }

    public static void fillPtDataBlock(byte[] body, long index, byte[] fileData, long offset, long blockSize) {
        body[0] = 0;
        ByteUtils.writeInt(body, 1, index);
        // Copies blockSize bytes from offset; body needs 5 + blockSize bytes.
        ByteUtils.copyBytesRange(body, 5, fileData, (int)offset, (int)blockSize);
    }

    public static void fillPtOverBlock(byte[] body, long lastLen, long blockCount, byte[] tail, long blockSize) {
        body[0] = 0;
        // On the wire the count comes before the length, the reverse of the parameter order.
        ByteUtils.writeInt(body, 1, blockCount);
        ByteUtils.writeInt(body, 5, lastLen);
        ByteUtils.copyBytes(body, 9, tail, (int)lastLen);
    }
}
