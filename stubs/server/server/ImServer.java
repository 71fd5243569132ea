/*
 * Replacement IM server (the real service cannot be had). Speaks the client's frame format
 * (marker, length, version, command, sequence, number, reply code, TEA-encrypted body, end
 * marker) on a loopback port, using the client's own Cipher and ByteUtils, and computes every
 * answer from the request and stubs/data/accounts.txt: key exchange, login, buddy list, online
 * status, contact syncs, one-to-one and group messages (kept for an offline account until it
 * logs in), user info, client capabilities, verify code, heartbeat, logout and the relay
 * session of a transfer.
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

    public final Data data;
    final ServerSocket socket;
    final RelayServer relay;
    final Map<Long, Session> online = new LinkedHashMap<Long, Session>();
    final Map<Long, List<byte[]>> offlineMessages = new LinkedHashMap<Long, List<byte[]>>();
    final Random random = new Random();
    /** The seq of the next push; one count for all sessions, as a client drops a push that repeats its last seq. */
    final java.util.concurrent.atomic.AtomicInteger pushSeq = new java.util.concurrent.atomic.AtomicInteger(20000);
    /** The groups whose messages each number blocks (command 112, mask 0). */
    final Map<Long, java.util.Set<Long>> blockedGroups = new java.util.concurrent.ConcurrentHashMap<Long, java.util.Set<Long>>();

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
        int lastSeq;
        boolean verified;
        /** A verify code is demanded (command 119) and the buddy list is held until it comes. */
        boolean codeWanted;
        int heldSeq;
        byte[] heldBody;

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
                if (codeWanted) {
                    heldSeq = seq;
                    heldBody = body;
                    break;
                }
                reply(cmd, seq, 0, buddyList(body));
                break;
            case 108:
                reply(cmd, seq, 0, folderNames());
                break;
            case 119:
                checkCode(body);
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
                reply(cmd, seq, 0, ByteUtils.readShort(body, 0) == 3 ? profile(ByteUtils.readInt(body, 2))
                        : userInfo(ByteUtils.readShort(body, 0), ByteUtils.readInt(body, 2)));
                break;
            case 98:
                saveProfile(body);
                reply(cmd, seq, 0, null);
                break;
            case 107:
                reply(cmd, seq, 0, contactTexts(body));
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
            case 116:
                reply(cmd, seq, 0, capabilities(body));
                break;
            case 109:
                group(seq, body);
                break;
            case 114:
                reply(cmd, seq, 0, body[0] == 1 ? flagBits() : null);
                break;
            case 91:
                byte[] found = search(ByteUtils.readShort(body, 0));
                // An empty body would be read as the whole frame: no match is kind 2.
                reply(cmd, seq, found.length == 0 ? 2 : 0, found);
                break;
            case 92:
                reply(cmd, seq, 0, addFriend(ByteUtils.readInt(body, 0)));
                break;
            case 93:
                answerRequest(body);
                reply(cmd, seq, 0, null);
                break;
            case 94:
                deleteFriend(ByteUtils.readInt(body, 0));
                reply(cmd, seq, 0, null);
                break;
            case 111:
                reply(cmd, seq, 0, onlineUsers(body[0]));
                break;
            case 112:
                groupMasks(body);
                reply(cmd, seq, 0, null);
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
            data.roomTokens.put(uin, java.util.Arrays.copyOf(token, 32));
            System.arraycopy(token, 0, reply, 14, 36);
            reply(80, seq, 0, reply);
            if (status != INVISIBLE) {
                announce(status);
            }
            if (a.verifyCode != null) {
                codeWanted = true;
                push(119, codeImage(1));
            }
        }

        /**
         * Command 119 from the client: type, length, the UTF-16 code typed. A right code is
         * answered with type 2, result 0, and the held buddy-list reply goes out; a wrong one with
         * result 1 and a new picture.
         */
        void checkCode(byte[] body) throws IOException {
            int len = ByteUtils.readShort(body, 1);
            byte[] text = new byte[len];
            System.arraycopy(body, 3, text, 0, len);
            if (!codeWanted || !account.verifyCode.equals(ByteUtils.fromUnicodeBytes(text))) {
                push(119, codeImage(2));
                return;
            }
            codeWanted = false;
            push(119, new byte[] {2, 0});
            if (heldBody != null) {
                reply(84, heldSeq, 0, buddyList(heldBody));
                heldBody = null;
            }
        }

        /**
         * Body of a push 119 with the account's code drawn as a PNG: type 1 (the demand: type,
         * text length, no text, picture length, picture) or type 2 (a wrong code: type, result 1,
         * picture length, picture).
         */
        byte[] codeImage(int type) throws IOException {
            byte[] p = RoomServer.picture(account.verifyCode);
            byte[] b = new byte[(type == 1 ? 5 : 4) + p.length];
            b[0] = (byte) type;
            b[1] = (byte) (type == 1 ? 0 : 1);
            ByteUtils.writeShort(b, b.length - p.length - 2, (short) p.length);
            System.arraycopy(p, 0, b, b.length - p.length, p.length);
            return b;
        }

        /** Command 108: the folder names of stubs/data, each as an index and 32 bytes of UTF-16. */
        byte[] folderNames() {
            byte[] b = new byte[6 + 33 * data.folders.size()];
            int pos = 6;
            for (Map.Entry<Integer, String> e : data.folders.entrySet()) {
                byte[] name = ByteUtils.toUnicodeBytes(e.getValue());
                b[pos] = (byte) e.getKey().intValue();
                System.arraycopy(name, 0, b, pos + 1, Math.min(32, name.length));
                pos += 33;
            }
            return b;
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

        /** Command 116: for each number asked, one word of its client's capability bits. */
        byte[] capabilities(byte[] request) {
            int n = request[0] & 0xFF;
            byte[] b = new byte[1 + 9 * n];
            b[0] = (byte) n;
            for (int i = 0; i < n; i++) {
                long uin = ByteUtils.readInt(request, 1 + 6 * i);
                Data.Account a = data.accounts.get(uin);
                ByteUtils.writeInt(b, 1 + 9 * i, uin);
                b[5 + 9 * i] = 1;
                ByteUtils.writeInt(b, 6 + 9 * i, a == null ? 0 : a.caps);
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
                byte[] rec = new byte[13];
                ByteUtils.writeInt(rec, 0, uin);
                ByteUtils.writeShort(rec, 8, (short) a.face);
                rec[12] = (byte) nick.length;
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

        /**
         * Command 90 type 3, the full profile: u16 3, u32 number, then 6 texts (nickname, -,
         * hometown, -, -, -), u16 face, u16 age, 11 texts (job, school, e-mail, company, -...),
         * u16, 6 texts, 3 bytes, a text (the client's field 133), 3 bytes; after a command 98 of
         * the account, that command's body.
         */
        byte[] profile(long uin) throws IOException {
            Data.Account a = data.accounts.get(uin);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream b = new java.io.DataOutputStream(bytes);
            b.writeShort(3);
            b.writeInt((int) uin);
            if (a != null && a.profile != null) {
                b.write(a.profile);
                return bytes.toByteArray();
            }
            String[] head = {a == null ? String.valueOf(uin) : a.nick, "", a == null ? "" : a.hometown, "", "", ""};
            for (String s : head) {
                text(b, s);
            }
            b.writeShort(a == null ? 0 : a.face);
            b.writeShort(a == null ? 0 : a.age);
            String[] mid = {a == null ? "" : a.job, a == null ? "" : a.school, a == null ? "" : a.email, a == null ? "" : a.company, "", "", "", "", "", "", ""};
            for (String s : mid) {
                text(b, s);
            }
            b.writeShort(0);
            for (int i = 0; i < 6; i++) {
                text(b, "");
            }
            b.write(new byte[3]);
            text(b, "");
            b.write(new byte[3]);
            return bytes.toByteArray();
        }

        void text(java.io.DataOutputStream b, String s) throws IOException {
            byte[] t = ByteUtils.toUnicodeBytes(s);
            b.writeShort(t.length);
            b.write(t);
        }

        /**
         * Command 98, the own profile: texts nickname, -, hometown, -, -, -, u16 age, u16, texts
         * job, school, e-mail, company, ...; kept as the account's command 90 type 3 (see
         * "profile") with the two u16 as that command has them (face, age). The nickname (lists,
         * search) and the e-mail (contactTexts) are read apart from it, and the age is kept too.
         */
        void saveProfile(byte[] body) {
            account.profile = body;
            int[] pos = {0};
            account.nick = readText(body, pos);
            for (int i = 0; i < 5; i++) {
                readText(body, pos);
            }
            account.age = ByteUtils.readShort(body, pos[0]);
            ByteUtils.writeShort(body, pos[0], (short) account.face);
            ByteUtils.writeShort(body, pos[0] + 2, (short) account.age);
            pos[0] += 4;
            readText(body, pos);
            readText(body, pos);
            account.email = readText(body, pos);
        }

        String readText(byte[] body, int[] pos) {
            int len = ByteUtils.readShort(body, pos[0]);
            byte[] t = new byte[len];
            System.arraycopy(body, pos[0] + 2, t, 0, len);
            pos[0] += 2 + len;
            return ByteUtils.fromUnicodeBytes(t);
        }

        /**
         * Command 107: type 1 sets this account's remark for a number (u8 1, u8 tag, u32 number,
         * u8, u16 length, text; answered u8 1, u8 0); type 3 asks one number's texts and type 0
         * every buddy's (u8 0, u8 page; one page, marked last): u32 number, u8 status, 7 texts
         * (nickname, -, -, -, e-mail, -, the remark as the last).
         */
        byte[] contactTexts(byte[] body) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream b = new java.io.DataOutputStream(bytes);
            if (body[0] == 1) {
                int len = ByteUtils.readShort(body, 7);
                byte[] t = new byte[len];
                System.arraycopy(body, 9, t, 0, len);
                account.remarks.put(ByteUtils.readInt(body, 2), ByteUtils.fromUnicodeBytes(t));
                return new byte[] {1, 0};
            }
            List<Long> uins = new ArrayList<Long>();
            b.writeByte(body[0]);
            if (body[0] == 3) {
                uins.add(ByteUtils.readInt(body, 1));
            } else {
                b.writeByte(1);
                uins.addAll(account.buddies.keySet());
            }
            for (Long uin : uins) {
                Data.Account a = data.accounts.get(uin);
                String remark = account.remarks.get(uin);
                b.writeInt((int) uin.longValue());
                b.writeByte(0);
                String[] texts = {a == null ? "" : a.nick, "", "", "", a == null ? "" : a.email, "", remark == null ? "" : remark};
                for (String s : texts) {
                    text(b, s);
                }
            }
            return bytes.toByteArray();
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
                    java.util.Set<Long> blocked = blockedGroups.get(m);
                    if (m.longValue() != account.uin && (blocked == null || !blocked.contains(gid))) {
                        deliver(m, msg);
                    }
                }
            }
            reply(109, seq, 0, b.toByteArray());
        }

        /** Command 114 type 1, one page: u8 1, i16 -1 (last), u8 2, then each buddy with 2 flag bytes; bit 14 (the first bit being the high bit of byte 0) marks a space. */
        byte[] flagBits() {
            byte[] b = new byte[4 + 6 * account.buddies.size()];
            b[0] = 1;
            ByteUtils.writeShort(b, 1, (short) -1);
            b[3] = 2;
            int pos = 4;
            for (Long uin : account.buddies.keySet()) {
                ByteUtils.writeInt(b, pos, uin);
                b[pos + 5] = (byte) (data.accounts.get(uin).space ? 0x02 : 0);
                pos += 6;
            }
            return b;
        }

        /** Command 91, the condition search: every other account of the province asked, as {u32, u16 face, u16 status, u16, name, ""}. */
        byte[] search(int province) throws IOException {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            for (Data.Account a : data.accounts.values()) {
                if (a.province == province && a.uin != account.uin) {
                    byte[] nick = ByteUtils.toUnicodeBytes(a.nick);
                    byte[] rec = new byte[14 + nick.length];
                    ByteUtils.writeInt(rec, 0, a.uin);
                    ByteUtils.writeShort(rec, 4, (short) a.face);
                    Session s = find(a.uin);
                    ByteUtils.writeShort(rec, 6, (short) (s == null || s.status == INVISIBLE ? OFFLINE : s.status));
                    ByteUtils.writeShort(rec, 10, (short) nick.length);
                    System.arraycopy(nick, 0, rec, 12, nick.length);
                    b.write(rec);
                }
            }
            return b.toByteArray();
        }

        /**
         * Command 92, add a friend by number: u32 number, u16 result (0 added, and the other side
         * gets system message 1; 1 the account wants a request; 2 it lets nobody add it; 3 no such
         * number).
         */
        byte[] addFriend(long uin) throws IOException {
            Data.Account a = data.accounts.get(uin);
            int result = a == null ? 3 : a.addMode;
            if (result == 0) {
                account.buddies.put(uin, 0);
                deliver(uin, messageBody(1, account.uin, new byte[0]));
            }
            byte[] b = new byte[6];
            ByteUtils.writeInt(b, 0, uin);
            ByteUtils.writeShort(b, 4, (short) result);
            return b;
        }

        /**
         * Command 93: u32 number, u16 type, then for a type above 0 the text. Type 2 asks the
         * number to be added (system message 2 with the text to it); 1 accepts its request (the
         * asker has this account as friend, system message 3); 0 refuses it (system message 4).
         */
        void answerRequest(byte[] body) throws IOException {
            long uin = ByteUtils.readInt(body, 0);
            int type = ByteUtils.readShort(body, 4);
            byte[] text = new byte[type > 0 ? ByteUtils.readShort(body, 6) : 0];
            if (text.length > 0) {
                System.arraycopy(body, 8, text, 0, text.length);
            }
            Data.Account a = data.accounts.get(uin);
            if (a == null) {
                return;
            }
            if (type == 1) {
                a.buddies.put(account.uin, 0);
            }
            deliver(uin, messageBody(type == 2 ? 2 : type == 1 ? 3 : 4, account.uin, text));
        }

        /** Command 94: the number leaves this account's list; it gets system message 5. */
        void deleteFriend(long uin) throws IOException {
            if (account.buddies.remove(uin) != null) {
                deliver(uin, messageBody(5, account.uin, new byte[0]));
            }
        }

        /** Command 111: up to the count asked of the other accounts online, as {u32, u8, u8, u16 face, name, u8}. */
        byte[] onlineUsers(int max) throws IOException {
            java.io.ByteArrayOutputStream list = new java.io.ByteArrayOutputStream();
            int n = 0;
            for (Data.Account a : data.accounts.values()) {
                Session s = find(a.uin);
                if (n < max && a.uin != account.uin && s != null && s.status != INVISIBLE) {
                    byte[] nick = ByteUtils.toUnicodeBytes(a.nick);
                    byte[] rec = new byte[11 + nick.length];
                    ByteUtils.writeInt(rec, 0, a.uin);
                    ByteUtils.writeShort(rec, 6, (short) a.face);
                    ByteUtils.writeShort(rec, 8, (short) nick.length);
                    System.arraycopy(nick, 0, rec, 10, nick.length);
                    list.write(rec);
                    n++;
                }
            }
            byte[] l = list.toByteArray();
            byte[] b = new byte[2 + l.length];
            ByteUtils.writeShort(b, 0, (short) n);
            System.arraycopy(l, 0, b, 2, l.length);
            return b;
        }

        /** Command 112: u16 n, then n times {u8 mask, u32 group}; mask 0 blocks the group's messages. */
        void groupMasks(byte[] body) {
            java.util.Set<Long> blocked = new java.util.HashSet<Long>();
            int n = ByteUtils.readShort(body, 0);
            for (int i = 0; i < n; i++) {
                if (body[2 + 5 * i] == 0) {
                    blocked.add(ByteUtils.readInt(body, 3 + 5 * i));
                }
            }
            blockedGroups.put(account.uin, blocked);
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
            reply(cmd, pushSeq.getAndIncrement(), 0, body);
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
