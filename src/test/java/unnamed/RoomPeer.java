package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The other side of a chat-room job: a bare chat-room connection to the replacement server that
 * sends the client's own RequestPackets (PacketSender) and keeps every frame it gets (code, body).
 */
final class RoomPeer implements Runnable {
    int id;
    final List<Object[]> received = new ArrayList<Object[]>();
    private final Socket socket;
    private final OutputStream out;
    private final DataInputStream in;

    RoomPeer(String url) throws IOException {
        socket = new Socket("127.0.0.1", Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        out = socket.getOutputStream();
        in = new DataInputStream(socket.getInputStream());
        Thread t = new Thread(this, "room-peer");
        t.setDaemon(true);
        t.start();
    }

    /** Enters with an IM login's token (code 5) and joins the room (code 9) under the nickname. */
    static RoomPeer enter(String url, PeerClient im, int room, String nick) throws Exception {
        RoomPeer p = new RoomPeer(url);
        p.id = (int) im.uin;
        p.send(PacketSender.createPacket5(AppConfig.enterRoomTag, im.token, p.id));
        p.await(5);
        p.send(PacketSender.createPacket9(room, nick, (short) 0, (short) 0, (byte) 0, "", p.id));
        p.await(9);
        return p;
    }

    /** Enters as a guest (code 5), types the verify code the server drew (code 8) and joins the room. */
    static RoomPeer guest(server.Servers servers, int room) throws Exception {
        RoomPeer p = new RoomPeer(servers.attributes().get("Room-Server"));
        p.send(PacketSender.createPacket5(AppConfig.enterRoomTag, null, 0));
        p.id = new DataInputStream(new ByteArrayInputStream(p.await(5), 3, 4)).readInt();
        p.send(PacketSender.createPacket8(servers.room.verifyCode(p.id), p.id));
        p.await(8);
        p.send(PacketSender.createPacket9(room, "", (short) 0, (short) 0, (byte) 0, "", p.id));
        p.await(9);
        return p;
    }

    void send(RequestPacket p) throws IOException {
        out.write(p.encode());
        out.flush();
    }

    /** Public (scope 1) or private (scope 2) words in the room, in the given colour. */
    void say(int room, int target, int scope, int colour, String text) throws IOException {
        RoomInfo m = new RoomInfo();
        m.version = room;
        m.level = target;
        m.kind = (byte) scope;
        m.mode = (byte) colour;
        m.notice = text;
        send(PacketSender.createPacket13(m, id));
    }

    /** The body of the first frame of the code whose body holds the text in UTF-16 (any, if null), waiting for it. */
    byte[] await(final int code, final String text) throws Exception {
        final byte[][] found = new byte[1][];
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (found[0] = find(code, text)) != null;
            }
        });
        return found[0];
    }

    byte[] await(int code) throws Exception {
        return await(code, null);
    }

    /** A room message (push 11) that holds the text, read as the client reads it, or null. */
    RoomInfo heard(String text) throws IOException {
        byte[] b = find(11, text);
        if (b == null) {
            return null;
        }
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(b, 2, b.length - 2));
        RoomInfo m = new RoomInfo();
        m.readFrom(d);
        return m;
    }

    synchronized byte[] find(int code, String text) {
        byte[] t = text == null ? new byte[0] : ByteUtils.toUnicodeBytes(text);
        for (Object[] r : received) {
            if (((Integer) r[0]).intValue() == code && PeerClient.indexOf((byte[]) r[1], t) >= 0) {
                return (byte[]) r[1];
            }
        }
        return null;
    }

    public void run() {
        try {
            while (true) {
                byte[] f = new byte[in.readUnsignedShort()];
                in.readFully(f, 2, f.length - 2);
                int start = 22 + (f[21] & 0xFF);
                byte[] body = new byte[f.length - 1 - start];
                System.arraycopy(f, start, body, 0, body.length);
                synchronized (this) {
                    received.add(new Object[] {Integer.valueOf(((f[5] & 0xFF) << 8) | (f[6] & 0xFF)), body});
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    void close() throws IOException {
        socket.close();
    }
}
