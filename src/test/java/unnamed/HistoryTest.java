package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** Job 8: a friend's past messages (kept in the record store for the next start), the system-message entry, clearing it. */
class HistoryTest {
    @Test
    void historyAndSystemMessages() throws Exception {
        final MainController app = ImSteps.startLoggedIn("10001", "pass1");
        PeerClient bob = ImSteps.peer(10002, "pass2");
        final PeerClient frank = ImSteps.peer(10006, "pass6");
        bob.message(10001, "remember me");
        final Friend bobEntry = ContactManager.findContactById(10002L);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return bobEntry.entries.size() > 0;
            }
        });
        // the store the next start reads holds the message
        Vector stored = new RecordStore2().getFriendList();
        // The search is by number; if the number is absent, elementAt(-1) throws
        // ArrayIndexOutOfBoundsException.
        Friend again = (Friend) stored.elementAt(ListSearch.indexOf(stored, new Friend(10002L)));
        assertEquals("remember me", ((MessageRecord) again.entries.firstElement()).content);

        // friend tab: Bob's row, menu entry 2 (history)
        select(app.friendTab, 10002L);
        Emulator.key(-6);
        Emulator.key('2');
        assertSame(app.historyPanel, app.screen.scene);
        Emulator.screenshot("history");
        Emulator.key(-7);

        // Frank adds Alice: a system message; FIRE on the entry in the other tab lists it
        frank.addFriend(10001);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return RecentFaceList.getSystemMessages().size() == 1;
            }
        });
        assertEquals(7, ((MessageRecord) RecentFaceList.getSystemMessages().elementAt(0)).priority);
        // Back to the chat list, then LEFT to the other tab.
        app.screen.setScene(app.chatList, true);
        Emulator.key(-3);
        select(app.otherTab, 10000L);
        Emulator.key(-6);
        // The menu is opened only to check that it fits, then closed.
        ImSteps.menuShown(app.otherTab);
        Emulator.key(-7);
        Emulator.key(-5);
        assertSame(app.historyPanel, app.screen.scene);
        Emulator.screenshot("system-messages");
        // menu: clear the system messages, then confirm with the left soft key
        Emulator.key(-6);
        Emulator.key('2');
        Emulator.key(-6);
        assertEquals(0, RecentFaceList.getSystemMessages().size());
    }

    /** From the first row (key 3), opens the folders of a list tab with FIRE and moves down to the row of the number. */
    static void select(Object tab, long uid) throws Exception {
        // getItemAt may be declared in a superclass, so the walk goes upward; a class without it
        // ends in NullPointerException once it passes Object.
        Class<?> c = tab.getClass();
        while (!hasItemAt(c)) {
            c = c.getSuperclass();
        }
        Method itemAt = c.getDeclaredMethod("getItemAt", int.class);
        itemAt.setAccessible(true);
        // getField finds public fields only, so selectedIndex must be public.
        Field selected = tab.getClass().getField("selectedIndex");
        selected.setAccessible(true);
        Emulator.key('3');
        // At most 20 rows are tried; a closed folder met on the way is opened so its friends are
        // visited too.
        for (int i = 0; i < 20; i++) {
            MenuNode node = (MenuNode) itemAt.invoke(tab, selected.getInt(tab));
            // Only type 1 rows carry a Record with a uid.
            if (node != null && node.type == 1 && ((Record) node.data).uid == uid) {
                return;
            }
            if (node != null && node.type == 0 && !node.expanded) {
                Emulator.key(-5);
            }
            Emulator.key(-2);
        }
        fail("no row " + uid);
    }

    static boolean hasItemAt(Class<?> c) {
        try {
            c.getDeclaredMethod("getItemAt", int.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
