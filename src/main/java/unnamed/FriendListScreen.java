/*
 * Shows a scrollable two-level contact tree: four fixed folders, each filled from a list held by
 * MainController2, with leaves for Friend, ChatUser and RecentFaceList records. paint flattens the
 * tree into row numbers, counting a folder's children only while it is expanded, and draws only
 * the rows between scrollOffset and scrollOffset + visibleRows; selectedIndex uses the same
 * numbering. Keys go first to an open sub-panel, then to an open menu panel, then to a pending
 * confirmation, and only then to list navigation. Menu entries call back into onAction, which
 * either acts at once on the selected record or sets a pending action through setMode; the next
 * select or back key then confirms or cancels it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout fields (areaWidth, areaHeight, topMargin, rowHeight, visibleRows, scrollOffset,
 * selectedIndex, items) come from ItemList. This class is also the PhraseActionListener for the
 * menu entries it builds with itself as target.
 */
public final class FriendListScreen extends ItemList implements PhraseActionListener
{
    private final String menuHint;
    private final String titleText;
    private final String itemHint;
    /**
     * Confirmation state: 0 means none, and 1 to 5 pick the action that onKeyAction runs on
     * confirm (delete, block, refresh pictures, reset buffers and settings, log out). It is set
     * only through setMode, so the tip and overlay stay in step with it.
     */
    private int pendingAction;
    /**
     * Question shown by setMode for the current pending action; a nonzero mode outside 1..5 keeps
     * the previous text.
     */
    private String confirmText;
    /**
     * The order fixes the group index: refreshGroup(n) fills the folder at position n, so entry 0
     * takes the friend list, 1 the pending list, 2 the black list and 3 the stranger (mobile online) list.
     */
    public static final String[] groupNames = new String[] { LocaleStrings.getString(206), LocaleStrings.getString(207), LocaleStrings.getString(208), "\u624b\u673a\u5728\u7ebf\u7528\u6237" };
    public MainController app;
    /**
     * Horizontal spacing unit in pixels, used in every x offset below. With the default 2, friend
     * icons center at x 22 and their names start at x 32.
     */
    public int indent;
    /**
     * Cached once from the title font and used to center text vertically in a row of rowHeight
     * pixels.
     */
    public final int fontHeight;
    /**
     * Context menu opened by the select key; showContextMenu rebuilds its entries each time.
     */
    private PopupMenu menuPanel;
    /**
     * Second-level panel filled by buildSubMenu and opened from menuPanel through openSubmenu. It
     * takes keys before menuPanel does.
     */
    private PopupMenu subPanel;
    /**
     * When true, refreshGroup drops Friend records with status 20 from folders 1 to 3; folder 0 is
     * never filtered. The star key toggles it.
     */
    private boolean showHidden;
    /**
     * Counts consecutive single-row moves in one direction. Each UP step resets the down count and
     * each DOWN step resets the up count; the fourth step in a row shows a ticker message and
     * restarts the count.
     */
    private int upStepCount;
    private int downStepCount;

    /**
     * Seeds items with one empty folder per groupNames entry, so folder index equals group index
     * before any refresh. The sub-panel is built with an extra argument 1 that the menu panel does
     * not get.
     */
    public FriendListScreen(final Image image, final String title, final MainController app) {
        super(image, title);
        this.menuHint = LocaleStrings.getString(1);
        this.titleText = LocaleStrings.getString(30);
        this.itemHint = LocaleStrings.getString(57);
        this.pendingAction = 0;
        this.confirmText = "";
        this.areaWidth = 0;
        this.areaHeight = 0;
        this.topMargin = 0;
        this.indent = 2;
        this.visibleRows = 0;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.fontHeight = TextRenderer.titleFont.getHeight();
        this.rowHeight = MainController.titleBarHeight;
        this.upStepCount = 0;
        this.downStepCount = 0;
        this.showHidden = false;
        this.app = app;
        this.menuPanel = new PopupMenu(app.screen);
        this.subPanel = new PopupMenu(app.screen, 1);
        // Folder order must match groupNames, since refreshGroup and the flat row numbering both
        // rely on position.
        for (int i = 0; i < FriendListScreen.groupNames.length; ++i) {
            this.items.addElement(MenuNode.createFolder(FriendListScreen.groupNames[i], null, null));
        }
    }
    
