/*
 * Base for records identified by a uid, with a synchronized active flag and an equality rule that
 * switches on kind and mode.
 */
package unnamed;

import java.util.Vector;

public abstract class Record {
    public long uid;
    public short level;
    public boolean active = false;
    public Vector entries = new Vector();
    public short kind = 0;
    public int mode = 100;
    public String text = "";

    public abstract String describe();

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setActive(boolean activeState) {
        this.active = activeState;
    }

    /**
     * Returns only the sign of the uid difference: uid 7 against 3 gives 1, and equal uids give 0.
     */
    public final int compareByUid(Object obj) {
        long l = this.uid - ((Record) obj).uid;
        if (l > 0) return 1;
        if (l < 0) return -1;
        return 0;
    }

    /**
     * When either side has kind 9, both must share kind and mode. Mode 100 then matches on uid,
     * mode 101 on equal non-empty text, and other modes never match. A null or non-Record argument
     * throws inside the try and yields false.
     */
    public boolean equals(Object other) {
        try {
            Record r = (Record) other;
            if (this.kind == 9 || r.kind == 9) {
                if (this.kind != r.kind) return false;
                if (this.mode != r.mode) return false;
                if (this.mode == 100) {
                    return this.uid == r.uid;
                }
                if (this.mode == 101) {
                    return this.text != null && r.text != null
                            && this.text.length() > 0 && r.text.length() > 0
                            && this.text.equals(r.text);
                }
                return false;
            }
            return this.uid == r.uid;
        } catch (RuntimeException rte) {
            return false;
        }
    }
}
