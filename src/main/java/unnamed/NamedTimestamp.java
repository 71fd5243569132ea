package unnamed;

/**
 * CC "request make channel" (0x35): the file name and its size.
 */
public final class NamedTimestamp extends ExtendedPacket2 {
    /**
     * The file name; timestamp4 below carries the file size.
     */
    public String text3;
    public long timestamp4;
}
