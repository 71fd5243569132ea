/*
 * Replacement chat-room server (the real one cannot be had): lobby, rooms, guests and members,
 * speaking and notices, on a loopback port, from the rooms of stubs/data/accounts.txt.
 * Frames as unnamed.RequestPacket writes them (length, 0x02, 200, code, serial, 0, number, kind,
 * body, 0x03); replies as unnamed.ChatPacketParser reads them (the same head with the serial and
 * number echoed, then a status short and a text, the body and 0x03). Strings are UTF-16BE with a
 * byte length (a short length for a spoken text), read with the client's PacketEncoder.
 * Entering (code 5) takes the IM login's token, checked against the one the IM server handed to
 * that number, or no token for a guest, who gets a temporary id and a verify code drawn into a
 * PNG; an account that the data file gives a verify code must type that code, as a guest types
 * his. Public words go to the others in the room, private words to the target only, never to one
 * who blocked the speaker; entering, leaving and a new nickname are told to the room.
 */
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import unnamed.PacketEncoder;

public final class RoomServer implements Runnable {
    /** Rooms, members and search results go ten to a page. */
    static final int PAGE = 10;
    /** The first temporary id of a guest. */
    static final int FIRST_GUEST = 900001;

    final Data data;
    final ServerSocket socket;
    final List<Client> clients = new ArrayList<Client>();
    final Random random = new Random();
    int nextGuest = FIRST_GUEST;

    public RoomServer(Data data, int port) throws IOException {
        this.data = data;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                Thread t = new Thread(new Client(socket.accept()), "room-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The verify code the client with this id must type, or null when none is asked. */
    public synchronized String verifyCode(int id) {
        for (Client c : clients) {
            if (c.id == id) {
                return c.code;
            }
        }
        return null;
    }

    synchronized List<Client> inRoom(int room) {
        List<Client> list = new ArrayList<Client>();
        for (Client c : clients) {
            if (room != 0 && c.room == room) {
                list.add(c);
            }
        }
        return list;
    }

    synchronized Client find(int room, int id) {
        for (Client c : clients) {
            if (c.room == room && c.id == id) {
                return c;
            }
        }
        return null;
    }

    Data.Room room(int id) {
        for (Data.Room r : data.rooms) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** A verify code of four digits drawn into a small PNG. */
    static byte[] picture(String code) throws IOException {
        BufferedImage image = new BufferedImage(44, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 44, 16);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 44; i += 6) {
            g.drawLine(i, 0, i + 8, 15);
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        g.drawString(code, 4, 13);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void bstr(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length() * 2);
        out.writeChars(s);
    }

    /** One connected phone: its id (number or temporary id), nickname, room and blocked speakers. */
    final class Client implements Runnable {
        final Socket socket;
        final OutputStream out;
        int id;
        boolean guest, entered;
        String code;
        String nick = "";
        short level, age;
        byte kind;
        String label = "";
        int room;
        final Set<Integer> blocked = new HashSet<Integer>();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            synchronized (RoomServer.this) {
                clients.add(this);
            }
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame, 2, frame.length - 2);
                    handle(frame);
                }
            } catch (IOException e) {
                // the phone went away
            } finally {
                synchronized (RoomServer.this) {
                    clients.remove(this);
                }
                leave();
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        void handle(byte[] frame) throws IOException {
            DataInputStream head = new DataInputStream(new ByteArrayInputStream(frame, 3, 17));
            if (frame[2] != 2 || frame[frame.length - 1] != 3 || head.readShort() != 200) {
                return;
            }
            int code = head.readShort();
            int serial = head.readInt();
            head.readInt();
            int uin = head.readInt();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame, 20, frame.length - 21));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            switch (code) {
            case 1:
                b.writeByte(data.categories.size());
                for (Map.Entry<Integer, String> e : data.categories.entrySet()) {
                    bstr(b, e.getValue());
                    b.writeShort(e.getKey());
                }
                break;
            case 3: {
                int category = in.readShort();
                in.readShort();
                in.readShort();
                List<Data.Room> list = new ArrayList<Data.Room>();
                for (Data.Room r : data.rooms) {
                    if (r.category == category) {
                        list.add(r);
                    }
                }
                b.writeShort(0);
                rooms(b, list, in.readShort());
                break;
            }
            case 4: {
                in.readShort();
                String key = PacketEncoder.readByteString(in).trim().toLowerCase(Locale.ROOT);
                in.readShort();
                List<Data.Room> list = new ArrayList<Data.Room>();
                for (Data.Room r : data.rooms) {
                    if (r.area.equals(key) || r.name.toLowerCase(Locale.ROOT).contains(key)) {
                        list.add(r);
                    }
                }
                rooms(b, list, in.readShort());
                break;
            }
            case 5:
                enter(b, uin, in);
                break;
            case 8: {
                String typed = PacketEncoder.readByteString(in);
                if (this.code == null) {
                    b.writeShort(-2);
                    bstr(b, "");
                } else if (this.code.equals(typed)) {
                    this.code = null;
                    entered = true;
                    b.writeShort(0);
                    bstr(b, "");
                } else {
                    b.writeShort(-1);
                    bstr(b, "");
                    byte[] png = picture(this.code);
                    b.writeShort(png.length);
                    b.write(png);
                }
                break;
            }
            case 9:
                join(b, in);
                break;
            case 15: {
                List<Client> list = inRoom(in.readInt());
                in.readShort();
                in.readShort();
                int page = page(in.readShort(), list.size());
                b.writeShort(0);
                b.writeShort(page);
                b.writeInt(list.size());
                List<Client> part = list.subList((page - 1) * PAGE, Math.min(list.size(), page * PAGE));
                b.writeByte(part.size());
                for (Client c : part) {
                    c.member(b);
                    b.writeInt(0);
                }
                break;
            }
            case 19: {
                List<Client> list = inRoom(room);
                b.writeByte(list.size());
                for (Client c : list) {
                    c.member(b);
                }
                break;
            }
            case 13:
                say(in);
                return;
            case 14:
                nick = PacketEncoder.readByteString(in);
                notice(room, this, "“" + nick + "”(" + id + ") 是新的昵称");
                return;
            case 17:
                blocked.add(in.readInt());
                return;
            case 18:
                blocked.remove(in.readInt());
                return;
            case 10:
            case 6:
                leave();
                return;
            default:
                return;
            }
            send(code, serial, uin, body.toByteArray());
        }

