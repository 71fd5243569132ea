package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Common start of the transfer tests: the replacement servers, the MIDlet logged in as Alice
 * (10001) with a camera and microphone, Bob (10002) as a RelayPeer, and Alice's chat with Bob
 * open, once Bob's client capabilities have come in.
 */
final class MediaChat {
    final server.Servers servers;
    final MainController app;
    final RelayPeer bob;
    final Friend friend;

    MediaChat() throws Exception {
        // Set before the start, so the MIDlet reads camera and microphone support as true.
        System.setProperty("supports.video.capture", "true");
        System.setProperty("supports.audio.capture", "true");
        app = ImSteps.start();
        servers = ImSteps.servers;
        bob = new RelayPeer(servers.attributes().get("IM-Server"), 10002, "pass2");
        // The login uses the form's fields and its action directly instead of keys.
        app.contactList.qqNumber = "10001";
        app.contactList.password = "pass1";
        app.contactList.onAction(4);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.loggedIn && bob.loggedIn;
            }
        });
        // The capabilities come with the contact status sync, every 180 one-second ticks; the
        // first one is brought forward instead of waiting three minutes.
        Field ticks = ContactManager.class.getDeclaredField("groupSyncTicks");
        ticks.setAccessible(true);
        // Setting the counter to 180 makes the next one-second tick run the sync.
        ticks.setInt(MainController2.contactManager, 180);
        friend = MainController2.getOrCreateMember(10002);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return friend.hasCapability(1) && friend.hasCapability(2) && friend.hasCapability(8);
            }
        });
        // The chat opens only once Bob's capabilities 1, 2 and 8 have come in.
        app.recentList.openFriendChat(friend);
        Emulator.settle();
    }

    /** The newest transfer line of the open chat as the user reads it, or null. */
    String lastLine() throws Exception {
        ChatItem item = lastItem();
        return item == null ? null : app.recentList.getItemLabel(item);
    }

    ChatItem lastItem() throws Exception {
        Field f = ChatScreen.class.getDeclaredField("messageItems");
        f.setAccessible(true);
        Vector items = (Vector) f.get(app.recentList);
        for (int i = items.size() - 1; i >= 0; i--) {
            ChatItem item = (ChatItem) items.elementAt(i);
            // kind 1 marks a transfer line; other items are skipped.
            if (item.kind == 1) {
                return item;
            }
        }
        return null;
    }

    /** Waits until the newest transfer line starts with the text given. */
    void waitForLine(String start) throws Exception {
        waitForLine(start, 20);
    }

    /** The same, for a transfer that takes longer (one 1000-byte block each half second). */
    void waitForLine(String start, int seconds) throws Exception {
        // A missing line counts as not there yet; the loop ends only at the deadline.
        long end = System.currentTimeMillis() + seconds * 1000L;
        String line;
        while ((line = lastLine()) == null || !line.startsWith(start)) {
            if (System.currentTimeMillis() > end) {
                // The message shows the last line that was read.
                throw new AssertionError("line \"" + line + "\" instead of \"" + start + "\"");
            }
            Thread.sleep(100);
        }
    }

    /** A picture that does not compress, so that it is over the 50K a phone takes unasked. */
    static byte[] largePicture() throws Exception {
        // 160 x 120 = 19,200 random pixels, 57,600 bytes of RGB; noise barely compresses, and seed
        // 1 gives the same bytes on every run.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Down from the messages and the toolbar back to typing, where new lines are followed. */
    void backToChat() throws Exception {
        // At most 30 DOWN presses; mode 0 is typing.
        for (int i = 0; i < 30 && mode() != 0; i++) {
            Emulator.key(-2);
        }
    }

    /** From typing, up to the toolbar and up again to the messages: the newest is selected. */
    void selectNewest() throws Exception {
        backToChat();
        // The first UP reaches the toolbar and the second the messages.
        Emulator.key(-1);
        Emulator.key(-1);
    }

    /** Opens the chat menu (left soft key) and picks the entry with this label. */
    void menu(String label) throws Exception {
        Emulator.key(-6);
        Field f = ChatScreen.class.getDeclaredField("mainMenu");
        f.setAccessible(true);
        Vector entries = ((PopupMenu) f.get(app.recentList)).entries;
        int index = 0;
        // The menu opens on its first entry; a label that is not there throws
        // ArrayIndexOutOfBoundsException.
        while (!((MenuItem) entries.elementAt(index)).label.equals(label)) {
            index++;
        }
        for (int i = 0; i < index; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
    }

    /** A private field of the chat screen. */
    Object chatField(String name) throws Exception {
        Field f = ChatScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app.recentList);
    }

    /** The chat's private mode (ChatScreen.MODE_*). */
    int mode() throws Exception {
        Field f = ChatScreen.class.getDeclaredField("mode");
        f.setAccessible(true);
        return f.getInt(app.recentList);
    }

    /** Waits until Bob has been offered a transfer that reached the stage given. */
    ImResult waitForBob(final int stage) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ImResult r = bob.offer();
                return r != null && r.stage == stage;
            }
        });
        // The offer is read again after the wait and returned as it is now.
        return bob.offer();
    }
}
