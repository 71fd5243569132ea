package unnamed;

/**
 * CC "use relay server" (75): relay ip (byte-reversed) and port, room number and the room's key.
 */
public final class FileMsg extends ExtendedPacket2 {
    /**
     * The relay ip arrives byte-reversed.
     */
    public long fileSize;
    public short fileType;
    public long fileCrc;
    public byte[] fileToken;
}