        /** Code 5: the IM login's token for its number, or a guest. */
        void enter(DataOutputStream b, int uin, DataInputStream in) throws IOException {
            in.skipBytes(17);
            byte[] token = new byte[in.readUnsignedByte()];
            in.readFully(token);
            if (token.length == 0) {
                synchronized (RoomServer.this) {
                    id = nextGuest++;
                }
                guest = true;
                nick = "游客" + id;
                code = String.valueOf(1000 + random.nextInt(9000));
            } else {
                byte[] issued = data.roomTokens.get((long) uin);
                Data.Account a = data.accounts.get((long) uin);
                if (a == null || issued == null || !Arrays.equals(issued, token)) {
                    b.writeShort(-2);
                    bstr(b, "");
                    return;
                }
                id = uin;
                guest = false;
                nick = a.nick;
                code = a.verifyCode;
                if (code == null) {
                    entered = true;
                    b.writeShort(0);
                    bstr(b, "");
                    return;
                }
            }
            b.writeShort(-1);
            bstr(b, "");
            b.writeInt(id);
            byte[] png = picture(code);
            b.writeShort(png.length);
            b.write(png);
        }

        /** Code 9: into a room of the data file, once entered; the room hears of it. */
        void join(DataOutputStream b, DataInputStream in) throws IOException {
            int roomId = in.readInt();
            String name = PacketEncoder.readByteString(in);
            b.writeInt(roomId);
            if (!entered) {
                b.writeShort(-1);
                bstr(b, "请先登录聊天室");
                return;
            }
            if (room(roomId) == null) {
                b.writeShort(-2);
                bstr(b, "房间不存在");
                return;
            }
            leave();
            if (name.trim().length() > 0) {
                nick = name;
            }
            level = in.readShort();
            age = in.readShort();
            kind = in.readByte();
            label = PacketEncoder.readByteString(in);
            room = roomId;
            b.writeShort(0);
            notice(room, this, "“" + nick + "”(" + id + ") 进入房间");
        }

