package unnamed;

import java.lang.reflect.Field;

/**
 * The second client of the transfer tests: the program's own CommEngine and RelayChannelManager
 * (no screens), logged in to the IM stand-in as another account. Its transfers are driven through
 * the RelayChannelManager the way ChannelHandler drives the MIDlet's.
 */
final class RelayPeer implements ResultListener {
    final CommEngine engine;
    final RelayChannelManager relay;
    final long uin;
    final String password;
    volatile boolean loggedIn;
    /** Every transfer offered to this side, kept after the channel lets it go. */
    final java.util.Vector received = new java.util.Vector();
    private volatile boolean running = true;

    RelayPeer(String imUrl, long uin, String password) throws Exception {
        this.uin = uin;
        this.password = password;
        engine = new CommEngine(this, new NetController());
        engine.initDelegate(null);
        Field f = CommEngine.class.getDeclaredField("imDelegate");
        f.setAccessible(true);
        relay = (RelayChannelManager) f.get(engine);
        engine.setSocketUrl(imUrl);
        engine.start();
        Thread pump = new Thread("peer-" + uin) {
            public void run() {
                while (running) {
                    engine.flushPending();
                    for (int i = 0; i < relay.requests.size(); i++) {
                        ImResult r = (ImResult) relay.requests.elementAt(i);
                        if (r.flag == 1 && !received.contains(r)) {
                            received.addElement(r);
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        pump.setDaemon(true);
        pump.start();
        engine.sendGetKey(uin, AppConfig.deviceKey, this);
    }

    /** Sends a picture (3), voice clip (1), file (0) or video frame (2) to the given number. */
    ImResult send(long to, int type, String name, byte[] data) {
        return relay.getImResult(to, type, name, data);
    }

    /** The last transfer the other side offered, or null. */
    ImResult offer() {
        return received.isEmpty() ? null : (ImResult) received.lastElement();
    }

    void stop() {
        running = false;
        engine.stop();
    }

    public void onResult(Packet2 p) {
        if (p.cmd == 73) {
            engine.sendLogin(uin, password, (short) 0, (short) 0, AppConfig.deviceKey, null, this);
        } else if (p.cmd == 80 && p.kind == 0) {
            loggedIn = true;
        }
    }

    public void onStatus(short code) {
    }
}
