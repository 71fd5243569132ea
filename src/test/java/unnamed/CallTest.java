package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Job 24: a portal page's call links (sjf_Action=ivr and wtai://wp/mc;) hand tel: to the platform
 * and count the call in the record store; the next page fetched from the server reports the
 * counts in ivr_stat and clears them.
 */
class CallTest {
    @Test
    void callLinksAreCountedAndReported() throws Exception {
        MainController app = ImSteps.start();
        server.Servers servers = ImSteps.servers;
        PortalTest.portal = (WapPortalScreen) app.pluginHost;

        // music channel, first song, its fourth action "彩铃" (an ivr link), twice
        Emulator.key(-4);
        Emulator.key(-5);
        PortalTest.waitTitle("音乐频道");
        Emulator.key(-5);
        PortalTest.waitTitle("月光小夜曲");
        for (int i = 0; i < 3; i++) {
            Emulator.key(-4);
        }
        Emulator.key(-5);
        Emulator.key(-5);
        // Two presses give two requests; index 1 is the second.
        assertEquals(2, Emulator.platformRequests.size());
        assertEquals("tel:12590", Emulator.platformRequests.get(1));
        assertEquals("12590|2", stored());
        Emulator.screenshot("call-song");

        // menu 1 "next": the next page's address carries the counts, which are then cleared
        Emulator.key(-6);
        Emulator.key('1');
        PortalTest.waitTitle("晴天的歌");
        // The page request is the second-to-last one logged.
        String last = servers.http.requests.get(servers.http.requests.size() - 2);
        assertTrue(last.startsWith("/g/s?sjf_Action=content&id=2&"), last);
        // The '|' between number and count is sent as %7C.
        assertTrue(last.endsWith("&ivr_stat=12590%7C2"), last);
        assertEquals("", stored());

        // a wtai://wp/mc; link calls too; a page from the cache leaves the count for later
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-5);
        assertEquals("tel:12590", Emulator.platformRequests.get(2));
        Emulator.key(-6);
        Emulator.key('2');
        PortalTest.waitTitle("月光小夜曲");
        // The page came from the cache, so the new count of 1 stays stored.
        assertEquals("12590|1", stored());
    }

    /** The call counts as the record store keeps them. */
    static String stored() {
        char[] chars = Storage.readChars(WapPortalScreen.CACHE_KEY);
        // No record reads as no counts.
        return chars == null ? "" : new String(chars);
    }
}
