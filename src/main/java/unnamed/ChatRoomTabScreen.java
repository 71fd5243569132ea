/*
 * Draws a strip of tabs across the top and paints the selected item below it. paint draws the
 * strip first, then moves the origin down 28 pixels and clips so the item paints in its own
 * coordinates. It then undoes both and draws the owner's status bar using the item's text and
 * subtitle. Left and right keys switch tabs unless the selected item is focusable, in which case
 * the item gets them. Action 11 leaves the selected room and resets the owner's three tabs.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatRoomTabScreen extends SelectableList implements PhraseActionListener {

	public ChatRoomScreen3 owner;
	private final int contentWidth;
	private final int contentHeight;
	public RecordInfo selectedItem;

	public ChatRoomTabScreen(ChatRoomScreen3 owner) {
		super(owner.display);
		this.selectedItem = null;
		this.visible = true;
		this.owner = owner;
		this.contentWidth = bounds.width;
		// Height below the 28-pixel tab strip, less a further 24 pixels at the bottom; for example
		// a 208-pixel-high area leaves 156.
		this.contentHeight = bounds.height - 28 - 24;
	}

	public final void paint(Graphics g) {
		this.paintTabs(g);
		ImageItem2 item;
		if ((item = getSelectedItem()) != null) {
			g.translate(bounds.left, 28);
			g.setClip(0, 0, this.contentWidth, this.contentHeight);
			item.paint(g);
			// The reverse translate and the clip reset must follow the item's paint, or the status
			// bar would be drawn offset and clipped to the content area.
			g.translate(-bounds.left, -28);
			g.setClip(bounds.left, bounds.top, bounds.width, bounds.height);
			this.owner.app.drawStatusBar(!ChatRoomScreen2.composing, item.getText(), item.getSubtitle(), g);
		}
		return;
	}

	@Override
	public final void onKeyAction(int keyCode) {
		int action = canvas.getGameAction(keyCode);
		ImageItem2 item = this.getSelectedItem();
		if (action == Canvas.LEFT) {
			if (item != null && item.isFocusable()) {
				item.onKeyAction(keyCode);
			} else {
				this.selectPrevious();
			}
		} else if (action == Canvas.RIGHT) {
			if (item != null && item.isFocusable()) {
				item.onKeyAction(keyCode);
			} else {
				this.selectNext();
			}
		} else if (item != null) {
			item.onKeyAction(keyCode);
		}
	}

	@Override
	public final int getRowCount() {
		// Returns a pixel height, not a row count; items read it through setOwner as their drawing
		// height, and getColumnCount likewise gives the width.
		return this.contentHeight;
	}

	@Override
	public final int getColumnCount() {
		return this.contentWidth;
	}

	private void paintTabs(Graphics g) {
		g.drawImage(this.owner.resources.getImage("/cr_t_back.png"), bounds.left, bounds.top, 20);
		int selected;
		int count = this.getCount();
		// An empty list (selected index -1) or an out-of-range selection draws only the background
		// image.
		if ((selected = this.getSelectedIndex()) < 0 || selected > count - 1) {
			return;
		}
		Font fm = TextRenderer.titleFont;
		g.setFont(fm);
		int left = 4;
		if (!AppConfig.legacyDevice) {
			left = 8;
		}
		for (int i = 0; i < count; ++i) {
			ImageItem2 item;
			if ((item = this.getItem(i)) != null) {
				if (i == selected) {
					// Anchor 36 is bottom-left, so the tab image sits on the strip's bottom edge
					// at y 28; the label is top-centred 42 pixels in, and a selected tab always
					// takes 91 pixels.
					g.drawImage(this.owner.resources.getImage("/chatroomtab.png"), left, 28, 36);
					g.setColor(AppConfig.focusBorder);
					TextRenderer.drawString(item.label, left + 42, (28 - fm.getHeight()) / 2 + 1, 17, g);
					left += 91;
				} else {
					// unselected tabs show only the first character of their label
					StringBuffer tabLabel = new StringBuffer();
					g.setColor(AppConfig.focusBorder);
					// Needs a non-empty label, because substring(0, 1) throws on an empty one.
					tabLabel.append(" ").append(this.getItem(i).label.substring(0, 1)).append(" ...");
					TextRenderer.drawString(tabLabel.toString(), left, (28 - fm.getHeight()) / 2 + 1, 20, g);
					// Advances by the text width plus 6, which leaves 3 pixels on each side of the
					// divider drawn at left - 3.
					left += fm.stringWidth(tabLabel.toString()) + 3 + 3;
				}
				if (i != count - 1) {
					g.setColor(9480655);
					g.drawLine(left - 3, 2, left - 3, 24);
					g.setColor(6125738);
					g.drawLine(left - 2, 2, left - 2, 24);
				}
				// Adds 2 pixels before the selected tab; with count 3 and selection 1, the gap is
				// added after tab 0.
				if ((i + 1) % count == selected) {
					left += 2;
				}
			}
		}
		g.setFont(TextRenderer.smallFont);
	}

	@Override
	public final void onActivate() {
		this.owner.pendingScreen = this;
		if (ChatRoomScreen2.composing) {
			// While composing, activating the tab strip also moves the toolbar to index 5.
			ChatRoomScreen2.toolbarIndex = 5;
		}
	}

	/**
	 * Leaves the room first, then shows the owner's selected room and resets its tabs. Clearing
	 * selectedItem last makes a second call do nothing.
	 */
	private void closeSelected() {
		if (this.selectedItem != null) {
			this.owner.leaveRoom(this.selectedItem.recordId);
			this.owner.app.hideMainPage();
			canvas.setScene(this.owner.selectedRoom, true);
			this.owner.publicTab.reset();
			this.owner.privateTab.reset();
			this.owner.memberTab.reset();
			this.selectedItem = null;
		}
	}

	@Override
	public final void onAction(int action) {
		switch (action) {
			// Action 11 is the only command handled; any other value is ignored.
			case 11: {
				this.closeSelected();
			}
		}
	}
}
