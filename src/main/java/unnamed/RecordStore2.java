package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The stored state of the last account, kept through Registry under the key "qquser.0": number,
 * password when saved, login flags, own status and profile, the buddy list with its 16 buddy
 * groups, the group list and the other contact lists. The system messages are kept beside it as
 * the RecordBatch "qquser.10000".
 */
public final class RecordStore2 implements Storable {
    public String storeName = "qquser";
    private long uin = 0L;
    private String password = "";
    private boolean saveFlag = false;
    private boolean maskFlag = false;
    private boolean groupFlags = false;
    private short serverType = 10;
    private boolean listFinished = false;
    private boolean loggedInOnce = false;
    private ContactSnapshot self = new ContactSnapshot(null, null);
    private String[] groupNames = new String[16];
    private int[] groupCounts = new int[16];
    private Vector friendList = new Vector();
    private Vector blackList = new Vector();
    private Vector tempList = new Vector();
    private Vector historyList = new Vector();
    private Vector groups = new Vector();

    /** Groups whose info (head) or member names were loaded in this session. */
    private static Vector freshGroups = new Vector();
    /**
     * Both lists last for the session only and are never stored.
     */
    private static Vector completeGroups = new Vector();

    public RecordStore2() {
        // Lists are emptied first, so the state stays empty unless a stored record is read.
        clearLists();
        Registry.load(this);
        RecordBatch batch = new RecordBatch(this, 10000L);
        // The system messages are replaced only when their batch loads; otherwise the list stays
        // as it is.
        if (Registry.load(batch)) {
            Vector messages = RecentFaceList.getSystemMessages();
            messages.removeAllElements();
            Vector stored = RecordBatch.getOverflowList(batch);
            for (int i = 0; i < stored.size(); i++) {
                messages.addElement(stored.elementAt(i));
            }
        }
    }

    private void clearLists() {
        for (int i = 0; i < 16; i++) {
            this.groupNames[i] = "";
            this.groupCounts[i] = 0;
        }
        this.friendList.removeAllElements();
        this.blackList.removeAllElements();
        this.tempList.removeAllElements();
        this.historyList.removeAllElements();
        this.groups.removeAllElements();
        this.listFinished = false;
        this.loggedInOnce = false;
    }

    public final String getKey() {
        return new StringBuffer(this.storeName).append(".0").toString();
    }

