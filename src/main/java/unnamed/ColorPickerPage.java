package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 聊天室发言的文字颜色选择表盘

public final class ColorPickerPage extends Widget {//颜色选择屏幕
	public ChatRoomScreen3 owner;
	private final int marginX, marginY, cellWidth;
	private int selectedIndex = 0;

	/**
	 * Lays out the palette as a grid of 26-pixel cells like EmojiPicker, below a 28-pixel title
	 * bar and above a 24-pixel status bar.
	 */
	public ColorPickerPage(ChatRoomScreen3 owner) {
		super(owner.display);
		this.visible = true;
		this.owner = owner;
		// cellWidth is the number of columns, not a pixel width.
		this.cellWidth = (bounds.width - 6) / 26;
		// This is a ceiling division. For example, 20 colours in 6 columns need 4 rows.
		int rows = ChatRoomScreen2.colorPalette.length / cellWidth + (ChatRoomScreen2.colorPalette.length % cellWidth == 0 ? 0 : 1);
		// Centres the grid in the width left of the 6-pixel bar. For example, width 176 gives 170
		// / 26 = 6 columns and margin (170 - 156) / 2 = 7.
		this.marginX = (bounds.width - 6 - cellWidth * 26) / 2;
		this.marginY = 28 + (bounds.height - 28 - 24 - rows * 26) / 2;
	}

	public final void paint(Graphics g) {
		g.setColor(AppConfig.listBackground);
		g.fillRect(0, 0, bounds.width, bounds.height);
		this.owner.drawTitleBar("颜色", g);
		for (int index = 0; index < ChatRoomScreen2.colorPalette.length; ++index) {
			int x = marginX + (index % cellWidth) * 26, y = marginY + (index / cellWidth) * 26;
			if (index == selectedIndex) {
				g.setColor(AppConfig.inputBackground);
				// A 23-pixel frame drawn 2 pixels outside the 20-pixel swatch, which is inset 3 in
				// its cell.
				g.drawRect(x + 3 - 2, y + 3 - 2, 23, 23);
			}
			g.setColor(ChatRoomScreen2.colorPalette[index]);
			g.fillRect(x + 3, y + 3, 20, 20);
		}
		this.owner.app.drawStatusBar(false, "选择", "返回", g);
	}

	/**
	 * A selection becomes the colour of the text being composed, and closes the page.
	 */
	public final void onKeyAction(int keycode) {
		int mode = this.owner.display.getGameAction(keycode);
		int count = ChatRoomScreen2.colorPalette.length;
		if (keycode == AppConfig.backKeyCode() || keycode == AppConfig.clearKeyCode()) {
			this.owner.display.popScreen();
		} else if (keycode == AppConfig.selectKeyCode() || mode == Canvas.FIRE) {
			ChatRoomScreen2.colorIndex = selectedIndex;
			this.owner.display.popScreen();
		} else if (mode == Canvas.UP) {
			if (selectedIndex - cellWidth >= 0)
				selectedIndex -= cellWidth;
		} else if (mode == Canvas.DOWN) {
			// DOWN does nothing when the cell below lies past the last colour. EmoticonPanel
			// clamps to the last entry instead.
			if (selectedIndex + cellWidth <= count - 1)
				selectedIndex += cellWidth;
		} else if (mode == Canvas.LEFT) {
			if (selectedIndex > 0)
				selectedIndex--;
		} else if (mode == Canvas.RIGHT) {
			if (selectedIndex < count - 1)
				selectedIndex++;
		}
	}

	/**
	 * Each opening starts on the colour in use.
	 */
	public final void onActivate() {
		selectedIndex = ChatRoomScreen2.colorIndex;
	}
}
