package unnamed;

/**
 * PT last block (86): the tail of the file.
 */
public final class FileEndCommand extends SizedItem {
    /**
     * The last block carries no index, unlike FileDataCommand.
     */
    public byte[] data;
}
