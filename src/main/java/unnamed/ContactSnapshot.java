package unnamed;

/**
 * Flattened copy of a Friend and its RoleRecord for display.
 */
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

    /**
     * Every field starts as zero or an empty string, so a null friend or roleInfo leaves only
     * defaults and never null strings from this step.
     */
    public ContactSnapshot(Friend friend, RoleRecord roleInfo) {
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

		if (roleInfo != null) {
			this.remark = roleInfo.remark;
			this.age = roleInfo.age;
			this.constellation = roleInfo.constellation;
			this.hometown = roleInfo.hometown;
			this.job = roleInfo.job;
			this.school = roleInfo.school;
			this.email = roleInfo.email;
			this.company = roleInfo.company;

			this.vipFlag = roleInfo.vipFlag;
			this.vipLevel = roleInfo.vipLevel;
			this.onlineStatus = roleInfo.onlineStatus;
		}
	}

    /**
     * Refreshes from a RoleRecord only; uin, signature and province keep their values, and null
     * input changes nothing.
     */
    public final void copyFrom(RoleRecord src) {
		if (src != null) {
			this.nickname = src.nickname;
			this.level = src.level;
			this.remark = src.remark;
			this.age = src.age;
			this.constellation = src.constellation;
			this.hometown = src.hometown;
			this.job = src.job;
			this.school = src.school;
			this.email = src.email;
			this.company = src.company;

			this.vipFlag = src.vipFlag;
			this.vipLevel = src.vipLevel;
			this.onlineStatus = src.onlineStatus;
		}
	}
}
