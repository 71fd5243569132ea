/*
 * Shows the logged-in user's groups as a scrolling list with a pop-up menu. reload rebuilds the
 * rows from the groups kept by MainController2.userState, wrapping each group as a MenuNode leaf.
 * paint draws the visible rows, then either the open menu or a key hint. While the menu is open,
 * it receives every key. Otherwise keys move the selection or act on the selected group, and
 * onAction runs the group commands picked from the menu. Rows, selection and scroll position are
 * the shared ItemList state that all of these read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The group tab: one row per group (ChatUser) of the logged-in user, drawn and keyed like the
 * group rows of FriendListScreen.
 */
public final class ScreenMetrics extends ItemList implements PhraseActionListener
{
    private final String menuHint;
    private final String titleText;
    private final String itemHint;
    public MainController app;
    public int indent;
    public final int fontHeight;
    private PopupMenu menuPanel;

    public ScreenMetrics(final Image image, final String title, final MainController app) {
        super(image, title);
        this.menuHint = LocaleStrings.getString(1);
        this.titleText = LocaleStrings.getString(30);
        this.itemHint = LocaleStrings.getString(53);
        this.indent = 2;
        // paintItem uses this height to centre the name vertically in a row of titleBarHeight
        // pixels.
        this.fontHeight = TextRenderer.titleFont.getHeight();
        this.rowHeight = MainController.titleBarHeight;
        this.app = app;
        this.menuPanel = new PopupMenu(app.screen);
    }

    /**
     * Puts the selection and scroll back at the top. clear, reload and paint are synchronized, so
     * paint never walks a half-rebuilt list.
     */
    public final synchronized void clear() {
        this.clearItems();
        this.selectedIndex = 0;
        this.scrollOffset = 0;
    }

    public final synchronized void reload() {
        final Vector groups = MainController2.userState.getGroups();
        // A missing list leaves the current rows untouched.
        if (groups == null) {
            return;
        }
        this.items.removeAllElements();
        for (int i = 0; i < groups.size(); ++i) {
            this.items.addElement(MenuNode.createLeaf(null, null, groups.elementAt(i)));
        }
        // The previous selected index is passed back through setSelectedIndex against the rebuilt
        // list.
        this.setSelectedIndex(this.selectedIndex);
        this.app.screen.repaint();
    }

    public final synchronized void paint(final Graphics g) {
        // The list body is redrawn only when the menu is closed or reports itself dirty. With the
        // menu open and clean, the earlier drawing stays beneath it, and markClean resets the
        // flag.
        if (!this.menuPanel.open || this.menuPanel.dirty) {
            g.setFont(TextRenderer.titleFont);
            g.setColor(16777215);
            g.fillRect(0, 0, this.areaWidth, this.areaHeight);
            // As tick counts 4, 5, 6, 7 this yields 0, 0, 1, 1, so active groups bob by one pixel.
            final int bob = this.app.screen.tick % 4 / 2;
            // Draws at most visibleRows rows from scrollOffset. For example, offset 3 with 5
            // visible rows draws rows 3 to 7 at row slots 0 to 4.
            for (int n = this.scrollOffset; n < this.items.size() && n - this.scrollOffset < this.visibleRows; ++n) {
                this.paintItem((ChatUser)((MenuNode)this.items.elementAt(n)).data, n == this.selectedIndex, n - this.scrollOffset, bob, g);
            }
            g.setFont(TextRenderer.smallFont);
            GameCanvas.drawScrollBarImpl(this.selectedIndex, this.items.size(), this.visibleRows, this.areaWidth - 5, 0, this.areaHeight, g);
            this.menuPanel.markClean();
        }
        this.app.drawTicker(this.areaHeight, g);
        this.text = this.titleText;
        if (this.menuPanel.open) {
            // The menu is anchored to the bottom: its top is the owner's row count minus the menu
            // height.
            this.menuPanel.paintAt(0, this.owner.getRowCount() - this.menuPanel.getBoundsHeight(), g);
            this.subtitle = this.menuHint;
            return;
        }
        // With no groups the subtitle is left empty, because there is nothing to act on.
        this.subtitle = (this.items.size() == 0) ? "" : this.itemHint;
    }

