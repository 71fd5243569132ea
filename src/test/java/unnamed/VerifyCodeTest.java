package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/** Job 2: the server demands a verify code at login (account 10003); a wrong code, then the right one. */
class VerifyCodeTest {
    /**
     * With a title, matches the current Form by exact title and never reads text; with a null
     * title, by a first item that is a StringItem whose text contains text. Returns whatever is
     * current once the wait ends.
     */
    static Form waitForm(final String title, final String text) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (!(Emulator.current() instanceof Form)) {
                    return false;
                }
                Form f = (Form) Emulator.current();
                return title == null ? f.size() > 0 && f.get(0) instanceof StringItem && ((StringItem) f.get(0)).getText().contains(text)
                        : title.equals(f.getTitle());
            }
        });
        return (Form) Emulator.current();
    }

    /**
     * Enters the code and sends it. The keys of the form go to its focused item, the code field
     * (the host keeps the focus in Form.focusItemIndex), which the host's input method then fills.
     */
    static void enter(Form form, String code) throws Exception {
        java.lang.reflect.Field focus = Form.class.getDeclaredField("focusItemIndex");
        focus.setAccessible(true);
        Emulator.key(-2);
        // Fails here if the key did not leave the focus on a TextField.
        assertTrue(form.get(focus.getInt(form)) instanceof TextField);
        // Every TextField gets the code, not only the focused one.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(code);
            }
        }
        Emulator.command("\u53d1\u9001");
    }

    @Test
    void wrongThenRightCode() throws Exception {
        final MainController app = ImSteps.start();
        Emulator.key(-5);
        ImSteps.login("10003", "pass3");
        Form form = waitForm("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", null);
        Emulator.screenshot("verify-form");
        assertFalse(app.loggedIn);

        // typed on the form as first shown: a wrong code gets a new picture and its message
        enter(form, "1111");
        waitForm(null, "\u60a8\u8f93\u5165\u7684\u9a8c\u8bc1\u7801\u6709\u8bef");
        Emulator.screenshot("verify-wrong");
        Emulator.command("\u786e\u5b9a");
        // A new form follows the wrong-code message, and later steps must use it rather than the
        // first one.
        form = waitForm("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", null);
        assertFalse(app.loggedIn);

        // an empty code is refused by the client
        enter(form, "");
        // Checked with no wait, so the command itself must refuse the empty code.
        assertTrue(Emulator.current() instanceof javax.microedition.lcdui.Alert);
        Emulator.command(javax.microedition.lcdui.Alert.DISMISS_COMMAND.getLabel());
        assertSame(form, Emulator.current());

        enter(form, "2468");
        ImSteps.waitLoggedIn(app);
        Thread.sleep(1000);
        Emulator.screenshot("verify-done");
        assertSame(app.screen, Emulator.current());
        assertSame(app.friendTab, app.chatList.getSelectedItem());
    }
}
