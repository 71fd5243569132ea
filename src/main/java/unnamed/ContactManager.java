/*
 * Keeps the client's contact lists and drives their periodic sync with the server. Friend, black,
 * history and temp lists live in MainController2.userState, while this class owns the pending,
 * stranger, sorted visible and entry lists and keeps the visible list ordered with one shared
 * comparator. Once resume() clears suspended, tick() advances six timer counters that send queries
 * through relayManager with this object as the listener. onResult() routes each reply by cmd into
 * the update methods, which switch their own timer off when a reply marks the last page. start()
 * switches the timers on and reset() clears the cursors and switches four of them off.
 */
package unnamed;

import java.util.Vector;

public final class ContactManager implements ResultListener {

    /**
     * Friends added by promoteContact, capped at 20, with status 10 and kind 2; addContact and
     * extractContact remove entries from here.
     */
    public Vector pendingList;
    /**
     * Replaced as a whole on a 0x6F reply; findContact searches it after the friend and pending
     * lists.
     */
    public Vector strangerList;
    /**
     * Kept sorted by listComparator; every lookup here must use indexOfSorted with that same
     * comparator, or removals miss.
     */
    private Vector visibleList;
    /**
     * Rebuilt by reloadEntries, which always appends systemEntry last.
     */
    public Vector entries;

    /**
     * Shared by every sorted insert and lookup on visibleList, so the sort key must not change
     * while a contact sits in that list.
     */
    private static SortComparator listComparator = new SortComparator();
    /**
     * Replaced with a new object on every reloadEntries call, so references taken before a reload
     * no longer point into entries.
     */
    public static RecentFaceList systemEntry = new RecentFaceList(10000L, "\u7CFB\u7EDF\u6D88\u606F");

    // Sync management
    private boolean suspended = true;

    /**
     * Each sync timer has a paused flag and a tick counter; tick() fires the timer's action when
     * the counter reaches its threshold.
     */
    private boolean groupSyncPaused = true;
    private int groupSyncTicks = 0;
    /**
     * Only ever reset to 0 and sent by resetSyncCursor.
     */
    private long syncCursor = 0;
    /**
     * Holds arrays in pairs, ids then statuses, added on a 0x71 reply and read two at a time by
     * flushPendingSyncs, so its size must stay even.
     */
    private Vector pendingSyncs = new Vector();

    private boolean contactSyncPaused = true;
    private int contactSyncTicks = 0;
    /**
     * Paging position for 0x69 replies: a reply whose totalCount is between 0 and this value is
     * dropped as stale, and a negative one ends paging.
     */
    private short nextUin = 0;

    private boolean recentSyncPaused = true;
    private int recentSyncTicks = 0;
    /**
     * Friend-list index where the next batch of 10 in syncRecentBatch begins.
     */
    private int recentSyncOffset = 0;

    private boolean statusSyncPaused = true;
    private int statusSyncTicks = 0;
    /**
     * A byte, so after 127 increments it wraps to -128.
     */
    private byte statusCursor = 0;

    private boolean presenceSyncPaused = true;
    private int presenceSyncTicks = 0;
    /**
     * Paging position for 0x72 replies, checked the same way as nextUin.
     */
    private short presenceCursor = 0;

    private boolean keepAlivePaused = true;
    private int keepAliveTicks = 0;

    public ContactManager() {
        this.pendingList = new Vector();
        this.strangerList = new Vector();
        this.visibleList = new Vector();
        this.entries = new Vector();
        new Vector();
    }

    // --- Entries ---

    public final void reloadEntries() {
        // Builds one entry per ChannelData level only when messageSink is set, then adds
        // systemEntry; for example, 3 levels give 4 entries, and no sink gives just systemEntry.
        this.entries.removeAllElements();
        systemEntry = new RecentFaceList(10000L, "\u7CFB\u7EDF\u6D88\u606F");
        if (MainController2.messageSink != null) {
            int count = ChannelData.getLevelCount();
            RecentFaceList entry = null;
            for (int i = 0; i < count; i++) {
                entry = new RecentFaceList(ChannelData.getLong(i), ChannelData.getStringAt(i),
                        ChannelData.getShortAt(i), i);
                this.entries.addElement(entry);
            }
        }
        this.entries.addElement(systemEntry);
        if (MainController2.uiCallback != null) {
            MainController2.uiCallback.onStart();
        }
    }

