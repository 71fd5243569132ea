package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

/**
 * Job 4: the status menu of the friend list (online, invisible, away with an auto-reply, offline),
 * seen by the friend on the other account.
 */
class OnlineStatusTest {
    /** Waits until the peer got a status push (88) of Alice with this status. */
    static void seen(final PeerClient peer, final int status) throws Exception {
        // Four-byte number then two-byte status, matched anywhere inside a command 88 body.
        final byte[] b = new byte[6];
        ByteUtils.writeInt(b, 0, 10001);
        ByteUtils.writeShort(b, 4, (short) status);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return peer.find(88, b) != null;
            }
        });
        // Cleared so a later wait for the same status cannot match an older push.
        peer.received.clear();
    }

    /** Left soft key on the friend list, the status entry (2), then the entry with this number key. */
    static void status(char key) throws Exception {
        Emulator.key(-6);
        Emulator.key('2');
        Emulator.key(key);
    }

    @Test
    void statusMenuAndAutoReply() throws Exception {
        final MainController app = ImSteps.start();
        final PeerClient bob = ImSteps.peer(10002, "pass2");
        ImSteps.loginFromHome("10001", "pass1");
        seen(bob, 10);

        status('2'); // invisible: the friend sees Alice go offline
        // The peer sees 20, the same value the offline step below waits for.
        seen(bob, 20);
        // Locally the type is 40, while the peer is shown 20.
        assertEquals(40, MainController2.userState.getServerType());
        status('1'); // online
        seen(bob, 10);

        // away: the auto-reply list; a new reply is added and chosen
        status('3');
        seen(bob, 30);
        assertTrue(Emulator.current() instanceof List);
        Emulator.command(LocaleStrings.getString(270));
        ((TextBox) Emulator.current()).setString("In a meeting");
        Emulator.command(LocaleStrings.getString(44));
        List list = (List) Emulator.current();
        // The new reply goes after the one already listed, at index 1.
        list.setSelectedIndex(1, true);
        Emulator.screenshot("status-auto-reply");
        Emulator.key(-5);
        assertSame(app.screen, Emulator.current());

        // Bob writes and gets the auto-reply back
        bob.message(10001, "are you there?");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bob.find(101, "In a meeting") != null;
            }
        });

        // back online: no more auto-replies
        status('1');
        seen(bob, 10);
        bob.message(10001, "still there?");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ContactManager.findContactById(10002).entries.size() == 2;
            }
        });
        // The 225 wait cleared received, so the earlier auto-reply no longer matches; the sleep
        // leaves time for any new one.
        Thread.sleep(1000);
        assertNull(bob.find(101, "In a meeting"));

        // the other way round: Bob goes away, Alice's list shows it, and his auto-reply reaches her chat
        bob.status(30);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ContactManager.findContactById(10002).status == 30;
            }
        });
        bob.autoReply(10001, "Out for lunch");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Friend f = ContactManager.findContactById(10002);
                // Only the first entry is checked, and it is polled until its content is the reply
                // text.
                return f.entries.size() > 0 && "Out for lunch".equals(((MessageRecord) f.entries.elementAt(0)).content);
            }
        });

        status('4'); // offline: logged out, the friend sees it
        seen(bob, 20);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Offline also logs out, which is awaited on top of the peer's push.
                return !app.loggedIn;
            }
        });
        Emulator.screenshot("status-offline");
    }
}
