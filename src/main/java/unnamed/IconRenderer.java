package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing of head icons and system icons. Both come from horizontal strips of square
 * frames (frame width = strip height): /face.png holds one frame per head, /sysicon.png one frame
 * per system icon index. Offline heads use a grey copy of the head strip.
 */
public final class IconRenderer {

    private static Image headIcons = null;
    private static Image headIconsDim = null;
    private static Image sysIcons = null;

    /**
     * Decodes a strip in colour, then the same bytes again after converting them to grey, as
     * ChatScreen does for its toolbar. If anything fails, the images stay null.
     */
    public static Image[] loadStrip(String name) {
        Image[] strip = new Image[2];
        try {
            InputStream in = IconRenderer.class.getResourceAsStream(name);
            byte[] data = MiscUtils.readAll(in);
            in.close();
            strip[0] = Image.createImage(data, 0, data.length);
            // This changes data in place, so the colour image must be decoded before this call.
            MiscUtils.toGrayscalePng(data);
            strip[1] = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
        }
        return strip;
    }

    /**
     * A QQ face number covers three values per head (face / 3 is the head). Status 10 (online)
     * and 30 (away) draw in colour; offline, invisible and anything else draw in grey.
     */
    public static void drawHeadIcon(short face, int status, int x, int y, int anchor, Graphics g) {
        // If loading failed, headIcons stays null and the strip is loaded again on the next draw.
        if (headIcons == null) {
            Image[] strip = loadStrip("/face.png");
            headIcons = strip[0];
            headIconsDim = strip[1];
        }
        Image img = (status == 10 || status == 30) ? headIcons : headIconsDim;
        if (img == null)
            return;
        int size = img.getHeight();
        // Example: a 480x16 strip has 30 frames. Face 95 gives head 31, and 31 % 30 draws frame 1.
        // The modulo wraps heads beyond the strip.
        int frame = (face / 3) % (img.getWidth() / size);
        MiscUtils.drawImageAnchored(img, x, y, frame * size, 0, size, size, anchor, g);
    }

    /**
     * idx is the frame number: 4 is the system-message icon, and the status values 10, 20, 30 and
     * 40 (online, offline, away, invisible) are the own-status icons of the bottom bar.
     */
    public static void drawSysIcon(int idx, int x, int y, int anchor, Graphics g) {
        if (sysIcons == null)
            sysIcons = MiscUtils.loadImage("/sysicon.png");
        if (sysIcons == null)
            return;
        int size = sysIcons.getHeight();
        // Frame idx starts at x = idx * size. With 16-pixel frames, status 30 reads from x 480.
        MiscUtils.drawImageAnchored(sysIcons, x, y, idx * size, 0, size, size, anchor, g);
    }
}