    /**
     * The group icon sheet holds three cells: status 0 (messages blocked) uses cell 2, group 0
     * cell 0 and any other group cell 1, as in FriendListScreen.
     */
    private void paintItem(final ChatUser chatUser, final boolean selected, final int n, final int bob, final Graphics graphics) {
        final int top = this.topMargin + n * this.rowHeight;
        if (selected) {
            graphics.setColor(AppConfig.selectedItemBg);
            // The highlight leaves 5 pixels on the right for the scroll bar drawn at areaWidth -
            // 5, and an indent on each side.
            graphics.fillRoundRect(1, top, this.areaWidth - 5 - this.indent * 2, this.rowHeight - 1, 3, 3);
            graphics.setColor(AppConfig.selectedPanel);
            graphics.drawRoundRect(1, top, this.areaWidth - 5 - this.indent * 2, this.rowHeight - 1, 3, 3);
        }
        final int b = chatUser.isActive() ? bob : 0;
        final Image image = this.app.imageCache.getImage("/groupIcon.png");
        // Example: a 48-pixel-wide sheet gives 16-pixel cells, so group 0 is cut from x 0, other
        // groups from x 16 and blocked groups from x 32.
        final int cell = image.getWidth() / 3;
        // With indent 2 the icon sits at x 12, plus the bob offset for active groups.
        final int iconX = this.indent + this.indent + 8 + b;
        final int column = (chatUser.status == 0) ? 2 : ((chatUser.groupId == 0) ? 0 : 1);
        MiscUtils.drawImageAnchored(image, iconX, top + this.rowHeight / 2 + b, column * cell, 0, cell, image.getHeight(), 3, graphics);
        // Group 0's name is drawn in red (0xFF0000).
        graphics.setColor(chatUser.groupId == 0 ? 16711680 : AppConfig.focusBorder);
        // The name starts 8 pixels plus one indent after the icon. It is truncated to the width
        // left before the scroll bar and the right indent.
        final int textX = iconX + 8 + this.indent;
        TextRenderer.drawString(MiscUtils.truncateText(chatUser.describe(), this.areaWidth - textX - 5 - this.indent, graphics.getFont()), textX, top + (this.rowHeight - this.fontHeight) / 2 + b, 0x14, graphics);
    }

    public final void onKeyAction(final int n) {
        // While the menu is open it consumes every key, so navigation and the shortcuts below are
        // skipped.
        if (this.menuPanel.open) {
            this.menuPanel.handleKey(n);
            return;
        }
        final ChatUser chatUser = this.getSelected();
        // Select opens the menu even with no group selected; showContextMenu then adds only the
        // fixed entries.
        if (n == AppConfig.selectKeyCode()) {
            this.showContextMenu(chatUser);
            this.menuPanel.setOpen(true);
            return;
        }
        if (n == AppConfig.backKeyCode()) {
            if (chatUser != null) {
                this.app.notifier.show(chatUser);
            }
            return;
        }
        // 53 is the MIDP key code of the 5 key.
        if (n == 53) {
            this.app.dispatchCurrentItem();
            return;
        }
        switch (this.app.screen.getGameAction(n)) {
            // Up and down stop at the ends of the list instead of wrapping.
            case Canvas.UP: {
                if (this.selectedIndex > 0) {
                    this.setSelectedIndex(this.selectedIndex - 1);
                }
                return;
            }
            case Canvas.DOWN: {
                if (this.selectedIndex < this.items.size() - 1) {
                    this.setSelectedIndex(this.selectedIndex + 1);
                }
                return;
            }
            case Canvas.FIRE: {
                if (chatUser != null) {
                    this.app.recentList.openGroupChat(chatUser);
                }
                return;
            }
        }
    }

    /**
     * The group entries and command ids of FriendListScreen's kind-5 rows, then its fixed entries.
     */
    private void showContextMenu(final ChatUser chatUser) {
        this.menuPanel.clear();
        if (chatUser != null) {
            this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(264), 9, this, 0));
            // A group with status 0 is offered command 100, which applies byte 1. Any other status
            // gets 101, which applies byte 0.
            this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(chatUser.status == 0 ? 187 : 188), chatUser.status == 0 ? 100 : 101, this, 0));
            this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(53), 103, this, 0));
            this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(54), 102, this, 0));
        }
        // These entries name the app as their listener, so MainController handles ids 15, 16 and
        // 17, not onAction.
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(181), 15, this.app, 0));
        this.menuPanel.addEntry(new MenuItem("\u8fd4\u56de\u4e3b\u83dc\u5355", 17, this.app, 0));
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(182), 16, this.app, 0));
    }

    /**
     * Reports focusable only while the menu is open.
     */
    public final boolean isFocusable() {
        return this.menuPanel.open;
    }

    /**
     * Handles only the group-specific ids. It does nothing once the selection no longer points at
     * a row.
     */
    public final void onAction(final int n) {
        final ChatUser chatUser = this.getSelected();
        if (chatUser == null) {
            return;
        }
        switch (n) {
            case 9: {
                this.app.recentList.openGroupChat(chatUser);
                return;
            }
            case 100: {
                MainController2.applyCommand(chatUser, (byte)1);
                return;
            }
            case 101: {
                MainController2.applyCommand(chatUser, (byte)0);
                return;
            }
            case 102: {
                this.app.chatList.open(chatUser);
                return;
            }
            case 103: {
                this.app.notifier.show(chatUser);
                return;
            }
        }
    }

    private ChatUser getSelected() {
        // Returns null on an empty list or an out-of-range index, which callers check before
        // acting.
        if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size()) {
            return null;
        }
        return (ChatUser)((MenuNode)this.items.elementAt(this.selectedIndex)).data;
    }
}
