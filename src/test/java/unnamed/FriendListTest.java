package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** Job 3: the friends tab as a folder tree from the server, online friends first, its number keys. */
class FriendListTest {
    /**
     * Folder rows (type 0) show their title and every other row shows its friend's describe(); an
     * index past the end gives null.
     */
    static String row(MainController app, int i) {
        MenuNode n = app.friendTab.getItemAt(i);
        return n == null ? null : n.type == 0 ? n.title : ((Friend) n.data).describe();
    }

    @Test
    void folderTreeAndKeys() throws Exception {
        final MainController app = ImSteps.start();
        // Carol logs in before Bob's client does, so she is online when the list is built.
        PeerClient carol = ImSteps.peer(10003, "pass3");
        ImSteps.loginFromHome("10002", "pass2");
        // folder names (108) and nicknames (105) come from the server after the login
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Friends".equals(row(app, 0)) && app.friendTab.items.size() == 3;
            }
        });
        assertEquals("Family", row(app, 1));
        assertEquals("Colleagues", row(app, 2));

        // FIRE opens the first folder: Carol (online) comes before Alice (offline)
        Emulator.key(-5);
        // Five rows: the three folders plus the two friends of the opened first folder.
        assertEquals(5, app.friendTab.countItems());
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Carol".equals(row(app, 1)) && "Alice".equals(row(app, 2));
            }
        });
        Emulator.screenshot("friendlist-open");

        // 6 last row, 3 first row, 4 page down, 1 page up
        Emulator.key('6');
        // All five rows fit on one page, so page down (4) lands on the last row, as 6 does.
        assertEquals(4, app.friendTab.selectedIndex);
        Emulator.key('3');
        assertEquals(0, app.friendTab.selectedIndex);
        Emulator.key('4');
        assertEquals(4, app.friendTab.selectedIndex);
        Emulator.key('1');
        assertEquals(0, app.friendTab.selectedIndex);

        // * hides the offline friends and shows them again
        Emulator.key('*');
        // Only Alice goes, so Family moves up to index 2.
        assertEquals(4, app.friendTab.countItems());
        assertEquals("Carol", row(app, 1));
        assertEquals("Family", row(app, 2));
        Emulator.key('*');
        assertEquals(5, app.friendTab.countItems());

        // # on a friend folds its folder and moves the focus to the folder
        Emulator.key(-2);
        Emulator.key('#');
        assertEquals(3, app.friendTab.countItems());
        assertEquals(0, app.friendTab.selectedIndex);
        carol.close();
    }
}
