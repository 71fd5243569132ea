/*
 * Shows the friend list as a two-level tree of MenuNode rows. refresh rebuilds one folder per
 * group from MainController2's contacts, paint draws the visible rows and the hint under the
 * title, and onKeyAction routes keys. A key goes first to an open submenu, then to the open popup
 * menu, then to a pending confirmation, and only after that moves the selection or toggles
 * folders. Menu entries call back into onAction with a command id, which either acts on the
 * selected friend or, through setMode, stores a pendingAction that the next select or FIRE carries
 * out. refresh, paint and clear are synchronized because they share the items vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The friends tab: one folder per friend group (group 0, then every group with a name or members),
 * each holding that group's friends in the sorted contact order. Keys work as in FriendListScreen.
 */
public final class FriendListView extends ItemList implements PhraseActionListener
{
    /**
     * Subtitle shown while the popup menu is open; titleText and itemHint are likewise read once
     * from LocaleStrings in the constructor.
     */
    private final String menuHint;
    private final String titleText;
    private final String itemHint;
    public MainController app;
    /**
     * Horizontal padding that paintItem adds into every x position and subtracts twice from the
     * highlight width.
     */
    public int indent;
    /**
     * Used to centre text vertically in a row: (rowHeight - fontHeight) / 2.
     */
    public final int fontHeight;
    /**
     * menuPanel is the first-level popup; subPanel is the second level, which menuPanel opens
     * through openSubmenu.
     */
    private PopupMenu menuPanel;
    private PopupMenu subPanel;
    /**
     * 0 means nothing pending; setMode stores 1, 2, 5, 38 or 39, and onKeyAction consumes it on
     * the next select, FIRE or back key.
     */
    private int pendingAction;
    /** Set by '*': offline (state-20) friends are left out, as in FriendListScreen. */
    private boolean showHidden;

    public FriendListView(final Image image, final String title, final MainController app) {
        super(image, title);
        this.menuHint = LocaleStrings.getString(1);
        this.titleText = LocaleStrings.getString(30);
        this.itemHint = LocaleStrings.getString(57);
        this.indent = 2;
        this.fontHeight = TextRenderer.titleFont.getHeight();
        this.rowHeight = MainController.titleBarHeight;
        this.app = app;
        this.menuPanel = new PopupMenu(app.screen);
        this.subPanel = new PopupMenu(app.screen, 1);
    }

    /**
     * Empties the rows and returns selection and scroll to the top; synchronized so it cannot
     * interleave with refresh or paint.
     */
    public final synchronized void clear() {
        this.clearItems();
        this.selectedIndex = 0;
        this.scrollOffset = 0;
    }

    /**
     * Rebuilds the folders from the group names and the sorted contact list. A folder that was
     * open stays open.
     */
    public final synchronized void refresh() {
        final Vector contacts = MainController2.getContacts();
        // With no contact list yet, the current rows are kept unchanged.
        if (contacts == null) {
            return;
        }
        // Collects the data (group Integer) of open folders before the rows are dropped; Integer
        // compares by value, so contains finds the rebuilt folder of the same group.
        final Vector open = new Vector();
        for (int i = 0; i < this.items.size(); ++i) {
            final MenuNode node = (MenuNode)this.items.elementAt(i);
            if (node.expanded) {
                open.addElement(node.data);
            }
        }
        this.items.removeAllElements();
        final int[] used = MainController2.getNonEmptyIndices();
        // Group 0 always comes first, followed by the groups in used. Example: used = {3, 5} gives
        // count 3 and folders for groups 0, 3 and 5; a null used gives only group 0.
        final int count = (used == null) ? 1 : used.length + 1;
        for (int i = 0; i < count; ++i) {
            final int group = (i == 0) ? 0 : used[i - 1];
            final MenuNode folder = MenuNode.createFolder(MainController2.getProvinceName(group), null, new Integer(group));
            folder.expanded = open.contains(folder.data);
            // Every folder scans the whole contact list, so friends keep the contact list's order
            // within their folder.
            for (int j = 0; j < contacts.size(); ++j) {
                final Friend friend = (Friend)contacts.elementAt(j);
                if (friend.groupIndex == group && !(this.showHidden && friend.status == 20)) {
                    folder.children.addElement(MenuNode.createChildNode(null, null, friend, folder));
                }
            }
            this.items.addElement(folder);
        }
        this.setSelectedIndex(this.selectedIndex);
        this.app.screen.repaint();
    }

