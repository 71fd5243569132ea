package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.jupiter.api.Test;

/** Job 6: a message from a friend while the chat is closed: sound, vibration, ticker, blinking icon; key 5 opens it. */
class MessageAlertTest {
    @Test
    void alertThenKey5() throws Exception {
        final MainController app = ImSteps.start();
        final PeerClient bob = ImSteps.peer(10002, "pass2");
        ImSteps.recordVibrations();
        ImSteps.loginFromHome("10001", "pass1");
        final Friend bobFriend = ContactManager.findContactById(10002);

        // sound on, vibration off (the defaults): the message tune plays, the ticker tells of the
        // message and the status bar blinks Bob's head
        bob.message(10001, "ping");
        // The peer's Friend becoming the room list is the sign that the first message has been
        // handled.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MainController2.getRoomList() == bobFriend;
            }
        });
        Player player = (Player) ImSteps.field(app, "messagePlayer");
        assertNotNull(player);
        // Vibration is off by default, so nothing may be recorded yet.
        assertEquals(0, ImSteps.vibrations.size());
        assertEquals(LocaleStrings.getString(222), ImSteps.field(app, "tickerText"));
        Emulator.screenshot("alert-blink");

        // settings (4th menu entry): sound off (1st), vibration on (2nd); the next message vibrates only
        final List<String> events = new ArrayList<String>();
        // Attached before the settings change, so a start of the tune for the second message would
        // be recorded.
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object data) {
                events.add(event);
            }
        });
        Emulator.key(-6);
        Emulator.key('4');
        Emulator.key('1');
        Emulator.key(-6);
        Emulator.key('4');
        Emulator.key('2');
        // Both toggles are checked here, before the second message arrives.
        assertEquals(1, MainController2.getLocalGroup(0));
        assertEquals(0, MainController2.getLocalGroup(1));
        bob.message(10001, "ping again");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bobFriend.entries.size() == 2;
            }
        });
        // Gives a late tune start time to show, so the negative check below cannot pass too early.
        Thread.sleep(500);
        assertFalse(events.contains(PlayerListener.STARTED));
        // Exactly one vibration of 500.
        assertEquals(java.util.Arrays.asList(500), ImSteps.vibrations);

        // key 5 opens the chat with the pending messages
        Emulator.key('5');
        assertTrue(app.recentList.active);
        // Both pending messages show in the opened chat.
        assertEquals(2, ((java.util.Vector<?>) ImSteps.field(app.recentList, "messageItems")).size());
        assertSame(bobFriend, ImSteps.field(app.recentList, "friendSession"));
        Emulator.screenshot("alert-key5");
    }
}
