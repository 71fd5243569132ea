package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 聊天窗口的表情选择表盘，以及表情的编码、解码和绘制

/**
 * In message text a face is '\u0014' followed by the char of its index; in the draft it is the
 * text code of EmojiPicker.emojiTable[index][0]. Faces are drawn from /emotion.png, a horizontal
 * strip of square frames (frame width = strip height), one frame per table entry.
 */
public final class EmoticonPanel extends Widget {
    public ChatScreen owner;
    public MainController host;
    private final int marginX, marginY, cellWidth;
    private final int pageCount;
    private final int visibleRows;
    private int firstRow = 0, selectedIndex = 0;
    private static Image faceIcons = null;
    private static Image faceIconsDim = null;

    /**
     * Same grid as EmojiPicker: 26-pixel cells beside a 6-pixel scroll bar, below a 28-pixel title
     * bar and above a 24-pixel status bar. cellWidth is the number of columns.
     */
    public EmoticonPanel(ChatScreen owner, MainController host) {
        super(host.screen);
        this.visible = true;
        this.owner = owner;
        this.host = host;
        int count = EmojiPicker.emojiTable.length;
        this.cellWidth = (this.bounds.width - 6) / 26;
        this.pageCount = count / cellWidth + (count % cellWidth == 0 ? 0 : 1);
        this.visibleRows = (this.bounds.height - 28 - 24) / 26;
        this.marginX = (this.bounds.width - 6 - cellWidth * 26) / 2;
        this.marginY = 28 + (this.bounds.height - 28 - 24 - visibleRows * 26) / 2;
    }

    public final void paint(Graphics g) {
        g.setColor(AppConfig.listBackground);
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);
        this.host.drawTabLabel("选择表情", MainController.modeLeft, g);
        int firstIndex = firstRow * cellWidth;
        String desc = null;
        int descX = 0, descY = 0;
        for (int index = firstIndex; index < EmojiPicker.emojiTable.length && index < firstIndex + visibleRows * cellWidth; ++index) {
            int x = marginX + ((index - firstIndex) % cellWidth) * 26, y = marginY + ((index - firstIndex) / cellWidth) * 26;
            if (index == selectedIndex) {
                g.setColor(AppConfig.inputBackground);
                g.drawRect(x + 1, y + 1, 23, 23);
                g.setColor(AppConfig.inputText);
                g.fillRect(x + 3, y + 3, 20, 20);
                desc = EmojiPicker.emojiTable[index][0];
                int descWidth = TextRenderer.titleFont.stringWidth(desc) + 8;
                int descHeight = TextRenderer.titleFont.getHeight() + 4;
                descX = x + 1 + 20 + 4;
                descY = y + 1 - descHeight;
                if (descX + descWidth > this.bounds.width - 6)
                    descX = this.bounds.width - 6 - descWidth;
                if (descY < 28)
                    descY += descHeight + 20 + 4;
            }
            drawEmojiIndex(index, x + 3, y + 3, g);
        }
        if (desc != null) {
            g.setFont(TextRenderer.titleFont);
            drawTooltip(descX, descY, desc, g);
            g.setFont(TextRenderer.smallFont);
        }
        GameCanvas.drawScrollBarImpl(selectedIndex / cellWidth, pageCount, visibleRows,
                this.bounds.width - 5, 28, this.bounds.height - 28 - 24, g);
        this.host.drawStatusBar(false, "选择", "返回", g);
    }

    /**
     * FIRE or the select key adds the entry's text code to the chat draft (or to the TextBox
     * while it is being edited) and returns to the previous screen.
     */
    public final void onKeyAction(int keycode) {
        int mode = this.canvas.getGameAction(keycode);
        int visibleRow = selectedIndex / cellWidth - firstRow,
            firstIndex = firstRow * cellWidth;
        if (keycode == AppConfig.backKeyCode() || keycode == AppConfig.clearKeyCode()) {
            this.canvas.popScreen();
        } else if (keycode == AppConfig.selectKeyCode() || mode == Canvas.FIRE) {
            this.owner.appendInput(EmojiPicker.emojiTable[selectedIndex][0]);
            this.canvas.popScreen();
        } else if (mode == Canvas.UP) {
            if (selectedIndex - cellWidth >= 0) {
                selectedIndex -= cellWidth;
                if (visibleRow == 0)
                    firstRow--;
            }
        } else if (mode == Canvas.DOWN) {
            if (selectedIndex / cellWidth < pageCount - 1) {
                if (visibleRow == visibleRows - 1)
                    firstRow++;
                selectedIndex = Math.min(selectedIndex + cellWidth, EmojiPicker.emojiTable.length - 1);
            }
        } else if (mode == Canvas.LEFT) {
            if (selectedIndex > 0) {
                selectedIndex--;
                if (selectedIndex < firstIndex)
                    firstRow--;
            }
        } else if (mode == Canvas.RIGHT) {
            if (selectedIndex < EmojiPicker.emojiTable.length - 1) {
                selectedIndex++;
                if (selectedIndex > firstIndex + cellWidth * visibleRows - 1)
                    firstRow++;
            }
        }
    }

    public final void onActivate() {
        selectedIndex = firstRow = 0;
    }

    /**
     * Replaces every text code with '\u0014' and the char of its table index, taking the earliest
     * code first (EmojiPicker.findEmojiCode). For example "hi/jy" gives "hi\u0014\u0000".
     */
    public static String encodeEmoticons(String text) {
        StringBuffer sb = new StringBuffer();
        int found;
        while ((found = EmojiPicker.findEmojiCode(text)) >= 0) {
            int pos = found >> 16, idx = found & 0xFFFF;
            sb.append(text.substring(0, pos)).append('\u0014').append((char) idx);
            text = text.substring(pos + EmojiPicker.emojiTable[idx][0].length());
        }
        return sb.append(text).toString();
    }

    /**
     * The reverse of encodeEmoticons: '\u0014' and the index char become the text code. An index
     * outside the table is kept as it is.
     */
    public static String decodeEmoticons(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\u0014' && i + 1 < text.length() && text.charAt(i + 1) < EmojiPicker.emojiTable.length) {
                sb.append(EmojiPicker.emojiTable[text.charAt(++i)][0]);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Draws face idx at (x, y); colour false draws it in grey.
     */
    public static void drawEmoji(Graphics g, int x, int y, int anchor, int idx, boolean colour) {
        if (faceIcons == null) {
            Image[] strip = IconRenderer.loadStrip("/emotion.png");
            faceIcons = strip[0];
            faceIconsDim = strip[1];
        }
        Image img = colour ? faceIcons : faceIconsDim;
        if (img == null)
            return;
        int size = img.getHeight();
        MiscUtils.drawImageAnchored(img, x, y, idx * size, 0, size, size, anchor, g);
    }

    public static void drawEmojiIndex(int idx, int x, int y, Graphics g) {
        drawEmoji(g, x, y, 20, idx, true);
    }

    /**
     * A boxed label with its top-left corner at (x, y), 8 pixels wider and 4 pixels taller than
     * the text in the current font.
     */
    public static void drawTooltip(int x, int y, String text, Graphics g) {
        int width = g.getFont().stringWidth(text) + 8;
        int height = g.getFont().getHeight() + 4;
        g.setColor(AppConfig.bodyColor);
        g.fillRect(x, y, width, height);
        g.setColor(AppConfig.focusBorder);
        TextRenderer.drawString(text, x + 4, y + 2, 20, g);
        g.setColor(AppConfig.accentColor);
        g.drawRect(x, y, width - 1, height - 1);
    }
}
