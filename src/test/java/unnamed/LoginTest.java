package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;

import org.junit.jupiter.api.Test;

/** Job 1: IM login from the home grid, with its refusals and options. */
class LoginTest {
    @Test
    void loginRefusalsOptionsAndTabs() throws Exception {
        final MainController app = ImSteps.start();
        PeerClient bob = ImSteps.peer(10002, "pass2");
        Emulator.key(-5);
        assertSame(app.contactList, app.chatList.getSelectedItem());
        Emulator.screenshot("login-form");

        // no number: refused by the client with an alert, nothing is sent
        Emulator.key(-7);
        assertTrue(Emulator.current() instanceof Alert);
        // A refusal without a number leaves loggingIn false.
        assertFalse(app.contactList.loggingIn);
        Emulator.command(Alert.DISMISS_COMMAND.getLabel());
        assertSame(app.screen, Emulator.current());

        // wrong password: the progress screen, then the client's error text on the login tab
        ImSteps.login("10001", "wrong");
        assertTrue(app.contactList.loggingIn);
        Emulator.screenshot("login-progress");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String tip = ImSteps.tip(app);
                return tip != null && tip.contains("\u767b\u9646\u5931\u8d25");
            }
        });
        Emulator.screenshot("login-wrong-password");
        assertFalse(app.loggedIn);

        // right password, with save-password and invisible ticked: the friend, group and other tabs
        Emulator.key(-2); // the tip takes one key
        // DOWN to the password, typed; then DOWN and FIRE tick the first box, DOWN and FIRE tick
        // the second.
        Emulator.key(-2);
        ImSteps.type("pass1");
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5);
        assertTrue(app.contactList.checkStates[0] && app.contactList.checkStates[1]);
        Emulator.key(-7);
        ImSteps.waitLoggedIn(app);
        assertSame(app.friendTab, app.chatList.getSelectedItem());
        Emulator.screenshot("login-friend-tab");
        Emulator.key(-4);
        assertSame(app.groupTab, app.chatList.getSelectedItem());
        Emulator.screenshot("login-group-tab");
        Emulator.key(-3);
        Emulator.key(-3);
        assertSame(app.otherTab, app.chatList.getSelectedItem());
        Emulator.screenshot("login-other-tab");
        Emulator.key(-4);
        assertEquals(40, MainController2.userState.getServerType());
        Thread.sleep(2000);
        // Two seconds gives any announcement time to arrive before its absence is checked.
        assertNull(bob.find(88, new byte[0]), "an invisible login is not announced");

        // log out from the menu: the login tab comes back with the saved number and password
        Emulator.key(-6);
        // 53 is the key code of '5': logout is menu entry 5.
        Emulator.key(53);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !app.loggedIn && app.chatList.getSelectedItem() == app.contactList;
            }
        });
        Emulator.screenshot("login-after-logout");
        // The saved number and password survive the logout.
        assertEquals("10001", app.contactList.qqNumber);
        assertEquals("pass1", app.contactList.password);

        // the same number logged in elsewhere: this client is put off with its warning
        Emulator.key(-7);
        ImSteps.waitLoggedIn(app);
        // The second login of 10001 from a bare client puts this one off.
        ImSteps.peer(10001, "pass1");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String tip = ImSteps.tip(app);
                return tip != null && tip.contains("\u60a8\u7684\u5e10\u53f7\u5728\u522b\u5904\u767b\u5f55");
            }
        });
        assertFalse(app.loggedIn);
        assertSame(app.contactList, app.chatList.getSelectedItem());
    }
}
