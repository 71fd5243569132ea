package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The other side of a two-account job: a bare IM client on a socket that speaks the frame format
 * with the client's own Cipher and ByteUtils, logs an account of stubs/data/accounts.txt in (73,
 * 80, 113), sends messages, statuses and friend requests, and keeps every push it gets (command
 * and decrypted body).
 */
final class PeerClient implements Runnable {
    final long uin;
    final List<Object[]> received = new ArrayList<Object[]>();
    private final Socket socket;
    private final OutputStream out;
    private final DataInputStream in;
    private byte[] key;
    private int seq = 1;
    /** The 32-byte token of the login reply, which enters the chat room. */
    byte[] token;

    /**
     * The handshake is read here, before the reader thread starts; started earlier, that thread
     * would take these replies.
     */
    PeerClient(String url, long uin, String password, int mode) throws IOException {
        this.uin = uin;
        int colon = url.lastIndexOf(':');
        // Only the port is taken from the URL; the host is always 127.0.0.1.
        socket = new Socket("127.0.0.1", Integer.parseInt(url.substring(colon + 1)));
        out = socket.getOutputStream();
        in = new DataInputStream(socket.getInputStream());
        // Command 73 goes unencrypted, and its reply body is the key used for every later frame.
        send(73, new byte[16]);
        key = (byte[]) read()[1];
        byte[] login = new byte[48];
        ByteUtils.writeShort(login, 0, (short) 8);
        ByteUtils.writeShort(login, 2, (short) 1);
        ByteUtils.writeShort(login, 6, (short) mode);
        byte[] pw = password.getBytes("ISO-8859-1");
        // A password of more than 24 bytes runs past the 48-byte buffer and throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(pw, 0, login, 24, pw.length);
        send(80, login);
        Object[] reply = read();
        // Element 2 of the reply is its reply-code byte; any value but 0 ends the login.
        if (((byte[]) reply[2])[0] != 0) {
            throw new IOException("login refused");
        }
        // Bytes 14 to 45 of the decrypted reply; a shorter body is padded with zeros.
        token = java.util.Arrays.copyOfRange((byte[]) reply[1], 14, 46);
        send(113, new byte[] {2, 0, 0, 0, 0});
        Thread t = new Thread(this, "peer-" + uin);
        // Daemon, so a peer left open does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Command 85: a text to another number, with the client's 16-byte font suffix. */
    void message(long to, String text) throws IOException {
        byte[] t = ByteUtils.toUnicodeBytes(text);
        // The length field counts text and suffix; "ping" is 8 bytes, so b is 30 bytes long and
        // the field holds 24.
        byte[] b = new byte[6 + t.length + 16];
        ByteUtils.writeInt(b, 0, to);
        ByteUtils.writeShort(b, 4, (short) (t.length + 16));
        System.arraycopy(t, 0, b, 6, t.length);
        send(85, b);
    }

    /** Command 101: a client-to-client text (CC command 11) of message type 2, as an auto-reply goes. */
    void autoReply(long to, String text) throws IOException {
        CCHead head = new CCHead();
        // The header takes the current seq, which send then uses and increments, so frame and
        // header numbers match.
        head.setHeader(uin, to, (short) 11, (short) seq);
        byte[] t = ByteUtils.toUnicodeBytes(text);
        byte[] b = new byte[6 + CCHead.headerSize + 5 + t.length];
        ByteUtils.writeInt(b, 0, to);
        ByteUtils.writeShort(b, 4, (short) (b.length - 6));
        System.arraycopy(head.toBytes(), 0, b, 6, CCHead.headerSize);
        // Last of the five bytes between header and text: the message type.
        b[6 + CCHead.headerSize + 4] = 2;
        System.arraycopy(t, 0, b, 6 + CCHead.headerSize + 5, t.length);
        send(101, b);
    }

    /** Command 109/26: a group message with the client's 16-byte font suffix. */
    void groupMessage(long group, String text) throws IOException {
        byte[] t = ByteUtils.toUnicodeBytes(text);
        byte[] b = new byte[17 + t.length + 16];
        b[0] = 26;
        ByteUtils.writeInt(b, 1, group);
        // Counts from offset 7 to the end: 10 fixed bytes, the text and the 16-byte suffix.
        ByteUtils.writeShort(b, 5, (short) (10 + t.length + 16));
        ByteUtils.writeShort(b, 7, (short) 1);
        System.arraycopy(t, 0, b, 17, t.length);
        send(109, b);
    }

    /** Command 93: number, type (2 asks to be added, 1 accepts, 0 refuses), text. */
    void answer(long to, int type, String text) throws IOException {
        byte[] t = ByteUtils.toUnicodeBytes(text);
        byte[] b = new byte[8 + t.length];
        ByteUtils.writeInt(b, 0, to);
        ByteUtils.writeShort(b, 4, (short) type);
        // Unlike message, this length counts only the text bytes.
        ByteUtils.writeShort(b, 6, (short) t.length);
        System.arraycopy(t, 0, b, 8, t.length);
        send(93, b);
    }

    /** Command 90 type 3: the full profile of a number. */
    void profile(long uin) throws IOException {
        byte[] b = new byte[6];
        ByteUtils.writeShort(b, 0, (short) 3);
        ByteUtils.writeInt(b, 2, uin);
        send(90, b);
    }

    /** Command 92: add a friend by number. */
    void addFriend(long friend) throws IOException {
        byte[] b = new byte[4];
        ByteUtils.writeInt(b, 0, friend);
        send(92, b);
    }

    void status(int status) throws IOException {
        byte[] b = new byte[2];
        ByteUtils.writeShort(b, 0, (short) status);
        send(87, b);
    }

    void close() throws IOException {
        socket.close();
    }

    /** The first push of the given command whose body holds the text in UTF-16 (any body if null), or null. */
    synchronized byte[] find(int cmd, String text) {
        // A null text becomes an empty pattern, which indexOf matches at 0, so any body of that
        // command counts.
        return find(cmd, text == null ? new byte[0] : ByteUtils.toUnicodeBytes(text));
    }

    /** The first push of the given command whose body holds these bytes, or null. */
    synchronized byte[] find(int cmd, byte[] t) {
        // Synchronized because the reader thread adds to received at the same time.
        for (Object[] r : received) {
            if (((Integer) r[0]).intValue() == cmd && indexOf((byte[]) r[1], t) >= 0) {
                return (byte[]) r[1];
            }
        }
        return null;
    }

    /** Whether a message push (86) of the message type (its first short) from the number came. */
    synchronized boolean hasMessage(int type, long from) {
        for (Object[] r : received) {
            byte[] body = (byte[]) r[1];
            // The length check comes first, so a short body is skipped before reading the int at
            // offset 2.
            if (((Integer) r[0]).intValue() == 86 && body.length >= 6 && ByteUtils.readShort(body, 0) == type
                    && ByteUtils.readInt(body, 2) == from) {
                return true;
            }
        }
        return false;
    }

    /** Where the bytes t first stand in body, or -1. */
    static int indexOf(byte[] body, byte[] t) {
        // An empty t returns 0, even for an empty body.
        for (int i = 0; i + t.length <= body.length; i++) {
            int j = 0;
            while (j < t.length && body[i + j] == t[j]) {
                j++;
            }
            if (j == t.length) {
                return i;
            }
        }
        return -1;
    }

    public void run() {
        try {
            // Leaves only on IOException, from close() or from the server closing the socket.
            while (true) {
                Object[] frame = read();
                synchronized (this) {
                    // Keeps command and body; the reply code is dropped.
                    received.add(new Object[] {frame[0], frame[1]});
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private synchronized void send(int cmd, byte[] body) throws IOException {
        // Command 73 is sent in the clear because the key only comes in its reply.
        byte[] enc = cmd == 73 ? body : new Cipher().encrypt(body, key);
        // Fourteen header bytes, the body and a closing byte 3; the length field covers the whole
        // frame, so a 16-byte 73 body gives 31. Byte 13 stays 0.
        byte[] f = new byte[15 + enc.length];
        f[0] = 2;
        ByteUtils.writeShort(f, 1, (short) f.length);
        ByteUtils.writeShort(f, 3, (short) 1539);
        ByteUtils.writeShort(f, 5, (short) cmd);
        // seq is read and incremented under this method's lock, so concurrent senders never reuse
        // a number.
        ByteUtils.writeShort(f, 7, (short) seq++);
        ByteUtils.writeInt(f, 9, uin);
        System.arraycopy(enc, 0, f, 14, enc.length);
        f[f.length - 1] = 3;
        out.write(f);
        out.flush();
    }

    /** One frame: command, body (decrypted), and the reply code as a one-byte array. */
    private Object[] read() throws IOException {
        byte[] head = new byte[3];
        in.readFully(head);
        // Masked so a frame length above 32767 is not read as negative.
        byte[] f = new byte[ByteUtils.readShort(head, 1) & 0xFFFF];
        System.arraycopy(head, 0, f, 0, 3);
        in.readFully(f, 3, f.length - 3);
        int cmd = ByteUtils.readShort(f, 5);
        byte[] body = new byte[f.length - 15];
        System.arraycopy(f, 14, body, 0, body.length);
        // The 73 reply stays clear because it carries the key; an empty body is not decrypted.
        if (cmd != 73 && body.length > 0) {
            body = new Cipher().decrypt(f, 14, f.length - 15, key);
        }
        // Byte 13 of a received frame is the reply code.
        return new Object[] {Integer.valueOf(cmd), body, new byte[] {f[13]}};
    }
}
