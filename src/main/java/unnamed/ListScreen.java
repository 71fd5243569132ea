/*
 * Full-screen scrolling list of Friend entries with a popup menu, drawn over a tab label and
 * status bar and driven one key at a time. The constructor fits as many fixed-height rows as it
 * can between a 28-pixel top band and a 24-pixel bottom band and centres them. paint draws the
 * window that starts at scrollOffset, and onKeyAction moves selectedIndex and scrollOffset
 * together so the selection stays inside it. A key goes first to a pending message, then to an
 * open menu, and only then to list navigation. The locked flag blocks menu opening and navigation
 * but not closing, and close pops the screen and drops the item list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ListScreen extends Widget {
    private final String titleFormat;
    private final String footerText;
    private MainController owner;
    public Vector items;
    private PopupMenu menu;
    private String title;
    /**
     * While set, the select key cannot open the menu, arrow and fire keys are ignored, the tip is
     * drawn and the status bar loses its footer text; the back key still closes.
     */
    public boolean locked = false;
    /**
     * Set by deferStatus; the next key press is swallowed to clear it, and while it is set paint
     * draws the owner's tip.
     */
    private boolean messagePending = false;
    public boolean active = false;
    private String statusText = "";
    public final int fontHeight;
    private int padding = 2;
    private int rowHeight;
    private int topOffset;
    private int listTop;
    /**
     * Index into items of the highlighted row, kept between scrollOffset and scrollOffset +
     * visibleRows - 1 by onKeyAction.
     */
    private int selectedIndex;
    /**
     * Index of the item drawn in the first visible row.
     */
    private int scrollOffset;
    private int visibleRows;

    public ListScreen(MainController owner, String title, PopupMenu menu, Vector items) {
        super(owner.screen);
        LocaleStrings.getString(28);
        LocaleStrings.getString(29);
        this.titleFormat = LocaleStrings.getString(1);
        this.footerText = LocaleStrings.getString(30);
        this.fontHeight = TextRenderer.titleFont.getHeight();
        this.rowHeight = MainController.titleBarHeight;
        this.topOffset = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.visible = true;
        this.owner = owner;
        this.title = title;
        this.menu = menu;
        this.items = items;
        // Height left after the 28-pixel band above the list, where paintRow starts its rows, and
        // the 24-pixel band below it.
        int available = this.bounds.height - 24 - 28 - this.topOffset;
        this.visibleRows = (available - this.topOffset) / this.rowHeight;
        // Leftover pixels are split to centre the rows; e.g. height 320 and rowHeight 20 give
        // available 268, 13 rows and listTop (268 - 260) / 2 = 4.
        this.listTop = (available - this.visibleRows * this.rowHeight) / 2;
        this.showStatus(LocaleStrings.getString(27));
        this.active = true;
    }

    public final void showStatus(String text) {
        // Stores the text and hands it straight to the owner's tip display.
        this.statusText = text;
        this.owner.showTip(this.statusText);
    }

    public final void deferStatus(String text) {
        // Only stores the text and raises messagePending, so the next paint draws the owner's tip
        // and the next key press dismisses it.
        this.statusText = text;
        this.messagePending = true;
    }

    public final void close() {
        // Once items is cleared, getSelected returns null and paint skips the rows.
        this.canvas.popScreen();
        this.locked = false;
        this.items = null;
        this.active = false;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(AppConfig.listBackground);
        graphics.fillRect(0, 0, this.bounds.width, this.bounds.height);
        this.owner.drawTabLabel(this.title, MainController.modeLeft, graphics);
        graphics.setFont(TextRenderer.titleFont);
        if (this.items != null) {
            // Draws only the rows left after scrollOffset; e.g. 20 items, offset 15 and 13 visible
            // rows give 5 rows.
            int total = Math.min(this.visibleRows, this.items.size() - this.scrollOffset);
            for (int row = 0; row < total; ++row) {
                this.paintRow((Friend) this.items.elementAt(row + this.scrollOffset), row, row + this.scrollOffset == this.selectedIndex, graphics);
            }
            // The scroll bar sits in the 5 pixels at the right edge that paintRow leaves free.
            GameCanvas.drawScrollBarImpl(this.selectedIndex, this.items.size(), this.visibleRows, this.bounds.width - 5, 28 + this.topOffset, this.bounds.height - 24 - 28 - this.topOffset, graphics);
        }
        graphics.setFont(TextRenderer.smallFont);
        if (this.locked || this.messagePending) {
            this.owner.drawTip(graphics);
        }
        // An open menu is drawn just above the 24-pixel bottom band and still gets the footer
        // text; with the menu closed a locked screen gets an empty label there instead.
        if (this.menu.open) {
            this.menu.paintAt(0, this.bounds.height - 24 - this.menu.getBoundsHeight(), graphics);
        } else if (this.locked) {
            this.owner.drawStatusBar(false, "", this.titleFormat, graphics);
            return;
        }
        this.owner.drawStatusBar(false, this.footerText, this.titleFormat, graphics);
    }

    private void paintRow(Friend friend, int row, boolean highlighted, Graphics graphics) {
        // Rows start below the 28-pixel top band plus the centring margin listTop.
        int top = this.listTop + 28 + this.topOffset + row * this.rowHeight;
        if (highlighted) {
            graphics.setColor(AppConfig.buttonFocus);
            // Width stops 5 pixels plus two paddings short of the right edge, clear of the scroll
            // bar.
            graphics.fillRoundRect(1, top, this.bounds.width - 5 - this.padding * 2, this.rowHeight, 3, 3);
            graphics.setColor(AppConfig.buttonColor);
            graphics.drawRoundRect(1, top, this.bounds.width - 5 - this.padding * 2, this.rowHeight - 1, 3, 3);
        }
        IconRenderer.drawHeadIcon(friend.level, friend.status, this.padding * 2 + 8, top + this.rowHeight / 2, 3, graphics);
        graphics.setColor(AppConfig.focusBorder);
        String text;
        // Labels longer than 8 characters are cut to their first 8.
        if ((text = friend.describe()).length() > 8) {
            text = text.substring(0, 8);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; x 22 puts the text right of the icon drawn at
        // x 12, and the y offset centres the font in the row.
        TextRenderer.drawString(text, this.padding * 3 + 16, top + (this.rowHeight - this.fontHeight) / 2, 20, graphics);
    }

    public final Friend getSelected() {
        // Null when the list was closed or holds nothing, which onKeyAction uses to block
        // navigation.
        if (this.items == null || this.items.size() == 0) {
            return null;
        }
        return (Friend) this.items.elementAt(this.selectedIndex);
    }

    public final void onKeyAction(int keyCode) {
        // Order matters: a pending message eats the key, then an open menu takes it, and only then
        // does the list see it.
        if (this.messagePending) {
            this.messagePending = false;
            return;
        }
        if (this.menu.open) {
            this.menu.handleKey(keyCode);
            return;
        }
        if (keyCode == AppConfig.selectKeyCode() && !this.locked) {
            this.menu.setOpen(true);
            return;
        }
        Friend selected = this.getSelected();
        // Back closes even while locked, so a locked screen can still be left.
        if (keyCode == AppConfig.backKeyCode()) {
            this.close();
        } else if (!this.locked && selected != null) {
            switch (this.canvas.getGameAction(keyCode)) {
                case Canvas.UP: {
                    // Stops at the first item; scrolls up one row when the selection leaves the
                    // top of the window.
                    if (this.selectedIndex <= 0) return;
                    --this.selectedIndex;
                    if (this.selectedIndex < this.scrollOffset) {
                        --this.scrollOffset;
                        return;
                    }
                    return;
                }
                case Canvas.DOWN: {
                    // Stops at the last item; e.g. with 13 visible rows and offset 0, moving from
                    // 12 to 13 passes the last row and scrolls the offset to 1.
                    if (this.selectedIndex >= this.items.size() - 1) return;
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
                        ++this.scrollOffset;
                        return;
                    }
                    return;
                }
                case Canvas.FIRE: {
                    // Fire hands the highlighted Friend to the owner's chat panel.
                    this.owner.chatPanel.showRecord(selected);
                    return;
                }
            }
        }
    }
}
