package unnamed;

/**
 * Login state machine driven by tick(): odd states send a request and move to the next even state,
 * which waits for a reply and resends on timeout. States 1-2 token, 3-4 login, 5-6 server time,
 * 7-8 last key; 0 is idle.
 */
public final class LoginSession implements ResultListener {

    public boolean paused;
    public boolean loggedIn;

    private long uin;
    private String password;
    private short loginFlags;

    private long serverStamp;
    private long serverToken;
    private long lastKey;

    private boolean stopped;
    private int retryCount;
    private int state;
    private int tickCount;
    private int timeoutCount;
    private boolean pendingLogin;

    public byte[] token;
    public byte[] sessionKey;

    public LoginSession() {
        serverStamp = 0L;
        serverToken = 0L;
        lastKey = 0L;
        paused = false;
        stopped = true;
        retryCount = 0;
        loggedIn = false;
        token = new byte[0];
        pendingLogin = false;
        state = 0;
        tickCount = 0;
        timeoutCount = 0;
        sessionKey = new byte[0];
    }

    // ---- tick: drives the state machine while active ----

    public final void tick() {
        // A stopped or paused session keeps its state and counters; ticks resume where they left
        // off once both flags clear.
        if (stopped || paused) {
            return;
        }

        switch (state) {
            case 0:
                return;

            case 1:
                requestToken();
                setState(2);
                return;

            case 2:
                // Each waiting state allows 20 ticks per attempt and 3 attempts, so a reply must
                // arrive within 60 ticks before the step gives up.
                tickCount++;
                if (tickCount >= 20) {
                    timeoutCount++;
                    tickCount = 0;
                    if (timeoutCount >= 3) {
                        retryConnect(10);
                    } else {
                        requestToken();
                    }
                }
                break;

            case 3:
                requestLogin();
                setState(4);
                return;

            case 4:
                tickCount++;
                if (tickCount >= 20) {
                    timeoutCount++;
                    tickCount = 0;
                    if (timeoutCount >= 3) {
                        retryConnect(13);
                    } else {
                        requestLogin();
                    }
                }
                break;

            case 5:
                requestServerTime();
                setState(6);
                return;

            case 6:
                tickCount++;
                if (tickCount >= 20) {
                    timeoutCount++;
                    tickCount = 0;
                    if (timeoutCount >= 3) {
                        retryConnect(17);
                    } else {
                        requestServerTime();
                    }
                }
                break;

            case 7:
                requestLastKey();
                setState(8);
                return;

            case 8:
                tickCount++;
                if (tickCount >= 20) {
                    timeoutCount++;
                    tickCount = 0;
                    if (timeoutCount >= 3) {
                        // The last-key step has no reconnect; after its third timeout the session
                        // ends through onLoginFailed() instead.
                        onLoginFailed();
                    } else {
                        requestLastKey();
                    }
                }
                break;

            default:
                return;
        }
    }

    // ---- connect/abort helpers ----

    public final boolean retryConnect(int errCode) {
        // Refuses once past the login request (state above 4) or when stopped, so a late timeout
        // cannot restart a session that already got its token and login reply.
        if (stopped || state > 4) {
            return false;
        }
        // stop() resets state and the state manager before either branch, so the error report and
        // the restart both begin from a cleared session.
        stop();
        String link;
        if ((link = ClientInfo.getCopyright()) == null || link.length() <= 0) {
            ErrorReporter.reportError(errCode);
        } else {
            AppContext.stateManager.statusText = link;
            startLogin();
        }
        return true;
    }

    public final void stop() {
        deactivate();
        clearState();
        AppContext.stateManager.clear();
    }

    /**
     * Every state change zeroes both counters, so each step gets a fresh 20-tick window and 3
     * attempts.
     */
    private synchronized void setState(int newState) {
        state = newState;
        tickCount = 0;
        timeoutCount = 0;
    }

    /**
     * Clears only protocol progress; the retry count, token and session key survive so reconnects
     * keep counting toward the limit in onServerAddress().
     */
    public final synchronized void clearState() {
        state = 0;
        tickCount = 0;
        timeoutCount = 0;
        serverStamp = 0L;
        serverToken = 0L;
        lastKey = 0L;
        pendingLogin = false;
    }

    public final void clearData() {
        retryCount = 0;
        loggedIn = false;
        token = new byte[0];
        sessionKey = new byte[0];
    }

    public final void resumePending() {
        if (pendingLogin) {
            pendingLogin = false;
            startLogin();
        }
    }

    // ---- login control ----

    private int validateAndStore(long uin2, String pw, short flags) {
        // Returns -1 for a bad uin and -2 for an empty password without storing anything; -3 means
        // the credentials were stored but login waits for resumePending().
        if (!AppContext.isValidUin(uin2)) {
            return -1;
        }
        if (pw == null || pw.length() == 0) {
            return -2;
        }
        uin = uin2;
        password = pw;
        loginFlags = flags;
        if (!ClientInfo.isReady()) {
            AppContext.uiCallback.onStatus((short) 8);
            pendingLogin = true;
            return -3;
        }
        return 0;
    }