    public final synchronized void paint(final Graphics g) {
        // The body is redrawn only when no menu is open or a panel reports itself dirty; while a
        // clean menu is up, only the ticker, the menu and the title texts are drawn.
        if (!this.menuPanel.open || this.menuPanel.dirty || this.subPanel.dirty) {
            g.setFont(TextRenderer.titleFont);
            // 16777215 is 0xFFFFFF, a white background.
            g.setColor(16777215);
            g.fillRect(0, 0, this.areaWidth, this.areaHeight);
            // tick % 4 runs 0..3 and / 2 maps it to 0, 0, 1, 1, so bobbing heads move one pixel
            // every two ticks.
            final int bob = this.app.screen.tick % 4 / 2;
            final int count = this.countItems();
            // At most visibleRows rows are drawn from scrollOffset on; n - scrollOffset is the
            // on-screen slot passed to paintItem.
            for (int n = this.scrollOffset; n < count && n - this.scrollOffset < this.visibleRows; ++n) {
                this.paintItem(this.getItemAt(n), n == this.selectedIndex, n - this.scrollOffset, bob, g);
            }
            g.setFont(TextRenderer.smallFont);
            // The scroll bar sits 5 pixels from the right edge, which is why row widths subtract
            // 5.
            GameCanvas.drawScrollBarImpl(this.selectedIndex, count, this.visibleRows, this.areaWidth - 5, 0, this.areaHeight, g);
            this.menuPanel.markClean();
            this.subPanel.markClean();
        }
        this.app.drawTicker(this.areaHeight, g);
        this.text = this.titleText;
        if (this.menuPanel.open) {
            // The menu is placed so that its bottom edge meets the owner's row count.
            this.menuPanel.paintAt(0, this.owner.getRowCount() - this.menuPanel.getBoundsHeight(), g);
            this.subtitle = this.menuHint;
            return;
        }
        // The subtitle follows the selected row: itemHint for a friend, and for a folder one of
        // two fixed texts depending on whether it is open.
        final MenuNode itemAt = this.getItemAt(this.selectedIndex);
        if (itemAt == null) {
            this.subtitle = "";
        }
        else if (itemAt.type == 1) {
            this.subtitle = this.itemHint;
        }
        else if (itemAt.expanded) {
            this.subtitle = "\u5173\u95ed\u5206\u7ec4";
        }
        else {
            this.subtitle = "\u5c55\u5f00\u5206\u7ec4";
        }
    }

