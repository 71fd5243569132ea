package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** Job 12: friend management of a buddy row: the space link, delete, move to the black list, refresh (log out and in again). */
class ManageFriendsTest {
    @Test
    void spaceDeleteBlacklistAndRefresh() throws Exception {
        final MainController app = ImSteps.startLoggedIn("10001", "pass1");
        final PeerClient bob = ImSteps.peer(10002, "pass2");
        final Friend bobEntry = ContactManager.findContactById(10002L);
        // Waits for the sync to set flag 14 before the entry is used.
        ImSteps.until(new Callable<Boolean>() {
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
        // The newest platform request carries bid=43 and Bob's number.
        assertTrue(Emulator.platformRequests.get(Emulator.platformRequests.size() - 1).endsWith("bid=43&B_UID=10002"));

        // entry 2 and FIRE: refresh, that is log out and log in again
        manage(app, 10002L, '2');
        // Waiting for the logout first keeps the next wait from passing on the old login.
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return !app.loggedIn;
            }
        });
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return app.loggedIn && ContactManager.findContactById(10003L) != null;
            }
        });
        // the names are asked for again, not only the updates
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Bob".equals(ContactManager.findContactById(10002L).describe()) && "Carol".equals(ContactManager.findContactById(10003L).describe());
            }
        });

        // entry 8 and FIRE: Carol leaves the list for the black list
        manage(app, 10003L, '8');
        // The removal shows locally at once, with no wait.
        assertNull(ContactManager.findContactById(10003L));
        assertTrue(MainController2.getBlackList().contains(new Friend(10003L)));

        // entry 7 and FIRE: Bob is deleted, and the server tells him
        manage(app, 10002L, '7');
        // Deletion is checked locally, then by the type 5 message Bob's client receives.
        assertNull(ContactManager.findContactById(10002L));
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return bob.hasMessage(5, 10001);
            }
        });
    }

    /** Friend management (menu entry 4) of the number's row, the entry by its key, then FIRE. */
    static void manage(MainController app, long uid, char entry) throws Exception {
        // select() starts from the first row and may open folders on the way.
        HistoryTest.select(app.friendTab, uid);
        Emulator.key(-6);
        Emulator.key('4');
        Emulator.key(entry);
        Emulator.key(-5);
    }
}
