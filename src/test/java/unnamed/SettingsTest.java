package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Settings (friend list, left soft key, 4 = settings): sound, vibrate and "block voice/pictures"
 * toggles kept in the record store "global"; the server-supplied entry 600 opens its URL; the
 * clearing command str259 asks first, "back" keeps everything, confirming clears the stored lists
 * and the saved account.
 */
class SettingsTest {
    @Test
    void togglesEntry600AndClearing() throws Exception {
        server.Servers servers = new server.Servers(new File("stubs"), 0);
        Map<String, String> jad = servers.attributes();
        MainController app = Emulator.start(jad);
        // logged in with the save-password tick (the row below the password)
        Emulator.key('0');
        Emulator.key(-5);
        ImSteps.type("10001");
        Emulator.key(-2);
        ImSteps.type("pass1");
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(-7);
        Emulator.waitFor(() -> app.loggedIn);

        menu(app);
        Emulator.key('4');
        Emulator.screenshot("settings");
        Emulator.key(-7);
        Emulator.key(-7);
        setting(app, 30);
        setting(app, 32);
        setting(app, 43);
        GlobalData stored = new GlobalData();
        assertEquals(1, stored.getValue(0));
        assertEquals(0, stored.getValue(1));
        assertEquals(1, stored.getValue(5));
        assertFalse(CommEngine.isEnabled());
        setting(app, 30);
        assertEquals(0, new GlobalData().getValue(0));

        setting(app, 600);
        assertEquals("http://127.0.0.1:" + servers.http.port() + "/forward.jsp?from=kjava_240320_2007&bid=600",
                Emulator.platformRequests.get(Emulator.platformRequests.size() - 1));

        setting(app, 39);
        Emulator.screenshot("settings-clear-confirm");
        Emulator.key(-7);
        assertEquals(10001L, new RecordStore2().getUin());
        assertTrue(new RecordStore2().getSaveFlag());
        assertFalse(new RecordStore2().getFriendList().isEmpty());
        setting(app, 39);
        Emulator.key(-5);
        assertTrue(new RecordStore2().getFriendList().isEmpty());
        assertEquals("0", app.contactList.qqNumber);
        // the next start's login tab (LoginScreen.setOwner) no longer offers the account
        assertFalse(new RecordStore2().getSaveFlag());
        app.contactList.setOwner(app.chatList);
        assertEquals("0", app.contactList.qqNumber);
        assertEquals("", app.contactList.password);
    }

    /**
     * The friend list's menu (left soft key) on its first row, a folder: 1 open/close, 2 status,
     * 3 add, 4 settings, 5 logout, 6 back to the main menu, 7 help.
     */
    static void menu(MainController app) throws Exception {
        Emulator.waitFor(() -> app.friendTab.countItems() > 0);
        Emulator.key('3');
        Emulator.key(-6);
        ImSteps.menuShown(app.friendTab);
    }

    /** Friend list menu 4 (settings), then the digit key of the settings entry with this command id. */
    static void setting(MainController app, int id) throws Exception {
        menu(app);
        Emulator.key('4');
        java.lang.reflect.Field field = FriendListView.class.getDeclaredField("subPanel");
        field.setAccessible(true);
        java.util.Vector<?> entries = ((PopupMenu) field.get(app.friendTab)).entries;
        for (int i = 0; i < entries.size(); i++) {
            if (((MenuItem) entries.elementAt(i)).id == id) {
                Emulator.key('0' + (i + 1) % 10);
                return;
            }
        }
        fail("no settings entry " + id);
    }
}
