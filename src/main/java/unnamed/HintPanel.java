/*
 * Shows a message overlay for a ChatRoomScreen3 host, either as a multi-line box or as a one-line
 * bar with a highlight sweeping across it. show() wraps the text into lines, stores the request
 * packet the message belongs to, picks the mode, records the start tick and makes the panel the
 * display's scene. paint() is redrawn each frame: in sweeping mode it moves the highlight, and
 * after a timeout it switches to the box with a fixed message. When the back key is pressed, the
 * panel pops itself and asks the host to undo whatever the pending request's code started.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HintPanel extends Widget {

    private Font font;
    private final int lineHeight;
    /**
     * Canvas tick captured by show(); paint() measures the timeout as the tick count elapsed since
     * then.
     */
    private long startTime;
    /**
     * Request this message belongs to. matches() compares against it, and onKeyAction() uses its
     * code to pick the host cleanup and then drops it.
     */
    private RequestPacket pendingEvent;
    private Vector lines;

    public boolean scrolling;
    public ChatRoomScreen3 host;
    /**
     * Position of the sweeping highlight, from 0 up to twice the travel range, in steps of 3
     * pixels per frame.
     */
    private int scrollOffset;

    public HintPanel(ChatRoomScreen3 cls) {
        super(cls.display);
        font = TextRenderer.titleFont;
        lineHeight = font.getHeight();
        startTime = 0L;
        scrolling = true;
        scrollOffset = 0;
        visible = true;
        host = cls;
    }

    public final void paint(Graphics g) {
        String cancelLabel;
        int lineCount;
        long elapsed = canvas.tick - startTime;
        // Times out a pending request after 900 canvas ticks (90 s at 100 ms a tick); a negative
        // elapsed value from a clock change also counts as a timeout.
        if (scrolling && (elapsed < 0L || elapsed > 900L)) {
            scrolling = false;
            setText("\u8fde\u63a5\u8d85\u65f6\uff01");
            return;
        }
        g.setFont(font);
        // The right soft-key label is one of two fixed strings: this one in box mode, replaced
        // further down in sweeping mode.
        cancelLabel = "\u8fd4\u56de";
        lineCount = lines == null ? 0 : lines.size();

        // In box mode the box sits just above the 24-pixel status bar and grows with the line
        // count. With 2 lines and lineHeight 14, h = 2*16+6 = 38, and the top edge is at
        // height-24-38-1 = height-63.
        if (!scrolling) {
            int w = bounds.width - 4;
            int h = lineCount * (lineHeight + 2) + 6;
            int x_pos = 0;
            int y_pos = bounds.height - 24 - h - 1;
            g.setColor(AppConfig.panelBackground);
            g.fillRect(2, y_pos, w, h);
            g.setColor(AppConfig.inputBackground);
            g.drawRect(2, y_pos, w - 1, h - 1);
            g.setColor(AppConfig.focusBorder);
            for (int i = 0; i < lineCount; i++) {
                char[] chars;
                TextRenderer.drawChars(
                    chars = (char[]) lines.elementAt(i), 0,
                    chars.length, 5, y_pos + 3 + i * (lineHeight + 2),
                    20, g);
            }
        } else {
            // In sweeping mode only the first wrapped line is shown; with no lines the bar is
            // drawn empty.
            String msg = lineCount > 0 ? new String((char[]) lines.elementAt(0)) : "";
            int x_pos = 0;
            int w = bounds.width - 6;
            int y_pos = bounds.height - 24 - 3 - 22;
            int div = w - 4;
            // inc is how far the 69-pixel-wide highlight can travel inside the bar. For a screen
            // 176 wide, w = 170, div = 166 and inc = 97.
            int inc = div - 69;
            g.setColor(AppConfig.listBackground);
            g.fillRoundRect(0, y_pos - 3, w + 6, 28, 5, 5);
            g.setColor(AppConfig.dividerColor);
            g.drawRoundRect(3, y_pos, w - 1, 21, 5, 5);
            g.setColor(AppConfig.focusBorder);
            TextRenderer.drawString(msg, 3 + (w / 2), y_pos + (22 - lineHeight) / 2, 17, g);

            int xx;
            // scrollOffset first moves the highlight right and then, in its second half, back
            // left. With inc 97 and offset 100, xx = 5+194-100 = 99, three pixels left of its peak
            // at 102.
            if (scrollOffset < inc) {
                xx = 5 + scrollOffset;
            } else {
                xx = 5 + 2 * inc - scrollOffset;
            }
            g.setColor(AppConfig.scrollColor);
            g.fillRect(xx, y_pos + 2, 69, 18);
            Rect pushed = MiscUtils.saveClip(g);
            g.setClip(xx, y_pos + 2, 69, 18);
            g.setColor(AppConfig.listBackground);
            // The text is drawn a second time, clipped to the highlight and in the bar's
            // background colour, so the part under the highlight appears inverted. The clip is
            // then restored so the status bar is not clipped.
            TextRenderer.drawString(msg, 3 + (w / 2), y_pos + (22 - lineHeight) / 2, 17, g);
            MiscUtils.restoreClip(pushed, g);
            scrollOffset += 3;
            // Wraps once the highlight has gone out and back, so the sweep repeats.
            if (scrollOffset >= 2 * inc) {
                scrollOffset = 0;
            }
            cancelLabel = "\u53d6\u6d88";
        }

        g.setFont(TextRenderer.smallFont);
        host.app.drawStatusBar(false, "", cancelLabel, g);
    }

    public final void onKeyAction(int key) {
        // Only the back key is handled. The panel is popped even when no request is pending.
        if (key == AppConfig.backKeyCode()) {
            host.display.popScreen();
            if (pendingEvent != null) {
                switch (pendingEvent.code) {
                    case 1:
                        // firstConnect is set only while the panel is still sweeping; after a
                        // timeout scrolling is false, so this flag is left alone.
                        if (scrolling) {
                            host.firstConnect = true;
                        }
                        host.resetSession();
                        break;
                    case 5:
                        host.leaveRoomAndReset();
                        break;
                    case 9:
                    case 19:
                        host.leaveRoom(host.selectedRoom.selectedItem.recordId);
                        host.tabBar.selectedItem = null;
                        break;
                }
                pendingEvent = null;
            }
        }
    }

    public final boolean matches(short code, int serial, int token) {
        if (pendingEvent != null && pendingEvent.code == code
            && pendingEvent.serial == serial && pendingEvent.token == token) {
            return true;
        }
        return false;
    }

    public final void setText(String text) {
        if (text == null) {
            lines = null;
        } else {
            // The wrap width leaves 5 pixels on each side, matching the x = 5 used when drawing
            // each line. A null text leaves no lines, so box mode draws a 6-pixel empty box.
            lines = MiscUtils.wrapText(text, font, bounds.width - 10);
        }
    }

    public final void show(String text, boolean scrolling, RequestPacket rp) {
        setText(text);
        pendingEvent = rp;
        this.scrolling = scrolling;
        // Restarting the tick here gives each show() call a fresh timeout window.
        startTime = canvas.tick;
        // The second argument is true only when the panel is not already the current scene.
        host.display.setScene(this, !host.display.scene.equals(this));
    }

    public final void clearError() {
        // The pending request is kept, so matches() can still succeed after the panel is closed
        // this way.
        lines = null;
        host.display.popScreen();
    }
}
