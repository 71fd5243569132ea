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

    /**
     * Receiving is on only when blockMedia is 0. Any other value turns it off.
     */
    public ChannelHandler(short blockMedia) {
        CommEngine.setEnabled(blockMedia == 0);
    }

    private ImResult getSlot(int fileId) {
        // Keys are boxed fileIds. Hashtable compares keys with equals, so a fresh Integer finds
        // the slot.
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
        // flag 0 is a transfer this side sends, so bytesSent counts. Otherwise bytesReceived
        // counts. For example, 30000 of 120000 bytes gives 25. The sum is done in long, so done *
        // 100 cannot overflow an int.
        long done = slot.flag == 0 ? slot.bytesSent : slot.bytesReceived;
        return done * 100L / slot.fileLength;
    }

    public final MessageRecord uploadPicture(Friend friend, int type, String fileName, byte[] data) {
        ImResult slot = MainController2.relayManager.getImResult(friend.uin, type, fileName, data);
        // With no slot from the relay manager, nothing is stored and no chat line is added.
        if (slot == null) {
            return null;
        }
        Integer key = new Integer(slot.fileId);
        slots.put(key, slot);
        // The record's count holds the fileId, and resolvePicture reads it back from there.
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
                // The record goes with the slot. A later resolvePicture for that line then gives
                // null.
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
        // Running transfers are cancelled before reset, because reset forgets their fileIds.
        Enumeration keys = slots.keys();
        while (keys.hasMoreElements()) {
            ImResult slot = (ImResult)slots.get(keys.nextElement());
            if (isActive(slot.stage)) {
                cancelPicture(slot.fileId);
            }
        }
        reset();
    }

    /**
     * Stages 0, 2, 3, 28, 29 and 30 count as running. Every other stage counts as finished.
     */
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
        // update runs first, so a newly offered transfer already has its record when the code is
        // set below.
        update(result);
        Integer key = new Integer(result.fileId);
        MessageRecord record = (MessageRecord)records.get(key);
        // priority is written only while it is 0. resultCode gives 0 while a transfer runs, so the
        // first finishing code sticks.
        if (record != null && record.priority == 0) {
            record.priority = resultCode(result);
            // An offer refused on arrival (busy, blocked, plain file, too large) is closed as
            // cancelled next; its line keeps the reason, read from the record once the slot goes.
            if (result.flag == 1 && result.stage >= 20 && result.stage <= 23) {
                slots.remove(key);
            }
        }
        // Only video transfers that still have a slot go on to the screen callbacks.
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
     * The code a finished transfer leaves in its chat line's record (the priority, which
     * ChatScreen shows once no slot is left); 0 while it runs. Video codes are 100 lower.
     */
    private static int resultCode(ImResult result) {
        int code = 0;
        if (result.flag == 0) {
            switch (result.stage) {
            case 1: code = -4; break;
            case 4: code = -5; break;
            case 5: code = -6; break;
            case 7: code = -7; break;
            case 8: code = -8; break;
            case 6: code = result.type == 3 ? -9 : result.type == 1 ? -10 : -11; break;
            }
        } else {
            switch (result.stage) {
            case 20: code = -65; break;
            case 21: code = -64; break;
            case 22: code = -62; break;
            case 23: code = -63; break;
            case 24: code = -54; break;
            case 25: code = -57; break;
            case 26: code = -55; break;
            case 27: code = -56; break;
            case 31: code = result.type == 3 ? -59 : result.type == 1 ? -60 : result.type == 0 ? -61 : 0; break;
            }
        }
        // Example: video (type 2) at receiving stage 24 gives -54 - 100 = -154. Code 0 is never
        // shifted.
        return code != 0 && result.type == 2 ? code - 100 : code;
    }

    /**
     * A transfer offered by a peer gets its slot and its line in the chat when first seen.
     */
    public final void update(ImResult result) {
        Integer key = new Integer(result.fileId);
        // Only incoming offers (flag 1) are handled, and each fileId only once, as long as its
        // record exists.
        if (result.flag != 1 || records.get(key) != null) {
            return;
        }
        // The slot is stored before the friend look-up. If no friend is found, no record is made,
        // so a later report of the same fileId tries again.
        slots.put(key, result);
        Friend friend = MainController2.getOrCreateMember(result.lastTime);
        if (friend == null) {
            return;
        }
        MessageRecord record = new MessageRecord(0, result.lastTime, result.uin, result.fileId);
        records.put(key, record);
        friend.addMessage(record);
        ContactManager.addToHistory(friend);
        // If no open chat screen takes the line, the friend is marked as having a pending message.
        if (!MainController2.uiCallback.tryAssign(friend, record)) {
            friend.setActive(true);
        }
    }
}
