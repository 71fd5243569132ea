/*
 * Applies the results of chat-room requests to one shared ChatRoomScreen3. checkRoom decides which
 * replies belong to the request in progress. The other callbacks then update the message box, the
 * room and member views and the public and private message tabs, and switch scenes. Every method
 * goes through the screen given at construction, so it must be set before any callback arrives.
 * Room messages and notices are dropped while no room is selected in the tab bar, because they are
 * matched against that room's record id.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

public final class ChatMessageHandler
{
    /**
     * The screen that every callback reads and changes; it is shared with the rest of the UI and
     * not created here.
     */
    public ChatRoomScreen3 screen;
    
    public ChatMessageHandler(ChatRoomScreen3 chatroomscreen)
    {
        screen = chatroomscreen;
    }

    /**
     * Returns true when a reply with this code and these two numbers belongs to the current
     * request; every code other than 19 is left to the message box's own matching.
     */
    public final boolean checkRoom(short code, int i, int j)
    {
        // The refresh (19) goes out without a hint box (sendPing), so its reply is taken when it
        // is for the user's own number; otherwise the online list of the target picker stays empty.
        if (code == 19)
        {
            return j == screen.userInfo.code;
        }
        return screen.messageBox.matches(code, i, j);
    }

    public final void onRoomJoinResult(short code, String s)
    {
        // A non-negative code means the join worked; a negative one shows s as a non-scrolling
        // error and leaves the views unchanged.
        if (code >= 0)
        {
            screen.messageBox.clearError();
            // The tab bar takes the room picked in the room list; with none picked, the method
            // returns before the welcome and the status line are shown.
            screen.tabBar.selectedItem = screen.selectedRoom.selectedItem;
            if (screen.tabBar.selectedItem == null)
            {
                return;
            }
            screen.selectedRoom.showWelcome();
            screen.notifyStatus(screen.tabBar.selectedItem.recordId, (short) 1, "正在进入聊天室房间…");
        } else
        {
            screen.messageBox.scrolling = false;
            screen.messageBox.setText(s);
        }
    }

    /**
     * Rebuilds the member tab's list from the code of each header, in array order; an empty array
     * leaves the list empty.
     */
    public final void updateOnlineIds(RecordHeader headers[])
    {
        // Holding the list's lock while it is cleared and refilled keeps readers that lock it from
        // seeing a half-built list.
        synchronized (screen.memberTab.list)
        {
            screen.memberTab.list.removeAllElements();
            for (int i = 0; i < headers.length; i++)
            {
                screen.memberTab.list.addElement(new Integer(headers[i].code));
            }

            return;
        }
    }

    /**
     * Clears any error, hides the main page, loads the rooms and makes the room view the current
     * scene.
     */
    public final void updateRoomList(ServerEntry rooms[])
    {
        screen.messageBox.clearError();
        screen.app.hideMainPage();
        screen.roomView.setRooms(rooms);
        screen.display.setScene(screen.roomView, true);
    }

    /**
     * Shows a page of rooms in normal, non-search mode and changes scene only when the room view
     * is not already current, so later pages do not repeat the transition.
     */
    public final void updateRoomMembers(short code, int i, RecordInfo rooms[])
    {
        screen.messageBox.clearError();
        screen.selectedRoom.searchMode = false;
        screen.selectedRoom.setPage(code, i, rooms);
        if (!screen.selectedRoom.equals(screen.display.scene))
        {
            screen.app.hideMainPage();
            screen.display.setScene(screen.selectedRoom, true);
        }
    }

    public final void updateRoomPictures(short code, int i, RecordInfo2 pictures[])
    {
        screen.messageBox.clearError();
        screen.memberTab.updateRoomPictures(code, i, pictures);
    }

    /**
     * Schedules a one-shot rejoin i seconds ahead; for example i = 5 gives a 5000 ms delay.
     */
    public final void scheduleRoomRefresh(int i)
    {
        screen.display.scheduleTask(new TimerTask()
        {

            public final ChatMessageHandler handler;

            public final void run()
            {
                RecordInfo roominfo = handler.screen.tabBar.selectedItem;
                // Rejoins the selected room, or id 0 when none is selected, and then cancels the
                // task so it runs once.
                handler.screen.joinRoomById(roominfo == null ? 0 : roominfo.recordId);
                cancel();
            }

            {
                // The instance initializer captures the outer handler, because the anonymous task
                // reaches the screen only through it.
                handler = ChatMessageHandler.this;
            }
        }, i * 1000, false);
    }

    public final void showMessage(String s)
    {
        screen.messageBox.show(s, false, null);
    }

    /**
     * The server address must be stored before resetSession, so that the reset session uses the
     * new address.
     */
    public final void renameRoom(String s)
    {
        screen.codec.clearRoomView();
        screen.codec.serverAddress = s;
        screen.resetSession();
    }

    public final void clearRoomView()
    {
        screen.messageBox.clearError();
        screen.selectedRoom.enterRoom();
    }

    public final void showPicture(int i, Image image)
    {
        screen.messageBox.clearError();
        screen.setUserId(i);
        screen.setAvatar(image);
    }

    public final void closeWindow()
    {
        screen.connect();
    }

    /**
     * An empty result keeps the current view and shows a fixed not-found text. Otherwise it
     * behaves like updateRoomMembers with search mode switched on.
     */
    public final void showRoomSearchResult(short code, int i, RecordInfo rooms[])
    {
        if (rooms.length == 0)
        {
            screen.messageBox.scrolling = false;
            screen.messageBox.setText("对不起，找不到您查找的房间，请重新输入");
            return;
        }
        screen.messageBox.clearError();
        screen.selectedRoom.searchMode = true;
        screen.selectedRoom.setPage(code, i, rooms);
        if (!screen.selectedRoom.equals(screen.display.scene))
        {
            screen.app.hideMainPage();
            screen.display.setScene(screen.selectedRoom, true);
        }
    }

    public final void dispatchRoomMessages(byte mode, RoomInfo messages[])
    {
        if (screen.tabBar.selectedItem == null)
        {
            return;
        }
        for (int i = 0; i < messages.length; i++)
        {
            // The && binds tighter than ||. A message is skipped when it is for another room, or
            // when mode is not 2 and its flags value equals the user's code.
            if (messages[i].version != screen.tabBar.selectedItem.recordId || mode != 2 && messages[i].flags == screen.userInfo.code)
            {
                continue;
            }
            screen.publicTab.addMessage(messages[i]);
            // Kinds 3 and 4, and messages whose level equals the user's code, are also copied to
            // the private tab.
            if (messages[i].kind == 3 || messages[i].kind == 4 || messages[i].level == screen.userInfo.code)
            {
                screen.privateTab.addMessage(messages[i]);
            }
        }

    }

    public final void showRoomNotice(short code, String s)
    {
        if (screen.tabBar.selectedItem == null)
        {
            return;
        }
        // Only negative codes produce a notice, which gets the same prefix and is added to both
        // tabs.
        if (code < 0)
        {
            screen.publicTab.addSystemMessage((new StringBuffer()).append("[室内消息] ").append(s).toString());
            screen.privateTab.addSystemMessage((new StringBuffer()).append("[室内消息] ").append(s).toString());
        }
    }

    public final void showRoomNoticeForRoom(int i, short code, String s)
    {
        if (screen.tabBar.selectedItem == null)
        {
            return;
        }
        // Unlike showRoomNotice, this one also drops notices addressed to any room other than the
        // selected one.
        if (i != screen.tabBar.selectedItem.recordId)
        {
            return;
        }
        if (code < 0)
        {
            screen.publicTab.addSystemMessage((new StringBuffer()).append("[室内消息] ").append(s).toString());
            screen.privateTab.addSystemMessage((new StringBuffer()).append("[室内消息] ").append(s).toString());
        }
    }

    public final void showError(String s)
    {
        screen.messageBox.scrolling = false;
        screen.messageBox.setText(s);
    }

    public final void clearError()
    {
        screen.messageBox.clearError();
        screen.selectedRoom.enterRoom();
    }

    /**
     * Clears the old error, passes the new image to setAvatar and then shows a fixed retry text.
     */
    public final void showCaptchaError(Image image)
    {
        screen.messageBox.clearError();
        screen.setAvatar(image);
        screen.messageBox.show("验证码不正确，请重新输入", false, null);
    }
}
