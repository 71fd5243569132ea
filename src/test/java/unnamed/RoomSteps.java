package unnamed;

import java.util.Vector;
import java.util.concurrent.Callable;

/** Steps shared by the chat-room job tests: menus by their number keys, screens, channel texts. */
final class RoomSteps {
    static MainController app;

    /** Opens the screen's popup menu with the left soft key and picks the entry by its number key. */
    static void menu(Object screen, String label) throws Exception {
        Emulator.key(-6);
        Vector<?> entries = ((PopupMenu) ImSteps.field(screen, "menu")).entries;
        for (int i = 0; i < entries.size(); i++) {
            if (((MenuItem) entries.elementAt(i)).label.equals(label)) {
                Emulator.key('1' + i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    static void waitScene(final Callable<Object> scene) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return app.screen.scene == scene.call() && (Object) app.screen == Emulator.current();
            }
        });
        Emulator.settle();
    }

    /** The texts of a channel's messages, "name: text". */
    static String texts(ChatRoomScreen2 tab) throws Exception {
        StringBuffer b = new StringBuffer();
        Vector<?> v = (Vector<?>) ImSteps.field(tab, "messages");
        synchronized (tab) {
            for (int i = 0; i < v.size(); i++) {
                RoomInfo m = ((MessageItem) v.elementAt(i)).message;
                b.append(m.name).append(": ").append(m.notice).append('\n');
            }
        }
        return b.toString();
    }

    static void waitText(final ChatRoomScreen2 tab, final String text) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return texts(tab).contains(text);
            }
        });
    }

    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            Emulator.key(digits.charAt(i));
        }
    }

    /** Selects the newest line of the speaker: back key drops another selection, UP walks up from the newest. */
    static void select(ChatRoomScreen2 tab, String speaker) throws Exception {
        for (int i = 0; i < 25; i++) {
            int index = ((Integer) ImSteps.field(tab, "selectedIndex")).intValue();
            Vector<?> v = (Vector<?>) ImSteps.field(tab, "messages");
            if (index >= 0 && ((MessageItem) v.elementAt(index)).message.name.equals(speaker)) {
                return;
            }
            Emulator.key(i == 0 && index >= 0 ? -7 : -1);
        }
        throw new AssertionError("no line of " + speaker);
    }
}
