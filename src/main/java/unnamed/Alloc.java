package unnamed;

/**
 * Relay frame 1 to the receiving side: the room allocated (timestamp1), the relay ip and port.
 */
public final class Alloc extends Packet {
    /**
     * The room number the relay allocated for this transfer.
     */
    public long timestamp1;
    public long timestamp2;
    public short inode;
}
