package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/** Job 11: incoming friend requests, opened with key 5 and answered: accept, accept and add back, refuse with reason. */
class FriendRequestTest {
    @Test
    void acceptAddBackAndRefuse() throws Exception {
        // Each request comes from a different peer, so each adds one system message.
        final MainController app = ImSteps.startLoggedIn("10001", "pass1");
        final PeerClient dave = ImSteps.peer(10004, "pass4");
        final PeerClient frank = ImSteps.peer(10006, "pass6");
        final PeerClient eve = ImSteps.peer(10005, "pass5");

        openRequest(dave, "it is Dave");
        Emulator.screenshot("request");
        Emulator.command(LocaleStrings.getString(4));
        // Accepting is done once Dave's client holds a type 3 message from 10001.
        waitMessage(dave, 3);

        // accept and add back: Frank lets anyone add him, so he lands in the list
        openRequest(frank, "it is Frank");
        Emulator.command(LocaleStrings.getString(6));
        waitMessage(frank, 3);
        // Frank arrives through a contact sync, so this waits with the longer limit.
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return ContactManager.findContactById(10006L) != null;
            }
        });
        Emulator.command(LocaleStrings.getString(1));

        // refuse with a reason
        openRequest(eve, "it is Eve");
        Emulator.command(LocaleStrings.getString(5));
        ((TextField) ((Form) Emulator.current()).get(1)).setString("no");
        Emulator.command(LocaleStrings.getString(45));
        waitMessage(eve, 4);
        // After the refusal the chat list is the scene again.
        assertSame(app.chatList, app.screen.scene);
    }

    /** The peer asks to be added; the system entry gets it and key 5 opens its form. */
    static void openRequest(PeerClient peer, String text) throws Exception {
        // Counted before the request, so the wait sees this request and not an earlier one.
        final int before = RecentFaceList.getSystemMessages().size();
        peer.answer(10001, 2, text);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return RecentFaceList.getSystemMessages().size() > before;
            }
        });
        Emulator.key('5');
        // The form opened by key 5 ends with the peer's text.
        assertTrue(AddFriendTest.text(Emulator.current()).endsWith(text));
    }

    static void waitMessage(final PeerClient peer, final int type) throws Exception {
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return peer.hasMessage(type, 10001);
            }
        });
    }
}
