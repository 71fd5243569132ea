package unnamed;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

/**
 * Steps shared by the IM job tests: start the replacement servers and the MIDlet, fill the login
 * form with keys, wait for the login, read the tip the program shows.
 */
final class ImSteps {
    static server.Servers servers;
    static MainController app;

    /** Starts the servers and the MIDlet and waits out the splash. */
    static MainController start() throws Exception {
        servers = new server.Servers(new File("stubs"), 0);
        app = Emulator.start(servers.attributes());
        // Four seconds covers the splash before the first key.
        Thread.sleep(4000);
        return app;
    }

    /** Starts, then logs the account in from the home grid (loginFromHome). */
    static MainController startLoggedIn(String number, String password) throws Exception {
        start();
        loginFromHome(number, password);
        return app;
    }

    /** On the home grid: FIRE on the IM item, the login form filled (login), then waits for the login. */
    static void loginFromHome(String number, String password) throws Exception {
        Emulator.key(-5);
        login(number, password);
        waitLoggedIn(app);
    }

    /** FIRE on a text row, the text typed into the editor, then its OK command. */
    static void type(String text) throws Exception {
        Emulator.key(-5);
        ((TextBox) Emulator.current()).setString(text);
        Emulator.command(LocaleStrings.getString(0));
    }

    /** On the login tab, focus on the number: number, password, the login key (right soft). */
    static void login(String number, String password) throws Exception {
        type(number);
        // DOWN moves from the number row to the password row.
        Emulator.key(-2);
        type(password);
        Emulator.key(-7);
    }

    static void waitLoggedIn(final MainController app) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The login flag alone is not enough: MainController2 must also be ready.
                return app.loggedIn && MainController2.isReady();
            }
        });
    }

    /** The other account, logged in by a bare client. */
    static PeerClient peer(long uin, String password) throws Exception {
        return new PeerClient(servers.attributes().get("IM-Server"), uin, password, 10);
    }

    /** The text of the tip box the program shows, or null. */
    static String tip(MainController app) throws Exception {
        // A private field; it is null while no tip is shown.
        java.lang.reflect.Field f = MainController.class.getDeclaredField("tipText");
        f.setAccessible(true);
        Object item = f.get(app);
        if (item == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        // Title lines, then body lines, joined with no separator; a segment with null text adds
        // nothing.
        for (String name : new String[] {"titleLines", "bodyLines"}) {
            java.lang.reflect.Field lines = ChatItem.class.getDeclaredField(name);
            lines.setAccessible(true);
            Vector<?> v = (Vector<?>) lines.get(item);
            for (int i = 0; i < v.size(); i++) {
                Segment seg = (Segment) v.elementAt(i);
                b.append(seg.text == null ? "" : seg.text);
            }
        }
        return b.toString();
    }

    static final java.util.List<Integer> vibrations = new java.util.ArrayList<Integer>();

    /** From now on the device's vibrator records each vibration (its length) in vibrations. */
    static void recordVibrations() {
        final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        // The proxy takes the device's place; every call except vibrate goes on to the original
        // device.
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
                org.microemu.device.Device.class.getClassLoader(), new Class<?>[] {org.microemu.device.Device.class},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            // Every vibrate call returns TRUE without reaching the real device;
                            // only lengths above zero are recorded.
                            if (((Integer) args[0]).intValue() > 0) {
                                vibrations.add((Integer) args[0]);
                            }
                            return Boolean.TRUE;
                        }
                        // An exception thrown by the device comes out wrapped in
                        // InvocationTargetException.
                        return m.invoke(device, args);
                    }
                }));
    }

    /** A private field of one of the program's objects. */
    static Object field(Object owner, String name) throws Exception {
        // Only the runtime class is searched; an inherited field gives NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The tab's open menu ends at the foot of the tab's content, so that every entry shows. */
    static void menuShown(ItemList tab) throws Exception {
        PopupMenu menu = (PopupMenu) field(tab, "menuPanel");
        org.junit.jupiter.api.Assertions.assertTrue(menu.open);
        // The menu's bottom (top plus height) must equal the owner's row count.
        org.junit.jupiter.api.Assertions.assertEquals(tab.owner.getRowCount(), menu.bounds.top + menu.getBoundsHeight());
    }

    /** Waits up to a minute: the client's contact syncs run every ten seconds, one after another. */
    static void until(Callable<Boolean> condition) throws Exception {
        Emulator.waitFor(condition, 60);
    }
}