    // --- Sorted contact list ---

    public final void rebuildVisibleList() {
        // Inserting each friend through insertSorted yields a list ordered by listComparator
        // whatever order the friend list has.
        Vector source = MainController2.userState.getFriendList();
        this.visibleList.removeAllElements();
        Friend contact = null;
        for (int i = 0; i < source.size(); i++) {
            contact = (Friend) source.elementAt(i);
            ListSearch.insertSorted(this.visibleList, contact, listComparator);
        }
        MainController2.uiCallback.onIdle();
    }

    private void removeFromVisible(Friend contact) {
        int idx = 0;
        // The UI refresh below runs whether or not the contact was found.
        idx = ListSearch.indexOfSorted(this.visibleList, contact, listComparator);
        if (idx >= 0) {
            this.visibleList.removeElementAt(idx);
        }
        MainController2.uiCallback.onIdle();
    }

    // --- Add contact ---

    public final void addContact(long uin) {
        // This probe record, status 10 and kind 1, is what gets added unless a complete pending
        // record replaces it.
        Friend contact = new Friend(uin, (short) 10, (short) 1);
        int idx = 0;
        idx = ListSearch.indexOf(MainController2.userState.getFriendList(), contact);
        // Already a friend, so no list changes and no server queries.
        if (idx >= 0) {
            return;
        }

        idx = ListSearch.indexOf(this.pendingList, contact);
        if (idx >= 0) {
            Friend existing = (Friend) this.pendingList.elementAt(idx);
            // A complete pending record is reused so its fetched data is kept; either way the
            // pending entry is removed.
            if (existing.isComplete()) {
                contact = existing;
                existing.status = 10;
                // contact is existing here, so this sets the pending record's kind.
                contact.kind = 1;
            }
            this.pendingList.removeElementAt(idx);
        }

        idx = ListSearch.indexOf(MainController2.userState.getBlackList(), contact);
        if (idx >= 0) {
            MainController2.userState.getBlackList().removeElementAt(idx);
        }

        // Adds the contact to the friend list only if absent, which notifies friendManager, then
        // inserts it into visibleList and asks the server for its data.
        deleteFromList(contact);
        MainController2.contactManager.addToVisible(contact);
        MainController2.contactManager.sendContactQuery(contact);
    }

    public final void sendContactQuery(Friend contact) {
        // Sends three requests; their replies come back through onResult.
        MainController2.relayManager.sendGetRichInfo(contact.uin, (short) 2, this);
        MainController2.relayManager.sendUinPairs(new long[] { contact.uin }, new long[] { contact.infoVersion }, this);
        MainController2.relayManager.sendByteShortLong((byte) 2, (short) 0, contact.uin, this);
    }

    // --- Remove contact ---

    public final void removeContact(Friend contact) {
        int idx = 0;
        // Uses findIndex rather than indexOf; only when the friend-list match is found is the
        // contact also taken out of visibleList and friendManager told.
        idx = ListSearch.findIndex(MainController2.userState.getFriendList(), contact);
        if (idx >= 0) {
            MainController2.userState.getFriendList().removeElementAt(idx);
            removeFromVisible(contact);
            MainController2.friendManager.onPacketRemoved(contact);
        }
    }

