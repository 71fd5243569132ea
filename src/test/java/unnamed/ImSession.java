package unnamed;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

/**
 * Starts the replacement servers and the MIDlet, and logs an account in the way a user does:
 * FIRE on the home grid's IM item, the number and password typed into their editors, then the
 * right soft key.
 */
final class ImSession {
    static server.Servers servers;
    static MainController app;

    static MainController login(String number, String password) throws Exception {
        servers = new server.Servers(new File("stubs"), 0);
        app = Emulator.start(servers.attributes());
        Thread.sleep(4000);
        Emulator.key(-5);
        type(number);
        Emulator.key(-2);
        type(password);
        Emulator.key(-7);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.loggedIn;
            }
        });
        return app;
    }

    /** FIRE on the focused field, the text into its editor, then the editor's OK. */
    static void type(String text) throws Exception {
        Emulator.key(-5);
        ((TextBox) Emulator.current()).setString(text);
        Emulator.command(LocaleStrings.getString(0));
    }

    static ImPeer peer(long uin, String password) throws Exception {
        return new ImPeer(servers.attributes().get("IM-Server"), uin, password);
    }

    /** Waits up to a minute: the client's contact syncs run every ten seconds, one after another. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }
}
