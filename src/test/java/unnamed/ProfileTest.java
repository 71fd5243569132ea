package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** Job 9: a friend's profile fields from the server, then the avatar picture over HTTP. */
class ProfileTest {
    @Test
    void profileThenAvatar() throws Exception {
        final MainController app = ImSteps.startLoggedIn("10001", "pass1");
        // friend row, menu entry 3: the profile page, filled by the server's reply
        HistoryTest.select(app.friendTab, 10002L);
        Emulator.key(-6);
        Emulator.key('3');
        assertSame(app.chatPanel, app.screen.scene);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shown(app.chatPanel);
            }
        });
        ContactSnapshot p = profile(app.chatPanel);
        assertEquals("Bob", p.nickname);
        assertEquals(28, p.age);
        assertEquals("bob@mail.test", p.email);
        Emulator.screenshot("profile");

        // page menu entry 2: the picture from <show URL><number>/10/00/
        Emulator.key(-6);
        Emulator.key('2');
        final Field image = DetailPage.class.getDeclaredField("image");
        image.setAccessible(true);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return image.get(app.chatPanel) != null;
            }
        });
        assertTrue(ImSteps.servers.http.requests.contains("/avatar/10002/10/00/"));
        Emulator.screenshot("avatar");
    }

    /** The reply is in and the page has laid it out (state 1: text ready, its menu opens). */
    static boolean shown(DetailPage page) throws Exception {
        Field state = DetailPage.class.getDeclaredField("state");
        state.setAccessible(true);
        return "Engineer".equals(profile(page).job) && state.getInt(page) == 1;
    }

    static ContactSnapshot profile(DetailPage page) throws Exception {
        Field f = DetailPage.class.getDeclaredField("profile");
        f.setAccessible(true);
        return (ContactSnapshot) f.get(page);
    }
}