    public final int login(long uin2, String pw, short flags) {
        int ret = validateAndStore(uin2, pw, flags);
        if (ret == 0) {
            startLogin();
        }
        return ret;
    }

    public final void startLogin() {
        paused = false;
        AppContext.uiCallback.onStatus((short) 1);
        clearState();
        activate();
        setState(1);
        AppContext.stateManager.refresh();
    }

    // ---- network request helpers ----

    private void requestToken() {
        AppContext.relayManager.requestToken(uin, AppContext.userName, this);
    }

    private void requestLogin() {
        int mode = 0;
        // Flag bit 2 selects login mode 40, matching the mode stored by setLoginParams();
        // otherwise the request sends 0.
        if ((loginFlags & 2) != 0) {
            mode = 40;
        }
        AppContext.relayManager.requestLogin(uin, password, (short) mode, (short) 0, AppContext.userName, null, this);
    }

    private void requestServerTime() {
        AppContext.relayManager.requestServerTime(serverStamp, serverToken, this);
    }

    private void requestLastKey() {
        AppContext.relayManager.requestLastKey((byte) 2, lastKey, this);
    }

    // ---- login outcome callbacks ----

    private void onTokenReceived() {
        setState(3);
        AppContext.uiCallback.onStatus((short) 2);
    }

    private void checkListsReady() {
        setLoginParams();
        AppContext.userState.refreshListState();
        new StringBuffer("loginStep3(): -- isListFinished = ").append(AppContext.userState.isListFinished()).toString();
        new StringBuffer("loginStep3(): -- isQGroupListFinished = ").append(AppContext.userState.isQGroupListFinished()).toString();
        // Login finishes at once only when both lists are already complete; otherwise the list
        // flag is cleared and the server-time step (state 5) fetches them.
        if (AppContext.userState.isListFinished() && AppContext.userState.isQGroupListFinished()) {
            onLoginSuccess();
        } else {
            AppContext.userState.setListFinished(false);
            setState(5);
        }
        AppContext.uiCallback.onStatus((short) 3);
    }

    private void onLoginSuccess() {
        setState(7);
        applyMaskFlag();
        AppContext.contactManager.reloadEntries();
        loggedIn = true;
        AppContext.uiCallback.showMainView();
        AppContext.uiCallback.onStatus((short) 4);
        AppContext.uiCallback.setUserInfo(AppContext.userState.getLoginState());
    }

    private void onLoginFailed() {
        deactivate();
        clearState();
        AppContext.contactManager.rebuildVisibleList();
        if (!AppContext.userState.hasFriends()) {
            AppContext.friendManager.reset();
        }
        AppContext.screenManager.refresh(true);
        AppContext.contactManager.resume();
        if (!AppContext.userState.isLoggedInOnce()) {
            AppContext.contactManager.enableContactSync();
        } else {
            AppContext.contactManager.start();
        }
        AppContext.bulletinManager.refresh();
    }

    // ---- parameter/finalization helpers ----

    private void applyMaskFlag() {
        boolean next;
        // Group flags are changed only when the mask bit differs from the stored value, but the
        // value is stored either way.
        if ((next = (loginFlags & 1) != 0) != AppContext.userState.getMaskFlag()) {
            if (next) {
                GroupInfoController.clearAllGroupFlags();
            } else {
                GroupInfoController.setAllGroupFlags();
            }
        }
        AppContext.userState.setMaskFlag(next);
    }

    private void setLoginParams() {
        boolean saveFlag = false;
        if ((loginFlags & 4) != 0) {
            saveFlag = true;
        }
        AppContext.userState.setCredentials(uin, password, saveFlag);
        if ((loginFlags & 2) != 0) {
            AppContext.userState.setLoginMode((short) 40);
        } else {
            AppContext.userState.setLoginMode((short) 10);
        }
        if ((loginFlags & 8) != 0) {
            AppContext.serverConfig.setValue(0, (short) 1);
        } else {
            AppContext.serverConfig.setValue(0, (short) 0);
        }
        new StringBuffer("QQ = ").append(AppContext.userState.getQq()).append("QQPSW = ").append(AppContext.userState.getPassword()).append("QQSAVEflag = ").append(AppContext.userState.getSaveFlag()).append(", MaskFlag = ").append(AppContext.userState.getMaskFlag()).toString();
    }

    // ---- list processing helpers ----