    public final Friend extractContact(Friend contact) {
        int idx = 0;
        Friend result = null;

        // Removes the contact from history, pending, black and temp lists, each hit firing its own
        // UI callback. The result is the pending record if present, else the history record, else
        // null; black and temp matches are removed but never returned.
        idx = ListSearch.indexOf(MainController2.userState.getHistoryList(), contact);
        if (idx >= 0) {
            result = (Friend) MainController2.userState.getHistoryList().elementAt(idx);
            MainController2.userState.getHistoryList().removeElementAt(idx);
            MainController2.uiCallback.onSync();
        }

        idx = ListSearch.indexOf(this.pendingList, contact);
        if (idx >= 0) {
            result = (Friend) this.pendingList.elementAt(idx);
            this.pendingList.removeElementAt(idx);
            MainController2.uiCallback.onCancel();
        }

        idx = ListSearch.indexOf(MainController2.userState.getBlackList(), contact);
        if (idx >= 0) {
            MainController2.userState.getBlackList().removeElementAt(idx);
            MainController2.uiCallback.onStop();
        }

        idx = ListSearch.indexOf(MainController2.userState.getTempList(), contact);
        if (idx >= 0) {
            MainController2.userState.getTempList().removeElementAt(idx);
        }

        return result;
    }

    // --- Visible list management ---

    private boolean addToVisible(Friend contact) {
        // The UI is refreshed only when insertSorted reports true.
        boolean added = ListSearch.insertSorted(this.visibleList, contact, listComparator);
        if (added) {
            MainController2.uiCallback.onIdle();
            return true;
        }
        return false;
    }

    public final Vector getVisibleList() {
        // A null or empty visibleList falls back to the friend list object itself, unsorted, so
        // changes made by the caller alter userState.
        if (this.visibleList != null && this.visibleList.size() != 0) {
            return this.visibleList;
        }
        return MainController2.userState.getFriendList();
    }

    public static SortComparator getComparator() {
        return listComparator;
    }

    // --- History ---

    public static void addToHistory(Record record) {
        // History holds at most 20; the UI is told only when the add succeeds.
        if (ListSearch.addWithLimit(MainController2.userState.getHistoryList(), record, 20)) {
            MainController2.uiCallback.onSync();
        }
    }

    // --- Blocked ---

    public static void addToBlocked(Record record) {
        // Adds to the temp list, capped at 20, with no UI callback.
        ListSearch.addWithLimit(MainController2.userState.getTempList(), record, 20);
    }

    public static boolean blockContact(Friend contact) {
        // The black list holds at most 10; only a successful add marks the contact status 20 and
        // kind 4.
        if (ListSearch.addWithLimit(MainController2.userState.getBlackList(), contact, 10)) {
            contact.status = 20;
            contact.kind = 4;
            MainController2.uiCallback.onStop();
            return true;
        }
        return false;
    }

    public static boolean deleteFromList(Friend contact) {
        // Adds only when the contact is absent from the friend list; friendManager is told only
        // then.
        if (ListSearch.addIfAbsent(MainController2.userState.getFriendList(), contact)) {
            MainController2.friendManager.onPacketAdded(contact);
            return true;
        }
        return false;
    }

    // --- Pending ---

    public final boolean promoteContact(Friend contact) {
        // Capped at 20; the status and kind are set only when the add succeeds.
        if (ListSearch.addWithLimit(this.pendingList, contact, 20)) {
            contact.status = 10;
            contact.kind = 2;
            MainController2.uiCallback.onCancel();
            return true;
        }
        return false;
    }

    // --- Lookup ---

    public final RecentFaceList findEntry(long uin) {
        RecentFaceList entry = null;
        // Linear scan in which the first id match wins; null when none matches.
        for (int i = 0; i < this.entries.size(); i++) {
            if (((RecentFaceList) this.entries.elementAt(i)).id == uin) {
                entry = (RecentFaceList) this.entries.elementAt(i);
                break;
            }
        }
        return entry;
    }

    public static Friend findContactById(long uin) {
        if (!MainController2.isValidUin(uin)) {
            return null;
        }

        int idx = 0;
        // Searches only the friend list, using a probe Friend(uin).
        idx = ListSearch.findIndex(MainController2.userState.getFriendList(), new Friend(uin));
        if (idx >= 0) {
            return (Friend) MainController2.userState.getFriendList().elementAt(idx);
        }
        return null;
    }

