/*
 * Runs a login as a tick-driven state machine. Each odd state sends one request and moves to the
 * next even state, which waits for the reply and resends on timeout. The order is token request,
 * login, paged list fetch, then last-key requests. onResult() receives the replies and moves the
 * state forward. It can also restart against a new server address or stop with an error code. The
 * state and its counters are shared between tick() and onResult(), which is why setState() and
 * clearState() are synchronized.
 */
package unnamed;

public final class LoginSession implements ResultListener {

    public boolean paused;
    public boolean loggedIn;

    private long uin;
    private String password;
    /**
     * Bit flags from login(): bit 1 sets the mask flag, bit 2 selects server type 40 and login
     * mode 40, bit 4 saves the credentials, and bit 8 sets serverConfig value 0 to 1.
     */
    private short loginFlags;

    /**
     * Paging cursor for the list fetch: the latest page stamp and token, sent back with the next
     * list request.
     */
    private long serverStamp;
    private long serverToken;
    /**
     * Last id from the most recent command-113 reply, sent with the next last-key request.
     */
    private long lastKey;

    private boolean stopped;
    /**
     * Counts server-address redirects; it is cleared only by clearData(), so it limits redirects
     * across restarts.
     */
    private int retryCount;
    private int state;
    private int tickCount;
    private int timeoutCount;
    /**
     * Set when credentials were stored before the channel was ready; resumePending() turns it into
     * a login.
     */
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
        // Nothing runs until startLogin() activates the session, and pause() freezes it without
        // losing the state.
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
                // Each wait state allows 20 ticks per attempt and resends up to twice. On the
                // third expiry, after 60 ticks, it gives up: states 2, 4 and 6 restart through
                // retryConnect() with error codes 10, 13 and 17.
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
                        // The last-key wait does not restart the connection on timeout; it goes
                        // straight to the same wind-down used when a command-113 reply has a
                        // nonzero kind5.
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
        // Refuses once past the server-time request (state above 6) or when stopped, so a late
        // timeout cannot restart a session that is already in its last-key step.
        if (stopped || state > 6) {
            return false;
        }
        stop();
        String link;
        // With no alternative address from ChannelData, the error code is reported and the session
        // stays stopped; otherwise the login restarts against that address.
        if ((link = ChannelData.getCopyright()) == null || link.length() <= 0) {
            ErrorReporter.reportError(errCode);
        } else {
            MainController2.stateManager.url = link;
            startLogin();
        }
        return true;
    }

    public final void stop() {
        // stop() also clears pendingLogin through clearState(), so a deferred login is discarded.
        deactivate();
        clearState();
        MainController2.stateManager.stopTimer();
    }

    private synchronized void setState(int newState) {
        state = newState;
        // Resetting both counters gives each new state its full 20-tick, three-attempt budget.
        tickCount = 0;
        timeoutCount = 0;
    }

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
        // Return codes: 0 means the login can start, -1 means an invalid uin, -2 means an empty
        // password, and -3 means the channel is not ready. In the -3 case the credentials are
        // still stored and the login is deferred.
        if (!MainController2.isValidUin(uin2)) {
            return -1;
        }
        if (pw == null || pw.length() == 0) {
            return -2;
        }
        uin = uin2;
        password = pw;
        loginFlags = flags;
        if (!ChannelData.isReady()) {
            MainController2.uiCallback.onAck((short) 8);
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
        MainController2.uiCallback.onAck((short) 1);
        // clearState() runs before activate() and setState(1), so the next tick sends a token
        // request from a clean cursor.
        clearState();
        activate();
        setState(1);
        MainController2.stateManager.startTimer();
    }

    // ---- network request helpers ----

    private void requestToken() {
        MainController2.relayManager.sendGetKey(uin, MainController2.userName, this);
    }

    private void requestLogin() {
        int mode = 0;
        if ((loginFlags & 2) != 0) {
            mode = 40;
        }
        MainController2.relayManager.sendLogin(uin, password, (short) mode, (short) 0, MainController2.userName, null, this);
    }

    private void requestServerTime() {
        MainController2.relayManager.sendList(serverStamp, serverToken, this);
    }

    private void requestLastKey() {
        MainController2.relayManager.sendByteLong((byte) 2, lastKey, this);
    }

    // ---- login outcome callbacks ----

    private void onTokenReceived() {
        setState(3);
        MainController2.uiCallback.onAck((short) 2);
    }

    private void checkListsReady() {
        // The login parameters are applied before the list check, whichever branch follows.
        setLoginParams();
        MainController2.userState.refreshListState();
        new StringBuffer("loginStep3(): -- isListFinished = ").append(MainController2.userState.isListFinished()).toString();
        new StringBuffer("loginStep3(): -- isQGroupListFinished = ").append(MainController2.userState.isListFinished()).toString();
        // If the list is already complete, the paged fetch in states 5 and 6 is skipped and the
        // session moves straight to the last-key step.
        if (MainController2.userState.isListFinished()) {
            onLoginSuccess();
        } else {
            MainController2.userState.setListFinished(false);
            setState(5);
        }
        MainController2.uiCallback.onAck((short) 3);
    }

    private void onLoginSuccess() {
        // Entering state 7 makes the next tick send the first last-key request.
        setState(7);
        applyMaskFlag();
        MainController2.contactManager.reloadEntries();
        loggedIn = true;
        MainController2.uiCallback.onComplete();
        MainController2.uiCallback.onAck((short) 4);
        MainController2.uiCallback.handleRequest(MainController2.userState.getCurrentContact());
    }

    private void onLoginFailed() {
        deactivate();
        clearState();
        MainController2.contactManager.rebuildVisibleList();
        // The friend manager is reset only when there are no friends.
        if (!MainController2.userState.hasFriends()) {
            MainController2.friendManager.reset();
        }
        // Nothing else starts the folder-name requests (command 108) of BuddyController.
        MainController2.friendManager.resume();
        MainController2.screenManager.refresh(true);
        MainController2.contactManager.resume();
        if (!MainController2.userState.isLoggedInOnce()) {
            MainController2.contactManager.enableContactSync();
        } else {
            MainController2.contactManager.start();
        }
        MainController2.bulletinManager.startHeadRefresh();
    }

    // ---- parameter/finalization helpers ----

    private void applyMaskFlag() {
        boolean next;
        // The group flags are toggled only when the mask flag actually changes; the new value is
        // stored either way.
        if ((next = (loginFlags & 1) != 0) != MainController2.userState.getMaskFlag()) {
            if (next) {
                GroupInfoController.clearAllGroupFlags();
            } else {
                GroupInfoController.setAllGroupFlags();
            }
        }
        MainController2.userState.setMaskFlag(next);
    }

    private void setLoginParams() {
        boolean saveFlag = false;
        if ((loginFlags & 4) != 0) {
            saveFlag = true;
        }
        MainController2.userState.setCredentials(uin, password, saveFlag);
        if ((loginFlags & 2) != 0) {
            MainController2.userState.setServerType((short) 40);
        } else {
            MainController2.userState.setServerType((short) 10);
        }
        if ((loginFlags & 8) != 0) {
            MainController2.serverConfig.setValue(0, (short) 1);
        } else {
            MainController2.serverConfig.setValue(0, (short) 0);
        }
        new StringBuffer("QQ = ").append(MainController2.userState.getUin()).append("QQPSW = ").append(MainController2.userState.getPassword()).append("QQSAVEflag = ").append(MainController2.userState.getSaveFlag()).append(", MaskFlag = ").append(MainController2.userState.getMaskFlag()).toString();
    }

    // ---- list processing helpers ----

    private static void processListEntries(long[] uins, byte[] types, byte[] flags) {
        // The three arrays are read in parallel, so null, mismatched or empty input is ignored as
        // a whole.
        if (uins == null || types == null || flags == null) {
            return;
        }
        if (uins.length != types.length || uins.length != flags.length) {
            return;
        }
        if (uins.length == 0) {
            return;
        }
        for (int i = 0; i < uins.length; i++) {
            // Only types 4 and 1 are handled; entries of any other type are skipped.
            if (types[i] == 4) {
                // QGroup
                MainController2.bulletinManager.addGroup(uins[i]);
                new StringBuffer("QGroup list comes: ").append(uins[i]).toString();
            } else if (types[i] == 1) {
                // Buddy
                Friend f = new Friend(uins[i], (short) 1);
                byte gid = flags[i];
                new StringBuffer("buddy list comes: ").append(uins[i]).append("; group = ").append(gid).toString();
                f.groupIndex = gid;
                ContactManager.deleteFromList(f);
            }
        }
    }

    public final void onServerAddress(long time, byte[] data) {
        retryCount++;
        if (retryCount > 3) {
            stop();
            ErrorReporter.reportError(3);
        } else {
            stop();
            String hostPart = ByteUtils.toIpString(time);
            String portPart = ByteUtils.shortBytesToDecimal(data);
            MainController2.stateManager.url = new StringBuffer("socket://").append(hostPart).append(":").append(portPart).toString();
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
        // Kind 1 is a server error for any command: it stops the session and reports the command
        // and text.
        if (pkt.kind == 1) {
            stop();
            ErrorReporter.reportServerError(pkt.cmd, pkt.text);
            return;
        }
        switch (pkt.cmd) {
            case 80:
                // Login replies are ignored once stopped or past the login step, so a late
                // duplicate cannot restart the list handling.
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
                        onServerAddress(bb.size, bb.header);
                        // After a redirect, startLogin() has already set state 1. After the fourth
                        // redirect the session is stopped, so state 1 has no effect until the next
                        // startLogin().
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
                if (resp.subType != 0) {
                    return;
                }
                // A page whose stamp is positive but not above the stored one is treated as
                // already seen and dropped. After a page with stamp 7, another reply with stamp 7
                // is ignored.
                if (resp.countA > 0L && resp.countA <= serverStamp) {
                    return;
                }
                serverStamp = resp.countA;
                serverToken = resp.countB;
                // A stamp of zero or less marks the last page. Otherwise the state is set back to
                // 5, so the next tick requests the page after this stamp and token.
                if (serverStamp <= 0L) {
                    processListEntries(resp.buddyIds, resp.statuses, resp.levels);
                    MainController2.userState.markListFinished();
                    onLoginSuccess();
                } else {
                    setState(5);
                    processListEntries(resp.buddyIds, resp.statuses, resp.levels);
                }
                return;
            case 73:
                DataBlock db = (DataBlock) pkt;
                switch (pkt.kind) {
                    // Unlike command 80, token replies are not checked against stopped or the
                    // current state.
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
                // The last id becomes the key for the next request; an empty ids array keeps the
                // previous key.
                if (lp.ids.length > 0) {
                    lastKey = lp.ids[lp.ids.length - 1];
                }
                // kind5 of 0 sends the session back to state 7 for another last-key request; any
                // other value ends the loop through onLoginFailed().
                if (lp.kind5 == 0) {
                    setState(7);
                    MainController2.contactManager.updateStatuses(lp.ids, lp.types);
                } else {
                    MainController2.contactManager.updateStatuses(lp.ids, lp.types);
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
        // True only during the token and login steps; the list and last-key steps count as past
        // login.
        return state >= 1 && state <= 4;
    }
}
