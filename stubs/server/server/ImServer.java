/*
 * Replacement IM server (the real service cannot be had). Speaks the client's frame format
 * (marker, length, version, command, sequence, number, reply code, TEA-encrypted body, end
 * marker) on a loopback port, using the client's own Cipher and ByteUtils, and computes every
 * answer from the request and stubs/data/accounts.txt: key exchange, login, buddy list, online
 * status, contact syncs, one-to-one and group messages (kept for an offline account until it
 * logs in), user info, verify code, heartbeat, logout and the relay session of a transfer.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.ByteUtils;
import unnamed.Cipher;

public final class ImServer implements Runnable {
    static final int ONLINE = 10, OFFLINE = 20, INVISIBLE = 40;
    /** The 16-byte font suffix the client appends to a message text. */
    static final int SUFFIX = 16;

    final Data data;
    final ServerSocket socket;
    final RelayServer relay;
    final Map<Long, Session> online = new LinkedHashMap<Long, Session>();
    final Map<Long, List<byte[]>> offlineMessages = new LinkedHashMap<Long, List<byte[]>>();
    final Random random = new Random();

    public ImServer(Data data, int port, RelayServer relay) throws IOException {
        this.data = data;
        this.relay = relay;
        this.socket = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Thread t = new Thread(new Session(socket.accept()), "im-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    synchronized Session find(long uin) {
        return online.get(uin);
    }

    /** Body of a push 86: message type, sender, text length, text. */
    static byte[] messageBody(int type, long from, byte[] text) {
        byte[] body = new byte[8 + text.length];
        ByteUtils.writeShort(body, 0, (short) type);
        ByteUtils.writeInt(body, 2, from);
        ByteUtils.writeShort(body, 6, (short) text.length);
        System.arraycopy(text, 0, body, 8, text.length);
        return body;
    }

    /** Delivers a push 86 now, or keeps it until the account logs in. */
    void deliver(long to, byte[] body) throws IOException {
        Session s = find(to);
        if (s != null) {
            s.push(86, body);
            return;
        }
        synchronized (this) {
            List<byte[]> list = offlineMessages.get(to);
            if (list == null) {
                offlineMessages.put(to, list = new ArrayList<byte[]>());
            }
            list.add(body);
        }
    }

    final class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        byte[] key;
        Data.Account account;
        int status = OFFLINE;
        int pushSeq = 20000;
        int lastSeq;
        boolean verified;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] head = new byte[3];
                    in.readFully(head);
                    int len = ByteUtils.readShort(head, 1) & 0xFFFF;
                    if (len < 15) {
                        break;
                    }
                    byte[] frame = new byte[len];
                    System.arraycopy(head, 0, frame, 0, 3);
                    in.readFully(frame, 3, len - 3);
                    handle(frame);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                leave();
            }
        }

        void leave() {
            synchronized (ImServer.this) {
                if (account == null || online.get(account.uin) != this) {
                    return;
                }
                online.remove(account.uin);
            }
            int old = status;
            status = OFFLINE;
            if (old != INVISIBLE) {
                announce(OFFLINE);
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        void handle(byte[] frame) throws IOException {
            int cmd = ByteUtils.readShort(frame, 5);
            int seq = ByteUtils.readShort(frame, 7) & 0xFFFF;
            lastSeq = seq;
            byte[] body = new byte[0];
            if (cmd == 73) {
                body = new byte[frame.length - 15];
                System.arraycopy(frame, 14, body, 0, body.length);
            } else if (frame.length > 15) {
                if (key == null || (body = new Cipher().decrypt(frame, 14, frame.length - 15, key)) == null) {
                    return;
                }
            }
            if (cmd != 73 && cmd != 80 && account == null) {
                return;
            }
            switch (cmd) {
            case 73:
                key = new byte[16];
                random.nextBytes(key);
                reply(cmd, seq, 0, key);
                break;
            case 80:
                login(seq, frame, body);
                break;
            case 81:
                reply(cmd, seq, 0, null);
                leave();
                break;
            case 84:
                reply(cmd, seq, 0, buddyList(body));
                break;
            case 113:
                reply(cmd, seq, 0, statusList());
                if (!verified) {
                    verified = true;
                    flushOfflineMessages();
                }
                break;
            case 85:
                sendMessage(body);
                reply(cmd, seq, 0, null);
                break;
            case 87:
                status = ByteUtils.readShort(body, 0);
                reply(cmd, seq, 0, null);
                announce(status == INVISIBLE ? OFFLINE : status);
                break;
            case 90:
                reply(cmd, seq, 0, userInfo(ByteUtils.readShort(body, 0), ByteUtils.readInt(body, 2)));
                break;
            case 101:
                forward(seq, body);
                break;
            case 100:
                reply(cmd, seq, 0, relay.newTicket(account.uin));
                break;
            case 105:
                reply(cmd, seq, 0, simpleInfo());
                break;
            case 109:
                group(seq, body);
                break;
            default:
                reply(cmd, seq, 0, null);
            }
        }

        void login(int seq, byte[] frame, byte[] body) throws IOException {
            long uin = ByteUtils.readInt(frame, 9);
            Data.Account a = data.accounts.get(uin);
            String password = new String(body, 24, 24, "ISO-8859-1");
            int end = password.indexOf('\0');
            password = end < 0 ? password : password.substring(0, end);
            if (a == null || !a.password.equals(password)) {
                reply(80, seq, 1, ByteUtils.toUnicodeBytes(a == null ? "No such number" : "Wrong password"));
                return;
            }
            Session old;
            synchronized (ImServer.this) {
                old = online.put(uin, this);
            }
            if (old != null) {
                old.push(102, null);
                old.socket.close();
            }
            account = a;
            status = ByteUtils.readShort(body, 6) == INVISIBLE ? INVISIBLE : ONLINE;
            byte[] reply = new byte[50];
            byte[] token = new byte[36];
            random.nextBytes(token);
            System.arraycopy(token, 0, reply, 14, 36);
            reply(80, seq, 0, reply);
            if (status != INVISIBLE) {
                announce(status);
            }
        }

        /** Command 84, one page: every buddy (type 1, folder) and every group (type 4). */
        byte[] buddyList(byte[] request) {
            List<Data.Group> groups = data.groupsOf(account.uin);
            byte[] b = new byte[9 + 6 * (account.buddies.size() + groups.size())];
            ByteUtils.writeInt(b, 5, ByteUtils.readInt(request, 4));
            int pos = 9;
            for (Map.Entry<Long, Integer> e : account.buddies.entrySet()) {
                ByteUtils.writeInt(b, pos, e.getKey());
                b[pos + 4] = 1;
                b[pos + 5] = (byte) (e.getValue() << 2);
                pos += 6;
            }
            for (Data.Group g : groups) {
                ByteUtils.writeInt(b, pos, g.id);
                b[pos + 4] = 4;
                pos += 6;
            }
            return b;
        }

        /** Command 113, one page: the status of every buddy, or of this account alone if it has none. */
        byte[] statusList() {
            List<Long> uins = new ArrayList<Long>(account.buddies.keySet());
            if (uins.isEmpty()) {
                uins.add(account.uin);
            }
            byte[] b = new byte[3 + 38 * uins.size()];
            b[0] = 1;
            ByteUtils.writeShort(b, 1, (short) uins.size());
            int pos = 3;
            for (Long uin : uins) {
                Session s = find(uin);
                int st = s == null || s.status == INVISIBLE ? OFFLINE : s.status;
                ByteUtils.writeInt(b, pos, uin);
                ByteUtils.writeInt(b, pos + 5, 0x7F000001L);
                ByteUtils.writeShort(b, pos + 11, (short) st);
                pos += 38;
            }
            return b;
        }

        /** Command 105: numbers, faces and nicknames of the buddies, one page. */
        byte[] simpleInfo() throws IOException {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            List<Long> uins = new ArrayList<Long>(account.buddies.keySet());
            b.write(new byte[] {(byte) 0xFF, (byte) 0xFF, 0, (byte) uins.size()});
            for (Long uin : uins) {
                Data.Account a = data.accounts.get(uin);
                byte[] nick = ByteUtils.toUnicodeBytes(a.nick);
                byte[] rec = new byte[15];
                ByteUtils.writeInt(rec, 0, uin);
                ByteUtils.writeShort(rec, 8, (short) a.face);
                rec[14] = (byte) nick.length;
                b.write(rec);
                b.write(nick);
            }
            return b.toByteArray();
        }

        /** Command 90: type 2 is the short profile (number, face, nickname). */
        byte[] userInfo(int type, long uin) {
            Data.Account a = data.accounts.get(uin);
            byte[] nick = ByteUtils.toUnicodeBytes(a == null ? String.valueOf(uin) : a.nick);
            byte[] b = new byte[18 + nick.length];
            ByteUtils.writeShort(b, 0, (short) 2);
            ByteUtils.writeInt(b, 2, uin);
            ByteUtils.writeShort(b, 8, (short) (a == null ? 0 : a.face));
            ByteUtils.writeShort(b, 12, (short) nick.length);
            System.arraycopy(nick, 0, b, 14, nick.length);
            return b;
        }

        /** Command 85: to-number, length, UTF-16 text with the 16-byte font suffix. */
        void sendMessage(byte[] body) throws IOException {
            long to = ByteUtils.readInt(body, 0);
            int len = ByteUtils.readShort(body, 4);
            byte[] text = new byte[Math.max(0, len - SUFFIX)];
            System.arraycopy(body, 6, text, 0, text.length);
            Data.Account peer = data.accounts.get(to);
            if (peer != null) {
                deliver(to, messageBody(peer.buddies.containsKey(account.uin) ? 10 : 9, account.uin, text));
            }
        }

        /** Command 101: a client-to-client message, forwarded with the sender's number in front. */
        void forward(int seq, byte[] body) throws IOException {
            long to = ByteUtils.readInt(body, 0);
            byte[] copy = body.clone();
            ByteUtils.writeInt(copy, 0, account.uin);
            Session s = find(to);
            if (s != null) {
                s.push(101, copy);
            }
        }

        /** Command 109: group information, members and messages. */
        void group(int seq, byte[] body) throws IOException {
            int sub = body[0];
            long gid = ByteUtils.readInt(body, 1);
            Data.Group g = data.groups.get(gid);
            if (g == null || !g.members.contains(account.uin)) {
                reply(109, seq, 0, new byte[] {(byte) sub, 1});
                return;
            }
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            b.write(sub);
            b.write(0);
            if (sub == 4) {
                byte[] name = ByteUtils.toUnicodeBytes(g.name);
                byte[] head = new byte[22];
                ByteUtils.writeInt(head, 0, gid);
                ByteUtils.writeInt(head, 4, gid);
                b.write(head);
                b.write(name.length >> 8);
                b.write(name.length);
                b.write(name);
                b.write(new byte[6]);
                for (Long m : g.members) {
                    byte[] rec = new byte[5];
                    ByteUtils.writeInt(rec, 0, m);
                    b.write(rec);
                }
            } else if (sub == 11) {
                byte[] head = new byte[5];
                ByteUtils.writeInt(head, 0, gid);
                b.write(head);
                for (Long m : g.members) {
                    byte[] rec = new byte[4];
                    ByteUtils.writeInt(rec, 0, m);
                    b.write(rec);
                }
            } else if (sub == 12) {
                byte[] head = new byte[4];
                ByteUtils.writeInt(head, 0, gid);
                b.write(head);
                for (int pos = 5; pos + 4 <= body.length; pos += 4) {
                    Data.Account a = data.accounts.get(ByteUtils.readInt(body, pos));
                    if (a == null) {
                        continue;
                    }
                    byte[] nick = ByteUtils.toUnicodeBytes(a.nick);
                    byte[] rec = new byte[10];
                    ByteUtils.writeInt(rec, 0, a.uin);
                    ByteUtils.writeShort(rec, 4, (short) a.face);
                    ByteUtils.writeShort(rec, 8, (short) nick.length);
                    b.write(rec);
                    b.write(nick);
                    b.write(new byte[4]);
                }
            } else if (sub == 26) {
                int len = ByteUtils.readShort(body, 5) - 10;
                byte[] text = new byte[Math.max(0, len - SUFFIX)];
                System.arraycopy(body, 17, text, 0, text.length);
                byte[] msg = new byte[41 + text.length];
                ByteUtils.writeShort(msg, 0, (short) 0x2B);
                ByteUtils.writeInt(msg, 8, gid);
                ByteUtils.writeInt(msg, 13, account.uin);
                ByteUtils.writeInt(msg, 21, System.currentTimeMillis() / 1000);
                ByteUtils.writeShort(msg, 29, (short) (10 + text.length));
                System.arraycopy(text, 0, msg, 41, text.length);
                for (Long m : g.members) {
                    if (m.longValue() != account.uin) {
                        deliver(m, msg);
                    }
                }
            }
            reply(109, seq, 0, b.toByteArray());
        }

        /** Pushes this account's status (88) to each online buddy. */
        void announce(int st) {
            byte[] b = new byte[6];
            ByteUtils.writeInt(b, 0, account.uin);
            ByteUtils.writeShort(b, 4, (short) st);
            for (Long uin : account.buddies.keySet()) {
                Session s = find(uin);
                if (s != null && s != this) {
                    try {
                        s.push(88, b);
                    } catch (IOException e) {
                    }
                }
            }
        }

        void flushOfflineMessages() throws IOException {
            List<byte[]> list;
            synchronized (ImServer.this) {
                list = offlineMessages.remove(account.uin);
            }
            if (list != null) {
                for (byte[] body : list) {
                    push(86, body);
                }
            }
        }

        void push(int cmd, byte[] body) throws IOException {
            reply(cmd, pushSeq++, 0, body);
        }

        synchronized void reply(int cmd, int seq, int kind, byte[] body) throws IOException {
            byte[] enc = body == null || body.length == 0 ? new byte[0]
                    : cmd == 73 || cmd == 117 ? body : new Cipher().encrypt(body, key);
            byte[] frame = new byte[15 + enc.length];
            frame[0] = 2;
            ByteUtils.writeShort(frame, 1, (short) frame.length);
            ByteUtils.writeShort(frame, 3, (short) 1539);
            ByteUtils.writeShort(frame, 5, (short) cmd);
            ByteUtils.writeShort(frame, 7, (short) seq);
            ByteUtils.writeInt(frame, 9, account == null ? 0 : account.uin);
            frame[13] = (byte) kind;
            System.arraycopy(enc, 0, frame, 14, enc.length);
            frame[frame.length - 1] = 3;
            out.write(frame);
            out.flush();
        }
    }
}
