package unnamed;

/**
 * Reply to group sub-command 3; nothing beyond BaseRecord.
 */
public final class GroupResp3 extends BaseRecord {
}
