package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

public final class ChatMessageHandler
{
    public ChatRoomScreen3 screen;
    
    public ChatMessageHandler(ChatRoomScreen3 chatroomscreen)
    {
        screen = chatroomscreen;
    }

    public final boolean checkRoom(short code, int i, int j)
    {
        return screen.messageBox.checkRoom(code, i, j);
    }

    /**
     * A negative code shows the error. Otherwise the selected room becomes current, and nothing
     * else happens if that room is null.
     */
    public final void onRoomJoinResult(short code, String s)
    {
        if (code >= 0)
        {
            screen.messageBox.clearError();
            screen.roomSession.currentRoom = screen.selectedRoom.loginItem;
            if (screen.roomSession.currentRoom == null)
            {
                return;
            }
            screen.selectedRoom.showChatRooms();
            screen.showMessage(screen.roomSession.currentRoom.roomId, (short) 1, "正在进入聊天室房间…");
        } else
        {
            screen.messageBox.idle = false;
            screen.messageBox.showError(s);
        }
    }

    /**
     * The list is rebuilt while holding its own lock, so readers that synchronise on it never see
     * a half-filled list.
     */
    public final void updateOnlineIds(RecordHeader headers[])
    {
        synchronized (screen.memberTab.list)
        {
            screen.memberTab.list.removeAllElements();
            for (int i = 0; i < headers.length; i++)
            {
                screen.memberTab.list.addElement(new Integer(headers[i].id));
            }

            return;
        }
    }

    public final void updateRoomList(RoomInfo rooms[])
    {
        screen.messageBox.clearError();
        screen.roomView.clearRoomView();
        screen.userInfo.updateRoomList(rooms);
        screen.container.showRoomList(screen.userInfo, true);
        screen.roomJoined = true;
    }

    public final void updateRoomMembers(short code, int i, RecordInfo rooms[])
    {
        screen.messageBox.clearError();
        screen.selectedRoom.nameEdited = false;
        screen.selectedRoom.updateRoomMembers(code, i, rooms);
        if (!screen.container.roomView.equals(screen.selectedRoom))
        {
            screen.roomView.clearRoomView();
            screen.container.showRoomList(screen.selectedRoom, true);
        }
    }

    public final void updateRoomPictures(short code, int i, RecordInfo2 pictures[])
    {
        screen.messageBox.clearError();
        screen.memberTab.updateRoomPictures(code, i, pictures);
    }

    /**
     * One-shot: it rejoins the current room after i seconds, or room 0 when no room is current,
     * then cancels itself.
     */
    public final void scheduleRoomRefresh(int i)
    {
        screen.container.schedule(new TimerTask()
        {

            public final ChatMessageHandler handler;

            public final void run()
            {
                RecordInfo roominfo = handler.screen.roomSession.currentRoom;
                handler.screen.joinRoomById(roominfo == null ? 0 : roominfo.roomId);
                cancel();
            }

            {
                handler = ChatMessageHandler.this;
            }
        }, i * 1000, false);
    }

    public final void joinRoom(String s)
    {
        screen.messageBox.showMessage(s, false, null);
    }

    public final void renameRoom(String s)
    {
        screen.titleView.clearError();
        screen.titleView.title = s;
        screen.resetSession();
    }

    public final void clearRoomView()
    {
        screen.messageBox.clearError();
        screen.selectedRoom.clearRoomView();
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
     * An empty result shows a not-found message and leaves the current view unchanged.
     */
    public final void showSearchResult(short code, int i, RecordInfo rooms[])
    {
        if (rooms.length == 0)
        {
            screen.messageBox.idle = false;
            screen.messageBox.showError("对不起，找不到您查找的房间，请重新输入");
            return;
        }
        screen.messageBox.clearError();
        screen.selectedRoom.nameEdited = true;
        screen.selectedRoom.updateRoomMembers(code, i, rooms);
        if (!screen.container.roomView.equals(screen.selectedRoom))
        {
            screen.roomView.clearRoomView();
            screen.container.showRoomList(screen.selectedRoom, true);
        }
    }

    /**
     * Skips messages for other rooms. Unless mode is 2, it also skips the user's own messages.
     * Kinds 3 and 4, and messages aimed at the current user, also go to the private tab.
     */
    public final void dispatchRoomMessages(byte mode, RoomMessage messages[])
    {
        if (screen.roomSession.currentRoom == null)
        {
            return;
        }
        for (int i = 0; i < messages.length; i++)
        {
            if (messages[i].roomId != screen.roomSession.currentRoom.roomId || mode != 2 && messages[i].senderId == screen.currentUser.id)
            {
                continue;
            }
            screen.publicTab.onMemberUpdate(messages[i]);
            if (messages[i].kind == 3 || messages[i].kind == 4 || messages[i].targetId == screen.currentUser.id)
            {
                screen.privateTab.onMemberUpdate(messages[i]);
            }
        }

    }

    /**
     * Only negative codes are shown, on both tabs.
     */
    public final void showRoomNotice(short code, String s)
    {
        if (screen.roomSession.currentRoom == null)
        {
            return;
        }
        if (code < 0)
        {
            screen.publicTab.showMessage((new StringBuffer()).append("[室内消息] ").append(s).toString());
            screen.privateTab.showMessage((new StringBuffer()).append("[室内消息] ").append(s).toString());
        }
    }

    public final void showRoomNoticeForRoom(int i, short code, String s)
    {
        if (screen.roomSession.currentRoom == null)
        {
            return;
        }
        if (i != screen.roomSession.currentRoom.roomId)
        {
            return;
        }
        if (code < 0)
        {
            screen.publicTab.showMessage((new StringBuffer()).append("[室内消息] ").append(s).toString());
            screen.privateTab.showMessage((new StringBuffer()).append("[室内消息] ").append(s).toString());
        }
    }

    public final void showError(String s)
    {
        screen.messageBox.idle = false;
        screen.messageBox.showError(s);
    }

    public final void clearError()
    {
        screen.messageBox.clearError();
        screen.selectedRoom.clearRoomView();
    }

    public final void showCaptchaError(Image image)
    {
        screen.messageBox.clearError();
        screen.setAvatar(image);
        screen.messageBox.showMessage("验证码不正确，请重新输入", false, null);
    }
}
