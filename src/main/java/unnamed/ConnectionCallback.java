/*
 * Receives data or error events, each tied to its TcpSocket.
 */
package unnamed;

public interface ConnectionCallback {
    void onData(byte[] data, int offset, TcpSocket socket);
    void onError(int eventType, String message, TcpSocket socket);
}
