package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.tencent.kqq2006.ui.MainMIDlet;

/**
 * Start: splash, then the home grid of nine channels; the layout chosen in the home menu
 * ("视图设置" -> 列表视图) is kept after a restart; "exit" in the home menu ends the MIDlet.
 */
class StartTest {
    @Test
    void splashHomeGridLayoutKeptAfterRestart() throws Exception {
        File home = Files.createTempDirectory("j9-start").toFile();
        MainController app = Emulator.startKeepingStores(new HashMap<String, String>(), home);
        Emulator.screenshot("splash");
        Thread.sleep(4000);
        Emulator.screenshot("home");
        assertSame(app.mainPage, app.screen.scene);
        assertEquals(9, ChannelData.getItemCount());
        assertEquals("QQ", ChannelData.getCaption(4));
        assertEquals(3, SearchScreen.columns);

        Emulator.key(-6);
        Emulator.key('2');
        Emulator.key('2');
        assertEquals(1, SearchScreen.columns);
        assertEquals(9, SearchScreen.rows);
        Emulator.screenshot("home-list");

        Emulator.key(-6);
        Emulator.keyNoWait('5');
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));

        Emulator.startKeepingStores(new HashMap<String, String>(), home);
        assertEquals(1, SearchScreen.columns);
        assertEquals(9, SearchScreen.rows);
    }
}
