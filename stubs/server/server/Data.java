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
    public final List<Room> rooms = new ArrayList<Room>();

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
