/*
 * A login screen painted into its SelectableList owner's area: a number field, a masked password
 * field and five check boxes, replaced by an animated progress view while a login runs. setOwner
 * loads the saved number, password and option flags from MainController2. Key presses then move a
 * seven-step focus (two fields, then five boxes), scrolling when the rows do not fit; FIRE opens a
 * TextBox editor or toggles a box, and commandAction writes the edited value back. Action 4 packs
 * the boxes into a flag word and queues the login, after which paint draws progress each frame
 * until the back key cancels it.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class LoginScreen extends ImageItem2 implements CommandListener, PhraseActionListener {
    /**
     * Same string as the cancel command's label; used as the subtitle while logging in or while
     * the side menu is open.
     */
    private final String statusText = LocaleStrings.getString(1);
    private final String menuHint = LocaleStrings.getString(30);
    private final String helpText = LocaleStrings.getString(198);
    /**
     * Both labels are built in the constructor with a fullwidth colon appended; the number label's
     * width also fixes where the input fields start.
     */
    private final String numberLabel;
    private final String passwordLabel;
    public MainController app;
    public String qqNumber;
    public String password;
    /**
     * Small-font height; each input field is this plus 2 pixels tall.
     */
    public final int fontHeight;
    public static final String[] menuItems;
    /**
     * One flag per check box: box i sits at focus index i + 2. Boxes 0 to 3 map to capability bits
     * (see setOwner and onAction); box 4 is kept in local group state 5.
     */
    public boolean[] checkStates;
    /**
     * 0 is the number field, 1 the password field, and 2 to 6 the check boxes; up and down keys
     * wrap it modulo 7.
     */
    public int focusIndex;
    public Command okCommand;
    public Command cancelCommand;
    public boolean loggingIn;
    /**
     * Animation phase of the progress image, from 0 up to twice the bar width, then reset.
     */
    public int progressOffset;
    public String loginStatus;
    public static final String[] loadingMessages;
    /**
     * Index into loadingMessages, re-chosen at random every 50 screen ticks.
     */
    private int messageIndex;
    public PopupMenu sideMenu;
    /**
     * Set by showToast; while set, paint draws the controller's tip and the next key press only
     * clears it.
     */
    private boolean overlayVisible;
    private int visibleRows;
    /**
     * scrollOffset is the first focus row on screen and scrollLimit the last; they always move
     * together, so scrollLimit - scrollOffset stays visibleRows - 1.
     */
    private int scrollOffset;
    private int scrollLimit;
    private int rowHeight;
    /**
     * Set by drawSettings once the seven rows do not fit; nothing clears it again.
     */
    private boolean needsScroll;

    static {
        // Labels of the five check boxes, in box order; the fifth is a literal rather than a
        // LocaleStrings lookup.
        String[] tmp1 = new String[5];
        tmp1[0] = LocaleStrings.getString(189);
        tmp1[1] = LocaleStrings.getString(190);
        tmp1[2] = LocaleStrings.getString(191);
        tmp1[3] = LocaleStrings.getString(187);
        tmp1[4] = "\u5c4f\u853d\u8bed\u97f3\u56fe\u7247";
        menuItems = tmp1;

        // Tips shown under the progress bar while logging in.
        String[] tmp2 = new String[5];
        tmp2[0] = LocaleStrings.getString(193);
        tmp2[1] = LocaleStrings.getString(194);
        tmp2[2] = LocaleStrings.getString(195);
        tmp2[3] = LocaleStrings.getString(196);
        tmp2[4] = LocaleStrings.getString(197);
        loadingMessages = tmp2;
    }

    public LoginScreen(MainController app) {
        super(app.imageCache.getImage("/tab_qq.png"), "\u624b\u673a QQ");
        this.numberLabel = new StringBuffer(String.valueOf(LocaleStrings.getString(28))).append("\uff1a").toString();
        this.passwordLabel = new StringBuffer(String.valueOf(LocaleStrings.getString(201))).append("\uff1a").toString();
        this.fontHeight = TextRenderer.smallFont.getHeight();
        // Boxes 0 and 4 start checked, but setOwner overwrites all five from stored settings.
        boolean[] tmp = new boolean[5];
        tmp[0] = true;
        tmp[4] = true;
        this.checkStates = tmp;
        this.focusIndex = 0;
        // Command types 4 and 2 are the MIDP OK and BACK types; both commands are added to every
        // editor opened by openEditor.
        this.okCommand = new Command(LocaleStrings.getString(0), 4, 1);
        this.cancelCommand = new Command(LocaleStrings.getString(1), 2, 2);
        this.loggingIn = false;
        this.progressOffset = 0;
        this.loginStatus = LocaleStrings.getString(192);
        this.messageIndex = 0;
        this.overlayVisible = false;
        this.visibleRows = 0;
        this.scrollOffset = 0;
        this.scrollLimit = 0;
        this.needsScroll = false;
        this.app = app;
        // Entries whose target is this carry the ids handled in onAction (4 login, 5 open the
        // server URL, 8 leave the screen); ids 6 and 2 go to the controller.
        this.sideMenu = new PopupMenu(app.screen);
        this.sideMenu.addEntry(new MenuItem(LocaleStrings.getString(198), 4, this, 0));
        this.sideMenu.addEntry(new MenuItem(LocaleStrings.getString(199), 5, this, 0));
        this.sideMenu.addEntry(new MenuItem(LocaleStrings.getString(182), 6, app, 0));
        this.sideMenu.addEntry(new MenuItem(LocaleStrings.getString(200), 2, app, 0));
        this.sideMenu.addEntry(new MenuItem("\u8fd4\u56de\u4e3b\u83dc\u5355", 8, this, 0));
        this.rowHeight = MainController.titleBarHeight;
        // 72 pixels (28 + 28 + 16) are held back for the bars; for example a 320-pixel screen with
        // 24-pixel rows gives (320 - 72) / 24 = 10 rows, so scrollLimit starts at 9.
        this.visibleRows = (app.screen.getHeight() - 28 - 28 - 16) / this.rowHeight;
        this.scrollLimit = this.visibleRows - 1;
    }

    public final void paint(Graphics g) {
        g.setColor(AppConfig.listBackground);
        // The owner's column and row counts serve as the pixel width and height of the background
        // fill.
        g.fillRect(0, 0, ((ImageItem2) this).owner.getColumnCount(), ((ImageItem2) this).owner.getRowCount());
        // While logging in the title text is cleared and the subtitle switched, replacing what
        // drawSettings sets.
        if (this.loggingIn) {
            this.drawLoginProgress(g);
            ((ImageItem2) this).text = "";
            ((ImageItem2) this).subtitle = this.statusText;
        } else {
            this.drawSettings(g);
        }
        // Drawn last so the tip lies over both views.
        if (this.overlayVisible) {
            this.app.drawTip(g);
        }
    }

    private void drawLoginProgress(Graphics g) {
        // Non-legacy devices raise the bar line and the tip text by 4 pixels.
        int topPadding = 0;
        if (!AppConfig.legacyDevice) {
            topPadding = 4;
        }
        int lineY = 58 + 4 - topPadding;
        // Frame space left after 10-pixel margins on both sides and 69 pixels for the image; a
        // 240-wide viewport gives 151.
        int barWidth = this.app.screen.getViewportCopy().width - 10 - 10 - 69;
        g.setColor(AppConfig.focusBorder);
        TextRenderer.drawString("\u6b63\u5728\u767b\u5f55", this.app.screen.getViewportCopy().width / 2, 15 + 8, 65, g);
        TextRenderer.drawString(this.loginStatus, 8, 15 + 6 + 13, 20, g);
        g.setColor(AppConfig.focusBorder);
        g.drawRect(8, lineY - 2, 69 + barWidth + 3, 16);
        // the progress image moves forth and back inside the frame
        int progressX = this.progressOffset < barWidth ? 10 + this.progressOffset : 10 + 2 * barWidth - this.progressOffset;
        g.drawImage(this.app.imageCache.getImage("/processor.png"), progressX, lineY, 20);
        // Advances 3 pixels per paint, so animation speed follows the repaint rate.
        this.progressOffset += 3;
        if (this.progressOffset >= 2 * barWidth) {
            this.progressOffset = 0;
        }
        // The wrapped tip starts 26 pixels below the bar line, with a height of the owner's row
        // count minus lineY plus 20.
        MiscUtils.drawWrappedText(g, loadingMessages[this.messageIndex], TextRenderer.titleFont, AppConfig.focusBorder, 8, lineY + 26 - topPadding, this.app.screen.getViewportCopy().width - 16, ((ImageItem2) this).owner.getRowCount() - lineY + 20, 4);
        if (this.app.screen.tick % 50 == 0) {
            this.messageIndex = Math.abs(this.app.random.nextInt()) % loadingMessages.length;
        }
    }

    /**
     * Shows the message through the controller and marks the overlay so paint draws it until the
     * next key press.
     */
    public final void showToast(String message) {
        MainController mainController = this.app;
        this.app.screen.getViewportCopy();
        mainController.showTip(message);
        this.overlayVisible = true;
    }

    private void drawSettings(Graphics g) {
        Font font = TextRenderer.titleFont;
        g.setFont(font);
        // Field box height uses the small font, while labels and values are measured with the
        // title font set just above.
        int itemHeight = this.fontHeight + 2;
        // Fields start 10 pixels past the number label's width, and fieldWidth runs to 10 pixels
        // from the right edge.
        int labelX = font.stringWidth(this.numberLabel) + 10;
        int fieldWidth = ((ImageItem2) this).owner.getColumnCount() - labelX - 10;
        int contentHeight = this.app.screen.getHeight() - 28 - 28 - 16;
        // Two field rows, five box rows and 16 pixels of gaps; with 24-pixel rows that is 184,
        // which fits a 320-high screen (248 usable) but not a 220-high one (148 usable).
        int requiredHeight = this.rowHeight * 7 + 8 + 8;
        if (requiredHeight > contentHeight) {
            this.needsScroll = true;
        }
        // Small vertical nudges for the two values, different on legacy devices.
        int qqOffset = 2;
        int pwOffset = -2;
        if (AppConfig.legacyDevice) {
            qqOffset = 1;
            pwOffset = 1;
        }
        // "0" counts as no number and is shown empty; resetSettings stores exactly that value.
        String qqValue = this.qqNumber != null && !this.qqNumber.equals("0") ? this.qqNumber : "";
        // The password always shows as six stars whatever its length; a blank or whitespace-only
        // password shows nothing.
        String pwValue = this.password != null && this.password.trim().length() > 0 ? "******" : "";

        g.setColor(AppConfig.textWhite);
        // Every y in this method is shifted up by scrollOffset rows, so rows scrolled past are
        // drawn above the top edge; the password field sits one row plus 4 pixels below the number
        // field.
        g.fillRoundRect(labelX, -this.scrollOffset * this.rowHeight + 15 + 1, fieldWidth, itemHeight, 3, 3);
        g.fillRoundRect(labelX, -this.scrollOffset * this.rowHeight + 15 + 1 + this.rowHeight + 4, fieldWidth, itemHeight, 3, 3);
        g.setColor(AppConfig.buttonColor);
        g.drawRoundRect(labelX, -this.scrollOffset * this.rowHeight + 15 + 1, fieldWidth - 1, itemHeight - 1, 3, 3);
        g.drawRoundRect(labelX, -this.scrollOffset * this.rowHeight + this.rowHeight + 15 + 1 + 4, fieldWidth - 1, itemHeight - 1, 3, 3);
        g.setColor(AppConfig.inputBackground);
        // The focused field gets a second border in the input colour and a caret just after its
        // text.
        if (this.focusIndex == 0) {
            g.drawRoundRect(labelX, -this.scrollOffset * this.rowHeight + 15 + 1, fieldWidth - 1, itemHeight - 1, 3, 3);
            g.setColor(AppConfig.focusBorder);
            // The caret shows on two of every three ticks, which makes it blink.
            if (this.app.screen.tick % 3 != 0) {
                g.drawLine(labelX + 4 + font.stringWidth(qqValue) + 2, -this.scrollOffset * this.rowHeight + 15 + 1 + (this.rowHeight - itemHeight) / 2 + 2, labelX + 4 + font.stringWidth(qqValue) + 2, -this.scrollOffset * this.rowHeight + 15 + 1 + (this.rowHeight - itemHeight) / 2 + itemHeight - 4);
            }
        }
        if (this.focusIndex == 1) {
            g.drawRoundRect(labelX, -this.scrollOffset * this.rowHeight + this.rowHeight + 4 + 15 + 1, fieldWidth - 1, itemHeight - 1, 3, 3);
            g.setColor(AppConfig.focusBorder);
            if (this.app.screen.tick % 3 != 0) {
                g.drawLine(labelX + 4 + font.stringWidth(pwValue) + 2, -this.scrollOffset * this.rowHeight + 15 + 1 + this.rowHeight + 4 + (this.rowHeight - itemHeight) / 2 + 2, labelX + 4 + font.stringWidth(pwValue) + 2, -this.scrollOffset * this.rowHeight + 15 + 1 + this.rowHeight + 4 + (this.rowHeight - itemHeight) / 2 + itemHeight - 4);
            }
        }
        g.setColor(AppConfig.focusBorder);
        TextRenderer.drawString(qqValue, labelX + 4, -this.scrollOffset * this.rowHeight + 15 + 1 + (this.rowHeight - this.fontHeight) / 2 - qqOffset, 20, g);
        TextRenderer.drawString(pwValue, labelX + 4, -this.scrollOffset * this.rowHeight + 15 + 1 + 4 + this.rowHeight + (this.rowHeight - this.fontHeight) / 2 + pwOffset, 20, g);
        TextRenderer.drawString(this.numberLabel, 10, -this.scrollOffset * this.rowHeight + 15 + 1, 20, g);
        TextRenderer.drawString(this.passwordLabel, 10, -this.scrollOffset * this.rowHeight + 15 + 1 + 4 + this.rowHeight, 20, g);

        // Boxes start 24 pixels left of the field column.
        int checkX = labelX - 10 - 4 - 10;
        // Box rows begin after the two field rows plus an 8-pixel gap, one row apart.
        int startY = 15 + 1 + 2 * this.rowHeight + 8;
        for (int i = 0; i < checkStates.length; i++) {
            int y = -this.scrollOffset * this.rowHeight + startY + i * this.rowHeight;
            // Highlight for the focused box, as wide as the label plus 18 pixels (12 for the box
            // image, 6 padding).
            if (this.focusIndex - 2 == i) {
                g.setColor(AppConfig.buttonFocus);
                g.fillRoundRect(checkX, y, font.stringWidth(menuItems[i]) + 12 + 6, this.rowHeight, 3, 3);
                g.setColor(AppConfig.inputBackground);
                g.drawRoundRect(checkX, y, font.stringWidth(menuItems[i]) + 12 + 6 - 1, this.rowHeight - 1, 3, 3);
            }
            if (this.checkStates[i]) {
                // Anchor 6 is LEFT | VCENTER, so the box image is centred on the row's middle.
                g.drawImage(this.app.imageCache.getImage("/checkboxon.png"), checkX + 2, y + this.rowHeight / 2, 6);
            } else {
                g.drawImage(this.app.imageCache.getImage("/checkboxoff.png"), checkX + 2, y + this.rowHeight / 2, 6);
            }
            g.setColor(AppConfig.focusBorder);
            TextRenderer.drawString(menuItems[i], checkX + 2 + 12 + 2, y + (this.rowHeight - this.fontHeight) / 2 - 1, 20, g);
        }
        g.setFont(TextRenderer.smallFont);
        if (this.sideMenu.open) {
            // The open menu is placed flush with the bottom of the owner's area.
            this.sideMenu.paintAt(0, ((ImageItem2) this).owner.getRowCount() - this.sideMenu.getBoundsHeight(), g);
            ((ImageItem2) this).text = this.menuHint;
            ((ImageItem2) this).subtitle = this.statusText;
        } else {
            ((ImageItem2) this).text = this.menuHint;
            ((ImageItem2) this).subtitle = this.helpText;
        }
        if (this.needsScroll) {
            // Scroll bar position comes from the focus index out of 7 items, drawn 5 pixels from
            // the right edge.
            this.app.screen.drawScrollBar(this.focusIndex, 7, this.app.screen.getViewportCopy().width - 5, 0, ((ImageItem2) this).owner.getRowCount(), g);
        }
    }

    public final void setOwner(SelectableList owner) {
        // Runs each time the screen is attached: it leaves the progress view and reloads every
        // value, so unsaved edits are dropped.
        super.setOwner(owner);
        this.loggingIn = false;
        this.qqNumber = Long.toString(MainController2.getUin());
        this.password = MainController2.getPassword();
        // Bit 4 sets box 0, bit 2 box 1, bit 8 box 2, and box 3 is checked when bit 1 is clear;
        // for example flags 6 check boxes 0, 1 and 3. onAction packs the boxes back the same way.
        int caps = MainController2.getCapabilityFlags();
        this.checkStates[0] = (caps & 4) != 0;
        this.checkStates[1] = (caps & 2) != 0;
        this.checkStates[2] = (caps & 8) != 0;
        this.checkStates[3] = (caps & 1) == 0;
        // Box 4 comes from local group 5, and the group is written back as exactly 0 or 1.
        if (MainController2.getLocalGroup(5) == 0) {
            this.checkStates[4] = false;
            MainController2.setGroupState(5, (short) 0);
        } else {
            this.checkStates[4] = true;
            MainController2.setGroupState(5, (short) 1);
        }
    }

    public final void onKeyAction(int keyCode) {
        int gameAction = this.app.screen.getGameAction(keyCode);
        // A key press that clears the overlay does nothing else.
        if (this.overlayVisible) {
            this.overlayVisible = false;
        } else if (!this.loggingIn) {
            // An open side menu takes every key.
            if (this.sideMenu.open) {
                this.sideMenu.handleKey(keyCode);
            } else if (gameAction == Canvas.UP) {
                // Up wraps 0 to 6. With 5 visible rows (offset 0, limit 4), the wrap to 6 runs the
                // loop twice, giving offset 2 and limit 6; otherwise at most one step back is
                // needed.
                this.focusIndex = (this.focusIndex - 1 + 7) % 7;
                if (this.needsScroll) {
                    while (this.focusIndex > this.scrollLimit) {
                        this.scrollOffset++;
                        this.scrollLimit++;
                    }
                    if (this.focusIndex < this.scrollOffset) {
                        this.scrollOffset--;
                        this.scrollLimit--;
                    }
                }
            } else if (gameAction == Canvas.DOWN) {
                // Down wraps 6 to 0, and the loop pulls the window back; from offset 2 and limit 6
                // it runs twice, giving offset 0 and limit 4.
                this.focusIndex = (this.focusIndex + 1) % 7;
                if (this.needsScroll) {
                    if (this.focusIndex > this.scrollLimit) {
                        this.scrollOffset++;
                        this.scrollLimit++;
                    }
                    while (this.focusIndex < this.scrollOffset) {
                        this.scrollOffset--;
                        this.scrollLimit--;
                    }
                }
            } else if (gameAction == Canvas.FIRE) {
                // Boxes 0 to 3 only take effect when the login packs them into flags, while box 4
                // is stored in group state at once.
                switch (this.focusIndex) {
                    case 0:
                    case 1:
                        this.openEditor();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        this.checkStates[this.focusIndex - 2] = !this.checkStates[this.focusIndex - 2];
                        break;
                    case 6:
                        this.checkStates[this.focusIndex - 2] = !this.checkStates[this.focusIndex - 2];
                        if (this.checkStates[this.focusIndex - 2]) {
                            MainController2.setGroupState(5, (short) 1);
                        } else {
                            MainController2.setGroupState(5, (short) 0);
                        }
                }
            } else if (keyCode == AppConfig.backKeyCode()) {
                // This key starts the login, the same as the side menu's action 4.
                this.onAction(4);
            } else if (keyCode == AppConfig.selectKeyCode()) {
                this.sideMenu.setOpen(true);
            } else if (GameCanvas.isNumericKey(keyCode)) {
                switch (this.focusIndex) {
                    case 0:
                    case 1:
                        this.openEditor();
                }
            } else if (keyCode == AppConfig.menuKeyCode()) {
                // The menu key empties the focused field; it has no effect on the boxes.
                switch (this.focusIndex) {
                    case 0:
                        this.qqNumber = "";
                        break;
                    case 1:
                        this.password = "";
                }
            }
        } else if (keyCode == AppConfig.backKeyCode()) {
            // While logging in, only this key is handled: it returns to the settings view and
            // flushes MainController2's queue.
            this.loggingIn = false;
            MainController2.flushQueue();
        }
    }

    /**
     * The number editor allows 10 characters with constraint 2 (NUMERIC), the password editor 16
     * with 65536 (PASSWORD). qqNumber must be non-null here, as setOwner makes it. MIDP's TextBox
     * throws IllegalArgumentException if the initial text is too long for these limits or breaks
     * the constraint.
     */
    private void openEditor() {
        TextBox textBox;
        if (this.focusIndex == 0) {
            textBox = new TextBox(LocaleStrings.getString(202), this.qqNumber.equals("0") ? "" : this.qqNumber, 10, 2);
        } else if (this.focusIndex != 1) {
            return;
        } else {
            textBox = new TextBox(LocaleStrings.getString(203), this.password, 16, 65536);
        }
        textBox.addCommand(this.okCommand);
        textBox.addCommand(this.cancelCommand);
        textBox.setCommandListener(this);
        // The editor is pushed over this screen; commandAction pops it again.
        this.app.screen.pushScreen(textBox, true);
    }

    public final void commandAction(Command command, Displayable screen) {
        // An empty or non-numeric number shows an alert and keeps the editor open; a password is
        // taken as typed, even empty.
        if (command.equals(this.okCommand)) {
            TextBox textBox = (TextBox) screen;
            String result = textBox.getString();
            if (result == null) {
                result = "";
            }
            if (this.focusIndex == 0) {
                try {
                    // The number is checked as a long, matching how login parses it; on failure the
                    // editor stays open.
                    Long.parseLong(result);
                } catch (NumberFormatException e) {
                    this.app.screen.showAlert(new Alert(LocaleStrings.getString(204), LocaleStrings.getString(17), null, AlertType.INFO));
                    return;
                }
                this.qqNumber = result;
            } else if (this.focusIndex == 1) {
                this.password = result;
            }
            this.app.screen.popScreen();
        } else if (command.equals(this.cancelCommand)) {
            this.app.screen.popScreen();
        }
    }

    public final void resetSettings() {
        // "0" makes drawSettings and openEditor show an empty number.
        this.qqNumber = "0";
        this.password = "";
        this.checkStates[0] = false;
        // Stored too, so that the next start (setOwner) does not offer the account again.
        MainController2.userState.setCredentials(MainController2.getCurrentUin(), this.password, this.checkStates[0]);
    }

    public final void onAction(int action) {
        switch (action) {
            case 4:
                // Packs the boxes as setOwner reads them: boxes 0, 2 and 3 checked with box 1
                // clear gives 4 | 8 = 12, and bit 1 stays clear because box 3 is checked. Box 4 is
                // not part of the flags.
                int flags = 0;
                if (this.checkStates[0]) {
                    flags |= 4;
                }
                if (this.checkStates[1]) {
                    flags |= 2;
                }
                if (this.checkStates[2]) {
                    flags |= 8;
                }
                if (!this.checkStates[3]) {
                    flags |= 1;
                }
                // The callbacks are started and the packet handler is set before the number is
                // checked, so these run even when login is then refused.
                this.app.settings.start(this.app.chatList, this.app.chatList);
                MainController2.setDataListener(this.app.chatList);
                long uin;
                try {
                    uin = Long.parseLong(this.qqNumber);
                } catch (NumberFormatException e) {
                    this.app.screen.showAlert(new Alert(LocaleStrings.getString(204), LocaleStrings.getString(17), null, AlertType.INFO));
                    return;
                }
                // -3 only changes the status text and still enters the progress view; -1 and -2
                // show an error and stay on the settings view; any other value proceeds.
                int queueResult = MainController2.queueMessage(uin, this.password, (short) flags);
                if (queueResult == -3) {
                    this.loginStatus = "\u83b7\u53d6\u914d\u7f6e\u6587\u4ef6";
                } else if (queueResult == -2 || queueResult == -1) {
                    this.app.screen.showAlert(new Alert(LocaleStrings.getString(16), LocaleStrings.getString(205), null, AlertType.ERROR));
                    return;
                }
                this.loggingIn = true;
                // Restarts the animation and resets focus and the scroll window to the top for
                // when the settings view returns.
                this.progressOffset = 0;
                this.focusIndex = 0;
                this.scrollOffset = 0;
                this.scrollLimit = this.visibleRows - 1;
                break;
            case 5:
                // Opens the URL from ChannelData through the controller.
                this.app.openUrl(ChannelData.getServerUrl());
                break;
            case 8:
                this.app.screen.popScreen();
        }
    }

    public final boolean isFocusable() {
        // True only while the progress view or the tip overlay is showing.
        if (this.loggingIn) {
            return true;
        }
        return this.overlayVisible;
    }
}
