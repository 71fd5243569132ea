package unnamed;

/**
 * The relay delegate CommEngine hands the file, picture and voice traffic to (RelayChannelManager).
 */
public interface ChannelListener {

    public ImResult getImResult(long uin, int type, String fileName, byte[] data);

    /**
     * accept true takes an offered transfer and false refuses it. See clearPicture and
     * releasePicture.
     */
    public void notifyImStatus(boolean accept, int fileId);

    public int getImValue(long uin);

    public void notifyImError(int fileId);

    public void init(CommEngine engine, ChannelHandler handler);

    public void onRecvBasicImData(byte[] header, byte[] body);
}