    /**
     * Synchronized with refreshGroup and refreshAll, so the tree is not rebuilt in the middle of a
     * draw.
     */
    @Override
    public final synchronized void paint(final Graphics g) {
        // The list body is redrawn only when no menu is open or a panel is dirty. Otherwise the
        // open menu is painted over the last frame without clearing it.
        if (!this.menuPanel.open || this.menuPanel.dirty || this.subPanel.dirty) {
            g.setFont(TextRenderer.titleFont);
            g.setColor(16777215);
            g.fillRect(0, 0, this.areaWidth, this.areaHeight);
            // n is the flat row number across folders and their visible children. A row is painted
            // only when it falls inside the window, at slot n - scrollOffset.
            int n = 0;
            final int size = this.items.size();
            // Alternates 0,0,1,1 as the screen tick advances, which gives active records a
            // one-pixel bob every two ticks.
            final int n2 = this.app.screen.tick % 4 / 2;
            for (int i = 0; i < size; ++i) {
                final MenuNode menuNode = (MenuNode)this.items.elementAt(i);
                if (n >= this.scrollOffset && n - this.scrollOffset < this.visibleRows) {
                    this.paintItem(menuNode, n == this.selectedIndex, n - this.scrollOffset, n2, g);
                }
                ++n;
                // Children count as rows only while their folder (type 0) is expanded, so
                // collapsing a folder shifts every later row number up.
                if (menuNode.type == 0 && menuNode.expanded) {
                    for (int size2 = menuNode.children.size(), j = 0; j < size2; ++j) {
                        final MenuNode menuNode2 = (MenuNode)menuNode.children.elementAt(j);
                        if (n >= this.scrollOffset && n - this.scrollOffset < this.visibleRows) {
                            this.paintItem(menuNode2, n == this.selectedIndex, n - this.scrollOffset, n2, g);
                        }
                        ++n;
                    }
                }
            }
            g.setFont(TextRenderer.smallFont);
            // The scroll bar sits in the right 5 pixels, which is why the row widths below
            // subtract 5 from areaWidth.
            GameCanvas.drawScrollBarImpl(this.selectedIndex, this.countItems(), this.visibleRows, this.areaWidth - 5, 0, this.areaHeight, g);
            // Panels are marked clean once the body is drawn. With a menu open, the body is then
            // redrawn only while a panel's dirty flag is set.
            this.menuPanel.markClean();
            this.subPanel.markClean();
        }
        // The ticker is drawn on every paint, even when the body is skipped, so it keeps updating
        // over an open menu.
        this.app.drawTicker(this.areaHeight, g);
        this.text = this.titleText;
        if (this.menuPanel.open) {
            // Anchors the menu to the bottom: its top is the owner's row count minus the menu
            // height.
            this.menuPanel.paintAt(0, this.owner.getRowCount() - this.menuPanel.getBoundsHeight(), g);
            this.subtitle = this.menuHint;
            return;
        }
        // The subtitle follows the selected row. A RecentFaceList leaf matches none of the
        // branches and keeps whatever subtitle was set before.
        final MenuNode itemAt = this.getItemAt(this.selectedIndex);
        if (itemAt == null) {
            this.subtitle = "";
        }
        else if (itemAt.data instanceof Friend) {
            this.subtitle = this.itemHint;
        }
        else if (itemAt.data instanceof ChatUser) {
            this.subtitle = this.itemHint;
        }
        else if (itemAt.type == 0) {
            if (itemAt.expanded) {
                this.subtitle = "\u5173\u95ed\u5206\u7ec4";
            }
            else {
                this.subtitle = "\u5c55\u5f00\u5206\u7ec4";
            }
        }
    }
    
