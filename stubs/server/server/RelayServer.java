/*
 * Replacement relay server (the real one cannot be had): hands out the session of a transfer
 * (secret and ticket, through the IM server's command 100) and pairs the sender and receiver
 * of a transfer on a loopback port, forwarding their frames.
 * Frames as in unnamed.PacketBuilder: the receiving side logs in with relay cmd 1 (its ticket,
 * encrypted with its secret) and gets the room (cmd 1: room, ip, port); the sending side enters
 * with cmd 2 (encrypted with the receiving side's secret, which it got in CC 75) and gets status 0
 * (cmd 5); cmd 3 frames are passed unchanged to the other side; when one side goes, the other gets
 * status 1 (cmd 5) and the end of its stream.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.ByteUtils;
import unnamed.Cipher;
import unnamed.Packet;

public final class RelayServer implements Runnable {
    final ServerSocket socket;
    final Random random = new Random();
    final Map<Long, byte[]> secrets = new HashMap<Long, byte[]>();
    final List<Room> rooms = new ArrayList<Room>();
    int nextRoom = 1;

    public RelayServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Thread t = new Thread(new Conn(socket.accept()), "relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Body of the reply to command 100: type, 0, 16-byte secret, ticket length, ticket. */
    synchronized byte[] newTicket(long uin) {
        byte[] b = new byte[27];
        random.nextBytes(b);
        b[0] = 4;
        b[1] = 0;
        b[18] = 8;
        ByteUtils.writeInt(b, 19, uin);
        byte[] secret = new byte[16];
        System.arraycopy(b, 2, secret, 0, 16);
        secrets.put(uin, secret);
        return b;
    }

    static final class Room {
        long no, owner, peer;
        byte[] key;
        Conn ownerConn, peerConn;
    }

    static byte[] frame(int cmd, byte[] key, byte[] plain) {
        byte[] body = new Cipher().encrypt(plain, key);
        Packet p = new Packet();
        p.setHeader((short) 0, (short) (22 + body.length), (short) cmd, (short) 0, 0L);
        p.payload = body;
        return p.serialize();
    }

    final class Conn implements Runnable {
        final Socket s;
        OutputStream out;
        Room room;

        Conn(Socket s) {
            this.s = s;
        }

        public void run() {
            try {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] head = new byte[5];
                    in.readFully(head);
                    int len = ByteUtils.readShort(head, 3) & 0xffff;
                    if (len < 22) {
                        break;
                    }
                    byte[] f = new byte[len];
                    System.arraycopy(head, 0, f, 0, 5);
                    in.readFully(f, 5, len - 5);
                    handle(f);
                }
            } catch (IOException e) {
                // the side went away
            }
            close();
        }

        void handle(byte[] f) throws IOException {
            int cmd = ByteUtils.readShort(f, 5);
            long uin = ByteUtils.readInt(f, 9);
            if (cmd == 1) {
                byte[] key;
                synchronized (RelayServer.this) {
                    key = secrets.get(uin);
                }
                byte[] plain = key == null ? null : new Cipher().decrypt(f, 21, f.length - 22, key);
                if (plain == null) {
                    return;
                }
                Room r = new Room();
                r.owner = uin;
                r.peer = ByteUtils.readInt(plain, 0);
                r.key = key;
                r.ownerConn = this;
                synchronized (RelayServer.this) {
                    r.no = nextRoom++;
                    rooms.add(r);
                }
                room = r;
                byte[] alloc = new byte[10];
                ByteUtils.writeInt(alloc, 0, r.no);
                System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, alloc, 4, 4);
                ByteUtils.writeShort(alloc, 8, (short) socket.getLocalPort());
                send(frame(1, key, alloc));
            } else if (cmd == 2) {
                Room r = null;
                synchronized (RelayServer.this) {
                    for (Room x : rooms) {
                        byte[] plain = x.peer == uin && x.peerConn == null ? new Cipher().decrypt(f, 21, f.length - 22, x.key) : null;
                        if (plain != null && ByteUtils.readInt(plain, 0) == x.no) {
                            r = x;
                        }
                    }
                    if (r != null) {
                        r.peerConn = this;
                    }
                }
                if (r == null) {
                    return;
                }
                room = r;
                send(frame(5, r.key, new byte[2]));
            } else if (cmd == 3 && room != null) {
                Conn other = room.ownerConn == this ? room.peerConn : room.ownerConn;
                if (other != null) {
                    other.send(f);
                }
            }
        }

        synchronized void send(byte[] f) throws IOException {
            out.write(f);
            out.flush();
        }

        /** The side that stays is told with status 1 (cmd 5), then its stream ends. */
        void close() {
            Conn other = null;
            synchronized (RelayServer.this) {
                if (room != null) {
                    rooms.remove(room);
                    other = room.ownerConn == this ? room.peerConn : room.ownerConn;
                }
            }
            try {
                s.close();
                if (other != null && !other.s.isClosed()) {
                    other.send(frame(5, room.key, new byte[] {0, 1}));
                    other.s.shutdownOutput();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
