package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Remote configuration: fetched from the replacement HTTP server at start; login waits for it;
 * its items replace the grid, the home ticker, the friend-list entries, settings entry 600, the
 * browser URLs and the server lists (the JAD's IM server is dead here, the configuration names
 * the live one).
 */
class ConfigTest {
    @Test
    void configurationDrivesHomeAndLoginWaitsForIt() throws Exception {
        server.Servers servers = new server.Servers(new File("stubs"), 0);
        Map<String, String> jad = servers.attributes();
        String base = "http://127.0.0.1:" + servers.http.port();
        jad.put("Config-URL", jad.get("Config-URL") + "?delay=8000&gkey=j9&blank=x&im=" + jad.get("IM-Server").substring(9)
                + "&room=" + jad.get("Room-Server").substring(9) + "&relay=" + jad.get("Relay-Server").substring(9));
        jad.put("IM-Server", "socket://127.0.0.1:1");
        MainController app = Emulator.start(jad);
        assertFalse(ChannelData.isReady());
        logIn("10001", "pass1");
        assertEquals("获取配置文件", app.contactList.loginStatus);
        Thread.sleep(1000);
        assertFalse(ChannelData.isReady());
        assertFalse(app.loggedIn);
        Emulator.waitFor(() -> app.loggedIn);
        Emulator.screenshot("config-friends");

        assertTrue(servers.http.requests.get(0).startsWith("/conf/config?delay="));
        assertTrue(ChannelData.images.texts[0].contains("RESPDEST=" + base + "/forward.jsp"));
        Emulator.waitFor(() -> servers.http.requests.contains("/conf/img/9gg/im_1_3.png") && ChannelData.getPicture(4) != null);
        assertEquals("今日要闻：测试版上线", ChannelData.getCurrentName());
        assertEquals("彩铃设置", ChannelData.getDialogText());
        assertEquals("手机乐园", ChannelData.getStringAt(0));
        assertEquals(base + "/forward.jsp?from=app_kjava_240320_2007&bid=39", ChannelData.getContactInfo());

        // the promotion's picture comes back empty: it is asked for once, not again and again
        Emulator.waitFor(() -> servers.http.requests.contains("/conf/img/empty_3.png"));
        Thread.sleep(2000);
        assertEquals(1, java.util.Collections.frequency(new java.util.ArrayList<String>(servers.http.requests), "/conf/img/empty_3.png"));
    }

    /** From the home grid (cursor on the IM item): the login tab, number and password, then the right soft key. */
    static void logIn(String uin, String password) throws Exception {
        Emulator.key('0');
        Emulator.key(-5);
        ImSteps.login(uin, password);
    }
}