    /**
     * Field order here and in readFrom must match exactly; the buddy group counts and the black,
     * temp and history lists are not written.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(this.uin);
        // Without the save flag an empty password is stored.
        out.writeUTF(this.saveFlag ? this.password : "");
        out.writeBoolean(this.saveFlag);
        out.writeBoolean(this.maskFlag);
        out.writeBoolean(this.groupFlags);
        out.writeShort(this.serverType);
        out.writeBoolean(this.listFinished);
        out.writeBoolean(this.loggedInOnce);
        writeText(out, this.self.nickname);
        out.writeShort(this.self.level);
        for (int i = 0; i < 16; i++) {
            writeText(out, this.groupNames[i]);
        }
        // Count first, so readFrom knows how many buddies follow.
        out.writeInt(this.friendList.size());
        for (int i = 0; i < this.friendList.size(); i++) {
            Friend f = (Friend) this.friendList.elementAt(i);
            out.writeLong(f.uin);
            out.writeByte(f.groupIndex);
            out.writeShort(f.level);
            writeText(out, f.nickname);
            writeText(out, f.signature);
            writeText(out, f.province);
            out.writeInt(f.infoVersion);
            out.writeLong(f.infoTime);
        }
        out.writeInt(this.groups.size());
        for (int i = 0; i < this.groups.size(); i++) {
            // Only each group's number and its choice to receive messages are stored.
            out.writeLong(((ChatUser) this.groups.elementAt(i)).uid);
            out.writeByte(((ChatUser) this.groups.elementAt(i)).status);
        }
    }

    /** Texts from the server may be missing; they are stored as empty. */
    private static void writeText(DataOutputStream out, String text) throws IOException {
        // Null becomes "", so fields read back are never null.
        out.writeUTF(text == null ? "" : text);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // Reading appends to the lists, so they are emptied first.
        clearLists();
        this.uin = in.readLong();
        this.password = in.readUTF();
        this.saveFlag = in.readBoolean();
        this.maskFlag = in.readBoolean();
        this.groupFlags = in.readBoolean();
        this.serverType = in.readShort();
        this.listFinished = in.readBoolean();
        this.loggedInOnce = in.readBoolean();
        this.self.uin = this.uin;
        this.self.nickname = in.readUTF();
        this.self.level = in.readShort();
        for (int i = 0; i < 16; i++) {
            this.groupNames[i] = in.readUTF();
        }
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            Friend f = new Friend(in.readLong(), (short) 1);
            f.groupIndex = in.readByte();
            f.level = in.readShort();
            f.nickname = in.readUTF();
            f.signature = in.readUTF();
            f.province = in.readUTF();
            f.infoVersion = in.readInt();
            f.infoTime = in.readLong();
            // Each buddy's messages come from its own batch, when one is stored.
            RecordBatch history = new RecordBatch(this, f.uin);
            if (Registry.load(history)) {
                f.entries = RecordBatch.getOverflowList(history);
            }
            // A duplicate buddy is dropped and not counted; a group index outside 0 to 15 is kept
            // but not counted.
            if (ListSearch.addIfAbsent(this.friendList, f) && f.groupIndex >= 0 && f.groupIndex < 16) {
                this.groupCounts[f.groupIndex]++;
            }
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            // Groups are added without a duplicate check.
            ChatUser group = new ChatUser(in.readLong());
            group.status = in.readByte();
            this.groups.addElement(group);
        }
    }

    public final void save() {
        Registry.save(this);
    }

    // --- account ---

    /** A new number drops the lists of the previous one. */
    public final void setCredentials(long uin, String password, boolean saveFlag) {
        // Only a change of number drops the lists; the system messages are emptied in the store as
        // well.
        if (uin != this.uin) {
            clearLists();
            RecentFaceList.getSystemMessages().removeAllElements();
            saveMessages();
        }
        this.uin = uin;
        this.self.uin = uin;
        this.password = password;
        this.saveFlag = saveFlag;
        // Every setter here saves at once.
        save();
    }

    public final long getUin() {
        return this.uin;
    }

    public final String getPassword() {
        return this.password;
    }

    public final boolean getSaveFlag() {
        return this.saveFlag;
    }

    public final String getAccountName() {
        return this.self.nickname;
    }

    public final ContactSnapshot getCurrentContact() {
        return this.self;
    }

    /** Own status: 10 online, 20 offline, 30 away, 40 invisible. */
    public final short getServerType() {
        return this.serverType;
    }

    public final void setServerType(short status) {
        this.serverType = status;
        save();
    }

    /** Set when group messages are not received. */
    public final boolean getMaskFlag() {
        return this.maskFlag;
    }

    public final void setMaskFlag(boolean flag) {
        this.maskFlag = flag;
        save();
    }

    public final void setGroupFlags(boolean flag) {
        this.groupFlags = flag;
        save();
    }

    // --- lists ---

    public final Vector getFriendList() {
        return this.friendList;
    }

    public final Vector getBlackList() {
        return this.blackList;
    }

    public final Vector getTempList() {
        return this.tempList;
    }

    public final Vector getHistoryList() {
        return this.historyList;
    }

    public final Vector getGroups() {
        return this.groups;
    }

    public final String[] getGroupNames() {
        return this.groupNames;
    }

    public final int[] getGroupCounts() {
        return this.groupCounts;
    }

    public final boolean hasFriends() {
        return this.friendList.size() > 0;
    }

    /** The buddy and group lists of the last login are complete in the store. */
    public final boolean isListFinished() {
        return this.listFinished;
    }

    public final void setListFinished(boolean finished) {
        // Unlike markListFinished, this does not save.
        this.listFinished = finished;
    }

    public final void markListFinished() {
        this.listFinished = true;
        save();
    }

    /** The names and faces of the buddies were fetched once, so only updates are asked for. */
    public final boolean isLoggedInOnce() {
        return this.loggedInOnce;
    }

    public final void refreshGroups() {
        save();
    }

    public final void onSyncStarted() {
        this.loggedInOnce = true;
        save();
    }

    public final void onPresenceLoaded() {
        save();
    }

    public final void onSignaturesLoaded() {
        save();
    }

    public final void onRecentSyncDone() {
        save();
    }

    /** Reloads the lists stored for the account, as they were at the last save. */
    public final void refreshListState() {
        // Memory is overwritten by what was last saved; changes not yet saved are lost.
        Registry.load(this);
    }

    public final void stop() {
        save();
    }

    /**
     * Drops the lists from memory at logout. The next save (the login stores the number first)
     * writes them empty, so the next login fetches them and the names from the server again. The
     * groups stay, each with its own choice to receive messages.
     */
    public final void clear() {
        // Nothing is saved here; the group names and the groups stay.
        this.listFinished = false;
        this.loggedInOnce = false;
        this.friendList.removeAllElements();
        this.blackList.removeAllElements();
        this.tempList.removeAllElements();
        this.historyList.removeAllElements();
        for (int i = 0; i < 16; i++) {
            this.groupCounts[i] = 0;
        }
    }

    /** Clears the stored lists and history of the account; the number and password stay. */
    public final void resetAll() {
        // The number, password and flags stay; lists, group names and system messages are emptied
        // and stored.
        clearLists();
        RecentFaceList.getSystemMessages().removeAllElements();
        saveMessages();
        save();
    }

    public final void clearRoomState() {
        RecentFaceList.getSystemMessages().removeAllElements();
        saveMessages();
    }

    /** The messages of a friend, kept as the RecordBatch "qquser.<number>". */
    public final void saveHistory(Friend friend) {
        RecordBatch batch = new RecordBatch(this, friend.uin);
        // The key is storeName with the buddy's number.
        RecordBatch.setOverflowList(batch, friend.entries);
        Registry.save(batch);
    }

    public final void saveMessages() {
        // Id 10000 matches the system entry of RecentFaceList.
        RecordBatch batch = new RecordBatch(this, 10000L);
        RecordBatch.setOverflowList(batch, RecentFaceList.getSystemMessages());
        Registry.save(batch);
    }

    // --- groups of this session ---

    public static void reset() {
        // Empties both session sets, so every group counts as not loaded.
        freshGroups.removeAllElements();
        completeGroups.removeAllElements();
    }

    public static boolean isHeadFresh(ChatUser group) {
        // Membership uses Vector.indexOf, so ChatUser's equals decides.
        return freshGroups.indexOf(group) >= 0;
    }

    public static boolean isComplete(ChatUser group) {
        return completeGroups.indexOf(group) >= 0;
    }

    public static void updateGroup(ChatUser group) {
        // Added once; repeated calls keep a single element.
        if (freshGroups.indexOf(group) < 0) {
            freshGroups.addElement(group);
        }
    }

    public static void markNamesLoaded(ChatUser group) {
        if (completeGroups.indexOf(group) < 0) {
            completeGroups.addElement(group);
        }
    }
}
