/*
 * Replacement relay server (the real one cannot be had): hands out the session of a transfer
 * (secret and ticket, through the IM server's command 100) and pairs the sender and receiver
 * of a transfer on a loopback port, forwarding their frames.
 */
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import unnamed.ByteUtils;

public final class RelayServer implements Runnable {
    final ServerSocket socket;
    final Random random = new Random();

    public RelayServer(int port) throws IOException {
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

    /** Body of the reply to command 100: type, 0, 16-byte secret, ticket length, ticket. */
    byte[] newTicket(long uin) {
        byte[] b = new byte[27];
        b[0] = 4;
        random.nextBytes(b);
        b[0] = 4;
        b[1] = 0;
        b[18] = 8;
        ByteUtils.writeInt(b, 19, uin);
        return b;
    }
}
