package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * Job 23: a portal page's SMS action and "follow friend" from a friend's profile send their
 * messages through the device's SMS connection (the stand-in prints "SMS to number: text").
 */
class SmsTest {
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Test
    void portalSmsAndFollowFriend() throws Exception {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true));
        final MainController app = ImSteps.start();
        final WapPortalScreen portal = (WapPortalScreen) app.pluginHost;
        PortalTest.portal = portal;

        // music channel, first song, its third action "铃声" orders by SMS; the portal shows the result
        Emulator.key(-4);
        Emulator.key(-5);
        PortalTest.waitTitle("音乐频道");
        Emulator.key(-5);
        PortalTest.waitTitle("月光小夜曲");
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-5);
        waitConsole("SMS to 1700: DG1001");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PortalTest.field("state").equals(2);
            }
        });
        Emulator.screenshot("sms-portal");
        Emulator.key(-4);
        assertEquals(-1, PortalTest.field("state"));

        // menu 2 "back to MChat": log in, open Bob's profile from the friend list
        Emulator.key(-6);
        Emulator.key('2');
        assertSame(app.contactList, app.chatList.getSelectedItem());
        ImSteps.loginFromHome("10001", "pass1");
        Emulator.key(-7);
        Emulator.key(-2);
        Emulator.key(-7);
        assertSame(app.chatPanel, app.screen.scene);
        assertEquals(10002L, ((Friend) ImSteps.field(app.chatPanel, "friend")).uin);

        // once the profile has loaded, its menu, third entry "关注好友": the follow form, whose send
        // command texts the number
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ImSteps.field(app.chatPanel, "state").equals(1);
            }
        });
        Emulator.key(-6);
        Emulator.key('3');
        Emulator.screenshot("sms-follow");
        Emulator.command(LocaleStrings.getString(129));
        waitConsole("SMS to 170056: SQKJ,10002");
    }

    static void waitConsole(final String line) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                synchronized (console) {
                    return console.toString("UTF-8").contains(line + System.lineSeparator());
                }
            }
        });
    }
}