    public static Friend findOrCreateByName(long uin, String name) {
        Friend record = null;
        int idx = 0;

        // The probe's last value is 100 for a positive uin and 101 otherwise; it is only used to
        // search the temp list and is never added anywhere.
        if (uin > 0) {
            record = new Friend(uin, "", name, (short) 9, 100);
        } else {
            record = new Friend(uin, "", name, (short) 9, 101);
        }

        idx = ListSearch.indexOf(MainController2.userState.getTempList(), record);
        if (idx >= 0) {
            return (Friend) MainController2.userState.getTempList().elementAt(idx);
        }
        // With no match, a null, empty or blank name returns null at once.
        if (name == null || name.length() == 0 || name.trim().length() == 0) {
            return null;
        }
        idx = ListSearch.indexOf(MainController2.userState.getTempList(), record);
        if (idx >= 0) {
            return (Friend) MainController2.userState.getTempList().elementAt(idx);
        }
        return null;
    }

    public final Friend findContact(long uin) {
        if (!MainController2.isValidUin(uin)) {
            return null;
        }

        int idx = 0;
        Friend result = null;

        // Search order is friend list, pending, strangers, temp list; the first hit wins and null
        // means none.
        idx = ListSearch.findIndex(MainController2.userState.getFriendList(), new Friend(uin));
        if (idx >= 0) {
            return (Friend) MainController2.userState.getFriendList().elementAt(idx);
        }

        idx = ListSearch.indexOf(this.pendingList, new Friend(uin));
        if (idx >= 0) {
            result = (Friend) this.pendingList.elementAt(idx);
            return result;
        }

        idx = ListSearch.indexOf(this.strangerList, new Friend(uin));
        if (idx >= 0) {
            result = (Friend) this.strangerList.elementAt(idx);
            return result;
        }

        idx = ListSearch.indexOf(MainController2.userState.getTempList(), new Friend(uin));
        if (idx >= 0) {
            result = (Friend) MainController2.userState.getTempList().elementAt(idx);
            return result;
        }

        return null;
    }

    // --- Bulk updates ---

    public final boolean updateContactInfo(long[] uins, long[] timestamps, String[] names) {
        // On length mismatch nothing is changed; true is returned even if no uin matched.
        if (uins.length != timestamps.length) {
            return false;
        }
        if (uins.length != names.length) {
            return false;
        }

        int i = 0;
        Friend contact = null;
        for (i = 0; i < uins.length; i++) {
            contact = findContact(uins[i]);
            if (contact != null) {
                contact.province = names[i];
                // The int cast keeps only the low 32 bits of the timestamp.
                contact.infoVersion = (int) timestamps[i];
            }
        }
        return true;
    }

    /**
     * When no list holds the uin, a new Friend is returned but not added to any list.
     */
    public final Friend updateOrCreateContact(long uin, String name, short online) {
        Friend contact = findContact(uin);
        if (contact != null) {
            contact.level = online;
            contact.nickname = name;
        } else {
            contact = new Friend(uin, online, name);
        }
        return contact;
    }

    public final void updateStatuses(long[] uins, short[] statuses) {
        // Null, mismatched or empty arrays do nothing; only friend-list contacts are updated, and
        // visibleList is not re-sorted here.
        if (uins == null || statuses == null) {
            return;
        }
        if (uins.length != statuses.length || uins.length == 0) {
            return;
        }

        int i = 0;
        Friend contact = null;
        for (i = 0; i < uins.length; i++) {
            contact = findContactById(uins[i]);
            if (contact != null && contact.status != statuses[i]) {
                contact.status = statuses[i];
            }
        }
    }

