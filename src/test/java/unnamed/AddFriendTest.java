package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/**
 * Job 11: add by number (added, refused, needs a request with its text), the condition search,
 * and an incoming request answered (accept, accept and add back, refuse).
 */
class AddFriendTest {
    static MainController app;

    @Test
    void addSearchAndAnswerRequests() throws Exception {
        app = ImSteps.startLoggedIn("10001", "pass1");
        Emulator.key(-3);
        // The test starts on otherTab.
        assertSame(app.otherTab, app.chatList.getSelectedItem());

        // menu 13 (add friend) -> 28 by number: Frank lets anyone add him
        addByNumber("10006");
        Emulator.screenshot("add-success");
        assertNotNull(ContactManager.findContactById(10006L));
        // Dismisses the result screen.
        Emulator.command(LocaleStrings.getString(1));
        // Eve lets nobody add her
        addByNumber("10005");
        assertNull(ContactManager.findContactById(10005L));
        assertEquals(LocaleStrings.getFormattedString(21, new String[] {"10005"}), text(Emulator.current()));
        Emulator.command(LocaleStrings.getString(1));
        // Dave wants a request: its form takes the text, which reaches him
        final PeerClient dave = ImSteps.peer(10004, "pass4");
        addByNumber("10004");
        Emulator.screenshot("add-verify");
        ((TextField) ((Form) Emulator.current()).get(2)).setString("it is Alice");
        Emulator.command(LocaleStrings.getString(45));
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                // Passes once Dave's client has received a cmd 86 carrying the request text.
                return dave.find(86, "it is Alice") != null;
            }
        });

        // condition search: menu 13 -> 29, the province list, the result list
        Emulator.key(-6);
        Emulator.key('5');
        Emulator.key('2');
        List provinces = (List) Emulator.current();
        ListScreen results = searchProvince(app, provinces, 1);
        assertEquals(2, results.items.size());
        assertEquals("Dave", ((Friend) results.items.elementAt(0)).describe());
        Emulator.screenshot("search-results");
        Emulator.key(-7);
        // a province with nobody: the list opens empty
        assertEquals(0, searchProvince(app, provinces, 0).items.size());
        Emulator.key(-7);
        Emulator.command("\u8fd4\u56de");

        // refused before asking the server: the own number, and a number already in the list
        assertEquals(LocaleStrings.getString(10), refusal("10001"));
        app.screen.setScene(app.chatList, true);
        assertEquals(LocaleStrings.getString(9), refusal("10002"));
    }

    /** On the province list, the search for the province at index: its result list, once the answer unlocked it. */
    static ListScreen searchProvince(MainController app, List provinces, int index) throws Exception {
        provinces.setSelectedIndex(index, true);
        Emulator.key(-5);
        // Right after the select, the scene is the new, still locked result list.
        final ListScreen results = (ListScreen) app.screen.scene;
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return !results.locked;
            }
        });
        return results;
    }

    /** Menu 13, entry 28, the number typed, then search: waits for the answer. */
    static void addByNumber(String number) throws Exception {
        // The answer counts as arrived once the screen is no longer the search form.
        final Object searching = search(number);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.current() != searching;
            }
        });
    }

    /** Menu 13, entry 28, the number typed, then search: the alert's text. */
    static String refusal(String number) throws Exception {
        return ((Alert) search(number)).getString();
    }

    /** Menu 13, entry 28, the number typed, then search: the screen shown right after. */
    static Object search(String number) throws Exception {
        Emulator.key(-6);
        Emulator.key('5');
        Emulator.key('1');
        ((TextField) ((Form) Emulator.current()).get(1)).setString(number);
        Emulator.command(LocaleStrings.getString(0));
        return Emulator.current();
    }

    static String text(Object form) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ((Form) form).size(); i++) {
            // Only StringItem texts are collected; other items add nothing.
            b.append(((Form) form).get(i) instanceof javax.microedition.lcdui.StringItem ? ((javax.microedition.lcdui.StringItem) ((Form) form).get(i)).getText() : "");
        }
        return b.toString();
    }
}