    private static void processListEntries(long[] uins, byte[] types, byte[] flags) {
        if (uins == null || types == null || flags == null) {
            return;
        }
        // Arrays must be the same length since index i of each describes one entry; any mismatch
        // or null skips the whole batch.
        if (uins.length != types.length || uins.length != flags.length) {
            return;
        }
        if (uins.length == 0) {
            return;
        }
        for (int i = 0; i < uins.length; i++) {
            // Type 4 entries are groups, type 1 buddies whose group id comes from flags; other
            // types are ignored.
            if (types[i] == 4) {
                // QGroup
                AppContext.bulletinManager.addGroup(uins[i]);
                new StringBuffer("QGroup list comes: ").append(uins[i]).toString();
            } else if (types[i] == 1) {
                // Buddy
                Friend f = new Friend(uins[i], (short) 1);
                byte gid = flags[i];
                new StringBuffer("buddy list comes: ").append(uins[i]).append("; group = ").append(gid).toString();
                f.group = gid;
                ContactManager.deleteFromList(f);
            }
        }
    }

    public final void onServerAddress(long time, byte[] data) {
        // Counts address redirects across restarts since clearState() keeps retryCount; the fourth
        // redirect stops and reports error 3.
        retryCount++;
        if (retryCount > 3) {
            stop();
            ErrorReporter.reportError(3);
        } else {
            stop();
            String hostPart = ByteUtils.toIpString(time);
            String portPart = ByteUtils.shortBytesToDecimal(data);
            AppContext.stateManager.statusText = new StringBuffer("socket://").append(hostPart).append(":").append(portPart).toString();
            startLogin();
        }
    }

    private void activate() {
        stopped = false;
    }

    public final void deactivate() {
        stopped = true;
    }

    public final void onStatus(short s) {
    }

    // ---- result dispatch ----

    public final void onResult(Packet2 pkt) {
        // Kind 1 is treated as a server error for any command and ends the session before the
        // command is looked at.
        if (pkt.kind == 1) {
            stop();
            ErrorReporter.reportServerError(pkt.cmd, pkt.text);
            return;
        }
        switch (pkt.cmd) {
            case 80:
                // A late reply for command 80 is dropped once stopped or past state 4, so it
                // cannot redo the list check.
                if (stopped || state > 4) {
                    return;
                }
                BinaryBlock bb = (BinaryBlock) pkt;
                switch (pkt.kind) {
                    case 0:
                    case 12:
                    case 14:
                        token = bb.payload;
                        sessionKey = bb.extraData;
                        checkListsReady();
                        return;
                    case 2:
                        onServerAddress(bb.time, bb.header);
                        // Back to state 1 so the next tick asks for a token from the new address.
                        setState(1);
                        return;
                    case 11:
                        stop();
                        ErrorReporter.reportError(32);
                        return;
                    case 13:
                        stop();
                        ErrorReporter.reportError(33);
                        return;
                    case 10:
                        stop();
                        ErrorReporter.reportError(31);
                        return;
                    default:
                        return;
                }
            case 84:
                switch (pkt.kind) {
                    case 0:
                        break;
                    default:
                        return;
                }
                BuddyResp resp = (BuddyResp) pkt;
                if (resp.status != 0) {
                    return;
                }
                // A positive stamp at or below the last one seen is a stale or repeated page and
                // is ignored.
                if (resp.stamp > 0L && resp.stamp <= serverStamp) {
                    return;
                }
                serverStamp = resp.stamp;
                serverToken = resp.token;
                // A stamp of zero or less marks the last page, which finishes the list and the
                // login; a positive stamp keeps fetching in state 5 with the new stamp and token.
                if (serverStamp <= 0L) {
                    processListEntries(resp.uins, resp.types, resp.flags);
                    AppContext.userState.markListFinished();
                    onLoginSuccess();
                } else {
                    setState(5);
                    processListEntries(resp.uins, resp.types, resp.flags);
                }
                return;
            case 73:
                DataBlock db = (DataBlock) pkt;
                switch (pkt.kind) {
                    case 0:
                        onTokenReceived();
                        return;
                    case 2:
                        onServerAddress(db.timestamp3, db.tag);
                        setState(1);
                        return;
                    case 11:
                        stop();
                        ErrorReporter.reportError(32);
                        return;
                    case 13:
                        stop();
                        ErrorReporter.reportError(33);
                        return;
                    case 10:
                        stop();
                        ErrorReporter.reportError(31);
                        return;
                    default:
                        return;
                }
            case 113:
                switch (pkt.kind) {
                    case 0:
                        break;
                    default:
                        return;
                }
                ListPacket lp = (ListPacket) pkt;
                // The last id becomes the key for the next request, so ids must not be empty or
                // this throws.
                lastKey = lp.ids[lp.ids.length - 1];
                // kind5 of 0 means more entries follow and the last-key step runs again; any other
                // value ends the sequence.
                if (lp.kind5 == 0) {
                    setState(7);
                    AppContext.contactManager.updateStatuses(lp.ids, lp.types);
                } else {
                    AppContext.contactManager.updateStatuses(lp.ids, lp.types);
                    onLoginFailed();
                }
                return;
        }
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    public final boolean isLoggingIn() {
        return state >= 1 && state <= 4;
    }
}
