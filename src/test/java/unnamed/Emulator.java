package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import com.tencent.kqq2006.ui.MainMIDlet;

/**
 * Test harness: starts the MIDlet headless in MicroEmulator, the way the start script does in a
 * window, with the given JAD attributes and the system class loader (so tests reach the
 * program's own objects). One start per JVM: Surefire forks a JVM per test class.
 */
final class Emulator {
    /**
     * Every URL passed to platformRequest, in order, for tests to inspect.
     */
    static final List<String> platformRequests = new ArrayList<String>();
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static DisplayAccess display;

    static MainController start(Map<String, String> attributes) throws Exception {
        // The emulator reads attributes from a file given by --propertiesjad, so a temporary JAD
        // is written.
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        // Written as UTF-8 so that non-ASCII attribute values survive.
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        // Fixed MIDlet header lines come first; the given attributes follow them.
        w.write("MIDlet-1: IM, , com.tencent.kqq2006.ui.MainMIDlet\nMIDlet-Name: IM\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0.0\n");
        for (Iterator<Map.Entry<String, String>> i = attributes.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, String> e = i.next();
            w.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        w.close();
        EmulatorContext context = new EmulatorContext() {
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are resolved against the MIDlet's own class, so they come from the
                // program's classes on the system loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // Returning false tells the MIDlet it need not exit for the request to be handled.
                return false;
            }
        };
        Common emulator = new Common(context);
        // The "system" class loader gives the MIDlet the same classes as the test, so the cast to
        // MainMIDlet and field reads work.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", rms, "--device", DeviceImpl.DEFAULT_LOCATION,
                "--appclassloader", "system", "--propertiesjad", jad.getPath(), MainMIDlet.class.getName()));
        emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // The MIDlet starts on another thread; its controller is read only once it has a current
        // screen.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null
                        && MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet;
            }
        });
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return ((MainMIDlet) MIDletBridge.getCurrentMIDlet()).mainController;
    }

    /**
     * Record stores in memory by default, so each start begins with empty stores.
     */
    private static String rms = "memory";

    /**
     * Like start, but the record stores are files under home (the emulator reads user.home once
     * per JVM), so that a later start in the same test, after the MIDlet has ended, reads what
     * this one saved, as a restart on a phone does.
     */
    static MainController startKeepingStores(Map<String, String> attributes, File home) throws Exception {
        // Set before start because the emulator reads user.home only once per JVM.
        System.setProperty("user.home", home.getPath());
        rms = "file";
        return start(attributes);
    }

    static Displayable current() {
        return display.getCurrent();
    }

    /** A key press and release on the current screen, then its repaint. */
    static void key(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    /** A key press and release without waiting for the repaint: for a key that ends the MIDlet. */
    static void keyNoWait(int keyCode) {
        // No settle, because once the MIDlet ends there may be no event thread to answer it.
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /** Fires the command of the current screen whose label is given. */
    static void command(String label) throws Exception {
        Displayable d = display.getCurrent();
        // getCommands is not public on Displayable; the first command whose label matches is
        // fired.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (java.util.Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display.commandAction((Command) c, d);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    static void settle() throws Exception {
        Thread.sleep(150);
        // waits until the event thread has handled what came before (a loaded machine lags)
        java.lang.reflect.Field f = javax.microedition.lcdui.Display.class.getDeclaredField("eventDispatcher");
        f.setAccessible(true);
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        ((org.microemu.device.ui.EventDispatcher) f.get(display.getDisplay())).put(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // After ten seconds the wait gives up without failing, and the repaint goes ahead anyway.
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        // Draws the screen synchronously, so the following check sees the new state.
        display.repaint();
        display.serviceRepaints();
        Thread.sleep(100);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20);
    }

    static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // seconds * 1000L is computed as a long, so large timeouts cannot overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Boolean.TRUE.equals counts a null result as not yet met.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    /** Saves the screen as a PNG under target/, for a person to look at. */
    static void screenshot(String name) throws Exception {
        // Settles first, so the image shows the latest state.
        settle();
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        // The "screens" system property overrides the directory, which defaults to target/screens.
        new File(System.getProperty("screens", "target/screens")).mkdirs();
        ImageIO.write(image, "png", new File(System.getProperty("screens", "target/screens"), name + ".png"));
    }
}
