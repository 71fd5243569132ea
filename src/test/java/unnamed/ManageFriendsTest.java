package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** Job 12: friend management of a buddy row: the space link, delete, move to the black list, refresh (log out and in again). */
class ManageFriendsTest {
    @Test
    void spaceDeleteBlacklistAndRefresh() throws Exception {
        final MainController app = ImSession.login("10001", "pass1");
        final ImPeer bob = ImSession.peer(10002, "pass2");
        final Friend bobEntry = ContactManager.findContactById(10002L);
        ImSession.until(new Callable<Boolean>() {
            public Boolean call() {
                return Friend.hasFlag(bobEntry.flagBits, (byte) 14);
            }
        });
        assertEquals(1, bobEntry.kind);

        // menu entry 4 (friend management), entry 5: Bob's space page goes to the platform
        HistoryTest.select(app.friendTab, 10002L);
        Emulator.key(-6);
        Emulator.key('4');
        Emulator.screenshot("manage-menu");
        Emulator.key('5');
        assertTrue(Emulator.platformRequests.get(Emulator.platformRequests.size() - 1).endsWith("bid=43&B_UID=10002"));

        // entry 2 and FIRE: refresh, that is log out and log in again
        HistoryTest.select(app.friendTab, 10002L);
        Emulator.key(-6);
        Emulator.key('4');
        Emulator.key('2');
        Emulator.key(-5);
        ImSession.until(new Callable<Boolean>() {
            public Boolean call() {
                return !app.loggedIn;
            }
        });
        ImSession.until(new Callable<Boolean>() {
            public Boolean call() {
                return app.loggedIn && ContactManager.findContactById(10003L) != null;
            }
        });

        // entry 8 and FIRE: Carol leaves the list for the black list
        HistoryTest.select(app.friendTab, 10003L);
        Emulator.key(-6);
        Emulator.key('4');
        Emulator.key('8');
        Emulator.key(-5);
        assertNull(ContactManager.findContactById(10003L));
        assertTrue(MainController2.getBlackList().contains(new Friend(10003L)));

        // entry 7 and FIRE: Bob is deleted, and the server tells him
        HistoryTest.select(app.friendTab, 10002L);
        Emulator.key(-6);
        Emulator.key('4');
        Emulator.key('7');
        Emulator.key(-5);
        assertNull(ContactManager.findContactById(10002L));
        ImSession.until(new Callable<Boolean>() {
            public Boolean call() {
                return bob.hasMessage(5, 10001);
            }
        });
    }
}
