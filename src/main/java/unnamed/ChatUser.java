/*
 * Keeps one chat contact: profile fields, a deduplicated list of Friend objects and up to 20
 * recent messages, newest first. Each setActive call raises a pending counter that stops at 20.
 * openChat zeroes that counter, clears the active flag and tells the room manager. getPendingCount
 * reports the counter only while active.
 */
package unnamed;

import java.util.Vector;

// 聊天用户

public final class ChatUser extends Record {
	public byte status = 0, groupId = 1;
	public String signature = "", nickname = "", remark = "";
	public long userId;
	public long lastSeen, createdTime;
	public boolean blocked = false, online = false;
	public Vector friendList = new Vector();
	private int pendingCount = 0;

	public ChatUser(long uid) {
		this.uid = uid;
		this.kind = 5;
	}

	public final String describe() {	// 用于显示的字段
		return (signature == null || signature.length() == 0) ? "" : signature;
	}

	public final void addFriend(Friend target) {
		if (target != null) {
			ListSearch.addIfAbsent(friendList, target);
		}
	}

	public final boolean setStatus(byte status) {
		if (this.status == status) return false;
		this.status = status;
		return true;
	}

	public final void addMessage(MessageRecord message) {
		// Keeps at most 20 entries: new messages go to index 0, so the last element is the oldest
		// and is the one dropped when full.
		if (this.entries.size() >= 20) {
			this.entries.removeElementAt(this.entries.size() - 1);	// delete the last
		}
		this.entries.insertElementAt(message, 0);
	}

	/**
	 * The counter rises on every call, whatever the argument, and is clamped at 20.
	 */
	public final synchronized void setActive(boolean active) {
		super.setActive(active);
		pendingCount++;
		if (pendingCount >= 20) {
			pendingCount = 20;
		}
	}

	/**
	 * Writes the uids of friends with a null or empty name into arr, stopping when arr is full,
	 * and returns how many were written; when there are none, userState is told via
	 * markNamesLoaded.
	 */
	public final synchronized int collectUnnamed(long[] arr) {	// collect unnamed's list
		int count = 0;
		Friend f = null;
		for (int i = 0; i < friendList.size() && count < arr.length; ++i) {
			f = (Friend) friendList.elementAt(i);
			if (f.name == null || f.name.length() <= 0) {
				arr[count++] = f.uid;
			}
		}
		if (count == 0) {
			MainController2.userState.markNamesLoaded(this);
		}
		return count;
	}

	public final Friend findFriend(long uin) {
		if (!MainController2.isValidUin(uin)) {
			return null;
		}
		int pos = 0;
		// Matching uses a probe Friend built from uin, so what counts as a hit is decided by
		// ListSearch's comparison of Friend objects.
		if ((pos = ListSearch.indexOf(this.friendList, new Friend(uin))) >= 0) {
			return (Friend) friendList.elementAt(pos);
		}
		return null;
	}

	public final Vector openChat() {		// 打开聊天
		this.active = false;
		this.pendingCount = 0;
		// 通知聊天室管理器，当前聊天人改变了
		MainController2.roomManager.removeMessage(this);
		return this.entries;
	}

	public final int getPendingCount() {
		// Pending messages are reported only while the contact is marked active; openChat clears
		// both.
		return (this.active) ? this.pendingCount : 0;
	}

	public final void refreshAll() {
		for (int i = 0; i < friendList.size(); ++i) {
			((Friend) friendList.elementAt(i)).refreshCounter = 20;
		}
	}

}