    private void flushPendingSyncs() {
        // entries are stored as (uins, statuses) pairs
        int idx = 0;
        // Reads pairs: the element at idx is the uin array and the next is the status array; for
        // example, size 4 gives two updateStatuses calls.
        while (idx < this.pendingSyncs.size()) {
            updateStatuses((long[]) this.pendingSyncs.elementAt(idx++),
                    (short[]) this.pendingSyncs.elementAt(idx));
            idx++;
        }
        this.pendingSyncs.removeAllElements();
    }

    /**
     * Marking everyone 20 first means contacts absent from the queued replies do not keep an old
     * status; the re-sort runs last so it sees the final statuses.
     */
    private void resetAndSync() {
        markAllOffline();
        flushPendingSyncs();
        rebuildVisibleList();
    }

    // --- Single contact status ---

    public final Friend setContactStatus(long uin, short status) {
        int idx = 0;
        Friend contact = findContactById(uin);
        // The contact is taken out of visibleList before its status changes because the sorted
        // lookup needs the old key, then reinserted under the new one; friendManager is given the
        // old status.
        if (contact != null && contact.status != status) {
            if (this.visibleList != null) {
                idx = ListSearch.indexOfSorted(this.visibleList, contact, listComparator);
                if (idx >= 0) {
                    this.visibleList.removeElementAt(idx);
                }
            }
            MainController2.friendManager.onPacketChanged(contact.status, contact);
            contact.status = status;
            if (this.visibleList != null) {
                addToVisible(contact);
            }
        }
        return contact;
    }

    // --- Sync actions ---

    private void sendContactSync() {
        // Sends the current paging position; a 0x69 reply advances it.
        MainController2.relayManager.sendRichInfoQuery(this.nextUin, this);
    }

    private void resetSyncCursor() {
        this.syncCursor = 0;
        MainController2.relayManager.sendByteLong((byte) 2, this.syncCursor, this);
    }

    private void sendStatusSync() {
        MainController2.relayManager.sendByteQuery(this.statusCursor, this);
        // Post-increment so the next tick asks for the following cursor.
        this.statusCursor++;
    }

    private void sendPresenceSync() {
        MainController2.relayManager.sendByteShortLong((byte) 1, this.presenceCursor, 0L, this);
    }

    private void sendKeepAlive() {
        MainController2.relayManager.sendFourBytes((byte) 20, (byte) 0, (byte) 0, (byte) 0, this);
    }

    private void sendInBatches(long[] uins, short[] statuses) {
        if (uins == null || statuses == null) {
            return;
        }
        if (uins.length != statuses.length) {
            return;
        }

        // Splits into chunks of at most 70; for example, 150 uins go out as 70, 70 and 10.
        int maxBatch = 70;
        int remaining = uins.length;
        int offset = 0;

        while (remaining > 0) {
            int batchSize = (remaining < maxBatch) ? remaining : maxBatch;
            long[] batchUins = new long[batchSize];
            short[] batchStatuses = new short[batchSize];
            System.arraycopy(uins, offset, batchUins, 0, batchSize);
            System.arraycopy(statuses, offset, batchStatuses, 0, batchSize);
            MainController2.relayManager.sendUinArrays(batchUins, batchStatuses, this);
            offset += batchSize;
            remaining -= batchSize;
        }
    }

    private void syncRecentBatch() {
        Vector source = MainController2.userState.getFriendList();
        // Each call sends up to 10 friends' uin and infoVersion from recentSyncOffset on. With 25
        // friends, calls send 10, 10 and 5, and the fourth call stops this timer and tells
        // userState.
        if (source != null && source.size() > this.recentSyncOffset) {
            int remaining = source.size() - this.recentSyncOffset;
            int batchSize = (remaining < 10) ? remaining : 10;
            long[] uins = new long[batchSize];
            long[] timestamps = new long[batchSize];

            Friend contact = null;
            for (int i = 0; i < uins.length; i++) {
                contact = (Friend) source.elementAt(i + this.recentSyncOffset);
                uins[i] = contact.uin;
                timestamps[i] = contact.infoVersion;
            }

            this.recentSyncOffset += uins.length;
            MainController2.relayManager.sendUinPairs(uins, timestamps, this);
            return;
        }

        disableRecentSync();
        MainController2.userState.onRecentSyncDone();
    }

