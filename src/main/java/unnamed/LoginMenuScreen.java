/*
 * Login-choice page shown as an item inside a tab list: paints a prompt and two checkbox options,
 * and lets up and down pick one. Confirming logs in with an account or as a guest through owner2.
 * A five-entry popup menu overlays the bottom while open; it takes every key and changes the
 * soft-key labels. The drawing size comes from setOwner, so setOwner must run before paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginMenuScreen extends ImageItem2 implements PhraseActionListener {

	public final int titleHeight = TextRenderer.smallFont.getHeight();
	public ChatRoomScreen3 owner2;
	private PopupMenu menu;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public int selectedOption = 0;
	/**
	 * Indexed by selectedOption, which wraps modulo 2; paint splits the second label at character
	 * 7, so that label needs at least 7 characters.
	 */
	public final String[] optionLabels = new String[] { "\u7528QQ\u767b\u5f55\u804a\u5929\u5ba4",
			"\u6e38\u5ba2\uff08\u4e0d\u80fd\u516c\u5f00\u53d1\u8a00\uff09" };

	public LoginMenuScreen(Image image, String title, ChatRoomScreen3 owner) {
		super(image, title);
		this.owner2 = owner;
		this.menu = new PopupMenu(owner.display);
		// Commands 23 and 26 come back to this screen's onAction, while 24, 4 and 25 go to the
		// owner.
		this.menu.addEntry(new MenuItem("\u767b\u5f55", 23, this, 0));
		this.menu.addEntry(new MenuItem("\u7533\u8bf7QQ\u53f7", 24, owner, 0));
		this.menu.addEntry(new MenuItem("\u5e2e\u52a9", 4, owner, 0));
		this.menu.addEntry(new MenuItem("\u5173\u4e8e", 25, owner, 0));
		this.menu.addEntry(new MenuItem("\u8fd4\u56de\u4e3b\u83dc\u5355", 26, this, 0));
	}

	@Override
	public final void paint(Graphics g) {
		g.setColor(AppConfig.listBackground);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		int rowHeight = this.titleHeight + 4;
		g.setColor(AppConfig.buttonColor);
		// The frame holds three rows plus 24 pixels of padding; a 12-pixel font gives rowHeight
		// 16, a frame top of 51 and a height of 72.
		g.drawRoundRect(10, 35 + rowHeight, this.screenWidth - 20, rowHeight * 3 + 8 * 3, 3, 3);
		Font fm;
		int textY = (rowHeight - (fm = TextRenderer.titleFont).getHeight()) / 2;
		g.setColor(AppConfig.focusBorder);
		g.setFont(fm);
		// A different prompt is used on legacy devices, unless the platform name contains the
		// checked model string.
		if (AppConfig.legacyDevice && AppConfig.getPlatformName().indexOf("SonyEricssonW800c") == -1) {
			TextRenderer.drawString("\u8bf7\u9009\u62e9\u767b\u5f55\u804a\u5929\u5ba4\u7684\u65b9\u5f0f\uff1a", 10, 20, 20, g);
		} else {
			TextRenderer.drawString("\u8bf7\u9009\u62e9\u767b\u5f55\u7684\u65b9\u5f0f\uff1a", 10, 20, 20, g);
		}
		// With rowHeight 16 the first option starts at 63 and option i at 63 + 16i. Anchor 6
		// centres each checkbox vertically in its row.
		int startY = 35 + rowHeight + 12;
		for (int i = 0; i < optionLabels.length; ++i) {
			int optionY = startY + i * rowHeight;
			if (i == this.selectedOption) {
				g.drawImage(this.owner2.resources.getImage("/checkboxon.png"), 31, startY + i * rowHeight + rowHeight / 2, 6);
			} else {
				g.drawImage(this.owner2.resources.getImage("/checkboxoff.png"), 31, startY + i * rowHeight + rowHeight / 2, 6);
			}
			g.setColor(AppConfig.focusBorder);
			// the second option is drawn over two lines
			if (i == 1) {
				// The second option runs onto the row below it, which is the third row the frame
				// leaves room for.
				TextRenderer.drawString(this.optionLabels[i].substring(0, 7), 45, optionY + textY, 20, g);
				TextRenderer.drawString(this.optionLabels[i].substring(7), 45, optionY + rowHeight + textY, 20, g);
			} else {
				TextRenderer.drawString(this.optionLabels[i], 45, optionY + textY, 20, g);
			}
		}
		g.setFont(TextRenderer.smallFont);
		if (this.menu.open) {
			this.menu.paintAt(0, this.owner.getRowCount() - this.menu.getBoundsHeight(), g);
			// The soft-key labels are set during paint, so they reflect the menu state as of the
			// last repaint.
			this.text = "\u83dc\u5355";
			this.subtitle = "\u8fd4\u56de";
		} else {
			this.text = "\u83dc\u5355";
			this.subtitle = "\u767b\u5f55";
		}
		return;
	}

	@Override
	public final void onKeyAction(int keyCode) {
		if (this.menu.open) {
			this.menu.handleKey(keyCode);
			return;
		}
		int action = this.owner2.display.getGameAction(keyCode);
		// Checks in order: the select key opens the menu, key code 53 dispatches the current item,
		// and the back key or FIRE confirms as command 23.
		if (keyCode == AppConfig.selectKeyCode()) {
			this.menu.setOpen(true);
		} else if (keyCode == 53) {
			this.owner2.app.dispatchCurrentItem();
		} else if (keyCode == AppConfig.backKeyCode() || action == Canvas.FIRE) {
			this.onAction(23);
		} else if (action == Canvas.UP) {
			// Adding 2 before the modulo keeps the result non-negative: 0 becomes 1 and 1 becomes
			// 0.
			this.selectedOption = (this.selectedOption - 1 + 2) % 2;
		} else if (action == Canvas.DOWN) {
			this.selectedOption = (this.selectedOption + 1) % 2;
		}
	}

	@Override
	public final void setOwner(SelectableList list) {
		super.setOwner(list);
		this.screenWidth = list.getColumnCount();
		this.screenHeight = list.getRowCount();
	}

	@Override
	public final void onAction(int cmd) {
		switch (cmd) {
			case 23: {
				if (this.selectedOption == 0) {
					// When the app is already logged in, the current session and room profile are
					// reused; otherwise the contact screen is shown first.
					if (this.owner2.app.loggedIn) {
						this.owner2.handleData(MainController2.getSessionToken(), (int) MainController2.getCurrentUin(),
								MainController2.getAccountId());
						ContactSnapshot info;
						this.owner2.sendRequest((info = MainController2.getRoomInfo()).nickname, info.level, info.age,
								(byte) info.constellation, info.hometown);
					} else {
						this.owner2.app.showContacts(true);
					}
					return;
				}
				if (this.selectedOption == 1) {
					// The guest option sends a null token and a zero id.
					this.owner2.handleData(null, 0, "");
					return;
				}
				break;
			}
			case 26: {
				this.owner2.display.popScreen();
				return;
			}
		}
	}

	@Override
	public final void onActivate() {
		// Activating this page pauses the owner only if it is connected.
		if (this.owner2.connected) {
			this.owner2.pause();
		}
	}
}
