/*
 * Holds one piece of a wrapped line, either text, an emoticon index or an image, with the line
 * index and pixel width given by the wrapping code, and draws it at a point. Each constructor
 * resets every field and then sets kind, and paint branches on kind.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Segment {

    public static final int KIND_TEXT = 0;
    public static final int KIND_EMOJI = 1;
    public static final int KIND_IMAGE = 2;

    /**
     * A value other than the three constants draws nothing.
     */
    public int kind;
    public int lineIndex;
    public int width;
    public String text;
    public int iconId;
    public Image image;
    public Font font;

    public Segment(ChatItem owner, String text, int lineIndex, int width, Font font) {
        this.kind = -1;
        this.lineIndex = -1;
        this.width = 0;
        this.text = "";
        this.iconId = 0;
        this.image = null;
        this.text = text;
        this.lineIndex = lineIndex;
        this.width = width;
        this.font = font;
        this.kind = 0;
    }

    public Segment(ChatItem owner, int iconId, int lineIndex, int width) {
        this.kind = -1;
        this.lineIndex = -1;
        this.width = 0;
        this.text = "";
        this.iconId = 0;
        this.image = null;
        this.iconId = iconId;
        this.lineIndex = lineIndex;
        this.width = width;
        this.kind = 1;
    }

    public Segment(ChatItem owner, Image img, int lineIndex, int width) {
        this.kind = -1;
        this.lineIndex = -1;
        this.width = 0;
        this.text = "";
        this.iconId = 0;
        this.image = null;
        this.image = img;
        this.lineIndex = lineIndex;
        this.width = width;
        this.kind = 2;
    }

    public final void paint(int x, int y, Graphics g) {
        if (this.kind == KIND_TEXT) {
            int yOffset = 0;
            // Devices flagged as legacy get text drawn 2 pixels lower.
            if (AppConfig.legacyDevice) {
                yOffset = 2;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the top-left corner.
            TextRenderer.drawStringWithFont(this.text, x, y + yOffset, 20, this.font, g);
        } else if (this.kind == KIND_IMAGE) {
            // A null image draws nothing, but the segment keeps its width on the line.
            if (this.image != null) {
                g.drawImage(this.image, x, y, 20);
            }
        } else if (this.kind == KIND_EMOJI) {
            EmoticonPanel.drawEmoji(g, x, y, 20, this.iconId, true);
        }
    }
}
