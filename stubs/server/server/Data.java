/*
 * Replacement-server data: the accounts, buddy lists, groups and chat rooms of
 * stubs/data/accounts.txt, shared by the stand-in IM and chat-room servers.
 */
package server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Data {
    public static final class Account {
        public long uin;
        public String password, nick, verifyCode;
        public int face;
        /** Capability bits of the account's client (1 voice, 2 picture, 8 video), see "client". */
        public int caps;
        /** Who may add the account as a friend (0 anyone, 1 after a verified request, 2 nobody), see "addmode". */
        public int addMode;
        /** Province index of the account (the client's province list), see "area"; -1 none. */
        public int province = -1;
        /** The account has a space page (flag bit 14 of command 114), see "space". */
        public boolean space;
        /** Profile fields (command 90 type 3) of an account that has not sent its own (command 98, which
         * sets age and e-mail too), see "profile". */
        public int age;
        public String hometown = "", job = "", school = "", email = "", company = "";
        /** The body of the account's last command 98, which is its command 90 type 3 after the number. */
        public byte[] profile;
        /** The remark this account gave each friend (command 107 type 1). */
        public final Map<Long, String> remarks = new java.util.concurrent.ConcurrentHashMap<Long, String>();
        public final Map<Long, Integer> buddies = new LinkedHashMap<Long, Integer>();
    }

    public static final class Group {
        public long id;
        public String name;
        public final List<Long> members = new ArrayList<Long>();
    }

    public static final class Room {
        public int id, category;
        public String name, area, verifyCode;
    }

    public final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    public final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    public final Map<Integer, String> categories = new LinkedHashMap<Integer, String>();
    /** Names of the buddy-list folders by index, see "folder". */
    public final Map<Integer, String> folders = new LinkedHashMap<Integer, String>();
    public final List<Room> rooms = new ArrayList<Room>();
    /** The 32-byte token the IM server handed to each number at its last login, for the chat room. */
    public final Map<Long, byte[]> roomTokens = new java.util.concurrent.ConcurrentHashMap<Long, byte[]>();

    public Data(String file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("account")) {
                    Account a = new Account();
                    a.uin = Long.parseLong(f[1]);
                    a.password = f[2];
                    a.nick = f[3];
                    a.face = Integer.parseInt(f[4]);
                    a.verifyCode = f.length > 6 && f[5].equals("verify") ? f[6] : null;
                    accounts.put(a.uin, a);
                } else if (f[0].equals("addmode")) {
                    accounts.get(Long.parseLong(f[1])).addMode = Integer.parseInt(f[2]);
                } else if (f[0].equals("profile")) {
                    Account a = accounts.get(Long.parseLong(f[1]));
                    a.age = Integer.parseInt(f[2]);
                    a.hometown = f[3];
                    a.job = f[4];
                    a.school = f[5];
                    a.email = f[6];
                    a.company = f[7];
                } else if (f[0].equals("space")) {
                    accounts.get(Long.parseLong(f[1])).space = true;
                } else if (f[0].equals("area")) {
                    accounts.get(Long.parseLong(f[1])).province = Integer.parseInt(f[2]);
                } else if (f[0].equals("client")) {
                    accounts.get(Long.parseLong(f[1])).caps = Integer.parseInt(f[2]);
                } else if (f[0].equals("folder")) {
                    folders.put(Integer.parseInt(f[1]), f[2]);
                } else if (f[0].equals("friend")) {
                    long a = Long.parseLong(f[1]), b = Long.parseLong(f[2]);
                    accounts.get(a).buddies.put(b, Integer.parseInt(f[3]));
                    accounts.get(b).buddies.put(a, Integer.parseInt(f[3]));
                } else if (f[0].equals("group")) {
                    Group g = new Group();
                    g.id = Long.parseLong(f[1]);
                    g.name = f[2];
                    for (int i = 3; i < f.length; i++) {
                        g.members.add(Long.parseLong(f[i]));
                    }
                    groups.put(g.id, g);
                } else if (f[0].equals("category")) {
                    categories.put(Integer.parseInt(f[1]), f[2]);
                } else if (f[0].equals("room")) {
                    Room r = new Room();
                    r.id = Integer.parseInt(f[1]);
                    r.category = Integer.parseInt(f[2]);
                    r.name = f[3];
                    r.area = f[4];
                    r.verifyCode = f.length > 6 && f[5].equals("verify") ? f[6] : null;
                    rooms.add(r);
                }
            }
        } finally {
            in.close();
        }
    }

    public List<Group> groupsOf(long uin) {
        List<Group> list = new ArrayList<Group>();
        for (Group g : groups.values()) {
            if (g.members.contains(uin)) {
                list.add(g);
            }
        }
        return list;
    }
}
