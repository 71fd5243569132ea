/*
 * Holds one positioned piece of a laid-out message: kind 0 keeps a String drawn in its font and
 * colour, and kind 1 keeps an Integer emoji index. position is relative to the message origin that
 * MessageItem.draw passes in as offsetX and offsetY.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageSegment {
	public Rect position = new Rect();
	public int row;
	public Font font = ChatRoomScreen2.fonts[0];
	public int color;
	public int kind = 0;
	public Object content;

	public MessageSegment(ChatRoomScreen2 data, Object content, int type, int row) {
		this.content = content;
		kind = type;
		this.row = row;
	}

	public final void draw(int offsetX, int offsetY,  Graphics g) {
		if (kind == 0) {
			String text = (String) content;
			g.setFont(font);
			g.setColor(color);
			TextRenderer.drawString(text, offsetX + position.left, offsetY + position.top, 20, g);
		} else if (kind == 1) {
			int emojiIndex = ((Integer) content).intValue();
			EmoticonPanel.drawEmojiIndex(emojiIndex, offsetX + position.left, offsetY + position.top, g);
		}
	}
}
