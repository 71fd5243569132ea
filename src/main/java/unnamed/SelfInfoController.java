package unnamed;

/**
 * The user's own status and profile. After login refresh(true) asks the server for the own rich
 * info (cmd 90) on every tenth tick until it arrives; the profile edited in the snapshot goes back
 * with cmd 98, the personal description with cmd 106, and status changes with cmd 87.
 */
public final class SelfInfoController implements ResultListener {
    private RoleRecord info = null;
    private boolean refreshing = false;
    private int ticks = 0;

    public final void tick() {
        if (!this.refreshing) {
            return;
        }
        // Sends on ticks 0, 10, 20 and so on, so the first request goes out on the first tick
        // after refresh(true).
        if (this.ticks % 10 == 0) {
            MainController2.relayManager.sendGetRichInfo(MainController2.userState.getUin(), (short) 3, this);
        }
        this.ticks++;
    }

    public final void refresh(boolean start) {
        this.refreshing = start;
        // Restarting resets the count, so the next tick sends at once.
        this.ticks = 0;
    }

    public final void release() {
        refresh(false);
        // Without info, requestSelfInfo sends nothing until the next reply to cmd 90.
        this.info = null;
    }

    public final ContactSnapshot getSelfInfo() {
        return MainController2.userState.getCurrentContact();
    }

    /** Sends the profile edited in the snapshot. */
    public final void requestSelfInfo() {
        // Nothing can be sent before the own rich info has arrived; the edit is copied into that
        // record.
        if (this.info == null) {
            return;
        }
        getSelfInfo().copyTo(this.info);
        MainController2.relayManager.sendContactRequest(new ContactRequest(this.info), this);
    }

    /** Sends the personal description edited in the snapshot. */
    public final void sendSelfOff() {
        MainController2.relayManager.sendStringRequest(getSelfInfo().province, this);
    }

    /** Status 10 online, 20 offline, 30 away, 40 invisible. */
    public final void sendRequest(short status) {
        MainController2.relayManager.sendShort(status, this);
    }

    public final void onResult(Packet2 packet) {
        if (packet.kind == 1) {
            ErrorReporter.reportServerError(packet.cmd, packet.text);
            return;
        }
        if (packet.cmd == 90 && packet.kind == 0) {
            RoleRecord record = (RoleRecord) packet;
            // A reply about another number is ignored, and polling goes on.
            if (record.longField != MainController2.userState.getUin()) {
                return;
            }
            this.info = record;
            // Polling stops once the own info is in.
            this.refreshing = false;
            getSelfInfo().copyFrom(record);
            MainController2.userState.save();
        }
    }

    public final void onStatus(short status) {
    }
}
