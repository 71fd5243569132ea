/*
 * Holds three pools of socket addresses and six URLs as a ConfigItem that Registry loads and
 * saves. parseServerData fills them from a binary record, load fills them from settings or
 * built-ins, and readFrom restores the writeTo format. pickServer and nextServer each return one
 * address, remove it from its pool and record its position per pool. nextServer reuses that
 * position and refills an empty pool.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * 服务器配置数据
 * 管理各类服务器地址列表以及各入口URL
 */
public final class ServerConfig extends ConfigItem {

    /**
     * Types 1 to 3 also index SERVER_SETTINGS after subtracting 1, so both orders must match.
     */
    public static final byte TYPE_Primary = 1;
    public static final byte TYPE_Secondary = 2;
    public static final byte TYPE_Backup = 3;
    public static final byte[] LIST_TYPES = {TYPE_Primary, TYPE_Secondary, TYPE_Backup};
    private static final String[] SERVER_SETTINGS = {"IM-Server", "Room-Server", "Relay-Server"};

    /**
     * URL types start at 4, so a type byte selects either a pool or a URL, never both.
     */
    public static final byte TYPE_Portal = 4;
    public static final byte TYPE_Shop = 5;
    public static final byte TYPE_Show = 6;
    public static final byte TYPE_Game = 7;
    public static final byte TYPE_Home = 8;
    public static final byte TYPE_Beta = 9;
    public static final byte[] URL_TYPES = {TYPE_Portal, TYPE_Shop, TYPE_Show, TYPE_Game, TYPE_Home, TYPE_Beta};

    // 主服务器列表
    private Vector primaryServers;

    // 备服务器列表
    private Vector secondaryServers;

    // 备用服务器列表
    private Vector backupServers;

    // Portal URL
    private String portalUrl;

    // Shop URL
    private String shopUrl;

    // Show URL
    private String showUrl;

    // Game URL
    private String gameUrl;

    // Home URL
    private String homeUrl;

    // Beta URL
    private String betaUrl;

    // 主服务器当前索引
    private int primaryIndex = -1;

    // 备服务器当前索引
    private int secondaryIndex = -1;

    // 备用服务器当前索引
    private int backupIndex = -1;

    private Random random = new Random();

    public ServerConfig() {
        this.primaryServers = new Vector();
        this.secondaryServers = new Vector();
        this.backupServers = new Vector();
        this.portalUrl = "";
        this.shopUrl = "";
        this.showUrl = "";
        this.gameUrl = "";
        this.homeUrl = "";
        this.betaUrl = "";
        this.configId = 0;
        this.configKey = 8;
    }

    /**
     * The count is ignored; this only empties the three pools, which parseServerData and readFrom
     * do before refilling. URLs are untouched.
     */
    public final void setItemCount(byte count) {
        this.primaryServers.removeAllElements();
        this.secondaryServers.removeAllElements();
        this.backupServers.removeAllElements();
    }

    /**
     * 加载默认服务器列表
     */
    private void loadDefaultServers(byte listType) {
        // The settings IM-Server, Room-Server and Relay-Server take the place of a built-in list.
        String server;
        // A configured setting replaces the pool with that one address; built-in entries are used
        // only when no setting exists.
        if (listType >= TYPE_Primary && listType <= TYPE_Backup
                && (server = ConfigSystem.getSetting(SERVER_SETTINGS[listType - 1], null)) != null) {
            this.getServerList(listType).removeAllElements();
            this.getServerList(listType).addElement(server);
            return;
        }
        switch (listType) {
            case TYPE_Primary:
                this.primaryServers.removeAllElements();
                this.primaryServers.addElement("socket://203.0.113.1:13001");
                this.primaryServers.addElement("socket://203.0.113.2:14000");
                this.primaryServers.addElement("socket://203.0.113.3:14000");
                return;
            case TYPE_Secondary:
                this.secondaryServers.removeAllElements();
                this.secondaryServers.addElement("socket://203.0.113.4:13001");
                return;
            case TYPE_Backup:
                this.backupServers.removeAllElements();
                this.backupServers.addElement("socket://203.0.113.5:14000");
                return;
            default:
                return;
        }
    }

