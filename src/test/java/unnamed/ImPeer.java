package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The other side of a two-account job: a bare IM connection to the replacement server that logs
 * in an account of stubs/data/accounts.txt, sends frames and keeps the pushes it receives.
 */
final class ImPeer {
    final long uin;
    final List<byte[]> pushes = new ArrayList<byte[]>();
    private final Socket socket;
    private final OutputStream out;
    private final DataInputStream in;
    private byte[] key;
    private int seq = 1;

    ImPeer(String url, long uin, String password) throws IOException {
        this.uin = uin;
        String hostPort = url.substring("socket://".length());
        socket = new Socket(hostPort.substring(0, hostPort.indexOf(':')), Integer.parseInt(hostPort.substring(hostPort.indexOf(':') + 1)));
        out = socket.getOutputStream();
        in = new DataInputStream(socket.getInputStream());
        key = call(73, AppConfig.deviceKey.getBytes());
        byte[] login = new byte[48];
        ByteUtils.writeShort(login, 6, (short) 10);
        System.arraycopy(password.getBytes(), 0, login, 24, password.length());
        call(80, login);
        call(113, new byte[] {2, 0, 0, 0, 0});
        Thread t = new Thread() {
            public void run() {
                try {
                    for (byte[] f; (f = read()) != null; ) {
                        synchronized (pushes) {
                            pushes.add(f);
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Sends a frame and returns the body of its reply (before the reader thread runs). */
    private byte[] call(int cmd, byte[] body) throws IOException {
        send(cmd, body);
        byte[] f = read();
        byte[] b = new byte[f.length - 15];
        System.arraycopy(f, 14, b, 0, b.length);
        return cmd == 73 ? b : new Cipher().decrypt(f, 14, f.length - 15, key);
    }

    void send(int cmd, byte[] body) throws IOException {
        byte[] enc = cmd == 73 ? body : new Cipher().encrypt(body, key);
        byte[] frame = new byte[15 + enc.length];
        frame[0] = 2;
        ByteUtils.writeShort(frame, 1, (short) frame.length);
        ByteUtils.writeShort(frame, 3, (short) 1539);
        ByteUtils.writeShort(frame, 5, (short) cmd);
        ByteUtils.writeShort(frame, 7, (short) seq++);
        ByteUtils.writeInt(frame, 9, uin);
        System.arraycopy(enc, 0, frame, 14, enc.length);
        frame[frame.length - 1] = 3;
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    private byte[] read() throws IOException {
        byte[] head = new byte[3];
        try {
            in.readFully(head);
        } catch (IOException e) {
            return null;
        }
        byte[] f = new byte[ByteUtils.readShort(head, 1) & 0xFFFF];
        System.arraycopy(head, 0, f, 0, 3);
        in.readFully(f, 3, f.length - 3);
        return f;
    }

    /** The decrypted body of the first received frame of the command whose body holds the text, or null. */
    String received(int cmd, String text) {
        synchronized (pushes) {
            for (byte[] f : pushes) {
                if (ByteUtils.readShort(f, 5) == cmd && f.length > 15) {
                    byte[] b = new Cipher().decrypt(f, 14, f.length - 15, key);
                    String s = new String(b, java.nio.charset.StandardCharsets.UTF_16BE)
                            + new String(b, 1, b.length - 1, java.nio.charset.StandardCharsets.UTF_16BE);
                    if (text == null || s.contains(text)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    /** Command 109/26: a group message with the client's 16-byte font suffix. */
    void sendGroupText(long group, String text) throws IOException {
        byte[] t = ByteUtils.toUnicodeBytes(text);
        byte[] b = new byte[17 + t.length + 16];
        b[0] = 26;
        ByteUtils.writeInt(b, 1, group);
        ByteUtils.writeShort(b, 5, (short) (10 + t.length + 16));
        ByteUtils.writeShort(b, 7, (short) 1);
        System.arraycopy(t, 0, b, 17, t.length);
        send(109, b);
    }

    /** Whether a push 86 of the message type from the number came. */
    boolean hasMessage(int type, long from) {
        synchronized (pushes) {
            for (byte[] f : pushes) {
                if (ByteUtils.readShort(f, 5) == 86 && f.length > 15) {
                    byte[] b = new Cipher().decrypt(f, 14, f.length - 15, key);
                    if (ByteUtils.readShort(b, 0) == type && ByteUtils.readInt(b, 2) == from) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Command 93: number, type (2 asks to be added, 1 accepts, 0 refuses), text. */
    void answer(long to, int type, String text) throws IOException {
        byte[] t = ByteUtils.toUnicodeBytes(text);
        byte[] b = new byte[8 + t.length];
        ByteUtils.writeInt(b, 0, to);
        ByteUtils.writeShort(b, 4, (short) type);
        ByteUtils.writeShort(b, 6, (short) t.length);
        System.arraycopy(t, 0, b, 8, t.length);
        send(93, b);
    }

    /** Command 85: a one-to-one text with the client's 16-byte font suffix. */
    void sendText(long to, String text) throws IOException {
        byte[] t = ByteUtils.toUnicodeBytes(text);
        byte[] b = new byte[6 + t.length + 16];
        ByteUtils.writeInt(b, 0, to);
        ByteUtils.writeShort(b, 4, (short) (t.length + 16));
        System.arraycopy(t, 0, b, 6, t.length);
        send(85, b);
    }

    /** Command 92: add a friend by number. */
    void addFriend(long uin) throws IOException {
        byte[] b = new byte[4];
        ByteUtils.writeInt(b, 0, uin);
        send(92, b);
    }

    void close() throws IOException {
        socket.close();
    }
}