        void leave() {
            if (room != 0) {
                int was = room;
                room = 0;
                try {
                    notice(was, this, "“" + nick + "”(" + id + ") 离开房间");
                } catch (IOException e) {
                }
            }
        }

        /** Code 13: public words to the others in the room, private words to the target only. */
        void say(DataInputStream in) throws IOException {
            int roomId = in.readInt();
            int target = in.readInt();
            byte scope = in.readByte();
            byte colour = in.readByte();
            byte size = in.readByte();
            String text = PacketEncoder.readShortString(in);
            if (roomId != room) {
                return;
            }
            if (guest && scope == 1) {
                push(12, notice(-1, "游客不能公开发言"));
                return;
            }
            Client to = target == 0 ? null : find(room, target);
            if (target != 0 && to == null) {
                push(12, notice(-1, "对方已不在本房间"));
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            b.writeByte(1);
            b.writeByte(1);
            b.writeInt(room);
            b.writeInt(id);
            bstr(b, nick);
            b.writeInt(target);
            bstr(b, to == null ? "所有人" : to.nick);
            b.writeByte(scope);
            b.writeByte(colour);
            b.writeByte(size);
            b.writeByte(0);
            b.writeInt(0);
            b.writeShort(text.length() * 2);
            b.writeChars(text);
            for (Client c : inRoom(room)) {
                boolean hears = c != this && (scope != 2 || c == to);
                if (hears && !c.blocked.contains(id)) {
                    c.push(11, body.toByteArray());
                }
            }
        }

        /** A member entry as the client's RecordHeader reads it. */
        void member(DataOutputStream b) throws IOException {
            b.writeInt(id);
            bstr(b, nick);
            b.writeShort(level);
            b.writeShort(age);
            b.writeByte(kind);
            bstr(b, label);
            b.writeByte(guest ? 0 : 1);
        }

        void push(int code, byte[] body) throws IOException {
            send(code, 0, id, body);
        }

        synchronized void send(int code, int serial, int uin, byte[] body) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(frame);
            f.writeShort(23 + body.length);
            f.writeByte(2);
            f.writeShort(200);
            f.writeShort(code);
            f.writeInt(serial);
            f.writeInt(0);
            f.writeInt(uin);
            f.writeShort(0);
            f.writeByte(0);
            f.write(body);
            f.writeByte(3);
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    /** A room notice (12): a negative code and its text. */
    static byte[] notice(int code, String text) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeShort(code);
        bstr(b, text);
        return body.toByteArray();
    }

    /** Tells the others in the room (notice 13) what one of them did. */
    void notice(int roomId, Client who, String text) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        b.writeInt(roomId);
        b.writeShort(-1);
        bstr(b, text);
        for (Client c : inRoom(roomId)) {
            if (c != who) {
                c.push(13, body.toByteArray());
            }
        }
    }

    static int page(int asked, int count) {
        int pages = Math.max(1, (count + PAGE - 1) / PAGE);
        return Math.max(1, Math.min(asked, pages));
    }

    /** One page of rooms (replies 3 and 4): page, total, then the rooms with their member counts. */
    void rooms(DataOutputStream b, List<Data.Room> list, int asked) throws IOException {
        int page = page(asked, list.size());
        b.writeShort(0);
        b.writeShort(page);
        b.writeInt(list.size());
        List<Data.Room> part = list.subList((page - 1) * PAGE, Math.min(list.size(), page * PAGE));
        b.writeByte(part.size());
        for (Data.Room r : part) {
            b.writeInt(r.id);
            bstr(b, r.name);
            b.writeInt(inRoom(r.id).size());
            b.writeShort(0);
            b.writeInt(0);
            b.writeInt(0);
            b.writeInt(0);
            b.writeShort(0);
            b.writeByte(0);
            bstr(b, r.area);
        }
    }
}