    // --- Apply data ---

    private void applyContactUpdates(short count, long[] uins, long[] timestamps, String[] names, short[] statuses) {
        // A zero count, null array or length mismatch changes nothing and skips the re-sort.
        if (count == 0 || uins == null || timestamps == null || names == null || statuses == null) {
            return;
        }
        if (count != uins.length || count != timestamps.length || count != names.length || count != statuses.length) {
            return;
        }

        Friend contact = null;
        for (int i = 0; i < count; i++) {
            // Both the friend-list record and any temp-list record for the uin get the same
            // values.
            contact = findContactById(uins[i]);
            if (contact != null) {
                contact.level = statuses[i];
                contact.nickname = names[i];
                contact.infoTime = timestamps[i];
            }
            contact = findOrCreateByName(uins[i], "");
            if (contact != null) {
                contact.level = statuses[i];
                contact.nickname = names[i];
                contact.infoTime = timestamps[i];
            }
        }
        // Re-sorts visibleList after the updates.
        rebuildVisibleList();
    }

    /**
     * The flag chooses the target field: true writes extraData, false writes flagBits.
     */
    private void applyContactData(long[] uins, byte[][] blobs, boolean isField1) {
        if (uins == null || blobs == null) {
            return;
        }
        if (uins.length != blobs.length || uins.length == 0) {
            return;
        }

        Friend contact = null;
        for (int i = 0; i < uins.length; i++) {
            // Only friend-list contacts are written; unknown uins are skipped, and each field
            // takes a reference to the blob array.
            contact = findContactById(uins[i]);
            if (contact != null) {
                if (isField1) {
                    contact.extraData = blobs[i];
                } else {
                    contact.flagBits = blobs[i];
                }
            }
        }
    }

    /**
     * Writes each name into the signature of the friend-list and temp-list records; false on null,
     * mismatched or empty arrays.
     */
    public final boolean applyContactNames(long[] uins, String[] names) {
        if (uins == null || names == null) {
            return false;
        }
        if (uins.length != names.length || uins.length == 0) {
            return false;
        }

        int i = 0;
        Friend contact = null;
        for (i = 0; i < uins.length; i++) {
            contact = findContactById(uins[i]);
            if (contact != null) {
                contact.signature = names[i];
            }
            contact = findOrCreateByName(uins[i], "");
            if (contact != null) {
                contact.signature = names[i];
            }
        }
        return true;
    }

    // --- List management ---

    public final void clearAllLists() {
        // Clears only this class's four lists; userState lists, cursors and timers are left
        // unchanged.
        this.pendingList.removeAllElements();
        this.strangerList.removeAllElements();
        this.visibleList.removeAllElements();
        this.entries.removeAllElements();
    }

    // --- Tick (sync timers) ---

    public final void tick() {
        // While a timer is enabled its counter grows every tick; on reaching the threshold it is
        // zeroed and then incremented. For a threshold of 10 starting at 0, the first action comes
        // on tick 11 and later ones every 10 ticks.
        if (this.suspended) {
            return;
        }

        if (!this.contactSyncPaused) {
            if (this.contactSyncTicks >= 10) {
                this.contactSyncTicks = 0;
                sendContactSync();
            }
            this.contactSyncTicks++;
        }

        if (!this.statusSyncPaused) {
            if (this.statusSyncTicks >= 10) {
                this.statusSyncTicks = 0;
                sendStatusSync();
            }
            this.statusSyncTicks++;
        }

        if (!this.keepAlivePaused) {
            if (this.keepAliveTicks >= 20) {
                this.keepAliveTicks = 0;
                sendKeepAlive();
            }
            this.keepAliveTicks++;
        }

        if (!this.presenceSyncPaused) {
            if (this.presenceSyncTicks >= 10) {
                this.presenceSyncTicks = 0;
                sendPresenceSync();
            }
            this.presenceSyncTicks++;
        }

        if (!this.recentSyncPaused) {
            if (this.recentSyncTicks >= 20) {
                this.recentSyncTicks = 0;
                syncRecentBatch();
            }
            this.recentSyncTicks++;
        }

        if (!this.groupSyncPaused) {
            // Every 180 ticks, queued status arrays are discarded and the group sync restarts from
            // cursor 0.
            if (this.groupSyncTicks >= 180) {
                this.groupSyncTicks = 0;
                this.pendingSyncs.removeAllElements();
                resetSyncCursor();
            }
            this.groupSyncTicks++;
        }
    }

