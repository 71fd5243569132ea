/*
 * Drives the emulator through settings entries 600, 36 and 37, edits the common phrases and
 * auto-replies, quits the MIDlet, then starts it again on the same store directory and JAD
 * attributes to check what was saved; the helper add fills and confirms one phrase form.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.tencent.kqq2006.ui.MainMIDlet;

/**
 * Common phrases (settings 5 "常用语设置") and auto-replies (settings 6): add, edit and delete, at
 * most ten phrases, an empty text refused; both lists are kept after a restart. Without a
 * server-supplied settings entry, entry 600 is greyed out and does nothing.
 */
class PhrasesTest {
    @Test
    void phrasesAndAutoRepliesKeptAfterRestart() throws Exception {
        server.Servers servers = new server.Servers(new File("stubs"), 0);
        Map<String, String> jad = servers.attributes();
        jad.put("Config-URL", "http://127.0.0.1:" + servers.http.port() + "/conf/none");
        // Both starts share this directory, so the second start reads the record stores the first
        // one wrote.
        File home = Files.createTempDirectory("j9-phrases").toFile();
        MainController app = Emulator.startKeepingStores(jad, home);
        ConfigTest.logIn("10002", "pass2");
        Emulator.waitFor(() -> app.loggedIn);

        SettingsTest.setting(app, 600);
        // With Config-URL aimed at "/conf/none", entry 600 must open no dialog and ask the
        // platform for nothing.
        assertNull(ChannelData.getDialogText());
        assertTrue(Emulator.platformRequests.isEmpty());
        Emulator.key(-7);
        Emulator.key(-7);
        SettingsTest.setting(app, 36);
        List phrases = (List) Emulator.current();
        // Count trace: 8 at start, 9 after "早上好", the empty text is refused with alert "275", 10
        // after "晚上好".
        assertEquals(8, phrases.size());
        add("早上好");
        add("");
        assertEquals("275", ((Alert) Emulator.current()).getString());
        Emulator.command("OK");
        Emulator.command("1");
        add("晚上好");
        assertEquals(10, phrases.size());
        // At ten phrases the add command "270" is no longer offered, so looking it up fails.
        assertThrows(AssertionError.class, () -> Emulator.command("270"));
        phrases.setSelectedIndex(1, true);
        Emulator.command("276");
        ((TextField) ((Form) Emulator.current()).get(0)).setString("好的，马上到");
        Emulator.command("44");
        phrases.setSelectedIndex(0, true);
        // Deleting index 0 moves the phrase edited at index 1 to the top and leaves 9, which the
        // restart checks expect.
        Emulator.command("271");
        assertEquals(9, phrases.size());
        Emulator.screenshot("phrases");
        Emulator.command("1");

        SettingsTest.setting(app, 37);
        Emulator.command("270");
        ((TextBox) Emulator.current()).setString("开会中，稍后回复");
        Emulator.command("44");
        Emulator.command("1");

        SettingsTest.menu(app);
        Emulator.key('6');
        assertSame(app.mainPage, app.screen.scene);
        Emulator.key(-6);
        // keyNoWait is used because this key ends the MIDlet, so no screen settles afterwards.
        Emulator.keyNoWait('5');
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));

        MainController again = Emulator.startKeepingStores(jad, home);
        ConfigTest.logIn("10002", "pass2");
        Emulator.waitFor(() -> again.loggedIn);
        SettingsTest.setting(again, 36);
        List kept = (List) Emulator.current();
        assertEquals(9, kept.size());
        assertEquals("好的，马上到", kept.getString(0));
        assertEquals("晚上好", kept.getString(8));
        Emulator.command("1");
        SettingsTest.setting(again, 37);
        List replies = (List) Emulator.current();
        // The reply added above sits second, at index 1, after the one already in the list.
        assertEquals(2, replies.size());
        assertEquals("开会中，稍后回复", replies.getString(1));
    }

    /**
     * Opens the add form, types into its first field and confirms with "44"; the caller checks
     * whether the phrase was kept.
     */
    private static void add(String text) throws Exception {
        Emulator.command("270");
        ((TextField) ((Form) Emulator.current()).get(0)).setString(text);
        Emulator.command("44");
    }
}
