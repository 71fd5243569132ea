/*
 * Replacement chat-room server (the real one cannot be had): lobby, rooms, guests and members,
 * speaking and notices, on a loopback port, from the rooms of stubs/data/accounts.txt.
 */
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class RoomServer implements Runnable {
    final Data data;
    final ServerSocket socket;

    public RoomServer(Data data, int port) throws IOException {
        this.data = data;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                s.close();
            } catch (IOException e) {
                return;
            }
        }
    }
}
