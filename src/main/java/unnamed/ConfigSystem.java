package unnamed;

/**
 * Remote configuration: restores the config items saved in RMS (or their built-in defaults),
 * fetches the configuration from the JAD attribute "Config-URL" and hands each item to its
 * ConfigItem. Login waits until useFallback is set.
 */
public final class ConfigSystem implements DataListener {
    public static MainController scheduler;
    public static HttpConnector network;
    public static ConfigSystem instance;
    /**
     * Value of the parameter appendGKey adds to browser URLs; item 1 of the configuration.
     */
    private static String gKey = null;
    public boolean useFallback = false;
    private MainController2 transport;

    public ConfigSystem(HttpConnector network, MainController scheduler, MainController2 transport) {
        ConfigSystem.network = network;
        ConfigSystem.scheduler = scheduler;
        ConfigSystem.instance = this;
        this.transport = transport;
        ConfigItem[] items = new ConfigItem[]{ChannelData.images, ChannelData.timers, ChannelData.effects, ChannelData.network, ChannelData.resources, ChannelData.dialogs, ChannelData.strings};
        for(int i = 0; i < items.length; ++i) {
            // A copy saved in RMS wins. The built-in defaults are used only when loading it fails.
            if(!Registry.load(items[i])) {
                items[i].load();
            }
        }
    }

    /**
     * A setting of the MIDlet (JAD attribute), or the given default when it is absent.
     */
    public static String getSetting(String name, String fallback) {
        String value = scheduler.screen.midlet.getAppProperty(name);
        return value == null ? fallback : value;
    }

    /**
     * Without a "Config-URL" attribute, or with the queue full, login goes on at once.
     */
    public final void startConfigFetch() {
        String url = getSetting("Config-URL", null);
        // submit returns -1 when the request was not queued. No callback would then come, so
        // useFallback must be set here or login would wait for good.
        if(url == null || url.length() == 0 || network.submit(new HttpRequest(url, null, this)) == -1) {
            this.enableFallback();
        }
    }

    /**
     * Marks the configuration ready and lets a login that waited for it go on.
     */
    public final void enableFallback() {
        this.useFallback = true;
        MainController2.messageQueue.resumePending();
    }

    /**
     * The reply is a ServerPacket whose body is a run of items: 1-byte config key, 2-byte length,
     * then the item's own data. Keys 2 to 8 are the ConfigItems; key 1 is the gkey text. A shown
     * upgrade prompt holds the login until the user answers it.
     */
    public final void onBytes(HttpRequest request, byte[] data) {
        boolean prompted = false;
        try {
            ServerPacket packet = new ServerPacket(data);
            if(packet.body != null) {
                MainController2.serverConfig.updateTime(packet.serverTime);
                byte[] body = packet.body;
                int offset = 0;
                // Each item needs a 3-byte header. A partial header at the end of the body is
                // ignored.
                while(offset + 3 <= body.length) {
                    byte key = body[offset];
                    int length = ByteUtils.readShort(body, offset + 1);
                    offset += 3;
                    byte[] item = new byte[length];
                    ByteUtils.copyBytesOut(body, offset, item, length);
                    offset += length;
                    switch(key) {
                    case 1:
                        gKey = ByteUtils.readUtfString(item, 0, length);
                        break;
                    case 2:
                        ChannelData.images.loadFromBytes(item);
                        break;
                    case 3:
                        ChannelData.timers.loadFromBytes(item);
                        break;
                    case 4:
                        ChannelData.effects.loadFromBytes(item);
                        break;
                    case 5:
                        // Only key 5 can hold the login. The last key-5 item decides, and true
                        // means an upgrade prompt is showing.
                        prompted = ChannelData.network.parseFrom(item);
                        break;
                    case 6:
                        ChannelData.resources.parse(item);
                        break;
                    case 7:
                        ChannelData.dialogs.loadFromBytes(item);
                        break;
                    case 8:
                        ChannelData.strings.parseServerData(item);
                    }
                }
            }
        } catch (Exception e) {
            new StringBuffer("ConfigSystem.onBytes(): ").append(e).toString();
        }

        // This also runs after a parse exception. Items applied before the failure stay applied.
        if(!prompted) {
            this.enableFallback();
        }
    }

    /**
     * The fetch failed: login goes on with the saved or built-in configuration.
     */
    public final void onStart(HttpRequest request) {
        // The failure callback. Its handling is the same as having no Config-URL.
        this.enableFallback();
    }

    public final void onIndex(HttpRequest request, int value) {
    }

    /**
     * Adds "gkey=<value>" to a browser URL once the configuration has supplied one.
     */
    public static String appendGKey(String url) {
        if(url == null || gKey == null || gKey.length() == 0) {
            return url;
        }
        // Example: "page" gives "page?gkey=abc", and "page?a=1" gives "page?a=1&gkey=abc".
        return new StringBuffer(url).append(url.indexOf('?') == -1 ? '?' : '&').append("gkey=").append(gKey).toString();
    }
}
