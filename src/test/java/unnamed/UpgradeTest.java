/*
 * Starts the MIDlet twice against the local stub servers, changing only the query of Config-URL.
 * With upgrade=1 the prompt holds back the configuration, and 升级 must pass the download address to
 * the platform and end the MIDlet. With upgrade=2, 下次 makes the configuration ready and login
 * works.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.tencent.kqq2006.ui.MainMIDlet;

/**
 * Upgrade prompt from the remote configuration: forced (only "升级": the browser gets the new
 * version's address and the MIDlet ends), then, after a restart, optional ("下次" lets login go on).
 */
class UpgradeTest {
    @Test
    void forcedThenOptionalUpgrade() throws Exception {
        server.Servers servers = new server.Servers(new File("stubs"), 0);
        Map<String, String> jad = servers.attributes();
        String config = jad.get("Config-URL");
        jad.put("Config-URL", config + "?upgrade=1");
        Emulator.start(jad);
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        Form prompt = (Form) Emulator.current();
        assertEquals("升级提示", prompt.getTitle());
        Emulator.screenshot("upgrade-forced");
        // The forced prompt has no 下次 command, so asking for it fails and the configuration stays
        // not ready.
        assertThrows(AssertionError.class, () -> Emulator.command("下次"));
        assertFalse(ChannelData.isReady());
        // 升级 runs on a daemon thread so that the test thread can wait for the MIDlet to end, and a
        // call still blocked there cannot keep the JVM alive; any exception it throws is dropped.
        Thread upgrade = new Thread(() -> {
            try {
                Emulator.command("升级");
            } catch (Exception e) {
            }
        });
        upgrade.setDaemon(true);
        upgrade.start();
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
        assertEquals("http://127.0.0.1:" + servers.http.port() + "/download/client.jad",
                Emulator.platformRequests.get(Emulator.platformRequests.size() - 1));

        jad.put("Config-URL", config + "?upgrade=2");
        MainController app = Emulator.start(jad);
        Emulator.waitFor(() -> Emulator.current() instanceof Form);
        assertFalse(ChannelData.isReady());
        Emulator.command("下次");
        assertTrue(ChannelData.isReady());
        assertSame(app.screen, Emulator.current());
        ConfigTest.logIn("10001", "pass1");
        Emulator.waitFor(() -> app.loggedIn);
    }
}
