package unnamed;

/**
 * Relay frame 1 to the sending side: the room (targetTime), the signature and the key to open
 * its door with.
 */
public final class ExtendedPacket extends Packet {
    /**
     * The room number the sending side is to open.
     */
    public long targetTime;
    public byte[] sourceTime;
    public byte[] targetId;
}
