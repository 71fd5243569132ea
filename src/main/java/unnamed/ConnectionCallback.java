package unnamed;

public interface ConnectionCallback {
    void onData(byte[] data, int offset, TcpSocket socket);
    void onEvent(int eventType, String message, TcpSocket socket);
}
