package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chat room member tab: one page of the room's members (ten a page, keys 1 and 4 turn pages) with a
 * popup menu for the selected member, the block list, and the chat-target list (screen) that the
 * compose toolbar opens over the ids of the members online.
 */
public final class MemberTab extends ImageItem2 implements PhraseActionListener {
	/** 在线成员的号码 <Integer>，由刷新结果整体重建 */
	public Vector list = new Vector();
	/** 被屏蔽的发言人 <Integer> */
	public Vector blockList = new Vector();
	/** 选择聊天对象的界面 */
	public Widget screen;
	private ChatRoomScreen3 session;
	private RecordInfo2[] members;
	private short page = 0;
	private int pageTotal = 0;
	private int width;
	private int height;
	private int visibleRows;
	private int topPadding;
	private int firstIndex = 0;
	private int cursor = 0;
	private int targetCursor = 0;
	private int targetFirst = 0;
	private PopupMenu menu;
	private Font font = TextRenderer.titleFont;
	private int lineHeight = font.getHeight();
	private int itemHeight = MainController.titleBarHeight;

	public MemberTab(Image img, String text, ChatRoomScreen3 session) {
		super(img, text);
		this.session = session;
		menu = new PopupMenu(session.display);
		// The target list is its own screen, but its painting and keys come back to this tab so it
		// shares the list lock and the nameOf lookup.
		screen = new Widget(session.display) {
			public final void paint(Graphics g) {
				paintTargets(this, g);
			}

			public final void onKeyAction(int keyCode) {
				targetKey(keyCode);
			}

			public final void onActivate() {
				// Each time the target screen opens it starts on "所有人" at the top.
				targetCursor = 0;
				targetFirst = 0;
			}
		};
		screen.visible = true;
	}

	public final void setOwner(SelectableList owner) {
		super.setOwner(owner);
		width = owner.getColumnCount();
		height = owner.getRowCount();
		// Whole rows above the 20-pixel hint line; the leftover is split as top padding.
		visibleRows = (height - 20) / itemHeight;
		// E.g. height 210 and rows of 20: 190 / 20 gives 9 rows, leaving 10 pixels, so 5 go above
		// the first row.
		topPadding = (height - 20 - itemHeight * visibleRows) / 2;
	}

	public final synchronized void paint(Graphics g) {
		// While the menu is open the list under it is kept as drawn; it is only repainted when the
		// menu is dirty, and markClean then clears that.
		if (!menu.open || menu.dirty) {
			g.setColor(AppConfig.listBackground);
			g.fillRect(0, 0, width, height);
			int length = members == null ? 0 : members.length;
			// Stops at the end of the page or after visibleRows rows, whichever comes first.
			for (int index = firstIndex; index < length && index - firstIndex < visibleRows; index++) {
				drawRow(members[index].name + "(" + members[index].id + ")", index == cursor, topPadding + (index - firstIndex) * itemHeight, width, g);
			}
			GameCanvas.drawScrollBarImpl(cursor, length, visibleRows, width - 5, 0, height - 20, g);
			session.drawScrollingText("1键上一组，4键下一组" + "(" + page + "/" + pageTotal + ")", height - 20, g);
			menu.markClean();
		}
		// The softkey texts are set again on every paint, and 返回 appears only while the menu is
		// open.
		text = "菜单";
		subtitle = "";
		if (menu.open) {
			menu.paintAt(0, height - menu.getBoundsHeight(), g);
			subtitle = "返回";
		}
	}

	/** Draws one list row like ChatRoomScreen: a rounded highlight for the focused row. */
	private void drawRow(String label, boolean focused, int top, int areaRight, Graphics g) {
		// Text starts 6 pixels in; 7 more are kept free on the right, 5 of them for the scroll bar
		// at width - 5.
		int areaLeft = 2 * 2 + 2;
		int areaWidth = areaRight - areaLeft - 2 - 5;
		g.setFont(font);
		if (focused) {
			g.setColor(AppConfig.buttonFocus);
			g.fillRoundRect(2, top, areaWidth + 4, itemHeight, 3, 3);
			g.setColor(AppConfig.buttonColor);
			g.drawRoundRect(2, top, areaWidth + 3, itemHeight - 1, 3, 3);
		}
		// The clip keeps a long label inside its row; the previous clip is put back afterwards.
		Rect saved = MiscUtils.saveClip(g);
		g.setClip(areaLeft, top, areaWidth, itemHeight);
		g.setColor(AppConfig.focusBorder);
		TextRenderer.drawString(label, areaLeft, top + (itemHeight - lineHeight) / 2, 20, g);
		MiscUtils.restoreClip(saved, g);
		// Leaves the small font selected for whatever is drawn next.
		g.setFont(TextRenderer.smallFont);
	}

