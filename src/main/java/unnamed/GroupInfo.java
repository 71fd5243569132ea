/*
 * Plain data holder that extends BaseRecord with a groupId and a memberIds array, and has no
 * methods.
 */
package unnamed;

public final class GroupInfo extends BaseRecord {

    // ── Instance fields ──
    public long   groupId;
    public long[] memberIds;
}
