/*
 * Turns one RoomInfo into positioned MessageSegment pieces of text and emoji, wrapped to the
 * bubble width, and draws whichever of its lines the chat screen asks for. layout runs once, from
 * the constructor. The layout helpers pass a packed position from call to call (row in the high 16
 * bits, pixel column in the low 16 bits), so each piece continues where the previous one stopped.
 * Segment rows count from the message's own first line, while row is the message's first line in
 * the screen's shared grid, which ChatRoomScreen2 shifts when it drops older messages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageItem {
	/**
	 * Wrap limit for pixel columns: the bubble width minus 4.
	 */
	private final int maxWidth;
	public final ChatRoomScreen2 owner;
	public Vector segments;
	public RoomInfo message;
	public int row;
	public int lineCount;
	public int bubbleWidth;
	public int bubbleHeight;

	public MessageItem(ChatRoomScreen2 owner, RoomInfo message, int row, int bubbleWidth) {
		this.owner = owner;
		segments = new Vector(5);
		this.message = message;
		this.row = row;
		this.bubbleWidth = bubbleWidth;
		maxWidth = bubbleWidth - 4;
		layout();
	}

	private void layout() {
		int layoutPosition = 0;
		// Kind 2 adds the whisper prefix and falls through into kind 1, which lays out the sender,
		// an optional target, the "said" marker and the body. Kinds 3 and 4 show only the body,
		// and any other kind leaves no segments and one line.
		switch (message.kind) {
			case 2:
				layoutPosition = layoutText("[悄悄话] ", 0xff0000, ChatRoomScreen2.fonts[0], (short) 0, (short) 0);
			case 1: {
				// The user's own id is shown as the self label, and a blank name is replaced by
				// the numeric id.
				if (message.flags == ChatRoomScreen2.getSession(owner).userInfo.code) {
					layoutPosition = layoutText("我", 0xff0000, ChatRoomScreen2.fonts[0], (short) (layoutPosition >> 16), (short) (layoutPosition & 0xffff));
				} else {
					layoutPosition = layoutText(message.name.trim().length() == 0 ? String.valueOf(message.flags) : message.name, 0x4eff, ChatRoomScreen2.fonts[0], (short) (layoutPosition >> 16), (short) (layoutPosition & 0xffff));
				}
				// A level of 0 means no target, so the "to" part is skipped.
				if (message.level != 0) {
					layoutPosition = layoutText("对", 0x2157, ChatRoomScreen2.fonts[0], (short) (layoutPosition >> 16), (short) (layoutPosition & 0xffff));
					if (message.level == ChatRoomScreen2.getSession(owner).userInfo.code) {
						layoutPosition = layoutText("我", 0xff0000, ChatRoomScreen2.fonts[0], (short) (layoutPosition >> 16), (short) (layoutPosition & 0xffff));
					} else {
						layoutPosition = layoutText(message.description.trim().length() == 0 ? String.valueOf(message.level) : message.description, 0x4eff, ChatRoomScreen2.fonts[0], (short) (layoutPosition >> 16), (short) (layoutPosition & 0xffff));
					}
				}
				layoutPosition = layoutText("说：", 0x2157, ChatRoomScreen2.fonts[0], (short) (layoutPosition >> 16), (short) (layoutPosition & 0xffff));
				layoutPosition = layoutRich(message.notice, messageColor(message.mode), messageFont(message.state), (short) (layoutPosition >> 16), (short) (layoutPosition & 0xffff));
				break;
			}
			case 3:
			case 4: {
				layoutPosition = layoutRich(message.notice, messageColor(message.mode), messageFont(message.state), (short) 0, (short) 0);
				break;
			}
			default:
		}
		// The line count is the last used row plus one; a final position of 0x00020031 (row 2,
		// column 49) gives 3 lines.
		lineCount = (short) (layoutPosition >> 16) + 1;
		bubbleHeight = lineCount * ChatRoomScreen2.getLineHeight();
	}

	/**
	 * Out-of-range indexes fall back to entry 0, for both colours and fonts.
	 */
	private static int messageColor(int index) {
		if (index >= 0 && index < ChatRoomScreen2.colorPalette.length) {
			return ChatRoomScreen2.colorPalette[index];
		}
		return ChatRoomScreen2.colorPalette[0];
	}

	private static Font messageFont(int index) {
		if (index >= 0 && index < ChatRoomScreen2.fonts.length) {
			return ChatRoomScreen2.fonts[index];
		}
		return ChatRoomScreen2.fonts[0];
	}

	/**
	 * Greedy wrap that adds characters while the column plus the next character's width stays
	 * within maxWidth. Each line becomes one segment, placed at its starting column plus a 2-pixel
	 * margin and centred vertically in the line. A wrap resets the column to 0. An empty string
	 * still adds one empty segment, and the result is the packed row and column after the last
	 * character.
	 */
	private int layoutText(String text, int color, Font font, short row, short column) {
		char[] chars = text.toCharArray();
		int charIndex = 0;
		while (true) {
			StringBuffer lineText = new StringBuffer();
			int lineLeft = column + 2;
			int lineTop = row * ChatRoomScreen2.getLineHeight() + (ChatRoomScreen2.getLineHeight() - font.getHeight()) / 2;
			while (charIndex < chars.length) {
				int charWidth = font.charWidth(chars[charIndex]);
				if (column + charWidth > maxWidth) {
					break;
				}
				lineText.append(chars[charIndex++]);
				column += charWidth;
			}
			MessageSegment segment = new MessageSegment(owner, lineText.toString(), 0, row);
			segment.position.left = lineLeft;
			segment.position.top = lineTop;
			segment.font = font;
			segment.color = color;
			segments.addElement(segment);
			if (charIndex == chars.length) {
				return row << 16 | column & 0xffff;
			}
			column = 0;
			row++;
		}
	}

	/**
	 * Places a 20-pixel face on the same line when column+20 fits in maxWidth, otherwise at the
	 * start of the next row. For example, column 140 with maxWidth 150 wraps, so the face sits at
	 * left 2 on row+1 and the column becomes 20.
	 */
	private int layoutFace(int faceIndex, short row, short column) {
		MessageSegment segment = new MessageSegment(owner, new Integer(faceIndex), 1, row);
		short nextColumn;
		if (column + 20 <= maxWidth) {
			nextColumn = (short) (column + 20);
		} else {
			nextColumn = (short) 20;
			row = (short) (row + 1);
		}
		segment.position.left = nextColumn + 2 - 20;
		segment.position.top = row * ChatRoomScreen2.getLineHeight() + (ChatRoomScreen2.getLineHeight() - 20) / 2;
		segments.addElement(segment);
		return row << 16 | nextColumn & 0xffff;
	}

	/**
	 * Splits the text into plain runs and emoji indexes, then lays them out in order.
	 * findEmojiCode packs the start offset in the high half and the table index in the low half.
	 * The code text emojiTable[index][0] is skipped and the search restarts on the remainder, so a
	 * code at the very end adds no trailing empty run.
	 */
	private int layoutRich(String text, int color, Font font, short row, short column) {
		Vector tokens = new Vector();
		while (true) {
			int position = EmojiPicker.findEmojiCode(text);
			if (position == -1) {
				tokens.addElement(text);
				break;
			}
			short startPos = (short) (position >> 16);
			short emojiIndex = (short) (position & 0xffff);
			if (startPos != 0) {
				tokens.addElement(text.substring(0, startPos));
			}
			tokens.addElement(new Integer(emojiIndex));
			int nextPos = startPos + EmojiPicker.emojiTable[emojiIndex][0].length();
			if (nextPos >= text.length()) {
				break;
			}
			text = text.substring(nextPos);
		}
		int totalTokens = tokens.size();
		for (int tokenIndex = 0; tokenIndex < totalTokens; tokenIndex++) {
			Object tok = tokens.elementAt(tokenIndex);
			int position;
			if (tok instanceof String) {
				position = layoutText((String) tok, color, font, row, column);
				row = (short) (position >> 16);
				column = (short) (position & 0xffff);
			} else {
				position = layoutFace(((Integer) tok).intValue(), row, column);
				row = (short) (position >> 16);
				column = (short) (position & 0xffff);
			}
		}
		return row << 16 | column & 0xffff;
	}

	/**
	 * Draws absolute lines startLine through startLine+lineCount-1. The origin is bounds.top plus
	 * offsetY plus (row minus scrollTop) times lineHeight, and startLine-row turns an absolute
	 * line into a segment row. For example, row 10, startLine 12 and lineCount 2 draw segment rows
	 * 2 and 3. A selected message first gets a filled, outlined box of its full bubble size.
	 */
	public final void draw(int startLine, int lineCount, boolean isSelected, Graphics g) {
		int bubbleX = ChatRoomScreen2.getBounds(owner).left;
		int bubbleY = ChatRoomScreen2.getBounds(owner).top + ChatRoomScreen2.getOffsetY(owner) + (row - ChatRoomScreen2.getScrollTop(owner)) * ChatRoomScreen2.getLineHeight();
		if (isSelected) {
			g.setColor(AppConfig.buttonFocus);
			g.fillRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
			g.setColor(AppConfig.buttonColor);
			g.drawRect(bubbleX, bubbleY, bubbleWidth - 1, bubbleHeight - 1);
		}
		for (int segIdx = 0; segIdx < segments.size(); segIdx++) {
			MessageSegment segment = (MessageSegment) segments.elementAt(segIdx);
			if (segment.row >= startLine - row && segment.row - (startLine - row) < lineCount) {
				segment.draw(bubbleX, bubbleY, g);
			}
		}
	}
}