    /**
     * A folder row shows its open or closed icon, its name and (online/total); a friend row is
     * indented and shows the head icon and the name. Online friends bob like in FriendListScreen.
     */
    private void paintItem(final MenuNode menuNode, final boolean selected, final int n, final int bob, final Graphics graphics) {
        final int top = this.topMargin + n * this.rowHeight;
        // Friend rows start at x 11 and folders at x 1. The highlight width also subtracts x - 1,
        // so both end at the same place: with areaWidth 176 and indent 2, a folder gets width 167
        // and a friend 157, and both end at x 168.
        final int x = (menuNode.type == 1) ? 11 : 1;
        if (selected) {
            graphics.setColor(AppConfig.selectedItemBg);
            graphics.fillRoundRect(x, top, this.areaWidth - 5 - this.indent * 2 - (x - 1), this.rowHeight - 1, 3, 3);
            graphics.setColor(AppConfig.selectedPanel);
            graphics.drawRoundRect(x, top, this.areaWidth - 5 - this.indent * 2 - (x - 1), this.rowHeight - 1, 3, 3);
        }
        if (menuNode.type == 1) {
            final Friend friend = (Friend)menuNode.data;
            // Only statuses 10 and 30 bob, the same test that the folder count uses for online
            // friends.
            final int b = (friend.status == 10 || friend.status == 30) ? bob : 0;
            // The icon x is 2 * indent + 18 plus the bob; with indent 2 this is 22 or 23.
            final int iconX = this.indent + 10 + this.indent + 8 + b;
            IconRenderer.drawHeadIcon(friend.level, friend.status, iconX, top + this.rowHeight / 2 + b, 3, graphics);
            graphics.setColor(AppConfig.focusBorder);
            final int textX = iconX + 8 + this.indent;
            // The name is truncated to the width left before the right margin; 0x14 is
            // Graphics.TOP | LEFT.
            TextRenderer.drawString(MiscUtils.truncateText(friend.describe(), this.areaWidth - 5 - this.indent * 2 - textX, graphics.getFont()), textX, top + (this.rowHeight - this.fontHeight) / 2 + b, 0x14, graphics);
            if (selected) {
                this.drawRemark(friend, n, this.indent, this.fontHeight, 0, graphics);
            }
            return;
        }
        final Image icon = this.app.imageCache.getImage(menuNode.expanded ? "/groupon.png" : "/groupoff.png");
        // 0x2 | 0x4 is VCENTER | LEFT, so the folder icon is centred on the row's middle.
        graphics.drawImage(icon, this.indent + 2, top + this.rowHeight / 2, 0x2 | 0x4);
        int online = 0;
        // The online count is recomputed from the children on every paint.
        for (int i = 0; i < menuNode.children.size(); ++i) {
            final Friend friend = (Friend)((MenuNode)menuNode.children.elementAt(i)).data;
            if (friend.status == 10 || friend.status == 30) {
                ++online;
            }
        }
        graphics.setColor(0);
        TextRenderer.drawString(menuNode.title, this.indent + this.indent + (11 + this.indent), top + (this.rowHeight - this.fontHeight) / 2, 0x14, graphics);
        // 24 is TOP | RIGHT, so the count (for example "(2/5)") is right-aligned just inside the
        // scroll bar margin.
        TextRenderer.drawString("(" + online + "/" + menuNode.children.size() + ")", this.areaWidth - 5 - this.indent - 2, top + (this.rowHeight - this.fontHeight) / 2, 24, graphics);
    }