	public final boolean isFocusable() {
		return menu.open;
	}

	public final void onKeyAction(int keyCode) {
		// An open menu takes every key, the paging keys included.
		if (menu.open) {
			menu.handleKey(keyCode);
			return;
		}
		if (keyCode == AppConfig.selectKeyCode()) {
			buildMenu();
			menu.setOpen(true);
			return;
		}
		// 53, 49 and 52 are the key codes of the 5, 1 and 4 keys.
		if (keyCode == 53) {
			session.app.dispatchCurrentItem();
			return;
		}
		RecordInfo selectedRoom = session.tabBar.selectedItem;
		if (keyCode == 49) {
			// Asks the server for the previous page of the selected room; page itself changes only
			// when updateRoomPictures delivers it.
			if (page > 1 && selectedRoom != null)
				session.notifyStatus(selectedRoom.recordId, (short) (page - 1), "正在获取上一组…");
			return;
		}
		if (keyCode == 52) {
			// Only below the last page, which pageTotal counts from the member total.
			if (page < pageTotal && selectedRoom != null)
				session.notifyStatus(selectedRoom.recordId, (short) (page + 1), "正在获取下一组…");
			return;
		}
		switch (session.display.getGameAction(keyCode)) {
			case Canvas.UP:
				if (cursor > 0) {
					cursor--;
					// Scrolls the window by one row so the cursor stays visible.
					if (cursor < firstIndex)
						firstIndex--;
				}
				break;
			case Canvas.DOWN:
				// With no page loaded the length is 0 and the cursor stays at 0.
				int length = members == null ? 0 : members.length;
				if (cursor < length - 1) {
					cursor++;
					if (cursor > firstIndex + visibleRows - 1)
						firstIndex++;
				}
				break;
			case Canvas.FIRE:
				buildMenu();
				menu.setOpen(true);
				break;
		}
	}

	/**
	 * Locked like updateRoomPictures, which swaps the members and resets the cursor.
	 */
	private synchronized RecordInfo2 selectedMember() {
		if (members != null && cursor >= 0 && cursor < members.length) {
			return members[cursor];
		}
		return null;
	}

	/** Member actions match the sender actions of ChatRoomScreen2's menu. */
	private void buildMenu() {
		menu.clear();
		RecordInfo2 member = selectedMember();
		// Member actions need a real member other than oneself; id 0 gets only the common entries.
		if (member != null && member.id != 0 && member.id != session.userInfo.code) {
			if (!session.isGuest()) {
				menu.addEntry(new MenuItem("和发言人交谈", 7, this, 0));
			}
			menu.addEntry(new MenuItem("和发言人私聊", 8, this, 0));
			if (isBlocked(member.id)) {
				menu.addEntry(new MenuItem("解除屏蔽", 9, this, 0));
			} else {
				menu.addEntry(new MenuItem("屏蔽发言人", 9, this, 0));
			}
			// Profile and friend request only for non-guests and positive ids.
			if (!session.isGuest() && member.id > 0) {
				menu.addEntry(new MenuItem("发言人资料", 10, this, 0));
				menu.addEntry(new MenuItem("加发言人为好友", 12, this, 0));
			}
		}
		// The common entries go to the session and the tab bar, not to onAction here.
		menu.addEntry(new MenuItem("返回QQ聊天", 1, session, 0));
		menu.addEntry(new MenuItem("帮助", 4, session, 0));
		menu.addEntry(new MenuItem("退出房间", 11, session.tabBar, 0));
		menu.addEntry(new MenuItem("退出聊天室", 5, session, 0));
	}

	public final void onAction(int actionId) {
		RecordInfo2 member = selectedMember();
		// With no member selected, e.g. on an empty page, the action is dropped.
		if (member == null) {
			return;
		}
		switch (actionId) {
			case 7:
			case 8: {
				// Talking to a member goes to the main channel in compose mode with the member as
				// the target: 7 speaks in public, 8 in private.
				ChatRoomScreen2.targetId = member.id;
				ChatRoomScreen2.targetName = member.name;
				ChatRoomScreen2.scopeMode = actionId == 7 ? 1 : 2;
				session.tabBar.select(0);
				session.publicTab.setComposing(true);
				break;
			}
			case 9: {
				// Toggles the block: the session is told first, then the local list changes, so
				// the menu label flips the next time it is built.
				if (isBlocked(member.id)) {
					session.requestMembers(member.id);
					unblock(member.id);
				} else {
					session.requestPage(member.id);
					// No duplicate check; the menu offers blocking only while the id is not
					// listed.
					blockList.addElement(new Integer(member.id));
				}
				break;
			}
			case 10: {
				session.app.handleGroupAction((long) member.id);
				break;
			}
			case 12: {
				session.app.handleFriendAction((long) member.id);
				break;
			}
		}
	}

