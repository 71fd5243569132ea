package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.tencent.kqq2006.ui.MainMIDlet;

/**
 * Local storage across restarts: the account (number, saved password, flags) and the downloaded
 * configuration are read back by the next run; a schema version differing in its last part
 * ("1.0.1") drops only the configuration, one differing in its middle part ("1.1.0") wipes every
 * store.
 */
class StorageTest {
    @Test
    void whatOneRunSavesTheNextReads() throws Exception {
        server.Servers servers = new server.Servers(new File("stubs"), 0);
        Map<String, String> jad = servers.attributes();
        File home = Files.createTempDirectory("j9-storage").toFile();
        MainController first = Emulator.startKeepingStores(jad, home);
        Emulator.key('0');
        Emulator.key(-5);
        Emulator.key(-5);
        ((TextBox) Emulator.current()).setString("10001");
        Emulator.command("0");
        Emulator.key(-2);
        Emulator.key(-5);
        ((TextBox) Emulator.current()).setString("pass1");
        Emulator.command("0");
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(-7);
        Emulator.waitFor(() -> first.loggedIn);
        Emulator.key(-6);
        Emulator.key('6');
        exit();

        jad.put("Config-URL", "http://127.0.0.1:" + servers.http.port() + "/conf/none");
        MainController app = Emulator.startKeepingStores(jad, home);
        assertEquals("10001", app.contactList.qqNumber);
        assertEquals("pass1", app.contactList.password);
        assertTrue(app.contactList.checkStates[0]);
        assertEquals("今日要闻：测试版上线", ChannelData.getCurrentName());
        assertEquals("彩铃设置", ChannelData.getDialogText());
        version("1.0.1");
        exit();

        app = Emulator.startKeepingStores(jad, home);
        assertEquals("掌上资讯站", ChannelData.getCurrentName());
        assertNull(ChannelData.getDialogText());
        assertEquals("10001", app.contactList.qqNumber);
        version("1.1.0");
        exit();

        app = Emulator.startKeepingStores(jad, home);
        assertEquals("0", app.contactList.qqNumber);
        assertEquals("", app.contactList.password);
    }

    /** Writes the schema version the next start compares with its own "1.0.0". */
    private static void version(String version) throws Exception {
        RecordStore store = RecordStore.openRecordStore("qqrms", false);
        store.setRecord(1, version.getBytes(), 0, version.length());
        store.closeRecordStore();
    }

    /** Home menu 5: exit. */
    private static void exit() throws Exception {
        Emulator.key('0');
        Emulator.key(-6);
        Emulator.keyNoWait('5');
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet));
    }
}