    public final void onKeyAction(final int n) {
        // Open popups take every key first, so the list does not move under a menu.
        if (this.subPanel.open) {
            this.subPanel.handleKey(n);
            return;
        }
        if (this.menuPanel.open) {
            this.menuPanel.handleKey(n);
            return;
        }
        // A pending confirmation (1, 2, 5, 38 or 39) is carried out by select or FIRE and dropped by back.
        if (this.pendingAction != 0) {
            // Confirmation comes from the select soft key or FIRE; back cancels, and any other key
            // is ignored.
            if (n == AppConfig.selectKeyCode() || this.app.screen.getGameAction(n) == Canvas.FIRE) {
                final MenuNode row = this.getItemAt(this.selectedIndex);
                if (this.pendingAction == 38) {
                    // 38 refreshes the pictures; 1 deletes the friend and 2 blocks it; 5 logs out;
                    // the remaining mode, 39, resets the buffers and the contact list settings.
                    MainController2.refreshPictures();
                }
                else if (this.pendingAction == 1 || this.pendingAction == 2) {
                    // Modes 1 and 2 of FriendListScreen: drop the friend (2 also puts it on the black list).
                    if (row != null && row.type == 1) {
                        if (this.pendingAction == 1) {
                            MainController2.deleteFriend((Friend)row.data);
                        }
                        else {
                            MainController2.blockFriend((Friend)row.data);
                        }
                        // The row is removed from its folder directly, so it disappears before the
                        // next refresh; the ticker shows text 220 or 174 for 5000 ms.
                        row.parent.children.removeElement(row);
                        this.app.showTicker(LocaleStrings.getString(this.pendingAction == 1 ? 220 : 174), 5000L);
                    }
                }
                else if (this.pendingAction == 5) {
                    this.app.logout();
                }
                else {
                    MainController2.resetBuffers();
                    this.app.contactList.resetSettings();
                }
                // Both outcomes end with setMode(0), which clears the pending state and the
                // overlay.
                this.setMode(0);
            }
            else if (n == AppConfig.backKeyCode()) {
                this.setMode(0);
            }
            return;
        }
        final MenuNode itemAt = this.getItemAt(this.selectedIndex);
        if (n == AppConfig.selectKeyCode()) {
            // The menu is rebuilt for the current row every time before it opens.
            this.showContextMenu(itemAt);
            this.menuPanel.setOpen(true);
            return;
        }
        if (n == AppConfig.backKeyCode()) {
            // On a friend, back shows its record; on a folder it runs command 19, which toggles
            // the folder.
            if (itemAt != null && itemAt.type == 1) {
                this.app.chatPanel.showRecord((Friend)itemAt.data);
            }
            else if (itemAt != null) {
                this.onAction(19);
            }
            return;
        }
        // 53 is Canvas.KEY_NUM5.
        if (n == 53) {
            this.app.dispatchCurrentItem();
            return;
        }
        if (n == 49 || n == 52) {
            // 49 and 52 are the 1 and 4 keys, which move by a page; the index passed can fall out
            // of range, for example 2 - 6 = -4 with six visible rows.
            this.setSelectedIndex(this.selectedIndex + (n == 49 ? -this.visibleRows : this.visibleRows));
            return;
        }
        if (n == 51 || n == 54) {
            // 51 and 54 are the 3 and 6 keys, which jump to the first and the last row.
            this.setSelectedIndex(n == 51 ? 0 : this.countItems() - 1);
            return;
        }
        if (n == 42) {
            // 42 is the star key: it flips the filter, rebuilds the rows and selects the top row.
            this.showHidden = !this.showHidden;
            this.refresh();
            this.setSelectedIndex(0);
            return;
        }
        // 35 is the pound key: on a friend it closes the parent folder and focuses it; on a folder
        // it toggles it. clampScroll follows because the row count changes.
        if (n == 35 && itemAt != null) {
            if (itemAt.type == 1) {
                itemAt.parent.expanded = false;
                this.focusItem(itemAt.parent);
            }
            else {
                itemAt.expanded = !itemAt.expanded;
            }
            this.clampScroll();
            return;
        }
        switch (this.app.screen.getGameAction(n)) {
            case Canvas.UP: {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    // UP and DOWN shift the window by one row only when the selection leaves it.
                    if (this.selectedIndex < this.scrollOffset) {
                        --this.scrollOffset;
                    }
                }
                return;
            }
            case Canvas.DOWN: {
                if (this.selectedIndex < this.countItems() - 1) {
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
                        ++this.scrollOffset;
                    }
                }
                return;
            }
            case Canvas.FIRE: {
                if (itemAt == null) {
                    return;
                }
                // FIRE on a friend opens the chat; on a folder it toggles the folder.
                if (itemAt.type == 1) {
                    this.app.recentList.openFriendChat((Friend)itemAt.data);
                    return;
                }
                itemAt.expanded = !itemAt.expanded;
                this.clampScroll();
                return;
            }
        }
    }

    /**
     * The same entries and command ids as FriendListScreen's menu, for a folder or a friend row.
     */
    private void showContextMenu(final MenuNode itemAt) {
        this.menuPanel.clear();
        // Friend rows get four entries of their own and folders get one toggle entry (184 with
        // command 19 when open, 185 with command 18 when closed); six common entries follow. The
        // last argument is 1 exactly on commands 12, 11, 13 and 14, which open subPanel in
        // onAction.
        if (itemAt != null && itemAt.type == 1) {
            this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(264), 9, this, 0));
            this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(50), 10, this, 0));
            this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(57), 45, this, 0));
            this.menuPanel.addEntry(new MenuItem("\u597d\u53cb\u7ba1\u7406", 12, this, 1));
        }
        else if (itemAt != null) {
            this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(itemAt.expanded ? 184 : 185), itemAt.expanded ? 19 : 18, this, 0));
        }
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(179), 11, this, 1));
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(114), 13, this, 1));
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(180), 14, this, 1));
        // These three entries send their commands to the app rather than to this view.
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(181), 15, this.app, 0));
        this.menuPanel.addEntry(new MenuItem("\u8fd4\u56de\u4e3b\u83dc\u5355", 17, this.app, 0));
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(182), 16, this.app, 0));
    }

    public final boolean isFocusable() {
        // True while a menu or a confirmation is up.
        return this.menuPanel.open || this.subPanel.open || this.pendingAction != 0;
    }

    public final void onAction(final int n) {
        final MenuNode itemAt = this.getItemAt(this.selectedIndex);
        switch (n) {
            case 9: {
                if (itemAt != null && itemAt.type == 1) {
                    this.app.recentList.openFriendChat((Friend)itemAt.data);
                }
                return;
            }
            case 10: {
                if (itemAt != null && itemAt.type == 1) {
                    this.app.historyPanel.openSession((Friend)itemAt.data);
                }
                return;
            }
            case 11:
            case 13:
            case 14: {
                // The app fills subPanel for the command, and menuPanel then opens it as its
                // submenu.
                this.app.buildMenu(this.subPanel, n, this);
                this.menuPanel.openSubmenu(this.subPanel, n);
                return;
            }
            case 18:
            case 19: {
                // Commands 18 and 19 act only on folder rows (type 0), and both toggle.
                if (itemAt != null && itemAt.type == 0) {
                    itemAt.expanded = !itemAt.expanded;
                    this.clampScroll();
                }
                return;
            }
            case 12: {
                // FriendListScreen's friend-management submenu for a buddy row.
                if (itemAt == null || itemAt.type != 1) {
                    return;
                }
                final Friend friend = (Friend)itemAt.data;
                // subPanel is rebuilt for the selected friend. Entry 46 gets 2 instead of 0 when
                // AppConfig.isSupportedByDevice is false, and entry 51 gets 2 when the friend's
                // flag 14 is not set.
                this.subPanel.clear();
                this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(57), 45, this, 0));
                this.subPanel.addEntry(new MenuItem("\u5237\u65b0\u8d44\u6599", 23, this, 0));
                this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(126), 52, this, 0));
                this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(125), 46, this, AppConfig.isSupportedByDevice() ? 0 : 2));
                this.subPanel.addEntry(new MenuItem("\u67e5\u770bQzone", 51, this, Friend.hasFlag(friend.flagBits, (byte)14) ? 0 : 2));
                this.subPanel.addEntry(new MenuItem("\u5173\u6ce8\u597d\u53cb", 601, this, 0));
                this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(59), 26, this, 0));
                this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(60), 27, this, 0));
                this.menuPanel.openSubmenu(this.subPanel, n);
                return;
            }
            case 23:
            case 26:
            case 27: {
                // Command 23 maps to mode 5, 26 to mode 1 and 27 to mode 2.
                this.setMode(n == 23 ? 5 : n == 26 ? 1 : 2);
                return;
            }
            case 46:
            case 51:
            case 52:
            case 601: {
                if (itemAt == null || itemAt.type != 1) {
                    return;
                }
                final Friend friend = (Friend)itemAt.data;
                if (n == 46) {
                    this.app.chatPanel.showImageRecord(friend);
                }
                else if (n == 51) {
                    // The friend's uid is appended to the channel URL as the B_UID parameter.
                    this.app.openUrl(String.valueOf(ChannelData.getUrl()) + "&B_UID=" + friend.uid);
                }
                else if (n == 52) {
                    this.app.resultDisplay.showFriendForm(friend);
                }
                else {
                    this.app.resultDisplay.showFollowForm(friend);
                }
                return;
            }
            case 38:
            case 39: {
                // Commands 38 and 39 are used as modes unchanged.
                this.setMode(n);
                return;
            }
            case 45: {
                if (itemAt != null && itemAt.type == 1) {
                    this.app.chatPanel.showRecord((Friend)itemAt.data);
                }
                return;
            }
        }
    }

    /**
     * Shows the confirmation text of FriendListScreen's modes (1, 2, 5; 38 and 39 as its 3 and 4) with the busy status bar.
     */
    private void setMode(final int pendingAction) {
        this.pendingAction = pendingAction;
        if (pendingAction != 0) {
            // Mode 5 shows a fixed text; the others show LocaleStrings 171 (mode 1), 172 (mode 2),
            // 43 (mode 38) or 173 (mode 39).
            this.app.showTip(pendingAction == 5 ? "\u66f4\u65b0\u597d\u53cb\u5217\u8868\uff0c\u8fd9\u4e2a\u529f\u80fd\u5c06\u9000\u51fa\u5f53\u524dQQ\u5e76\u81ea\u52a8\u91cd\u65b0\u767b\u5f55\uff0c\u662f\u5426\u7ee7\u7eed\uff1f"
                    : LocaleStrings.getString(pendingAction == 1 ? 171 : pendingAction == 2 ? 172 : pendingAction == 38 ? 43 : 173));
            this.app.chatList.setOverlay(true, LocaleStrings.getString(0), LocaleStrings.getString(2));
            return;
        }
        // Mode 0 removes the overlay shown for a pending confirmation.
        this.app.chatList.setOverlay(false, "", "");
    }
}