    /**
     * 随机选择服务器
     */
    public final String pickServer(byte listType) {
        String selected = null;

        Vector serverList = this.getServerList(listType);
        if (serverList != null && serverList.size() > 0) {
            // A pool of 3 gives index 0, 1 or 2. Removing the address means later calls skip it
            // until the pool is refilled.
            int index = this.random.nextInt(serverList.size());
            selected = (String) serverList.elementAt(index);
            serverList.removeElementAt(index);
            this.setIndex(listType, index);
        }

        // An empty or unknown pool returns null, after Registry.load is called with this config
        // and the index is reset to -1.
        if (selected == null) {
            Registry.load(this);
            this.setIndex(listType, -1);
        }

        return selected;
    }

    /**
     * 按上次的索引取下一个服务器，索引无效时随机选择；列表为空时先重新载入默认列表
     */
    public final String nextServer(byte listType) {
        // The stored index is where the last address was removed, so it now points at the next
        // entry. Example: [a, b, c] with index 1 returns b and leaves [a, c]; the next call
        // returns c.
        String selected = null;
        int index = this.getIndex(listType);
        Vector serverList = this.getServerList(listType);

        if (serverList != null && serverList.size() == 0) {
            this.loadDefaultServers(listType);
        }

        // Both -1 and an index past the end fall back to a random pick.
        if (index == -1 || index >= serverList.size()) {
            index = this.random.nextInt(serverList.size());
        }

        selected = (String) serverList.elementAt(index);
        serverList.removeElementAt(index);
        this.setIndex(listType, index);

        return selected;
    }

    /**
     * Returns null outside types 1 to 3; parseServerData uses this to tell pool types from URL
     * types.
     */
    private Vector getServerList(byte listType) {
        switch (listType) {
            case TYPE_Primary:
                return this.primaryServers;
            case TYPE_Secondary:
                return this.secondaryServers;
            case TYPE_Backup:
                return this.backupServers;
            default:
                return null;
        }
    }

    /**
     * Returns null for types that are not URLs, which parseServerData uses to classify each type
     * byte.
     */
    public final String getUrl(byte urlType) {
        switch (urlType) {
            case TYPE_Portal:
                return this.portalUrl;
            case TYPE_Shop:
                return this.shopUrl;
            case TYPE_Show:
                return this.showUrl;
            case TYPE_Game:
                return this.gameUrl;
            case TYPE_Home:
                return this.homeUrl;
            case TYPE_Beta:
                return this.betaUrl;
            default:
                return null;
        }
    }

    private void setUrl(String url, byte urlType) {
        switch (urlType) {
            case TYPE_Portal:
                this.portalUrl = url;
                return;
            case TYPE_Shop:
                this.shopUrl = url;
                return;
            case TYPE_Show:
                this.showUrl = url;
                return;
            case TYPE_Game:
                this.gameUrl = url;
                return;
            case TYPE_Home:
                this.homeUrl = url;
                return;
            case TYPE_Beta:
                this.betaUrl = url;
                return;
            default:
                return;
        }
    }

    /**
     * readFrom uses this; it sets the same fields as setUrl.
     */
    private void restoreUrl(String url, byte urlType) {
        switch (urlType) {
            case TYPE_Portal:
                this.portalUrl = url;
                return;
            case TYPE_Shop:
                this.shopUrl = url;
                return;
            case TYPE_Show:
                this.showUrl = url;
                return;
            case TYPE_Game:
                this.gameUrl = url;
                return;
            case TYPE_Home:
                this.homeUrl = url;
                return;
            case TYPE_Beta:
                this.betaUrl = url;
                return;
            default:
                return;
        }
    }

    /**
     * Returns -1 for an unknown type or when no position is recorded.
     */
    private int getIndex(byte listType) {
        switch (listType) {
            case TYPE_Primary:
                return this.primaryIndex;
            case TYPE_Secondary:
                return this.secondaryIndex;
            case TYPE_Backup:
                return this.backupIndex;
            default:
                return -1;
        }
    }

    private void setIndex(byte listType, int index) {
        switch (listType) {
            case TYPE_Primary:
                this.primaryIndex = index;
                return;
            case TYPE_Secondary:
                this.secondaryIndex = index;
                return;
            case TYPE_Backup:
                this.backupIndex = index;
                return;
            default:
                return;
        }
    }

