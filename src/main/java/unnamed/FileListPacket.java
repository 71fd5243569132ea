/*
 * Adds arrays of file ids, types, statuses, modes, names and paths to Packet2, with no logic of
 * its own.
 */
package unnamed;

public final class FileListPacket extends Packet2 {
    public long[] fileIds;
    public short[] fileTypes;
    public short[] fileStatus;
    public short[] fileModes;
    public String[] fileNames;
    public String[] filePaths;
}