    // --- Start / stop ---

    public final void resume() {
        // Only lifts the suspension; the timers still need start() or their own enable call.
        this.suspended = false;
    }

    private void suspend() {
        this.suspended = true;
    }

    /**
     * Sets status 20 on every pending, black-list and friend-list contact.
     */
    private void markAllOffline() {
        int i = 0;
        while (i < this.pendingList.size()) {
            ((Friend) this.pendingList.elementAt(i)).status = 20;
            i++;
        }
        Vector partners = MainController2.userState.getBlackList();
        for (i = 0; i < partners.size(); i++) {
            ((Friend) partners.elementAt(i)).status = 20;
        }
        Vector visible = MainController2.userState.getFriendList();
        for (i = 0; i < visible.size(); i++) {
            ((Friend) visible.elementAt(i)).status = 20;
        }
    }

    public final void start() {
        // Contact sync is switched off while the other five timers and the stateManager heartbeat
        // are switched on.
        disableContactSync();
        enableStatusSync();
        enableRecentSync();
        enablePresenceSync();
        MainController2.stateManager.enableHeartbeat();
        enableGroupSync();
        enableKeepAlive();
        MainController2.userState.onSyncStarted();
    }

    private void enableGroupSync() {
        this.groupSyncPaused = false;
    }

    private void disableGroupSync() {
        // Disabling also zeroes the counter, so a re-enabled timer waits a full interval; enabling
        // leaves the counter as it is.
        this.groupSyncPaused = true;
        this.groupSyncTicks = 0;
    }

    private void enableStatusSync() {
        this.statusSyncPaused = false;
    }

    private void disableStatusSync() {
        this.statusSyncPaused = true;
        this.statusSyncTicks = 0;
    }

    private void enableKeepAlive() {
        this.keepAlivePaused = false;
    }

    private void disableKeepAlive() {
        this.keepAlivePaused = true;
        this.keepAliveTicks = 0;
    }

    private void enablePresenceSync() {
        this.presenceSyncPaused = false;
    }

    private void disablePresenceSync() {
        this.presenceSyncPaused = true;
        this.presenceSyncTicks = 0;
    }

    public final void enableContactSync() {
        this.contactSyncPaused = false;
    }

    private void disableContactSync() {
        this.contactSyncPaused = true;
        this.contactSyncTicks = 0;
    }

    private void enableRecentSync() {
        this.recentSyncPaused = false;
    }

    private void disableRecentSync() {
        this.recentSyncPaused = true;
        this.recentSyncTicks = 0;
    }

    public final void reset() {
        // presenceCursor and the keep-alive and presence timers are left as they are.
        this.recentSyncOffset = 0;
        this.nextUin = 0;
        this.statusCursor = 0;
        this.syncCursor = 0;
        suspend();
        disableRecentSync();
        disableGroupSync();
        disableStatusSync();
        disableContactSync();
    }

    // --- Result handling ---

