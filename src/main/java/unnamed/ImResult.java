package unnamed;

/**
 * State of one relay transfer. type is the message type (0 file, 1 voice, 2 video, 3 picture),
 * flag the direction (0 send, 1 receive), stage the last ack code shown to the user, uin our own
 * number and lastTime the peer's.
 */
public final class ImResult {
    private static int nextId = 0;

    /**
     * Numbered from a static counter at construction; reset leaves it unchanged.
     */
    public int fileId = nextId++;
    public int type;
    public int subType;
    public int flag;
    /**
     * -1 until the first ack code is shown.
     */
    public int stage = -1;
    public long uin;
    public long lastTime;
    public String fileName;
    public String statusText;
    public byte[] fileData;
    public long fileLength;
    public long blockSize = 1000L;
    public long blocksTransferred;
    public long bytesSent;
    public long bytesReceived;
    public long chunkCount;
    public long remoteTime;

    /**
     * Clears the progress of one file, so the same request can carry the next one (a video frame).
     */
    public final void reset() {
        // type, flag, uin, blockSize and stage are kept, so they carry over to the next file.
        fileData = null;
        fileLength = 0L;
        blocksTransferred = 0L;
        bytesSent = 0L;
        bytesReceived = 0L;
        chunkCount = 0L;
    }
}
