package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/** Job 10: a friend's remark and the own profile, saved through the server and shown afterwards. */
class EditProfileTest {
    @Test
    void remarkAndOwnProfile() throws Exception {
        final MainController app = ImSteps.startLoggedIn("10001", "pass1");
        final server.Data.Account alice = ImSteps.servers.im.data.accounts.get(10001L);
        // Bob's profile page, menu entry 1: the remark form
        HistoryTest.select(app.friendTab, 10002L);
        Emulator.key(-6);
        Emulator.key('3');
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ProfileTest.shown(app.chatPanel);
            }
        });
        Emulator.key(-6);
        Emulator.key('1');
        ((TextField) ((Form) Emulator.current()).get(2)).setString("Bobby");
        Emulator.command(LocaleStrings.getString(128));
        assertSame(app.chatPanel, app.screen.scene);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Bobby".equals(alice.remarks.get(10002L));
            }
        });
        assertEquals("Bobby", ProfileTest.profile(app.chatPanel).signature);
        Emulator.screenshot("remark");
        Emulator.key(-7);

        // settings submenu (menu entry 7 on a friend row), entry 5: the own profile form
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return MainController2.getRoomInfo() != null && "Alice".equals(MainController2.getRoomInfo().nickname);
            }
        });
        app.screen.setScene(app.chatList, true);
        HistoryTest.select(app.friendTab, 10002L);
        Emulator.key(-6);
        Emulator.key('7');
        Emulator.key('5');
        Form form = (Form) Emulator.current();
        ((TextField) form.get(1)).setString("Alicia");
        ((TextField) form.get(5)).setString("31");
        ((TextField) form.get(6)).setString("alicia@mail.test");
        Emulator.command(LocaleStrings.getString(128));
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Alicia".equals(alice.nick) && alice.age == 31 && "alicia@mail.test".equals(alice.email);
            }
        });
        Emulator.screenshot("own-profile");
    }
}