	public final boolean isBlocked(int id) {
		return blockList.contains(new Integer(id));
	}

	public final void unblock(int id) {
		blockList.removeElement(new Integer(id));
	}

	public final void reset() {
		// The two locks are taken one at a time: the target list holds the list lock while it
		// reads names under this one, so taking them the other way round could deadlock.
		synchronized (list) {
			list.removeAllElements();
		}
		blockList.removeAllElements();
		synchronized (this) {
			members = null;
			page = 0;
			pageTotal = 0;
			cursor = 0;
			firstIndex = 0;
		}
	}

	/**
	 * One page of members from the server: the page number, the total member count (ten a page)
	 * and the members on this page. The cursor goes back to the first row.
	 */
	public final synchronized void updateRoomPictures(short page, int total, RecordInfo2[] data) {
		// Cursor and scroll go back to the top because the old indices may lie past the new page.
		cursor = 0;
		firstIndex = 0;
		this.page = page;
		// Pages of ten, rounded up: 25 members give 3 pages, 20 give 2, 0 gives 0.
		pageTotal = total / 10 + (total % 10 == 0 ? 0 : 1);
		members = data;
	}

	/** The member's nickname when this page holds the id, otherwise null. */
	private synchronized String nameOf(int id) {
		// Only this page's members are searched, so an online id from another page has no name.
		for (int i = 0; members != null && i < members.length; i++) {
			if (members[i].id == id) {
				return members[i].name;
			}
		}
		return null;
	}

	/** The chat-target list: "所有人" first, then the members online. */
	private void paintTargets(Widget target, Graphics g) {
		Rect area = target.bounds;
		// Rows between the 28-pixel title bar and the 24-pixel status bar.
		int rows = (area.height - 28 - 24) / itemHeight;
		g.setColor(AppConfig.listBackground);
		g.fillRect(0, 0, area.width, area.height);
		session.drawTitleBar("选择聊天对象", g);
		// Held while painting so the list cannot change between size() and elementAt(); nameOf
		// then takes this object's lock, the order reset must not reverse.
		synchronized (list) {
			int length = list.size() + 1;
			for (int index = targetFirst; index < length && index - targetFirst < rows; index++) {
				String label = "所有人";
				if (index > 0) {
					int id = ((Integer) list.elementAt(index - 1)).intValue();
					label = nameOf(id);
					label = label == null ? String.valueOf(id) : label + "(" + id + ")";
				}
				// Row y counts from the first visible row: 28 + (index - targetFirst) *
				// itemHeight.
				drawRow(label, index == targetCursor, 28 + index * itemHeight - targetFirst * itemHeight, area.width, g);
			}
			GameCanvas.drawScrollBarImpl(targetCursor, length, rows, area.width - 5, 28, area.height - 28 - 24, g);
		}
		session.app.drawStatusBar(false, "选择", "返回", g);
	}

	/** Picking a target sets the compose toolbar's target and returns to the room. */
	private void targetKey(int keyCode) {
		int action = session.display.getGameAction(keyCode);
		int rows = (screen.bounds.height - 28 - 24) / itemHeight;
		if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode()) {
			session.display.popScreen();
		} else if (keyCode == AppConfig.selectKeyCode() || action == Canvas.FIRE) {
			synchronized (list) {
				// A cursor past the end, left over after the list shrank, falls back to everyone.
				if (targetCursor == 0 || targetCursor > list.size()) {
					ChatRoomScreen2.targetId = 0;
					ChatRoomScreen2.targetName = "所有人";
					// Scope is reset only for everyone; a member target keeps the current scope
					// mode.
					ChatRoomScreen2.scopeMode = 1;
				} else {
					ChatRoomScreen2.targetId = ((Integer) list.elementAt(targetCursor - 1)).intValue();
					String name = nameOf(ChatRoomScreen2.targetId);
					// An unknown name stays empty, so the toolbar and the message show the id.
					ChatRoomScreen2.targetName = name == null ? "" : name;
				}
			}
			session.display.popScreen();
		} else if (action == Canvas.UP) {
			if (targetCursor > 0) {
				targetCursor--;
				if (targetCursor < targetFirst)
					targetFirst--;
			}
		} else if (action == Canvas.DOWN) {
			// Row 0 is everyone, so the last index is list.size().
			if (targetCursor < list.size()) {
				targetCursor++;
				if (targetCursor > targetFirst + rows - 1)
					targetFirst++;
			}
		}
	}
}
