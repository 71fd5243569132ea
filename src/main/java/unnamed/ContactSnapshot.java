/*
 * Holds a flat copy of a contact's profile, gathered from a Friend and a RoleRecord, for editing
 * and writing back. The constructor fills it from either source, copyFrom refreshes it from a
 * RoleRecord, and copyTo returns the edited values to one.
 */
package unnamed;

public final class ContactSnapshot {
    public long uin;
    public short level;
    public String nickname;
    public String signature;
    public String province;
    public String remark;
	public short age;
	public short constellation;
	public String hometown;
	public String job;
	public String school;
	public String company;
	public String email;

	public byte vipFlag;
	public byte vipLevel;
	public byte onlineStatus;

    public ContactSnapshot(Friend friend, RoleRecord roleInfo) {
		// Every field starts at zero or an empty string, so a null Friend or RoleRecord leaves
		// those defaults.
		this.uin = 0L;
		this.level = 0;
		this.nickname = "";
		this.signature = "";
		this.province = "";
		this.remark = "";
		this.age = 0;
		this.constellation = 0;
		this.hometown = "";
		this.job = "";
		this.school = "";
		this.company = "";
		this.email = "";

		this.vipFlag = 0;
		this.vipLevel = 0;
		this.onlineStatus = 0;

		if (friend != null) {
			this.uin = friend.uin;
			this.level = friend.level;
			this.nickname = friend.nickname;
			this.signature = friend.signature;
			this.province = friend.province;
		}

		// Only profile details are taken from the RoleRecord here; uin, level and nickname stay as
		// the Friend gave them.
		if (roleInfo != null) {
			this.remark = roleInfo.stringField24;
			this.age = roleInfo.shortField4;
			this.constellation = roleInfo.byteField4;
			this.hometown = roleInfo.stringField2;
			this.job = roleInfo.stringField7;
			this.school = roleInfo.stringField8;
			this.email = roleInfo.stringField9;
			this.company = roleInfo.stringField10;

			this.vipFlag = roleInfo.byteField5;
			this.vipLevel = roleInfo.byteField6;
			this.onlineStatus = roleInfo.byteField1;
		}
	}

    public final void copyFrom(RoleRecord src) {
		if (src != null) {
			// Unlike the constructor, this also takes nickname and level from the record; a null
			// src changes nothing.
			this.nickname = src.stringField1;
			this.level = src.shortField3;
			this.remark = src.stringField24;
			this.age = src.shortField4;
			this.constellation = src.byteField4;
			this.hometown = src.stringField2;
			this.job = src.stringField7;
			this.school = src.stringField8;
			this.email = src.stringField9;
			this.company = src.stringField10;

			this.vipFlag = src.byteField5;
			this.vipLevel = src.byteField6;
			this.onlineStatus = src.byteField1;
		}
	}

    /**
     * The inverse of copyFrom: writes the edited fields back into the RoleRecord they came from.
     */
    public final void copyTo(RoleRecord dst) {
		// dst must not be null; onlineStatus is not written back, so byteField1 keeps its value.
		dst.stringField1 = this.nickname;
		dst.shortField3 = this.level;
		dst.stringField24 = this.remark;
		dst.shortField4 = this.age;
		// constellation is narrowed from short to byte, so only values from -128 to 127 come back
		// unchanged.
		dst.byteField4 = (byte) this.constellation;
		dst.stringField2 = this.hometown;
		dst.stringField7 = this.job;
		dst.stringField8 = this.school;
		dst.stringField9 = this.email;
		dst.stringField10 = this.company;
		dst.byteField5 = (byte) this.vipFlag;
		dst.byteField6 = (byte) this.vipLevel;
	}
}
