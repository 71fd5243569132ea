package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

/**
 * Links handed to the phone's browser (platformRequest), with the configuration's gkey added: a
 * WAP grid item, the home ticker (UP from the grid's top row, FIRE), the search box (DOWN below
 * the grid, a digit key opens the text box, FIRE searches) and a space entry of the friend list.
 */
class LinksTest {
    @Test
    void gridTickerSearchAndSpaceLinks() throws Exception {
        server.Servers servers = new server.Servers(new File("stubs"), 0);
        Map<String, String> jad = servers.attributes();
        String base = "http://127.0.0.1:" + servers.http.port();
        // Every link built from this configuration ends in &gkey=j9.
        jad.put("Config-URL", jad.get("Config-URL") + "?gkey=j9");
        MainController app = Emulator.start(jad);
        // The grid links and the ticker need the channel data and picture 8 loaded.
        Emulator.waitFor(() -> ChannelData.isReady() && ChannelData.getPicture(8) != null);
        Emulator.key('0');
        Emulator.screenshot("links-home");

        Emulator.key(-1);
        Emulator.key(-3);
        Emulator.key(-5);
        assertEquals(base + "/forward.jsp?from=kjava_240320_2007&bid=0&gkey=j9", last());

        Emulator.key(-1);
        String ticker = ChannelData.getCurrentName();
        Emulator.key(-5);
        // The bid depends on which ticker name shows, so the name is read just before FIRE.
        assertEquals(base + "/forward.jsp?from=kjava_240320&bid=" + (ticker.equals("天气预报") ? 2 : 1) + "&gkey=j9", last());

        // Four DOWN presses go past the grid to the search box.
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key('5');
        ((TextBox) Emulator.current()).setString("天气 北京");
        Emulator.command("0");
        Emulator.screenshot("links-search");
        Emulator.key(-5);
        // key carries the typed text percent-encoded, with the space as %20.
        assertEquals(base + "/forward.jsp?from=app_kjava_240320_2007&bid=39&key=%e5%a4%a9%e6%b0%94%20%e5%8c%97%e4%ba%ac&gkey=j9", last());

        Emulator.key(-1);
        Emulator.key(-1);
        Emulator.key(-4);
        ConfigTest.logIn("10001", "pass1");
        Emulator.waitFor(() -> app.loggedIn);
        Emulator.key(-3);
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-2);
        // The selected row must be entry 9902 before FIRE.
        assertEquals(9902L, ((RecentFaceList) app.otherTab.getItemAt(app.otherTab.selectedIndex).data).id);
        Emulator.screenshot("links-space");
        Emulator.key(-5);
        assertEquals(base + "/forward.jsp?from=kjava_240320_2007_2&bid=44&B_UID=10001&gkey=j9", last());
    }

    private static String last() {
        // The newest platform request; throws IndexOutOfBoundsException if none has been made.
        return Emulator.platformRequests.get(Emulator.platformRequests.size() - 1);
    }
}
