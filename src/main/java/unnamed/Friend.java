package unnamed;

import java.util.Vector;

/**
 * A buddy, stranger or group member. uid (= uin) is the number, level is the face id; status is
 * 10 online, 20 offline, 30 away, 40 invisible; kind (the relation) is 1 buddy, 2 pending, 3 stranger, 4
 * black list, 6 group member. Records of kind 9 are system contacts matched by mode and text.
 */
public final class Friend extends Record {
	public long uin;
	/**
	 * A new friend counts as offline (20) until a status arrives.
	 */
	public short status = 20;
	/**
	 * The constructors put the relation into kind. This field keeps 0 unless something else sets
	 * it.
	 */
	public short relation = 0;
	public byte groupIndex = 0;
	public int sortOrder = 0;
	public long flags = 0;
	public byte[] flagBits;
	public byte[] extraData;
	public String nickname = "", name = "", signature = "", province = "";
	public long infoTime;
	public int infoVersion;
	public long ownerUin;
	public int refreshCounter = 0;

	public Friend(long uin) {
		// uid and uin start out equal.
		this.uid = uin;
		this.uin = uin;
	}

	public Friend(long uin, short relation) {
		this(uin);
		this.kind = relation;
	}

	public Friend(long uin, short status, short relation) {
		this(uin, relation);
		this.status = status;
	}

	public Friend(long uin, short face, String nickname) {
		this(uin);
		this.level = face;
		this.nickname = nickname;
	}

	public Friend(long uin, short face, String nickname, short relation) {
		this(uin, face, nickname);
		this.kind = relation;
	}

	public Friend(long uin, String nickname, String text, short kind, int mode) {
		this(uin);
		this.nickname = nickname;
		this.text = text;
		this.kind = kind;
		this.mode = mode;
	}

	/** The nickname, else the group card name, else the text, else the number. */
	public final String describe() {
		if (nickname != null && nickname.length() > 0) return nickname;
		if (name != null && name.length() > 0) return name;
		if (text != null && text.length() > 0) return text;
		return String.valueOf(uin);
	}

	public final boolean isComplete() {
		return nickname != null && nickname.length() > 0;
	}

	public final void addMessage(MessageRecord message) {
		// Keeps at most 20 entries, newest first, as ChatUser does.
		if (this.entries.size() >= 20) {
			// At 20 entries the oldest one, at the end, is dropped before the newest goes in at
			// index 0. History is saved on every add.
			this.entries.removeElementAt(this.entries.size() - 1);
		}
		this.entries.insertElementAt(message, 0);
		MainController2.userState.saveHistory(this);
	}

	/** Opening the chat clears the active flag and takes the friend off the pending list. */
	public final Vector getMessages() {
		this.active = false;
		MainController2.roomManager.removeMessage(this);
		return this.entries;
	}

	/**
	 * Capability bits of the peer's client (1 voice, 2 picture, 8 video), the first word of the
	 * extra data the server sends for the friend (cmd 116).
	 */
	public final boolean hasCapability(long mask) {
		if (this.extraData == null || this.extraData.length < 4) return false;
		// True if any bit of mask is set. For example, a first word of 0x0A has picture (2) and
		// video (8), so hasCapability(1) is false.
		return (ByteUtils.readInt(this.extraData, 0) & mask) != 0L;
	}

	/** Bit n of a flag array, the first bit being the high bit of byte 0. */
	public static boolean hasFlag(byte[] bits, byte n) {
		if (bits == null || n < 0 || (n >> 3) >= bits.length) return false;
		// Example: n = 10 reads byte 1, shifted by 7 - 2 = 5, which is the 0x20 bit. A negative n
		// or an n past the array gives false.
		return ((bits[n >> 3] >> (7 - (n & 7))) & 1) != 0;
	}
}
