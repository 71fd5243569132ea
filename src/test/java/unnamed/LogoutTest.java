package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.tencent.kqq2006.ui.MainMIDlet;

/**
 * Friend list menu 6 "返回主菜单" goes back to the home grid (still logged in); menu 5 logs out
 * and the login tab comes back; its menu 5 "返回主菜单" goes home again, where exit ends the MIDlet.
 */
class LogoutTest {
    @Test
    void backToHomeLogoutAndExit() throws Exception {
        server.Servers servers = new server.Servers(new File("stubs"), 0);
        MainController app = Emulator.start(servers.attributes());
        ConfigTest.logIn("10001", "pass1");
        Emulator.waitFor(() -> app.loggedIn);

        SettingsTest.menu(app);
        Emulator.key('6');
        assertSame(app.mainPage, app.screen.scene);
        // FIRE on the grid goes back to the chat list still logged in, with no new login.
        Emulator.key(-5);
        assertSame(app.chatList, app.screen.scene);
        assertSame(app.friendTab, app.chatList.getSelectedItem());

        SettingsTest.menu(app);
        Emulator.key('5');
        // Logout is complete only when both the flag and the selected tab have changed.
        Emulator.waitFor(() -> !app.loggedIn && app.chatList.getSelectedItem() == app.contactList);
        Emulator.screenshot("logout");
        assertFalse(app.contactList.loggingIn);

        Emulator.key(-6);
        Emulator.key('5');
        assertSame(app.mainPage, app.screen.scene);
        Emulator.key(-6);
        // The key is not waited on; the next line waits for the MIDlet to end instead.
        Emulator.keyNoWait('5');
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
    }
}