    public final void onResult(Packet2 event) {
        // kind 1 is reported as a server error; every other case below acts only when kind is 0.
        if (event.kind == 1) {
            ErrorReporter.reportServerError(event.cmd, event.text);
            return;
        }

        switch (event.cmd) {
            case 0x5A:
                if (event.kind != 0) {
                    break;
                }
                RoleRecord roleInfo = (RoleRecord) event;
                switch (roleInfo.shortField1) {
                    case 2:
                        updateOrCreateContact(roleInfo.longField, roleInfo.stringField1, roleInfo.shortField3);
                        break;
                    case 1:
                        break;
                    case 3:
                        break;
                }
                break;

            case 0x69:
                if (event.kind != 0) {
                    break;
                }
                PlayerListData onlineList = (PlayerListData) event;
                // Example: with nextUin 5, a totalCount of 3 is dropped, 7 is applied, and -1 is
                // applied and then starts the sync timers.
                if (onlineList.totalCount >= 0 && onlineList.totalCount <= this.nextUin) {
                    break;
                }
                this.nextUin = onlineList.totalCount;
                new StringBuffer().append("getSimpleInfo(): nextUIN = ").append(this.nextUin).toString();
                applyContactUpdates(onlineList.pageCount, onlineList.roomIds, onlineList.roomTimes,
                        onlineList.names, onlineList.levels);
                if (this.nextUin <= -1) {
                    start();
                }
                break;

            case 0x6A:
                if (event.kind != 0) {
                    break;
                }
                ConfigArrayRecord selectedFriends = (ConfigArrayRecord) event;
                switch (selectedFriends.kind4) {
                    case 3:
                        updateContactInfo(selectedFriends.keys, selectedFriends.values, selectedFriends.texts);
                        break;
                    case 1:
                        break;
                }
                break;

            case 0x6B:
                if (event.kind != 0) {
                    break;
                }
                ContactStatusEvent friendStatus = (ContactStatusEvent) event;
                switch (friendStatus.listType) {
                    case 0:
                        applyContactNames(friendStatus.uins, friendStatus.signs);
                        // subKind 1 marks the last signature page, so the status timer is switched
                        // off.
                        if (friendStatus.subKind == 1) {
                            MainController2.userState.onSignaturesLoaded();
                            disableStatusSync();
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                }
                break;

            case 0x6F:
                if (event.kind != 0) {
                    break;
                }
                ConfigRecord recentContacts = (ConfigRecord) event;
                // The stranger list is replaced, not merged.
                this.strangerList = BuddyAssistantController.createBuddyList(
                        recentContacts.stamps, recentContacts.shortsA, recentContacts.labels);
                MainController2.uiCallback.onRetry();
                disableKeepAlive();
                break;

            case 0x71:
                if (event.kind != 0) {
                    break;
                }
                ListPacket buddyList = (ListPacket) event;
                // Queued as an ids/types pair for flushPendingSyncs; the order of these two adds
                // matters.
                this.pendingSyncs.addElement(buddyList.ids);
                this.pendingSyncs.addElement(buddyList.types);
                sendInBatches(buddyList.ids, buddyList.states);
                // kind5 0 means more pages follow, so the next page is requested starting at the
                // last id received.
                if (buddyList.kind5 == 0) {
                    MainController2.relayManager.sendByteLong((byte) 2, buddyList.ids[buddyList.ids.length - 1], this);
                    break;
                }
                // The final page applies every queued pair after marking all contacts 20.
                resetAndSync();
                break;

            case 0x72:
                if (event.kind != 0) {
                    break;
                }
                StoredRecord friendRecord = (StoredRecord) event;
                // Same stale-page rule as 0x69; a negative count is the last page and switches the
                // presence timer off.
                if (friendRecord.count >= 0 && friendRecord.count <= this.presenceCursor) {
                    break;
                }
                this.presenceCursor = friendRecord.count;
                applyContactData(friendRecord.timestamps, friendRecord.blobs, false);
                if (friendRecord.count <= -1) {
                    MainController2.userState.onPresenceLoaded();
                    disablePresenceSync();
                }
                break;

            case 0x74:
                if (event.kind != 0) {
                    break;
                }
                DataBundle voiceData = (DataBundle) event;
                // true selects extraData for these blobs.
                applyContactData(voiceData.offsets, voiceData.chunks, true);
                break;
        }
    }

    public final void onStatus(short status) {
    }
}