    /**
     * Draws one row at slot n. b marks the selected row, and n2 is the bob offset, applied to
     * leaves only when their record reports active. Type 1 is a leaf drawn indented by 10 pixels;
     * any other type is drawn as a folder header.
     */
    private void paintItem(final MenuNode menuNode, final boolean b, final int n, final int n2, final Graphics graphics) {
        if (menuNode.type == 1) {
            if (b) {
                graphics.setColor(AppConfig.selectedItemBg);
                // The leaf highlight starts at x 11 and is 10 pixels narrower than a folder's, so
                // the indent stays visible.
                graphics.fillRoundRect(11, this.topMargin + n * this.rowHeight, this.areaWidth - 5 - this.indent * 2 - 10, this.rowHeight - 1, 3, 3);
                graphics.setColor(AppConfig.selectedPanel);
                graphics.drawRoundRect(11, this.topMargin + n * this.rowHeight, this.areaWidth - 5 - this.indent * 2 - 10, this.rowHeight - 1, 3, 3);
            }
            if (menuNode.data instanceof Friend) {
                final Friend friend = (Friend)menuNode.data;
                final boolean active = friend.isActive();
                // With indent 2 the icon center is x 22, shifted by n2 for an active friend;
                // anchor 3 (HCENTER | VCENTER) centers the icon on that point.
                final int n3 = this.indent + 10 + this.indent + 8 + (active ? n2 : 0);
                IconRenderer.drawHeadIcon(friend.level, friend.status, n3, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + (active ? n2 : 0), 3, graphics);
                final long flags = friend.flags;
                final Image image = this.app.imageCache.getImage("/uinlevel.png");
                final int width = image.getWidth();
                final int height = image.getHeight();
                // The text is red (0xFF0000) only when flag bit 4 is set and status is 10 or 30;
                // every other friend uses the focus border color.
                if ((flags & 4L) != 0x0L && (friend.status == 10 || friend.status == 30)) {
                    graphics.setColor(16711680);
                }
                else {
                    graphics.setColor(AppConfig.focusBorder);
                }
                // The name starts 8 + indent pixels right of the icon center, and anchor 0x14 is
                // TOP | LEFT.
                final int n4 = n3 + (8 + this.indent);
                final int n5 = this.topMargin + n * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + (active ? n2 : 0);
                // Right edge of the name area, leaving room for one fifth-width level badge.
                // Example: areaWidth 176, indent 2 and a 100-pixel-wide level image give 176 - 5 -
                // 4 - 20 = 147, so a name starting at 32 may span 115 pixels.
                final int n6 = this.areaWidth - 5 - this.indent * 2 - width / 5;
                final String describe = friend.describe();
                // On non-legacy devices, names longer than six characters are cut to fit between
                // n4 and n6; otherwise the full text is drawn.
                if (!AppConfig.legacyDevice && (describe.length() > 6 || AppConfig.legacyDevice)) {
                    TextRenderer.drawString(MiscUtils.truncateText(describe, n6 - n4, graphics.getFont()), n4, n5, 0x14, graphics);
                }
                else {
                    TextRenderer.drawString(friend.describe(), n4, n5, 0x14, graphics);
                }
                // Only the selected friend gets its remark drawn, with the badge width passed as
                // its right margin.
                if (b) {
                    this.drawRemark(friend, n, this.indent, this.fontHeight, width / 5, graphics);
                }
                // the level image holds five icons side by side
                if ((flags & 0x80L) != 0x0L) {
                    MiscUtils.drawImageAnchored(image, n6, this.topMargin + n * this.rowHeight + (this.rowHeight - height) / 2 + (active ? n2 : 0), width / 5 * 2, 0, width / 5, height, 0x14, graphics);
                }
                else if (Friend.hasFlag(friend.flagBits, (byte)14)) {
                    MiscUtils.drawImageAnchored(image, n6, this.topMargin + n * this.rowHeight + (this.rowHeight - height) / 2 + (active ? n2 : 0), width / 5 * 3, 0, width / 5, height, 0x14, graphics);
                }
                else if ((flags & 0x20L) != 0x0L) {
                    MiscUtils.drawImageAnchored(image, n6, this.topMargin + n * this.rowHeight + (this.rowHeight - height) / 2 + (active ? n2 : 0), 0, 0, width / 5, height, 0x14, graphics);
                }
                else if ((flags & 0x40L) != 0x0L) {
                    MiscUtils.drawImageAnchored(image, n6, this.topMargin + n * this.rowHeight + (this.rowHeight - height) / 2 + (active ? n2 : 0), width / 5, 0, width / 5, height, 0x14, graphics);
                }
            }
            else if (menuNode.data instanceof ChatUser) {
                final ChatUser chatUser = (ChatUser)menuNode.data;
                final boolean active2 = chatUser.isActive();
                final byte groupId = chatUser.groupId;
                // The group icon holds three cells: cell 2 when the user status is 0, otherwise
                // cell 0 for groupId 0 and cell 1 for any other groupId.
                final Image image2 = this.app.imageCache.getImage("/groupIcon.png");
                final int n9 = image2.getWidth() / 3;
                final int height2 = image2.getHeight();
                // ChatUser rows use the same layout as friends: the icon is centered at indent +
                // 10 + indent + 8, and the text starts 8 + indent to its right.
                final int n10 = this.indent + 10 + this.indent + 8 + (active2 ? n2 : 0);
                if (chatUser.status == 0) {
                    MiscUtils.drawImageAnchored(image2, n10, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + (active2 ? n2 : 0), n9 * 2, 0, n9, height2, 3, graphics);
                }
                else if (groupId == 0) {
                    MiscUtils.drawImageAnchored(image2, n10, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + (active2 ? n2 : 0), 0, 0, n9, height2, 3, graphics);
                }
                else {
                    MiscUtils.drawImageAnchored(image2, n10, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + (active2 ? n2 : 0), n9, 0, n9, height2, 3, graphics);
                }
                // Text color depends on groupId alone: red for 0, the focus border color
                // otherwise.
                if (chatUser.groupId == 0) {
                    graphics.setColor(16711680);
                }
                else {
                    graphics.setColor(AppConfig.focusBorder);
                }
                final int n11 = n10 + (8 + this.indent);
                final String describe2 = chatUser.describe();
                // Short names are drawn whole. Longer ones are truncated to the width left after
                // the text start, the scroll bar and one indent.
                if (describe2.length() <= 6) {
                    TextRenderer.drawString(chatUser.describe(), n11, this.topMargin + n * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + (active2 ? n2 : 0), 0x14, graphics);
                }
                else {
                    TextRenderer.drawString(MiscUtils.truncateText(describe2, this.areaWidth - n11 - 5 - this.indent, graphics.getFont()), n11, this.topMargin + n * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + (active2 ? n2 : 0), 0x14, graphics);
                }
            }
            else if (menuNode.data instanceof RecentFaceList) {
                final RecentFaceList list = (RecentFaceList)menuNode.data;
                final boolean active3 = list.isActive();
                final int n12 = this.indent + 10 + this.indent + 8 + (active3 ? n2 : 0);
                // Negative levels choose a fixed picture: -1 the record's own image, -4 system
                // icon 10, -3 the qzone resource and -2 system icon 4. Any other value is drawn as
                // a head icon with status 10.
                if (list.level == -1) {
                    graphics.drawImage(list.getImage(), n12, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + (active3 ? n2 : 0), 3);
                }
                else if (list.level == -4) {
                    IconRenderer.drawSysIcon(10, n12, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + (active3 ? n2 : 0), 3, graphics);
                }
                else if (list.level == -3) {
                    graphics.drawImage(this.app.imageCache.getImage("/qzone.png"), n12, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + (active3 ? n2 : 0), 3);
                }
                else if (list.level == -2) {
                    IconRenderer.drawSysIcon(4, n12, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + (active3 ? n2 : 0), 3, graphics);
                }
                else {
                    IconRenderer.drawHeadIcon(list.level, 10, n12, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + (active3 ? n2 : 0), 3, graphics);
                }
                final int n13 = n12 + (8 + this.indent);
                graphics.setColor(AppConfig.focusBorder);
                TextRenderer.drawString(list.describe(), n13, this.topMargin + n * this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + (active3 ? n2 : 0), 0x14, graphics);
            }
        }
        else {
            // The folder highlight starts at x 1 and spans the width left of the scroll bar minus
            // two indents.
            if (b) {
                graphics.setColor(AppConfig.selectedItemBg);
                graphics.fillRoundRect(1, this.topMargin + n * this.rowHeight, this.areaWidth - 5 - this.indent * 2, this.rowHeight - 1, 3, 3);
                graphics.setColor(AppConfig.selectedPanel);
                graphics.drawRoundRect(1, this.topMargin + n * this.rowHeight, this.areaWidth - 5 - this.indent * 2, this.rowHeight - 1, 3, 3);
            }
            graphics.setColor(0);
            // A folder shows the icon of its first active child, if it has one. Without one, only
            // the title is drawn, further left.
            final Record firstActiveChild = ContactGroups.findFirstActiveChild(menuNode);
            if (firstActiveChild == null) {
                // With indent 2 the title starts at x 17.
                final int n14 = this.indent + this.indent + (11 + this.indent);
                final int n15 = this.topMargin + n * this.rowHeight + (this.rowHeight - this.fontHeight) / 2;
                TextRenderer.drawString(menuNode.title, n14, n15, 0x14, graphics);
            }
            else {
                // The icon always bobs here, since it belongs to an active child; with indent 2
                // its center is x 25 or 26.
                final int n16 = this.indent + (15 + 8) + n2;
                if (firstActiveChild instanceof Friend) {
                    final Friend friend2 = (Friend)firstActiveChild;
                    IconRenderer.drawHeadIcon(friend2.level, friend2.status, n16, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + n2, 3, graphics);
                }
                else if (firstActiveChild instanceof RecentFaceList) {
                    final RecentFaceList list2 = (RecentFaceList)firstActiveChild;
                    if (list2.level == -1) {
                        graphics.drawImage(list2.getImage(), n16, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + n2, 3);
                    }
                    else if (list2.level == -4) {
                        IconRenderer.drawSysIcon(0, n16, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + n2, 3, graphics);
                    }
                    else if (list2.level == -3) {
                        graphics.drawImage(this.app.imageCache.getImage("/qzone.png"), n16, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + n2, 3);
                    }
                    else if (list2.level == -2) {
                        IconRenderer.drawSysIcon(4, n16, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + n2, 3, graphics);
                    }
                    else {
                        IconRenderer.drawHeadIcon(list2.level, 10, n16, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + n2, 3, graphics);
                    }
                }
                else if (firstActiveChild instanceof ChatUser) {
                    final ChatUser chatUser2 = (ChatUser)firstActiveChild;
                    final byte groupId2 = chatUser2.groupId;
                    final Image image3 = this.app.imageCache.getImage("/groupIcon.png");
                    final int n17 = image3.getWidth() / 3;
                    final int height3 = image3.getHeight();
                    // Unlike leaf rows, the cell here is picked straight from groupId, so groupId
                    // must stay within 0..2 for the source rectangle to lie inside the three-cell
                    // image.
                    MiscUtils.drawImageAnchored(image3, n16, this.topMargin + n * this.rowHeight + this.rowHeight / 2 + n2, groupId2 * n17, 0, n17, height3, 3, graphics);
                }
                // With indent 2 the title moves right to x 35 to make room for the icon.
                final int n18 = this.indent + 15 + 18;
                final int n19 = this.topMargin + n * this.rowHeight + (this.rowHeight - this.fontHeight) / 2;
                TextRenderer.drawString(menuNode.title, n18, n19, 0x14, graphics);
            }
            // The arrow and the child count are drawn only for real folders (type 0). The count is
            // right-aligned (anchor 24 is TOP | RIGHT) just left of the scroll bar.
            if (menuNode.type == 0) {
                if (menuNode.expanded) {
                    final Image image4 = this.app.imageCache.getImage("/groupon.png");
                    graphics.drawImage(image4, this.indent + 2, this.topMargin + n * this.rowHeight + this.rowHeight / 2, 0x2 | 0x4);
                }
                else {
                    final Image image5 = this.app.imageCache.getImage("/groupoff.png");
                    graphics.drawImage(image5, this.indent + 2, this.topMargin + n * this.rowHeight + this.rowHeight / 2, 0x2 | 0x4);
                }
                TextRenderer.drawString("(" + String.valueOf(menuNode.children.size()) + ")", this.areaWidth - 5 - this.indent - 2, this.topMargin + n * this.rowHeight + (this.rowHeight - this.fontHeight) / 2, 24, graphics);
            }
        }
    }
    
