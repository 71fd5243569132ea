package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Picture, voice and video transfers as the chat screens see them: one slot per transfer, keyed by
 * the transfer's fileId, which the chat message carries in its count. The relay channels report
 * through sendFileMsg and update. A nonzero "block voice/pictures" setting turns receiving off.
 */
public final class ChannelHandler {
    public Hashtable slots = new Hashtable();
    public Hashtable records = new Hashtable();

    public ChannelHandler(short blockMedia) {
        CommEngine.setEnabled(blockMedia == 0);
    }

    private ImResult getSlot(int fileId) {
        return (ImResult)slots.get(new Integer(fileId));
    }

    public final byte[] getPictureData(int fileId) {
        ImResult slot = getSlot(fileId);
        return slot == null ? null : slot.fileData;
    }

    /**
     * The file size in bytes.
     */
    public final long getTimestamp(int fileId) {
        ImResult slot = getSlot(fileId);
        return slot == null ? 0L : slot.fileLength;
    }

    /**
     * The message type: 0 file, 1 voice, 2 video, 3 picture; -1 for no slot.
     */
    public final int getSize(int fileId) {
        ImResult slot = getSlot(fileId);
        return slot == null ? -1 : slot.type;
    }

    /**
     * The last ack code of the transfer; -1 for no slot.
     */
    public final int getFlags(int fileId) {
        ImResult slot = getSlot(fileId);
        return slot == null ? -1 : slot.stage;
    }

    /**
     * Percent done.
     */
    public final long getCount(int fileId) {
        ImResult slot = getSlot(fileId);
        if (slot == null || slot.fileLength <= 0L) {
            return 0L;
        }
        long done = slot.flag == 0 ? slot.bytesSent : slot.bytesReceived;
        return done * 100L / slot.fileLength;
    }

    public final MessageRecord uploadPicture(Friend friend, int type, String fileName, byte[] data) {
        ImResult slot = MainController2.relayManager.getImResult(friend.uin, type, fileName, data);
        if (slot == null) {
            return null;
        }
        Integer key = new Integer(slot.fileId);
        slots.put(key, slot);
        MessageRecord record = new MessageRecord(0, slot.uin, friend.uin, slot.fileId);
        records.put(key, record);
        friend.addMessage(record);
        ContactManager.addToHistory(friend);
        return record;
    }

    public final MessageRecord resolvePicture(MessageRecord record) {
        return (MessageRecord)records.get(new Integer(record.count));
    }

    /**
     * Drops the slots of finished transfers.
     */
    public final void refreshPictures() {
        Enumeration keys = slots.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (!isActive(((ImResult)slots.get(key)).stage)) {
                slots.remove(key);
                records.remove(key);
            }
        }
    }

    public final void reset() {
        slots.clear();
        records.clear();
    }

    /**
     * Cancels the transfers still running, then forgets every slot.
     */
    public final void close() {
        Enumeration keys = slots.keys();
        while (keys.hasMoreElements()) {
            ImResult slot = (ImResult)slots.get(keys.nextElement());
            if (isActive(slot.stage)) {
                cancelPicture(slot.fileId);
            }
        }
        reset();
    }

    private static boolean isActive(int stage) {
        switch (stage) {
        case 0:
        case 2:
        case 3:
        case 28:
        case 29:
        case 30:
            return true;
        }
        return false;
    }

    public static void cancelPicture(int fileId) {
        MainController2.relayManager.notifyImError(fileId);
    }

    /**
     * Refuses an offered transfer.
     */
    public static void releasePicture(int fileId) {
        MainController2.relayManager.notifyImStatus(false, fileId);
    }

    /**
     * Accepts an offered transfer.
     */
    public static void clearPicture(int fileId) {
        MainController2.relayManager.notifyImStatus(true, fileId);
    }

    /**
     * The fileId of the transfer with this peer, or -1.
     */
    public static int getLevel(long uin) {
        return MainController2.relayManager.getImValue(uin);
    }

    /**
     * A channel reports a new ack code. A finished video frame goes to the screen, and the end of
     * a video chat is reported as its fileId.
     */
    public final void sendFileMsg(ImResult result) {
        update(result);
        if (result.type != 2 || getSlot(result.fileId) == null) {
            return;
        }
        if (result.stage == 31) {
            MainController2.uiCallback.onData(result.fileId, result.fileData);
        } else if (!isActive(result.stage)) {
            MainController2.uiCallback.onError(result.fileId);
        }
    }

    /**
     * A transfer offered by a peer gets its slot and its line in the chat when first seen.
     */
    public final void update(ImResult result) {
        Integer key = new Integer(result.fileId);
        if (result.flag != 1 || slots.get(key) != null) {
            return;
        }
        slots.put(key, result);
        Friend friend = MainController2.getOrCreateMember(result.lastTime);
        if (friend == null) {
            return;
        }
        MessageRecord record = new MessageRecord(0, result.lastTime, result.uin, result.fileId);
        records.put(key, record);
        friend.addMessage(record);
        ContactManager.addToHistory(friend);
        if (!MainController2.uiCallback.tryAssign(friend, record)) {
            friend.setActive(true);
        }
    }
}
