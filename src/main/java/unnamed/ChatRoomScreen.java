/*
 * Shows one page of chat rooms as a list, with an icon per row, a marquee on a focused label too
 * wide to fit, a paging hint and a popup menu. setPage loads a page of entries. paint draws the
 * visible window and records the focused entry in selectedItem, which onAction and enterRoom read
 * when joining. Keys go to an open menu first; otherwise they page with 1 and 4, move the cursor,
 * or leave. Room search uses an LCDUI Form whose commands come back to commandAction, which asks
 * the host for page 1 of results.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class ChatRoomScreen extends Widget implements PhraseActionListener, CommandListener {
    public Command backCommand = new Command("返回", Command.BACK, 2);
    public Command findCommand = new Command("查找", Command.OK, 1);

    public ChatRoomScreen3 host;
    public ServerEntry room;

    public boolean searchMode = false;
    /**
     * Set by paint to the entry under the cursor, or null when the cursor row is not drawn;
     * joining uses this, not items[cursor].
     */
    public RecordInfo selectedItem;

    private String lastKeyword = "";
    private RecordInfo[] items;
    private short page = 0;
    private int pageTotal = 0;
    private PopupMenu menu;
    private Font font = TextRenderer.titleFont;
    private int lineHeight = font.getHeight();
    private int itemHeight = MainController.titleBarHeight;

    public int visibleCount = 0;
    public int firstIndex = 0;
    public int cursor = 0;
    public int listWidth;
    public int leftMargin = 0;
    public int gap = 2;
    private String lastText = "";
    private int textWidth = 0;
    private int scrollOffset = 0;

    public ChatRoomScreen(ChatRoomScreen3 host) {
        super(host.display);

        visible = true;
        this.host = host;
        menu = new PopupMenu(host.display);
        // Vertical space left for rows after the 28-pixel title, the 20-pixel hint line and the
        // 24-pixel status bar. visibleCount is how many whole rows fit, and leftMargin centers
        // them vertically. With a height of 220 and rows of 20 this gives 148, 7 rows and a margin
        // of (148-140)/2 = 4.
        listWidth = (bounds.height - 24 - 20 - 28);
        visibleCount = listWidth / itemHeight;
        leftMargin = (listWidth - (itemHeight * visibleCount)) / 2;
    }

    @Override
    public synchronized final void paint(Graphics graphics) {
        RecordInfo selectedItem = null;

        // The list is redrawn only when no menu is open or the menu is dirty; otherwise the menu
        // is painted over the previous frame. markClean at the end clears that flag.
        if (!menu.open || menu.dirty) {
            graphics.setColor(AppConfig.listBackground);
            graphics.fillRect(0, 0, bounds.width, bounds.height);
            host.drawTitleBar(room.host, graphics);

            int length = (items == null) ? 0 : items.length;

            // Only indices firstIndex to firstIndex+visibleCount-1 are drawn; count is the
            // on-screen row slot.
            for (int index = 0; index < length; index++) {
                if (index < firstIndex)
                    continue;

                int count = index - firstIndex;

                if (count >= visibleCount)
                    break;

                String labelText = items[index].label + "(" + items[index].total + ")";
                // Text starts after the doubled gap and the 16-pixel icon column. The width leaves
                // room for the 5-pixel scroll bar at the right edge.
                int areaLeft = gap * 2 + 16 + 2;
                int areaWidth = (bounds.width - areaLeft - gap - 5);
                int height = itemHeight;
                int areaTop = 28 + leftMargin + count * itemHeight;
                int textY = areaTop + (height - lineHeight) / 2;

                graphics.setFont(TextRenderer.titleFont);

                if (index == cursor) {
                    selectedItem = items[index];
                    int areaWidth2 = areaWidth + 16 + gap * 2;
                    graphics.setColor(AppConfig.buttonFocus);
                    graphics.fillRoundRect(gap, areaTop, areaWidth2, height, 3, 3);
                    graphics.setColor(AppConfig.buttonColor);
                    graphics.drawRoundRect(gap, areaTop, areaWidth2 - 1, height - 1, 3, 3);
                    graphics.setClip(areaLeft, areaTop, areaWidth, height);
                    graphics.setColor(AppConfig.focusBorder);

                    // A new focused label resets the marquee and caches its pixel width, so the
                    // width is measured once per label change rather than every frame.
                    if (!labelText.equals(lastText)) {
                        lastText = labelText;
                        textWidth = font.stringWidth(lastText);
                        scrollOffset = 0;
                    }

                    if (textWidth <= areaWidth) {
                        TextRenderer.drawString(labelText, areaLeft, textY, 20, graphics);
                    } else {
                        // marquee: draw the label twice so it wraps around while scrolling
                        int offset = -(-scrollOffset % (textWidth + 50));
                        TextRenderer.drawString(lastText, offset, textY, 20, graphics);
                        TextRenderer.drawString(lastText, offset + textWidth + 50, textY, 20, graphics);

                        // Resets before the next subtraction could pass Integer.MIN_VALUE and wrap
                        // to a large positive value.
                        if (scrollOffset < -2147483548)
                            scrollOffset = 0;
                        scrollOffset -= 3;
                    }
                } else {
                    graphics.setClip(areaLeft, areaTop, areaWidth, height);
                    graphics.setColor(AppConfig.focusBorder);
                    TextRenderer.drawString(labelText, areaLeft, textY, 20, graphics);
                }

                // Restores the full clip so the icon and the scroll bar are not cut to the text
                // area.
                graphics.setClip(0, 0, bounds.width, bounds.height);

                // Anchor 3 is HCENTER|VCENTER, centering the icon on its column and row; anchor 20
                // in the text calls is TOP|LEFT.
                graphics.drawImage(
                        host.resources.getImage("/chatroom.png"),
                        gap * 2 + 8,
                        areaTop + height / 2 - 1,
                        3);
            }

            // Written only after the loop, so a cursor outside the drawn window leaves
            // selectedItem null.
            this.selectedItem = selectedItem;
            GameCanvas.drawScrollBarImpl(
                    cursor,
                    length,
                    visibleCount,
                    bounds.width - 5,
                    28,
                    listWidth,
                    graphics);

            String hint = "1键上一组，4键下一组" + "(" + page + "/" + pageTotal + ")";
            host.drawScrollingText(hint, bounds.height - 24 - 20, graphics);
            menu.markClean();
        }

        String leftText = "菜单";
        String rightText = "返回";

        if (menu.open) {
            // Places the menu directly above the 24-pixel status bar, offset by the menu's own
            // height.
            menu.paintAt(0, bounds.height - 24 - menu.getBoundsHeight(), graphics);
        }

        host.app.drawStatusBar(true, leftText, rightText, graphics);
    }

    /**
     * Rebuilt each time the menu opens, so the entries follow the current room and guest state.
     * Ids 0 and 6 call back into onAction here; the rest go to the host.
     */
    private void buildMenu() {
        menu.clear();

        menu.addEntry(new MenuItem("进入", 0, this, 0));
        menu.addEntry(new MenuItem("返回QQ聊天", 1, host, 0));

        // Room search is offered only when the room's port value is 3.
        if (room != null && room.port == 3)
            menu.addEntry(new MenuItem("查找房间", 6, this, 0));
        if (!host.isGuest())
            menu.addEntry(new MenuItem("聊天室昵称", 2, host, 0));

        menu.addEntry(new MenuItem("帮助", 4, host, 0));
        menu.addEntry(new MenuItem("退出聊天室", 5, host, 0));
    }

    public final void onAction(int action) {
        switch (action) {
            case 0:
                // Until the host has joined, the enter action goes to the lobby instead of a room.
                if (!host.roomJoined) {
                    host.enterLobby();
                    return;
                }
                RecordInfo selected = selectedItem;
                if (selected != null)
                    host.joinRoomById(selected.recordId);
                break;
            case 6:
                Form form = new Form("查找房间");
                // Accepts at most 8 characters with constraint 0 (any input); the entry returns
                // through commandAction.
                form.append(new TextField("要查找的房间名（城市名）或区号", "", 8, 0));
                form.addCommand(findCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                canvas.pushScreen(form, true);
                break;
        }
    }

    @Override
    public final void onKeyAction(int keyCode) {
        // An open menu takes every key, so navigation and paging wait until it closes.
        if (menu.open) {
            menu.handleKey(keyCode);
            return;
        }

        int action = host.display.getGameAction(keyCode);

        if (keyCode == AppConfig.selectKeyCode()) {
            buildMenu();
            menu.setOpen(true);
            return;
        }

        if (keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode()) {
            host.app.hideMainPage();
            host.display.setScene(host.roomView, true);
            return;
        }

        // 53 is the '5' number key.
        if (keyCode == 53) {
            host.app.dispatchCurrentItem();
            return;
        }

        // 49 and 52 are the '1' and '4' keys, which move to the previous and next page. Search
        // results page through sendChat with the last keyword, and plain listings page through
        // enterRoom. Nothing happens at page 1 or at the last page.
        if (keyCode == 49) {
            if (page > 1)
                if (!searchMode)
                    host.enterRoom(room, (short) (page - 1), "正在获取上一组…");
                else
                    host.sendChat(room.port, lastKeyword, (short) (page - 1), "正在获取上一组…");
        } else if (keyCode == 52) {
            if (page < pageTotal)
                if (!searchMode)
                    host.enterRoom(room, (short) (page + 1), "正在获取下一组…");
                else
                    host.sendChat(room.port, lastKeyword, (short) (page + 1), "正在获取下一组…");
        } else {
            switch (action) {
                case Canvas.UP:
                    // Moving above the window scrolls it up one row, and moving below scrolls it
                    // down one row, keeping the cursor inside the visible rows.
                    if (cursor > 0) {
                        cursor--;
                        if (cursor < firstIndex)
                            firstIndex--;
                    }
                    break;
                case Canvas.DOWN:
                    int length = items == null ? 0 : items.length;
                    if (cursor < length - 1) {
                        cursor++;
                        if (cursor > firstIndex + visibleCount - 1)
                            firstIndex++;
                    }
                    break;
                case Canvas.FIRE:
                    onAction(0);
                    break;
            }
        }
    }

    /**
     * Returns the cursor and the window to the top for every new page. pageTotal rounds up: 25
     * entries give 2 + 1 = 3 pages, 20 give 2, and 0 give 0.
     */
    public synchronized final void setPage(short page, int total, RecordInfo data[]) {
        cursor = 0;
        firstIndex = 0;

        this.page = page;
        // ten rooms per page
        pageTotal = total / 10 + (total % 10 == 0 ? 0 : 1);
        items = data;
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // Back pops the search form without searching.
        if (command.equals(backCommand)) {
            canvas.popScreen();
        } else if (command.equals(findCommand)) {
            Form form = (Form) displayable;
            String keyword = ((TextField) form.get(0)).getString();

            // A null, empty or blank keyword shows an error alert and leaves the form open.
            if (keyword == null || keyword.trim().length() == 0) {
                canvas.showAlert(new Alert("参数错误", "输入的参数不能为空！", null, AlertType.ERROR));
                return;
            }

            canvas.popScreen();
            // Kept so that paging with 1 and 4 repeats the same search.
            lastKeyword = keyword;
            host.sendChat(room.port, keyword, (short) 1, "正在获取聊天室房间…");
        }
    }

    /**
     * Marks the host as joined and sends action 0 before joining, so later enter actions no longer
     * divert to the lobby.
     */
    public final void enterRoom() {
        host.roomJoined = true;
        host.sendAction(0);

        RecordInfo selected = selectedItem;
        if (selected != null)
            host.joinRoomById(selected.recordId);
    }

    /**
     * Switches to the tab bar on its first tab and pings, then posts one welcome line to both the
     * public and private tabs. The line names the room from the selected tab. It then gives either
     * the guest's temporary id with a no-public-speech notice, or the member's number and
     * chat-room nickname.
     */
    public final void showWelcome() {
        host.app.hideMainPage();
        host.display.setScene(host.tabBar, true);
        host.tabBar.select(0);
        host.sendPing();

        StringBuffer buffer = new StringBuffer();

        buffer.append("[室内广播] 欢迎您进入 “").append(host.tabBar.selectedItem.label).append("”");

        if (host.isGuest())
            buffer.append("，您的身份是游客，临时ID：").append(host.userInfo.code).append("，不能公开发言。");
        else
            buffer.append("，您的QQ号码是：").append(host.userInfo.code).append("，聊天室昵称是：")
                    .append(host.userInfo.title);

        host.publicTab.addSystemMessage(buffer.toString());
        host.privateTab.addSystemMessage(buffer.toString());
    }

    @Override
    public final void onActivate() {
        // Registers this screen as the host's pending screen each time it activates.
        host.pendingScreen = this;
    }
}