    /**
     * Open panels consume every key, so list navigation and confirmations are blocked while either
     * one is showing.
     */
    @Override
    public final void onKeyAction(final int n) {
        if (this.subPanel.open) {
            this.subPanel.handleKey(n);
            return;
        }
        if (this.menuPanel.open) {
            this.menuPanel.handleKey(n);
            return;
        }
        // In a confirmation mode, the select key or FIRE runs the action and back cancels it. Any
        // other key is ignored and the mode stays.
        if (this.pendingAction == 1) {
            if (n == AppConfig.selectKeyCode() || this.app.screen.getGameAction(n) == Canvas.FIRE) {
                final MenuNode itemAt = this.getItemAt(this.selectedIndex);
                if (itemAt != null && itemAt.type == 1 && itemAt.data instanceof Friend) {
                    MainController2.deleteFriend((Friend)itemAt.data);
                    // Removing the node from its parent keeps the tree in step with the deletion
                    // until the next refreshGroup rebuilds it; the selected index is not moved.
                    itemAt.parent.children.removeElement(itemAt);
                    this.app.showTicker(LocaleStrings.getString(220), 5000L);
                }
                this.setMode(0);
                return;
            }
            // Back only clears the mode and leaves the record as it was.
            if (n == AppConfig.backKeyCode()) {
                this.setMode(0);
                return;
            }
        }
        else if (this.pendingAction == 2) {
            if (n == AppConfig.selectKeyCode() || this.app.screen.getGameAction(n) == Canvas.FIRE) {
                final MenuNode itemAt2 = this.getItemAt(this.selectedIndex);
                if (itemAt2 != null && itemAt2.type == 1 && itemAt2.data instanceof Friend) {
                    MainController2.blockFriend((Friend)itemAt2.data);
                    itemAt2.parent.children.removeElement(itemAt2);
                    this.app.showTicker(LocaleStrings.getString(174), 5000L);
                }
                this.setMode(0);
                return;
            }
            if (n == AppConfig.backKeyCode()) {
                this.setMode(0);
                return;
            }
        }
        else if (this.pendingAction == 3) {
            if (n == AppConfig.selectKeyCode() || this.app.screen.getGameAction(n) == Canvas.FIRE) {
                MainController2.refreshPictures();
                this.setMode(0);
                return;
            }
            if (n == AppConfig.backKeyCode()) {
                this.setMode(0);
                return;
            }
        }
        else if (this.pendingAction == 4) {
            if (n == AppConfig.selectKeyCode() || this.app.screen.getGameAction(n) == Canvas.FIRE) {
                MainController2.resetBuffers();
                this.app.contactList.resetSettings();
                this.setMode(0);
                return;
            }
            if (n == AppConfig.backKeyCode()) {
                this.setMode(0);
                return;
            }
        }
        else if (this.pendingAction == 5) {
            if (n == AppConfig.selectKeyCode() || this.app.screen.getGameAction(n) == Canvas.FIRE) {
                this.app.logout();
                this.setMode(0);
                return;
            }
            if (n == AppConfig.backKeyCode()) {
                this.setMode(0);
                return;
            }
        }
        else {
            // The select soft key builds the context menu for the current row and then opens it.
            if (n == AppConfig.selectKeyCode()) {
                this.showContextMenu();
                this.menuPanel.setOpen(true);
                return;
            }
            // The back key is an alternate action: it shows details for a friend, the notifier for
            // a group user, and toggles a folder through the same path as menu id 19.
            if (n == AppConfig.backKeyCode()) {
                final MenuNode itemAt3 = this.getItemAt(this.selectedIndex);
                if (itemAt3 != null && itemAt3.type == 1) {
                    if (itemAt3.data instanceof Friend) {
                        this.app.chatPanel.showRecord((Friend)itemAt3.data);
                    }
                    else if (itemAt3.data instanceof ChatUser) {
                        this.app.notifier.show((ChatUser)itemAt3.data);
                    }
                }
                else if (itemAt3 != null && itemAt3.type == 0) {
                    this.onAction(19);
                }
                return;
            }
            // Key codes are the MIDP number-key codes: 53 is 5, 49 is 1, 52 is 4, 50 is 2, 51 is
            // 3, 54 is 6, 35 is # and 42 is *. Key 5 hands over to the controller and does nothing
            // here if that call returns false.
            if (n == 53) {
                if (this.app.dispatchCurrentItem()) {
                    return;
                }
            }
            else if (n == 49) {
                // Pages up by one screen, clamped to the first row. Example: visibleRows 6 and
                // selectedIndex 4 give -2, which is clamped to 0.
                this.selectedIndex -= this.visibleRows;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                this.setSelectedIndex(this.selectedIndex);
                return;
            }
            else if (n == 52) {
                // Pages down by one screen, clamped to countItems() - 1. Example: 10 rows,
                // visibleRows 6 and index 7 give 13, which is clamped to 9.
                this.selectedIndex += this.visibleRows;
                final int countItems = this.countItems();
                if (this.selectedIndex > countItems - 1) {
                    this.selectedIndex = countItems - 1;
                }
                this.setSelectedIndex(this.selectedIndex);
                return;
            }
            else if (n == 50) {
                // Jumps to the node of the room-list record if MainController2 returns one and it
                // is in the tree; otherwise the key does nothing.
                final Record roomList = MainController2.getRoomList();
                if (roomList != null) {
                    final MenuNode item = this.findItem(roomList);
                    if (item != null) {
                        this.focusItem(item);
                        return;
                    }
                }
            }
            else {
                // Keys 3 and 6 jump to the first and last row.
                if (n == 51) {
                    this.setSelectedIndex(0);
                    return;
                }
                if (n == 54) {
                    this.setSelectedIndex(this.countItems() - 1);
                    return;
                }
                // # folds the selected folder, or folds the folder holding the selected leaf and
                // moves focus to that folder so the selection does not point into hidden rows.
                // clampScroll runs after either change.
                if (n == 35) {
                    final MenuNode itemAt4 = this.getItemAt(this.selectedIndex);
                    if (itemAt4 != null) {
                        if (itemAt4.type == 0) {
                            itemAt4.expanded = !itemAt4.expanded;
                        }
                        else if (itemAt4.type == 1) {
                            itemAt4.parent.expanded = !itemAt4.parent.expanded;
                            this.focusItem(itemAt4.parent);
                        }
                        this.clampScroll();
                        return;
                    }
                }
                else {
                    // * switches the status-20 filter, rebuilds all four folders and returns to
                    // the top row.
                    if (n == 42) {
                        this.showHidden = !this.showHidden;
                        this.refreshAll();
                        this.setSelectedIndex(0);
                        return;
                    }
                    // Arrow keys move one row and scroll by one when the selection leaves the
                    // window. At either end nothing changes and the step counters are left alone.
                    switch (this.app.screen.getGameAction(n)) {
                        case Canvas.UP: {
                            if (this.selectedIndex > 0) {
                                --this.selectedIndex;
                                if (this.selectedIndex < this.scrollOffset) {
                                    --this.scrollOffset;
                                }
                                // Example: four UP steps in a row give counts 1, 2, 3 and 4. The
                                // fourth exceeds 3, so string 177 is shown for 10 seconds and the
                                // count resets to 0.
                                ++this.upStepCount;
                                this.downStepCount = 0;
                                if (this.upStepCount > 3) {
                                    this.upStepCount = 0;
                                    this.app.showTicker(LocaleStrings.getString(177), 10000L);
                                    return;
                                }
                                return;
                            }
                            break;
                        }
                        case Canvas.DOWN: {
                            if (this.selectedIndex < this.countItems() - 1) {
                                ++this.selectedIndex;
                                if (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
                                    ++this.scrollOffset;
                                }
                                this.upStepCount = 0;
                                ++this.downStepCount;
                                if (this.downStepCount > 3) {
                                    this.downStepCount = 0;
                                    this.app.showTicker(LocaleStrings.getString(177), 10000L);
                                    return;
                                }
                                return;
                            }
                            break;
                        }
                        // FIRE toggles a folder. On a leaf it opens a group chat, a RecentFaceList
                        // or a friend chat; friends of kind 3 or 4 are ignored.
                        case Canvas.FIRE: {
                            final MenuNode itemAt5 = this.getItemAt(this.selectedIndex);
                            if (itemAt5 == null) {
                                break;
                            }
                            if (itemAt5.type == 0) {
                                itemAt5.expanded = !itemAt5.expanded;
                                return;
                            }
                            if (itemAt5.type == 1) {
                                if (!(itemAt5.data instanceof Friend)) {
                                    if (itemAt5.data instanceof ChatUser) {
                                        this.app.recentList.openGroupChat((ChatUser)itemAt5.data);
                                        return;
                                    }
                                    if (itemAt5.data instanceof RecentFaceList) {
                                        // Compared by identity with the shared system entry; any
                                        // other RecentFaceList is activated instead.
                                        if (itemAt5.data == ContactManager.systemEntry) {
                                            this.app.historyPanel.openSystemMessages((RecentFaceList)itemAt5.data);
                                            return;
                                        }
                                        ((RecentFaceList)itemAt5.data).activate();
                                        return;
                                    }
                                    break;
                                }
                                else {
                                    final Friend friend = (Friend)itemAt5.data;
                                    // FIRE does not open kind 3 or 4 friends, although menu id 9
                                    // still reaches openFriendChat for them.
                                    if (3 == friend.kind || 4 == friend.kind) {
                                        break;
                                    }
                                    this.app.recentList.openFriendChat(friend);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds folder n from its source list: 0 the friend list, 1 the pending list, 2 the black
     * list and 3 the blocked list. Any other n leaves the tree untouched.
     */
    public final synchronized void refreshGroup(final int n) {
        Vector vector = null;
        switch (n) {
            case 0: {
                vector = MainController2.getFriendList();
                break;
            }
            case 1: {
                vector = MainController2.getPendingList();
                break;
            }
            case 2: {
                vector = MainController2.getBlackList();
                break;
            }
            case 3: {
                vector = MainController2.getBlockedList();
                break;
            }
            default: {
                return;
            }
        }
        // A null list keeps the folder's previous children.
        if (vector == null) {
            return;
        }
        // Restores the four folders if items was emptied, so that elementAt(n) below finds the
        // right folder.
        if (this.items.size() == 0) {
            for (int i = 0; i < FriendListScreen.groupNames.length; ++i) {
                this.items.addElement(MenuNode.createFolder(FriendListScreen.groupNames[i], null, null));
            }
        }
        final MenuNode menuNode = (MenuNode)this.items.elementAt(n);
        // Children are rebuilt from scratch from the source list. The folder node itself, with its
        // expanded flag, is kept.
        menuNode.children.removeAllElements();
        for (int j = 0; j < vector.size(); ++j) {
            // Every element is cast to Record first, so a non-Record element throws
            // ClassCastException, even for folder 0.
            final Record o = (Record)vector.elementAt(j);
            // Folder 0 takes every element as it is. Folders 1 to 3 keep only Friend and
            // RecentFaceList records, and drop a Friend with status 20 while showHidden is true.
            if (n == 0) {
                menuNode.children.addElement(MenuNode.createChildNode(null, null, vector.elementAt(j), menuNode));
            }
            else if (o instanceof Friend) {
                if (((Friend)o).status != 20) {
                    menuNode.children.addElement(MenuNode.createChildNode(null, null, o, menuNode));
                }
                else if (!this.showHidden) {
                    menuNode.children.addElement(MenuNode.createChildNode(null, null, o, menuNode));
                }
            }
            else if (o instanceof RecentFaceList) {
                menuNode.children.addElement(MenuNode.createChildNode(null, null, vector.elementAt(j), menuNode));
            }
        }
        // Re-applies the current selection after the row count changed, then asks the screen to
        // repaint.
        this.setSelectedIndex(this.selectedIndex);
        ((Canvas)this.app.screen).repaint();
    }
    
    /**
     * Each call repaints, so a full refresh asks for four repaints; the nested synchronized calls
     * reenter the same lock.
     */
    public final synchronized void refreshAll() {
        this.refreshGroup(0);
        this.refreshGroup(1);
        this.refreshGroup(2);
        this.refreshGroup(3);
    }
    
    /**
     * Builds six shared entries, then inserts entries that depend on the row. Entries whose
     * listener is this come back through onAction, while ids 15, 16 and 17 target the controller.
     * The last MenuItem argument is 0, 1 or 2, and entries 11, 13 and 14 always pass 1.
     */
    private void showContextMenu() {
        final MenuNode itemAt = this.getItemAt(this.selectedIndex);
        if (itemAt == null) {
            return;
        }
        this.menuPanel.clear();
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(179), 11, this, 1));
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(114), 13, this, 1));
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(180), 14, this, 1));
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(181), 15, this.app, 0));
        this.menuPanel.addEntry(new MenuItem("\u8fd4\u56de\u4e3b\u83dc\u5355", 17, this.app, 0));
        this.menuPanel.addEntry(new MenuItem(LocaleStrings.getString(182), 16, this.app, 0));
        // Insert positions refer to the list as it grows. For a folder the result is nine entries:
        // fold toggle, 10, 11, 12, 13, 14, 15, 17, 16, with ids 10 and 12 passed 2.
        if (itemAt.type == 0) {
            if (itemAt.expanded) {
                this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(184), 19, this, 0), 0);
            }
            else {
                this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(185), 18, this, 0), 0);
            }
            this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(50), 10, this, 2), 1);
            this.menuPanel.insertEntry(new MenuItem("\u597d\u53cb\u7ba1\u7406", 12, this, 2), 3);
        }
        else {
            // Leaves must hold a Record, and its kind picks the extra entries. Kinds 1 to 4 get
            // ids 9, 10 and 12. Id 9 passes 2 for kinds 3 and 4, and id 10 passes 0 only for kind
            // 1.
            final short kind = ((Record)itemAt.data).kind;
            if (kind == 1 || kind == 4 || kind == 2 || kind == 3) {
                if (kind == 3 || kind == 4) {
                    this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(264), 9, this, 2), 0);
                }
                else {
                    this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(264), 9, this, 0), 0);
                }
                if (kind == 1) {
                    this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(50), 10, this, 0), 1);
                }
                else {
                    this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(50), 10, this, 2), 1);
                }
                this.menuPanel.insertEntry(new MenuItem("\u597d\u53cb\u7ba1\u7406", 12, this, 1), 3);
            }
            else if (kind == 5) {
                final ChatUser chatUser = (ChatUser)itemAt.data;
                if (chatUser.status == 0) {
                    this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(187), 100, this, 0), 0);
                }
                else {
                    this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(188), 101, this, 0), 0);
                }
                this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(53), 103, this, 0), 1);
                this.menuPanel.insertEntry(new MenuItem(LocaleStrings.getString(54), 102, this, 0), 3);
            }
        }
    }
    
    /**
     * Entering mode 1 to 5 shows its question as a tip and puts up the chat list overlay with two
     * localized labels; mode 0 takes the overlay down with empty labels.
     */
    private void setMode(final int pendingAction) {
        this.pendingAction = pendingAction;
        if (this.pendingAction != 0) {
            if (this.pendingAction == 1) {
                this.confirmText = LocaleStrings.getString(171);
            }
            else if (this.pendingAction == 2) {
                this.confirmText = LocaleStrings.getString(172);
            }
            else if (this.pendingAction == 3) {
                this.confirmText = LocaleStrings.getString(43);
            }
            else if (this.pendingAction == 4) {
                this.confirmText = LocaleStrings.getString(173);
            }
            else if (this.pendingAction == 5) {
                this.confirmText = "\u66f4\u65b0\u597d\u53cb\u5217\u8868\uff0c\u8fd9\u4e2a\u529f\u80fd\u5c06\u9000\u51fa\u5f53\u524dQQ\u5e76\u81ea\u52a8\u91cd\u65b0\u767b\u5f55\uff0c\u662f\u5426\u7ee7\u7eed\uff1f";
            }
            this.app.showTip(this.confirmText);
            this.app.chatList.setOverlay(true, LocaleStrings.getString(0), LocaleStrings.getString(2));
            return;
        }
        this.app.chatList.setOverlay(false, "", "");
    }
    
    /**
     * Fills subPanel for a menu id. Ids 11, 13 and 14 are delegated to the controller's buildMenu,
     * and id 12 builds a management list for the selected record by kind. Nothing happens when no
     * row is selected.
     */
    private void buildSubMenu(final int n) {
        final MenuNode itemAt = this.getItemAt(this.selectedIndex);
        if (itemAt == null) {
            return;
        }
        switch (n) {
            case 11:
            case 13:
            case 14: {
                this.app.buildMenu(this.subPanel, n, this);
                break;
            }
            case 12: {
                this.subPanel.clear();
                final Record record = (Record)itemAt.data;
                // Kind 1 gets eight entries (ids 45, 23, 52, 46, 51, 601, 26, 27). Kinds 0 and 2
                // get four (45, 23, 40, 27), and kinds 3 and 4 get three (45, 23, 40). Other kinds
                // leave the panel empty after the clear.
                switch (record.kind) {
                    case 1: {
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(57), 45, this, 0));
                        this.subPanel.addEntry(new MenuItem("\u5237\u65b0\u8d44\u6599", 23, this, 0));
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(126), 52, this, 0));
                        // Entry 46 passes 0 only when AppConfig.isSupportedByDevice() is true, and
                        // entry 51 passes 0 only when flag bit 14 is set.
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(125), 46, this, AppConfig.isSupportedByDevice() ? 0 : 2));
                        final Friend friend = (Friend)record;
                        if (friend == null || !Friend.hasFlag(friend.flagBits, (byte)14)) {
                            this.subPanel.addEntry(new MenuItem("\u67e5\u770bQzone", 51, this, 2));
                        }
                        else {
                            this.subPanel.addEntry(new MenuItem("\u67e5\u770bQzone", 51, this, 0));
                        }
                        this.subPanel.addEntry(new MenuItem("\u5173\u6ce8\u597d\u53cb", 601, this, 0));
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(59), 26, this, 0));
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(60), 27, this, 0));
                        break;
                    }
                    case 2:
                    case 0: {
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(57), 45, this, 0));
                        this.subPanel.addEntry(new MenuItem("\u5237\u65b0\u8d44\u6599", 23, this, 0));
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(109), 40, this, 0));
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(60), 27, this, 0));
                        break;
                    }
                    case 4:
                    case 3: {
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(57), 45, this, 0));
                        this.subPanel.addEntry(new MenuItem("\u5237\u65b0\u8d44\u6599", 23, this, 0));
                        this.subPanel.addEntry(new MenuItem(LocaleStrings.getString(109), 40, this, 0));
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * True while an open panel or a pending confirmation owns the keys.
     */
    @Override
    public final boolean isFocusable() {
        return this.menuPanel.open || this.subPanel.open || this.pendingAction != 0;
    }
    
    /**
     * Handles menu ids for the row selected at the moment of the call. With no selected row every
     * id is ignored, and ids whose record type does not match fall through with no effect.
     */
    @Override
    public final void onAction(final int n) {
        final MenuNode itemAt = this.getItemAt(this.selectedIndex);
        if (itemAt == null) {
            return;
        }
        switch (n) {
            case 9: {
                if (itemAt.data instanceof Friend) {
                    this.app.recentList.openFriendChat((Friend)itemAt.data);
                    return;
                }
                if (itemAt.data instanceof ChatUser) {
                    this.app.recentList.openGroupChat((ChatUser)itemAt.data);
                    return;
                }
                break;
            }
            case 10: {
                if (itemAt.data instanceof Friend) {
                    this.app.historyPanel.openSession((Friend)itemAt.data);
                    return;
                }
                break;
            }
            // The sub-panel is built before it is handed to menuPanel, so it opens with current
            // entries.
            case 11:
            case 12:
            case 13:
            case 14: {
                this.buildSubMenu(n);
                this.menuPanel.openSubmenu(this.subPanel, n);
                return;
            }
            // Both ids toggle; direction is decided only by which of the two showContextMenu
            // inserted.
            case 18:
            case 19: {
                itemAt.expanded = !itemAt.expanded;
                this.clampScroll();
                return;
            }
            // These ids only enter a confirmation mode, and the work runs later in onKeyAction: 23
            // maps to mode 5, 26 to 1, 27 to 2, 38 to 3 and 39 to 4.
            case 23: {
                this.setMode(5);
                return;
            }
            case 24: {
                return;
            }
            case 26: {
                this.setMode(1);
                return;
            }
            case 27: {
                this.setMode(2);
                return;
            }
            case 38: {
                this.setMode(3);
                return;
            }
            case 39: {
                this.setMode(4);
                return;
            }
            // Removes the friend at once, with no confirmation step and no change to the tree
            // here, then starts a lookup of the same uid.
            case 40: {
                if (itemAt.data instanceof Friend) {
                    final Friend friend = (Friend)itemAt.data;
                    MainController2.deleteFriend(friend);
                    this.app.friendRequests.lookupUser(friend.uid);
                    return;
                }
                break;
            }
            case 45: {
                if (itemAt.data instanceof Friend) {
                    this.app.chatPanel.showRecord((Friend)itemAt.data);
                    return;
                }
                break;
            }
            case 46: {
                if (itemAt.data instanceof Friend) {
                    this.app.chatPanel.showImageRecord((Friend)itemAt.data);
                    return;
                }
                break;
            }
            // Appends the uid as a B_UID query parameter, so the channel URL is expected to
            // already carry a query string.
            case 51: {
                if (itemAt.data instanceof Friend) {
                    this.app.openUrl(String.valueOf(ChannelData.getUrl()) + "&B_UID=" + ((Friend)itemAt.data).uid);
                    return;
                }
                break;
            }
            case 52: {
                if (itemAt.data instanceof Friend) {
                    this.app.resultDisplay.showFriendForm((Friend)itemAt.data);
                    return;
                }
                break;
            }
            // Ids 100 and 101 send applyCommand with 1 and 0. showContextMenu offers 100 when the
            // user's status is 0 and 101 otherwise.
            case 100: {
                if (itemAt.data instanceof ChatUser) {
                    MainController2.applyCommand((ChatUser)itemAt.data, (byte)1);
                    return;
                }
                break;
            }
            case 101: {
                if (itemAt.data instanceof ChatUser) {
                    MainController2.applyCommand((ChatUser)itemAt.data, (byte)0);
                    return;
                }
                break;
            }
            case 102: {
                if (itemAt.data instanceof ChatUser) {
                    this.app.chatList.open((ChatUser)itemAt.data);
                    return;
                }
                break;
            }
            case 103: {
                if (itemAt.data instanceof ChatUser) {
                    this.app.notifier.show((ChatUser)itemAt.data);
                    return;
                }
                break;
            }
            case 601: {
                if (itemAt.data instanceof Friend) {
                    this.app.resultDisplay.showFollowForm((Friend)itemAt.data);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
