/*
 * Main tab bar that also receives many network and session callbacks. paint shows a sliding window
 * of visibleTabCount tabs, starting at firstVisibleTab and centred on screen: the selected tab is
 * drawn wide and the others as icons. Most callbacks forward to sub-screens held by the shared
 * MainController, often with a sound, a vibration or a ticker. Login state moves between two
 * layouts: onComplete swaps the contact-list tab for the other, friend and group tabs, and
 * appendStatus and onTimeout swap them back. While busy, every key is dropped; busy or
 * pendingAction also makes paint draw a tip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChatTabScreen extends SelectableList
		implements RelayCallback, ServerListener, PacketHandler, PhraseActionListener {

	public MainController context;
	public int visibleTabCount = 0;
	public int tabWidth = 0;
	/**
	 * Index of the leftmost shown tab; only select moves it, so that the selection stays inside
	 * the window.
	 */
	private int firstVisibleTab = 0;
	public final int titleHeight;
	private final int screenWidth;
	private final int contentHeight;
	private boolean overlayVisible;
	private String overlayTitle;
	private String overlayText;
	/**
	 * Created by open; onServersLoaded and onAction dereference it, so open must have run before
	 * either is called.
	 */
	private ListScreen popupMenu;
	/**
	 * Set by open and cleared by command 300; server lists are only applied while it is non-null.
	 */
	private ChatUser callback;
	private PopupMenu menu;
	/**
	 * True drops every key in onKeyAction and handleKeyEvent; appendStatus and the busy branch of
	 * onTimeout clear it.
	 */
	public boolean busy;
	public boolean pendingAction;

	public ChatTabScreen(GameCanvas canvas, MainController context) {
		super(canvas);
		this.overlayVisible = false;
		this.busy = false;
		this.pendingAction = false;
		this.titleHeight = TextRenderer.smallFont.getHeight();
		this.context = context;
		this.visible = true;
		new Rect(2, 1, 36, 25);
		new Rect((this.bounds.width - 127) / 2, 1, 127, 25);
		new Rect(this.bounds.width - 2 - 36, 1, 36, 25);
		this.screenWidth = this.bounds.width;
		this.contentHeight = this.bounds.height - 28 - 24;
		// A 208-pixel-wide screen fits 4 tabs: 26 * 3 + 130 = 208, so the row starts at x 1. Any
		// other width gets 3 tabs, 26 * 2 + 106 = 158 pixels in all.
		if (context.screen.getWidth() == 208) {
			this.visibleTabCount = 4;
			this.tabWidth = 130;
		} else {
			this.visibleTabCount = 3;
			this.tabWidth = 106;
		}
	}

	public final void setOverlay(boolean visible, String title, String text) {
		this.overlayVisible = visible;
		this.overlayTitle = title;
		this.overlayText = text;
	}

	public final void paint(Graphics g) {
		this.paintTabs(g);
		ImageItem2 item;
		if ((item = getSelectedItem()) != null) {
			g.translate(this.bounds.left, 28);
			g.setClip(0, 0, this.screenWidth, this.contentHeight);
			item.paint(g);
			g.translate(-this.bounds.left, -28);
			g.setClip(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
			this.context.drawTitleBar(item.getText(), item.getSubtitle(), g);
			if (this.overlayVisible) {
				this.context.drawBottomBar(this.overlayTitle, this.overlayText, g);
			}
			// The tip is drawn over everything else while a login or a pending action is
			// outstanding.
			if (this.busy || this.pendingAction) {
				this.context.drawTip(g);
			}
		}
		return;
	}

	private void paintTabs(Graphics g) {
		g.drawImage(this.context.imageCache.getImage("/tabback.png"), this.bounds.left, this.bounds.top, 20);
		int selected;
		// A selection outside the window draws only the background; select keeps this from
		// happening after a change.
		if ((selected = this.getSelectedIndex()) < this.firstVisibleTab
				|| selected > this.firstVisibleTab + this.visibleTabCount - 1) {
			return;
		}
		int count = this.getCount();
		// the selected tab is wide, the others only show their icon; the row is centred
		int totalWidth = 26 * (this.visibleTabCount - 1) + this.tabWidth;
		// For example, a 176-pixel width with 3 tabs gives x = (176 - 158) / 2 + 1 = 10.
		int x = (this.bounds.width - totalWidth) / 2 + 1;
		for (int i = this.firstVisibleTab; i < this.firstVisibleTab + this.visibleTabCount && i < count; ++i) {
			ImageItem2 item;
			if ((item = this.getItem(i)) != null) {
				if (i == selected) {
					g.drawImage(this.context.imageCache.getImage("/tab.png"), x, 1, 20);
					if (item.image != null) {
						// Anchor 3 centres the icon on both axes at x + 13, y 15.
						g.drawImage(item.image, x + 2 + 11, 15, 3);
					}
					g.setColor(0);
					g.setFont(TextRenderer.titleFont);
					// Top-centred label; with tabWidth 106 its centre is at x + 61, and its y
					// places the text in the middle of a 27-pixel band.
					TextRenderer.drawString(item.label, x + (24 + this.tabWidth) / 2 - 4,
							28 - (27 + this.titleHeight) / 2, 17, g);
					x += this.tabWidth + 4;
				} else {
					if (item.image != null) {
						g.drawImage(item.image, x + 11, 14, 3);
					} else {
						g.setColor(12632256);
						// Tabs without an icon show a 22 by 22 grey outline, and still advance 26
						// pixels.
						g.drawRect(x, 3, 22, 22);
					}
					x += 26;
				}
			}
		}
		return;
	}

	/**
	 * Builds a two-entry menu (commands 301 and 53) and shows a locked list screen that starts
	 * with an empty vector. It then dispatches the callback; the list stays locked until
	 * onServersLoaded case 0 supplies the items.
	 */
	public final void open(ChatUser callback) {
		this.menu = new PopupMenu(this.context.screen);
		this.menu.addEntry(new MenuItem(LocaleStrings.getString(109), 301, this, 0));
		this.menu.addEntry(new MenuItem(LocaleStrings.getString(57), 53, this, 0));
		this.callback = callback;
		this.popupMenu = new ListScreen(this.context, LocaleStrings.getString(216), this.menu,
				new Vector());
		this.popupMenu.locked = true;
		this.context.screen.setScene(this.popupMenu, true);
		MainController2.dispatchCommand(callback);
	}

	public final void onKeyAction(int keyCode) {
		int action = canvas.getGameAction(keyCode);
		// While busy, even tab switching is blocked.
		if (this.busy) {
			return;
		}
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

	/**
	 * Unlike onKeyAction, left and right on a non-focusable item do nothing here, so this path
	 * never switches tabs.
	 */
	public final void handleKeyEvent(int keyCode) {
		int action = canvas.getGameAction(keyCode);
		if (this.busy) {
			return;
		}
		ImageItem2 item = this.getSelectedItem();
		if (action == Canvas.LEFT) {
			if (item != null && item.isFocusable()) {
				item.handleKeyEvent(keyCode);
			}
		} else if (action == Canvas.RIGHT) {
			if (item != null && item.isFocusable()) {
				item.handleKeyEvent(keyCode);
			}
		} else if (item != null) {
			item.handleKeyEvent(keyCode);
		}
	}

	@Override
	public final int getRowCount() {
		return this.contentHeight;
	}

	@Override
	public final int getColumnCount() {
		return this.screenWidth;
	}

	@Override
	public final void onStop() {
		// onStart, onCancel, onStop and onRetry pass 0, 1, 2 and 3 to refreshGroup on the other
		// tab.
		this.context.otherTab.refreshGroup(2);
	}

	@Override
	public final void onSlot(Friend friend) {
		// Plays music 2 and vibrates for 500 ms, then shows for 3 seconds the friend's description
		// followed by message 221 formatted with the friend's uid.
		this.context.playMusic(2);
		this.context.vibrate2(500);
		this.context.showTicker(new StringBuffer(String.valueOf(friend.describe()))
				.append(LocaleStrings.getFormattedString(221, new String[] { String.valueOf(friend.uid) }))
				.toString(), 3000L);
	}

	@Override
	public final void onRetry() {
		this.context.otherTab.refreshGroup(3);
	}

	@Override
	public final void appendStatus(StringBuffer status, boolean isDisconnect) {
		// A disconnect only shows a ticker. Any other status tears down the logged-in layout: the
		// contact list is reinserted at the plugin host's state index and selected, and the screen
		// stack is popped back to the main page before this screen is shown.
		if (!isDisconnect) {
			removeItem(this.context.otherTab);
			removeItem(this.context.friendTab);
			removeItem(this.context.groupTab);
			this.context.otherTab.clearItems();
			this.context.friendTab.clear();
			this.context.groupTab.clear();
			this.busy = false;
			this.pendingAction = false;
			this.context.contactList.loggingIn = false;
			insertItem(this.context.contactList, this.context.pluginHost.getState());
			selectItem(this.context.contactList);
			this.context.loggedIn = false;
			this.context.contactList.showToast(status.toString());
			this.context.screen.popUntil(this.context.mainPage);
			this.context.screen.setScene(this, true);
		} else {
			this.context.showTicker(status.toString(), 3000L);
		}
	}

	@Override
	public final void onStart() {
		this.context.otherTab.refreshGroup(0);
	}

	@Override
	public final void onCancel() {
		this.context.otherTab.refreshGroup(1);
	}

	@Override
	public final void onIdle() {
		this.context.friendTab.refresh();
	}

	@Override
	public final void onComplete() {
		// Runs only after the contact list flagged loggingIn; the three tabs are inserted in
		// order from the plugin tab index, then the contact list tab is removed.
		if (this.context.contactList.loggingIn) {
			this.context.loggedIn = true;
			this.context.friendTab.refresh();
			this.context.otherTab.refreshAll();
			this.context.groupTab.reload();
			// The three tabs take consecutive indexes from the plugin host's state; a state of 1
			// puts them at 1, 2 and 3.
			insertItem(this.context.otherTab, this.context.pluginHost.getState());
			insertItem(this.context.friendTab, this.context.pluginHost.getState() + 1);
			insertItem(this.context.groupTab, this.context.pluginHost.getState() + 2);
			selectItem(this.context.friendTab);
			this.context.screen.repaint();
			// When the context is visible, the session and the user's profile are forwarded to the
			// plugin bridge. Otherwise, unless input is locked, this screen is shown, with a true
			// flag only if it is not already the current scene.
			if (this.context.visible) {
				this.context.pluginBridge.handleData(MainController2.getSessionToken(), (int) MainController2.getCurrentUin(),
						MainController2.getAccountId());
				ContactSnapshot info;
				this.context.pluginBridge.sendRequest((info = MainController2.getUserInfo()).nickname, info.level,
						info.age, (byte) info.constellation, info.hometown);
			} else if (!this.context.dispatcher.inputLocked) {
				this.context.screen.setScene(this, !this.context.screen.scene.equals(this));
			}
			// The contact-list tab is removed only after the new tabs are inserted and the friend
			// tab is selected.
			removeItem(this.context.contactList);
		}
	}

	@Override
	public final boolean tryAssign(Friend sender, MessageRecord message) {
		this.context.playMusic(1);
		this.context.vibrate2(500);
		boolean result;
		// Returns the recent list's own result; a false result adds ticker 222.
		if (!(result = this.context.recentList.handleFriendMessage(sender, message))) {
			this.context.showTicker(LocaleStrings.getString(222), 3000L);
		}
		return result;
	}

	@Override
	public final void onReady2() {
		// onReady2 and onReady show the same 5-second ticker, for session types 200 and 201
		// respectively, and only while the recent list is active.
		if (this.context.recentList.active && this.context.recentList.sessionType == 200) {
			this.context.showTicker(LocaleStrings.getString(219), 5000L);
		}
	}

	@Override
	public final void onReady() {
		if (this.context.recentList.active && this.context.recentList.sessionType == 201) {
			this.context.showTicker(LocaleStrings.getString(219), 5000L);
		}
	}

	@Override
	public final void onServersLoaded(int i, Vector servers) {
		// Results that arrive after the popup is no longer active are dropped.
		if (!this.popupMenu.active) {
			return;
		}
		switch (i) {
			case 0: {
				if (this.callback != null) {
					// Case 0 installs the server list and unlocks the popup; cases 1 and 2 show
					// status texts 217 and 218, and any other value is ignored.
					this.popupMenu.items = servers;
					this.popupMenu.locked = false;
				} else {
					return;
				}
				break;
			}
			case 1: {
				this.popupMenu.showStatus(LocaleStrings.getString(217));
				return;
			}
			case 2: {
				this.popupMenu.showStatus(LocaleStrings.getString(218));
				return;
			}
		}
	}

	@Override
	public final void onProgress(short maxSize, long curSize) {
		this.context.friendRequests.handleResult(maxSize, curSize);
	}

	@Override
	public final void setList(Vector list) {
		this.context.groupRequests.setList(list);
	}

	@Override
	public final boolean onResponse(ChatUser sender, MessageRecord message) {
		this.context.playMusic(1);
		this.context.vibrate2(500);
		this.context.showTicker(LocaleStrings.getString(222), 3000L);
		// The ticker is shown whatever the recent list returns.
		return this.context.recentList.handleGroupMessage(sender, message);
	}

	@Override
	public final void onError(ChatUser callback) {
		this.context.notifier.refresh(callback);
	}

	@Override
	public final void onAction(int cmd) {
		switch (cmd) {
			// Command 300 flushes queued commands, closes the popup and clears callback, so later
			// server results are ignored.
			case 300: {
				MainController2.flushCommands();
				this.popupMenu.close();
				this.callback = null;
				return;
			}
			case 53: {
				Friend sender;
				if ((sender = this.popupMenu.getSelected()) != null) {
					this.context.chatPanel.showRecord(sender);
					return;
				}
				break;
			}
			case 301: {
				Record record;
				if ((record = this.popupMenu.getSelected()) != null) {
					// Selected records of kind 1 get deferred status 9 instead of a user lookup.
					if (record.kind == 1) {
						this.popupMenu.deferStatus(LocaleStrings.getString(9));
						return;
					}
					this.context.friendRequests.lookupUser(record.uid);
					return;
				}
				break;
			}
		}
	}

	@Override
	public final void onPause() {
		this.context.chatPanel.refresh();
		this.context.resultDisplay.refreshProfile();
	}

	@Override
	public final void onResume() {
		this.context.resultDisplay.refreshProfile();
	}

	@Override
	public final void onFlush() {
		this.context.resultDisplay.refreshProfile();
	}

	@Override
	public final boolean select(int index) {
		// The old item is read before super.select so that its plugin state can be compared with
		// the new one.
		ImageItem2 old = this.getSelectedItem();
		boolean changed;
		if (changed = super.select(index)) {
			int selected = this.getSelectedIndex();
			// keep the selected tab inside the visible window of tabs
			if (selected < this.firstVisibleTab) {
				this.firstVisibleTab = selected;
			} else if (selected > this.firstVisibleTab + this.visibleTabCount - 1) {
				// For example, with 3 visible tabs starting at 0, selecting 4 moves the window
				// start to 4 - 3 + 1 = 2, which shows tabs 2 to 4.
				this.firstVisibleTab = selected - this.visibleTabCount + 1;
			}
		}
		ImageItem2 newItem = this.getSelectedItem();
		if (old != null && newItem != null && !old.equals(newItem)) {
			GameState pluginHost;
			// handleInput is asked about the old item and then the new one. If the old returns
			// true and the new false, the host is reset. Otherwise, if the new item returns true,
			// handleInput is also called with the old item.
			if ((pluginHost = this.context.pluginHost).handleInput(old) && !pluginHost.handleInput(newItem)) {
				pluginHost.reset();
			} else if (pluginHost.handleInput(newItem)) {
				pluginHost.handleInput(old);
			}
		}
		return changed;
	}

	@Override
	public final void onSync() {
		this.context.friendTab.refresh();
	}

	@Override
	public final void onReset() {
		this.context.friendTab.refresh();
	}

	@Override
	public final void onData(int mask, byte[] data) {
		this.context.recentList.onMediaChunk(mask, data);
	}

	@Override
	public final void onError(int errorCode) {
		this.context.recentList.onFileEnded(errorCode);
	}

	@Override
	public final void handleRequest(ContactSnapshot request) {
		// Profile updates go to the bridge only when it is ready and the session is not a guest
		// one.
		if (this.context.pluginBridge.isReady() && !this.context.pluginBridge.isGuest()) {
			this.context.pluginBridge.sendRequest(request.nickname, request.level, request.age,
					(byte) request.constellation, request.hometown);
		}
	}

	@Override
	public final void onAck(short code) {
		String text = "";
		// Codes 0 to 7 each pick a status text for the contact list; any other code stores an
		// empty text.
		switch (code) {
			case 0:
				text = LocaleStrings.getString(228);
				break;
			case 1:
				text = LocaleStrings.getString(223);
				break;
			case 2:
				text = LocaleStrings.getString(227);
				break;
			case 3:
				text = LocaleStrings.getString(225);
				break;
			case 4:
				text = LocaleStrings.getString(226);
				break;
			case 5:
				text = LocaleStrings.getString(229);
				break;
			case 6:
				text = LocaleStrings.getString(224);
				break;
			case 7:
				text = "\u6e05\u9664\u672c\u5730\u5217\u8868";
				break;
		}
		this.context.contactList.loginStatus = text;
	}

	@Override
	public final boolean hasChannel(int route) {
		// Always returns false; every route except 9 also shows ticker 222.
		if (route == 9) {
			return false;
		}
		this.context.showTicker(LocaleStrings.getString(222), 3000L);
		return false;
	}

	@Override
	public final void onPacket(byte dataType, byte commandId, String eventFlags, byte[] data) {
		// Only the type, the command id and the payload are passed on; eventFlags is dropped.
		this.context.dispatcher.onCaptchaData(dataType, commandId, data);
	}

	@Override
	public final void onTimeout() {
		// A timeout while busy resets to logged-out with loggingIn false; a pending action resets
		// the same tabs but sets loggingIn true, so a later onComplete restores the logged-in
		// tabs.
		if (this.busy) {
			removeItem(this.context.otherTab);
			removeItem(this.context.friendTab);
			removeItem(this.context.groupTab);
			this.context.otherTab.clearItems();
			this.context.friendTab.clear();
			this.context.groupTab.clear();
			// In this branch the stack is popped before the tabs are reinserted, and loggingIn is
			// cleared before the screen is shown.
			this.context.screen.popUntil(this.context.mainPage);
			this.context.contactList.loggingIn = false;
			insertItem(this.context.contactList, this.context.pluginHost.getState());
			selectItem(this.context.contactList);
			this.context.screen.setScene(this, true);
			this.context.loggedIn = false;
			this.busy = false;
		} else if (this.pendingAction) {
			removeItem(this.context.otherTab);
			removeItem(this.context.friendTab);
			removeItem(this.context.groupTab);
			this.context.otherTab.clearItems();
			this.context.friendTab.clear();
			this.context.groupTab.clear();
			this.context.loggedIn = false;
			this.context.screen.popUntil(this.context.mainPage);
			insertItem(this.context.contactList, this.context.pluginHost.getState());
			selectItem(this.context.contactList);
			// Set after the contact list is selected, so onComplete accepts the next completion.
			this.context.contactList.loggingIn = true;
			this.context.screen.setScene(this, true);
			this.pendingAction = false;
		}
	}
}
