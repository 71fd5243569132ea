/*
 * Routes instant-message traffic: outgoing sends go through MainController2.relayManager, mostly
 * with this object as the ResultListener, and onResult decodes each reply by command into
 * MessageRecords. These are added to a Friend, ChatUser or RecentFaceList, stored with
 * ContactManager.addToHistory and offered to a UI listener. When the listener does not take a
 * message, the owning entry moves to the front of recentMessages, a most-recent-first list capped
 * at 20 that peekMessage, removeMessage and clearMessages read and trim. lastSeq holds the flags
 * of the last accepted 0x058 or 0x056 response, so a repeat with the same flags is skipped. A
 * non-empty token turns on an automatic reply when the server type is 30.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public final class MessageHandler implements ResultListener {

    /**
     * Most recent first; pushRecent caps it at 20 entries and removes an equal entry before
     * re-inserting, so the same entry is not listed twice.
     */
    private Vector recentMessages = new Vector();
    /**
     * Starts at -1; a 0x058 or 0x056 response whose flags equal this value is skipped as a repeat.
     */
    private int lastSeq = -1;
    /**
     * When non-null and non-empty, maybeReply sends it back to message senders while the server
     * type is 30; clearMessages resets it to null.
     */
    public String token = null;

    /**
     * If toUin does not parse as a long, the stack trace is printed and the send still happens
     * with target 0 and an empty body, because msg is only set after the parse succeeds. The null
     * listener means no reply reaches this class.
     */
    public static void sendLongMessage(String toUin, String text) {
        long to = 0;
        String msg = "";
        try {
            to = Long.parseLong(toUin);
            msg = ByteUtils.urlEncode(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        MainController2.relayManager.sendWithSuffix(to, msg, null);
    }

    /**
     * Sends through the relay and, without waiting for a reply, records the outgoing text in the
     * friend's conversation as a MessageRecord built from 0, the own uin, the friend's uin and the
     * text.
     */
    public final void sendTextMessage(Friend friend, String text) {
        MainController2.relayManager.sendWithSuffix(friend.uin, text, this);
        deliverToConversation(friend, new MessageRecord(
                0,
                MainController2.userState.getUin(),
                friend.uin,
                text
        ));
    }

    private void sendAutoReply(Friend friend) {
        // Sends type byte 2 with the current token to the friend; maybeReply has already checked
        // that the token is non-empty.
        MainController2.relayManager.sendMessage(friend.uin, (byte) 2, token, null, this);
    }

    /**
     * Sets extra from friend.describe() before storing, and the UI is notified only after the
     * message is in the conversation and the history.
     */
    private static void deliverToConversation(Friend friend, MessageRecord message) {
        message.extra = friend.describe();
        friend.addMessage(message);
        ContactManager.addToHistory((Record) friend);
        MainController2.uiCallback.onReady2();
    }

    /**
     * Mirrors sendTextMessage for groups, addressing group.uid and recording a MessageRecord built
     * from 2; the group path notifies gameListener instead of uiCallback.
     */
    public final void sendGroupText(ChatUser group, String text) {
        MainController2.relayManager.sendStringWithUin(group.uid, text, this);
        deliverGroupEvent(group, new MessageRecord(
                2,
                MainController2.userState.getUin(),
                group.uid,
                text
        ));
    }

    /**
     * Unlike deliverToConversation, this leaves message.extra unchanged.
     */
    private static void deliverGroupEvent(ChatUser group, MessageRecord message) {
        group.addMessage(message);
        ContactManager.addToHistory(group);
        MainController2.gameListener.onReady();
    }

    public final void removeMessage(Record msg) {
        // Removes only the first equal entry; it does nothing if msg is null or not present.
        int idx = indexOfRecent(msg);
        if (idx >= 0) {
            recentMessages.removeElementAt(idx);
        }
    }

    /**
     * Messages from uins in the user's black list are dropped.
     */
    public final void handleUserMessage(long uin, MessageRecord message) {
        // Drop messages from senders in the user's black list
        int selfIdx = ListSearch.indexOf(
                MainController2.userState.getBlackList(),
                new Friend(uin)
        );
        // A sender on the black list is dropped before any timestamp, status or history change.
        if (selfIdx >= 0) {
            return;
        }

        // Find or create sender entry
        Friend sender = ContactManager.findContactById(uin);
        // Overwrites any timestamp set by the caller with the local receive time in milliseconds.
        message.timestamp = new Date().getTime();

        // Unknown sender: the pending-list entry is reused if there is one, otherwise a
        // Friend(uin, 2) is created and a contact query is sent for it; in both cases
        // promoteContact is called.
        if (sender == null) {
            int pendingIdx = ListSearch.indexOf(
                    MainController2.contactManager.pendingList,
                    new Friend(uin)
            );
            if (pendingIdx >= 0) {
                sender = (Friend) MainController2.contactManager.pendingList.elementAt(pendingIdx);
            } else {
                sender = new Friend(uin, (short) 2);
                MainController2.contactManager.sendContactQuery(sender);
            }
            MainController2.contactManager.promoteContact(sender);
        }

        // The sender's status is set to 10 whenever it differs, before the message is stored.
        if (sender.status != 10) {
            MainController2.contactManager.setContactStatus(uin, (short) 10);
        }

        sender.addMessage(message);
        ContactManager.addToHistory((Record) sender);

        // If the UI does not take the message, the sender moves to the front of recentMessages and
        // is marked active.
        boolean delivered = MainController2.uiCallback.tryAssign(sender, message);
        if (!delivered) {
            pushRecent(sender);
            sender.setActive(true);
        }

        // Messages whose kind is 4 never trigger the automatic reply.
        if (message.kind != 4) {
            maybeReply(sender);
        }
    }

    /**
     * Builds a MessageRecord from 5, targetMode, the own uin, level and content, then finds or
     * creates the contact by targetMode and level and adds it to both the history and the blocked
     * list. Unlike the other handlers, it pushes the contact to recent and marks it active
     * whatever tryAssign returns.
     */
    private void storeSystemMessage(
            long targetMode,
            String nickname,
            String level,
            String content,
            int kind
    ) {
        // Normalize null content to empty string
        if (content == null || content.length() == 0) {
            // Only a null content changes here; an empty string is left as it is.
            content = "";
        }

        MessageRecord message = new MessageRecord(
                5,
                targetMode,
                MainController2.userState.getUin(),
                level,
                content
        );
        message.timestamp = new Date().getTime();

        // Find existing contact or create new one
        Friend contact = ContactManager.findOrCreateByName(targetMode, level);
        if (contact == null) {
            // The new Friend gets status 9 and the given kind; the next step then sets status 10,
            // because 9 differs from 10.
            contact = new Friend(targetMode, nickname, level, (short) 9, kind);
        }

        if (contact.status != 10) {
            MainController2.contactManager.setContactStatus(targetMode, (short) 10);
        }

        contact.addMessage(message);
        ContactManager.addToHistory((Record) contact);
        ContactManager.addToBlocked((Record) contact);

        MainController2.uiCallback.tryAssign(contact, message);
        pushRecent(contact);
        contact.setActive(true);
    }

    private void dispatchExtended(short cmd, long uin, short category, String nickname,
                                  byte type, String level, String content) {
        // Only cmd 11 and 12 act, storing a system message with kind 100 and 101 respectively;
        // every other cmd returns at once.
        switch (cmd) {
            case 7:
            case 8:
                return;

            case 11:
                storeSystemMessage(uin, nickname, level, content, 100);
                return;

            case 12:
                storeSystemMessage(uin, nickname, level, content, 101);
                return;

            default:
                return;
        }
    }

    /**
     * Reads event.userId as the group id and event.coins as the member to look up; a missing
     * event, group or member drops the event silently.
     */
    private void handleTransferEvent(ProfileData event) {
        if (event == null) return;

        // Find the target group chat
        ChatUser group = GroupInfoController.findGroupById(event.userId);
        if (group == null) return;

        // Find the actor in the group
        Friend actor = group.findFriend(event.coins);
        if (actor == null) return;

        // Build event record
        MessageRecord msg = null;
        // Statuses other than 0 and 1 leave msg null, and the event is then dropped.
        if (event.status == 0) {
            // Status 0 and status 1 differ only in the extra argument 3 that status 1 passes to
            // the MessageRecord constructor.
            msg = new MessageRecord(
                    2,
                    event.coins,
                    group.uid,
                    event.nickname
            );
        }
        if (event.status == 1) {
            msg = new MessageRecord(
                    2,
                    event.coins,
                    group.uid,
                    3,
                    event.nickname
            );
        }
        if (msg == null) return;
        // event.points is scaled by 1000, so it is taken as seconds while timestamp holds
        // milliseconds.
        msg.timestamp = event.points * 1000L;
        // The text field receives the actor's description, not the event nickname, which went into
        // the constructor.
        msg.text = actor.describe();

        group.addMessage(msg);
        ContactManager.addToHistory(group);

        // Delivery goes through gameListener.onResponse; a group the listener does not take is
        // pushed to recent and marked active.
        boolean delivered = MainController2.gameListener.onResponse(group, msg);
        if (!delivered) {
            pushRecent(group);
            group.setActive(true);
        }
    }

    /**
     * chatType is kept in msg.priority, and uins without an entry fall back to
     * ContactManager.systemEntry. Whether the message counts as delivered depends only on
     * uiCallback.hasChannel(chatType), not on the message itself.
     */
    private void handleTypedMessage(int chatType, long uin, String text) {
        // Only a null text changes here; an empty string is left as it is.
        if (text == null || text.length() == 0) {
            text = "";
        }

        RecentFaceList recent = MainController2.contactManager.findEntry(uin);
        MessageRecord msg = new MessageRecord(
                1,
                uin,
                MainController2.userState.getUin(),
                text
        );
        msg.timestamp = new Date().getTime();
        msg.priority = chatType;

        if (recent == null) {
            recent = ContactManager.systemEntry;
        }
        msg.text = recent.describe();
        // The message is stored with addRecent on the entry and is not added to ContactManager
        // history.
        recent.addRecent(msg);

        boolean delivered = MainController2.uiCallback.hasChannel(chatType);
        if (!delivered) {
            recent.setActive(true);
            pushRecent(recent);
        }
    }

    /**
     * Follows handleUserMessage, but there is no black-list check and a sender with no existing
     * contact is dropped rather than created; it also sets message.text to the sender's
     * description.
     */
    private void handleReplyMessage(long uin, MessageRecord message) {
        Friend sender = ContactManager.findContactById(uin);
        if (sender == null) return;

        message.timestamp = new Date().getTime();
        message.text = sender.describe();

        if (sender.status != 10) {
            MainController2.contactManager.setContactStatus(uin, (short) 10);
        }

        sender.addMessage(message);
        ContactManager.addToHistory((Record) sender);

        boolean delivered = MainController2.uiCallback.tryAssign(sender, message);
        if (!delivered) {
            pushRecent(sender);
            sender.setActive(true);
        }

        if (message.kind != 4) {
            maybeReply(sender);
        }
    }

    /**
     * Returns the most recently pushed entry, or null when the list is empty.
     */
    public final Record peekMessage() {
        Record result = null;
        if (recentMessages.size() != 0) {
            result = (Record) recentMessages.elementAt(0);
        }
        return result;
    }

    public final void clearMessages() {
        // Also clears the token, which turns off automatic replies until a new token is set.
        recentMessages.removeAllElements();
        token = null;
    }

    private void maybeReply(Friend sender) {
        // Both a non-empty token and server type 30 are required before a reply is sent.
        if (token == null || token.length() <= 0) {
            return;
        }
        if (MainController2.userState.getServerType() != 30) {
            return;
        }
        sendAutoReply(sender);
    }

    /**
     * Example: with [A, B, C], pushing C removes it from index 2 and gives [C, A, B]; pushing a
     * new D onto a full list of 20 first drops index 19, so the size stays 20.
     */
    private void pushRecent(Record entry) {
        int idx = indexOfRecent(entry);
        if (idx == 0) return;

        if (idx > 0) {
            recentMessages.removeElementAt(idx);
        }
        if (recentMessages.size() >= 20) {
            recentMessages.removeElementAt(19);
        }
        recentMessages.insertElementAt(entry, 0);
    }

    private int indexOfRecent(Record entry) {
        if (entry == null) return -1;
        for (int i = 0; i < recentMessages.size(); i++) {
            // Matches with entry.equals, so two different objects that compare equal count as the
            // same entry.
            if (entry.equals(recentMessages.elementAt(i))) return i;
        }
        return -1;
    }

    /**
     * Invalid uins are ignored; any status is written, but onSlot fires only for status 10 and
     * only when setContactStatus returns a contact.
     */
    private static void markDelivered(long sender, short status) {
        if (!MainController2.isValidUin(sender)) return;
        Friend contact = MainController2.contactManager.setContactStatus(sender, status);
        if (contact != null && status == 10) {
            MainController2.uiCallback.onSlot(contact);
        }
    }

    private void dispatchCommonMessage(short chatType, long uin, String text) {
        StringBuffer logBuf = new StringBuffer("doReceiveCommonMsg(): msgType = ");
        logBuf.append(chatType).append(", uin").append(uin).append(", msgBody = ").append(text).toString();

        // Maps msgType to the channel code passed to handleTypedMessage: 1→7, 2→6, 3→0 after
        // addContact, 4→1, 5→8, 6, 9 and 10→9, and 513→10 unless TextFilter blocks the text; other
        // types do nothing.
        switch (chatType) {
            case 1:
                handleTypedMessage(7, uin, text);
                break;
            case 2:
                handleTypedMessage(6, uin, text);
                break;
            case 3:
                MainController2.contactManager.addContact(uin);
                handleTypedMessage(0, uin, text);
                break;
            case 4:
                handleTypedMessage(1, uin, text);
                break;
            case 5:
                handleTypedMessage(8, uin, text);
                break;
            case 6:
            case 9:
            case 10:
                handleTypedMessage(9, uin, text);
                break;
            case 513:
                if (!TextFilter.isBlocked(text, false)) {
                    handleTypedMessage(10, uin, text);
                }
                break;
        }
    }

    private static void forwardBinary(byte mode, byte seq, String target, byte[] payload) {
        MainController2.dataListener.onPacket(mode, seq, target, payload);
    }

    @Override
    public final void onStatus(short status) {
        // Status changes are ignored here
    }

    @Override
    public final void onResult(Packet2 response) {
        StringBuffer buf = new StringBuffer("handleIMMsg(): msg.cmd =");
        buf.append(response.cmd).append(", replycode = ").append(response.kind).toString();

        // Error reply
        if (response.kind == 1) {
            // A reply with kind 1 is reported as a server error and never reaches the command
            // switch.
            ErrorReporter.reportServerError(response.cmd, response.text);
            return;
        }

        // Each case casts the response to the class for its command, so a cmd that does not match
        // the runtime class throws ClassCastException.
        switch (response.cmd) {
            case 101: { // ChatEvent — friend's chat message
                ChatEvent chatEvent = (ChatEvent) response;
                MessageRecord msg = new MessageRecord(
                        4,
                        chatEvent.uin,
                        MainController2.userState.getUin(),
                        chatEvent.text2
                );
                handleUserMessage(chatEvent.uin, msg);
                break;
            }

            case 0x077: { // NoticeResp
                NoticeResp notice = (NoticeResp) response;
                forwardBinary(notice.noticeType, notice.flag, notice.message, notice.data);
                break;
            }

            case 0x058: { // HeartResp
                // Shares lastSeq with 0x056, so a heartbeat is also skipped when its flags equal
                // those of the previous full-info packet.
                if (response.flags == lastSeq) return;
                lastSeq = response.flags;
                HeartResp heartResp = (HeartResp) response;
                // serverTime is passed as the sender uin and interval as the status, following the
                // field order this response carries.
                markDelivered(heartResp.serverTime, heartResp.interval);
                break;
            }

            case 0x063: { // FileInfo
                FileInfo fileInfo = (FileInfo) response;
                if (fileInfo.tags != null && fileInfo.tags.length > 0) {
                    fileInfo.tags[0].trim();
                }
                break;
            }

            case 0x056: { // FullInfoPacket
                // Shares lastSeq with 0x058, so a full-info packet is also skipped when its flags
                // equal those of the previous heartbeat.
                if (response.flags == lastSeq) return;
                lastSeq = response.flags;
                FullInfoPacket full = (FullInfoPacket) response;

                StringBuffer dbg = new StringBuffer("doReceiveCommonMsg(): msgType = ");
                dbg.append(full.msgType).append(", uin").append(full.uin)
                        .append(", msgBody = ").append(full.msgBody).toString();

                switch (full.msgType) {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                    case 0x05:
                    case 0x06:
                        dispatchCommonMessage(full.msgType, full.uin, full.msgBody);
                        break;

                    // A valid uin becomes a direct message that goes through handleUserMessage,
                    // with its black-list check and sender creation; an invalid uin falls back to
                    // the typed path with channel 9. A mode other than 0 or 1 drops the message.
                    case 0x09: {
                        if (!MainController2.isValidUin(full.uin)) {
                            dispatchCommonMessage(full.msgType, full.uin, full.msgBody);
                            return;
                        }
                        MessageRecord msg = null;
                        if (full.mode == 1) {
                            msg = new MessageRecord(0, full.uin,
                                    MainController2.userState.getUin(),
                                    3, full.msgBody);
                        } else if (full.mode == 0) {
                            msg = new MessageRecord(0, full.uin,
                                    MainController2.userState.getUin(), full.msgBody);
                        }
                        if (msg == null) break;
                        handleUserMessage(full.uin, msg);
                        break;
                    }

                    // Same as 0x09, but routed to handleReplyMessage, so only senders that are
                    // already contacts are shown.
                    case 0x0a: {
                        if (!MainController2.isValidUin(full.uin)) {
                            dispatchCommonMessage(full.msgType, full.uin, full.msgBody);
                            return;
                        }
                        MessageRecord msg = null;
                        if (full.mode == 1) {
                            msg = new MessageRecord(0, full.uin,
                                    MainController2.userState.getUin(),
                                    3, full.msgBody);
                        } else if (full.mode == 0) {
                            msg = new MessageRecord(0, full.uin,
                                    MainController2.userState.getUin(), full.msgBody);
                        }
                        if (msg == null) break;
                        handleReplyMessage(full.uin, msg);
                        break;
                    }

                    case 0x20:
                    case 0x21:
                    case 0x22:
                    case 0x23:
                    case 0x24:
                    case 0x25:
                    case 0x26:
                    case 0x27:
                    case 0x28:
                    case 0x29:
                    case 0x2a:
                        break;

                    case 0x2b:
                        handleTransferEvent(full.profileData);
                        break;

                    // Passes the user record's fields and an empty level to dispatchExtended,
                    // which stores them as a kind 100 system message.
                    case 0x0b:
                        dispatchExtended(full.msgType, full.userRecord.uin,
                                full.userRecord.type, full.userRecord.nickname,
                                full.userRecord.role, "", full.userRecord.signature);
                        break;

                    // No uin is available here, so the system message is stored for uin 0 with the
                    // resource name as level and the resource path as content.
                    case 0x0c:
                        dispatchExtended(full.msgType, 0L, (short) 0, "",
                                (byte) 0, full.resourceEntry.name, full.resourceEntry.path);
                        break;

                    case 0x0d:
                    case 0x0e:
                    case 0x07:
                    case 0x08:
                        break;

                    // 0x201 equals 513, so the text passes through the TextFilter check in
                    // dispatchCommonMessage.
                    case 0x201:
                        dispatchCommonMessage(full.msgType, full.uin, full.msgBody);
                        break;

                    default:
                        break;
                }
                break;
            }
        }
    }

    public final void sendCommand(byte type, String text) {
        // This object is the listener, so the reply comes back through onResult.
        MainController2.relayManager.sendValidateCode(type, text, this);
    }
}
