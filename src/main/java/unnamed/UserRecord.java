/*
 * Data holder extending BaseRecord with public id, time, count and text fields, a relatedIds array
 * and raw extra bytes; it has no methods or validation.
 */
package unnamed;

public final class UserRecord extends BaseRecord {

    // ── Instance fields ──
    public long   uin;
    public long   groupId;
    public byte   type;
    public long   sendTime;
    public long   modifyTime;
    public short  category;
    public String nickname;
    public short  level;
    public short  count;
    public String alias;
    public short  flag;
    public String remark;
    public long[] relatedIds;
    public byte[] extra;
}