    /**
     * 解析二进制配置数据
     */
    public final void parseServerData(byte[] data) {
        int offset = 0;

        this.configId = ByteUtils.readInt(data, offset);
        offset += 4;

        this.itemCount = data[offset];
        offset += 1;

        // The pools are cleared first, so any pool missing from the data ends up empty.
        this.setItemCount(this.itemCount);

        for (int i = 0; i < this.itemCount; ++i) {
            byte type = data[offset];
            offset += 1;

            byte count = data[offset];
            offset += 1;

            Vector serverList = this.getServerList(type);
            String url = this.getUrl(type);

            // An unknown type stops parsing before Registry.save, leaving earlier entries in
            // memory but unsaved.
            if (serverList == null && url == null) {
                new StringBuffer("Server Type wrong: type = ").append(type).toString();
                return;
            }

            if (serverList != null) {
                for (int j = 0; j < count; ++j) {
                    short ipLen = ByteUtils.readShort(data, offset);
                    offset += 2;

                    String ip = ByteUtils.readUtfString(data, offset, ipLen);
                    offset += ipLen;

                    long port = ByteUtils.readInt(data, offset);
                    offset += 4;

                    StringBuffer sb = new StringBuffer("socket://");
                    sb.append(ip);
                    sb.append(':');
                    serverList.addElement(sb.append(port).toString());

                    serverList.lastElement();
                }
            }

            if (url != null) {
                // A URL item whose count is not 1 also stops parsing without saving.
                if (count != 1) {
                    new StringBuffer("Server num wrong: type = ").append(type).append("num = ").append(count).toString();
                    return;
                }

                short urlLen = ByteUtils.readShort(data, offset);
                offset += 2;

                String newUrl = ByteUtils.readUtfString(data, offset, urlLen);
                offset += urlLen;

                // 跳过URL后的4字节
                offset += 4;

                this.setUrl(newUrl, type);
            }
        }

        // Only a record parsed to the end is saved.
        Registry.save(this);
    }

    /**
     * Writes the id as a long and the count byte. Then, in LIST_TYPES order, each pool's type
     * byte, an int size and each address by writeUTF, then each URL type with its string. readFrom
     * reads in this same order.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(this.configId);
        out.writeByte(this.itemCount);

        for (int i = 0; i < LIST_TYPES.length; ++i) {
            byte type = LIST_TYPES[i];
            Vector serverList = this.getServerList(type);
            out.writeByte(type);

            out.writeInt(serverList.size());

            for (int j = 0; j < serverList.size(); ++j) {
                out.writeUTF((String) serverList.elementAt(j));
            }
        }

        for (int i = 0; i < URL_TYPES.length; ++i) {
            byte type = URL_TYPES[i];
            String url = this.getUrl(type);
            out.writeByte(type);
            out.writeUTF(url);
        }
    }

    /**
     * Expects the writeTo layout. The type bytes read choose which pool or URL each section fills,
     * and emptying the pools first makes stored entries replace the old ones.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        this.configId = in.readLong();
        this.itemCount = in.readByte();
        this.setItemCount(this.itemCount);

        for (int i = 0; i < LIST_TYPES.length; ++i) {
            byte type = in.readByte();
            Vector serverList = this.getServerList(type);

            int count = in.readInt();

            for (int j = 0; j < count; ++j) {
                serverList.addElement(in.readUTF());
            }
        }

        for (int i = 0; i < URL_TYPES.length; ++i) {
            byte type = in.readByte();
            String url = in.readUTF();
            this.restoreUrl(url, type);
        }
    }

    /**
     * 加载默认服务器配置
     */
    public final void load() {
        // Fills the pools from settings or built-ins and sets all six URLs to fixed defaults; the
        // indexes are left unchanged.
        this.loadDefaultServers(TYPE_Primary);
        this.loadDefaultServers(TYPE_Secondary);
        this.loadDefaultServers(TYPE_Backup);

        this.portalUrl = "http://wap.example/forward.jsp?from=app_kjava_240320_2007&bid=39";
        this.shopUrl = "http://wap.example/forward.jsp?from=app_kjava_240320_2007_2&bid=43";
        this.showUrl = "http://avatar.example/";
        this.gameUrl = "http://wap.example/forward.jsp?from=app_kjava_240320_2007_2&bid=42";
        this.homeUrl = "http://wap.example/forward.jsp?from=app_kjava_240320_2007&bid=40";
        this.betaUrl = "http://wap.example/forward.jsp?from=app_2007beta2_240320&bid=101";
    }
}
