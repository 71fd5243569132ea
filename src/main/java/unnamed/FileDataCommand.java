package unnamed;

/**
 * PT data block (84): block index and data.
 */
public final class FileDataCommand extends SizedItem {
    /**
     * The block index. FileEndCommand carries its tail without one.
     */
    public int index;
    public byte[] data;
}
