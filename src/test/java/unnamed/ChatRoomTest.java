package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/**
 * Job 20, as a guest from the home grid: the lobby, the room list by page, the search by area
 * code, the verify code (a wrong one refused), private words with a colour and an emoticon to
 * one speaker (and no one else), the target picker's online list, leaving the room and the chat
 * room. Bob (IM login's token) and a second guest are in the room.
 */
class ChatRoomTest {
    static MainController app;
    static ChatRoomScreen3 room;

    @Test
    void guestFromHomeGrid() throws Exception {
        app = RoomSteps.app = ImSteps.start();
        final server.Servers servers = ImSteps.servers;
        PeerClient bobIm = ImSteps.peer(10002, "pass2");
        RoomPeer bob = RoomPeer.enter(servers.attributes().get("Room-Server"), bobIm, 502, "Bob");
        // A second guest in the room, used at the end to show that private words reach Bob and no
        // one else.
        RoomPeer watcher = RoomPeer.guest(servers, 502);
        room = (ChatRoomScreen3) app.pluginBridge;

        // home grid: up to the chat room, the login choice; down to "guest", FIRE: the lobby
        Emulator.key(-1);
        Emulator.key(-5);
        assertSame(room.loginItem, app.chatList.getSelectedItem());
        // Down moves from the IM login to the guest login.
        Emulator.key(-2);
        Emulator.key(-5);
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.roomView; } });
        ServerEntry[] lobby = (ServerEntry[]) ImSteps.field(room.roomView, "rooms");
        // The stub server lists three lobby entries; the third is the local one.
        assertEquals(3, lobby.length);
        assertEquals("Local", lobby[2].host);

        // the third entry: its rooms by page, ten a page (keys 4 and 1)
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.selectedRoom; } });
        // Ten rooms on the first of two pages.
        assertEquals(10, ((RecordInfo[]) ImSteps.field(room.selectedRoom, "items")).length);
        assertEquals(2, ImSteps.field(room.selectedRoom, "pageTotal"));
        // Key 4 pages forward; page is a Short read by reflection.
        Emulator.key('4');
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Short) ImSteps.field(room.selectedRoom, "page")).shortValue() == 2;
            }
        });
        // Lets the screen select the first room of the new page before its label is read.
        Emulator.settle();
        assertEquals("Suzhou", room.selectedRoom.selectedItem.label);
        // Key 4 on the last page leaves the page at 2, so paging stops at pageTotal.
        Emulator.key('4');
        assertEquals((short) 2, ImSteps.field(room.selectedRoom, "page"));

        // search: a name nothing has is told, an area code finds its room
        RoomSteps.menu(room.selectedRoom, "查找房间");
        ((TextField) ((Form) Emulator.current()).get(0)).setString("zzz");
        Emulator.command("查找");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ImSteps.field(room.messageBox, "lines") != null && app.screen.scene == room.messageBox
                        && !room.messageBox.scrolling;
            }
        });
        Emulator.key(-7);
        RoomSteps.menu(room.selectedRoom, "查找房间");
        ((TextField) ((Form) Emulator.current()).get(0)).setString("021");
        Emulator.command("查找");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return room.selectedRoom.searchMode && app.screen.scene == room.selectedRoom;
            }
        });
        Emulator.settle();
        assertEquals("Shanghai", room.selectedRoom.selectedItem.label);

        // FIRE: the server asks a verify code; a wrong one is refused, the right one lets in
        Emulator.key(-5);
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.avatarView; } });
        Emulator.screenshot("chatroom-verify-code");
        int id = room.userInfo.code;
        // A guest's code here is at least 900001, outside the IM numbers used by the peers.
        assertTrue(id >= 900001);
        // "0000" is refused; the server's real code for this id comes from
        // servers.room.verifyCode.
        RoomSteps.keys("0000");
        Emulator.key(-5);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.screen.scene == room.messageBox && !room.messageBox.scrolling;
            }
        });
        assertFalse(room.roomJoined);
        // Back after the refusal returns to the verify screen for another try.
        Emulator.key(-7);
        assertSame(room.avatarView, app.screen.scene);
        RoomSteps.keys(servers.room.verifyCode(id));
        Emulator.key(-5);
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.tabBar; } });
        RoomSteps.waitText(room.publicTab, "临时ID：" + id);
        bob.await(13, "进入房间");

        // Bob's public words arrive; the target picker lists who is online
        bob.say(502, 0, 1, 0, "hello from Bob");
        RoomSteps.waitText(room.publicTab, "Bob: hello from Bob");
        // Waits until Bob is in the member list, so the target picker below can offer him.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return room.memberTab.list.contains(Integer.valueOf(10002));
            }
        });

        // the member tab lists the room (page of 15); the toolbar's target picker offers Bob
        Emulator.key(-4);
        Emulator.key(-4);
        assertSame(room.memberTab, room.tabBar.getSelectedItem());
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object members = ImSteps.field(room.memberTab, "members");
                // Three members: Bob, the watcher and this guest.
                return members != null && ((RecordInfo2[]) members).length == 3;
            }
        });
        Emulator.screenshot("chatroom-members");
        // Two presses of -3 return to the public tab before the back key opens the toolbar.
        Emulator.key(-3);
        Emulator.key(-3);
        Emulator.key(-7);
        // Toolbar entry 0 opens the target picker.
        while (ChatRoomScreen2.toolbarIndex != 0) {
            Emulator.key(-3);
        }
        Emulator.key(-5);
        assertSame(room.memberTab.screen, app.screen.scene);
        // One down selects Bob's row in the picker.
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals(10002, ChatRoomScreen2.targetId);
        assertEquals("Bob", ChatRoomScreen2.targetName);
        Emulator.key(-7);

        // private words to Bob: his line, menu, then a colour and an emoticon from the toolbar
        Emulator.key(-1);
        RoomSteps.menu(room.publicTab, "和发言人私聊");
        assertEquals(10002, ChatRoomScreen2.targetId);
        assertTrue(ChatRoomScreen2.composing);
        while (ChatRoomScreen2.toolbarIndex != 3) {
            Emulator.key(-4);
        }
        Emulator.key(-5);
        assertSame(room.publicTab.colorPicker, app.screen.scene);
        // Four moves select colour 4, which travels in said.mode.
        for (int i = 0; i < 4; i++) {
            Emulator.key(-4);
        }
        Emulator.key(-5);
        assertEquals(4, ChatRoomScreen2.colorIndex);
        while (ChatRoomScreen2.toolbarIndex != 2) {
            Emulator.key(-3);
        }
        Emulator.key(-5);
        assertSame(room.publicTab.emojiPicker, app.screen.scene);
        // FIRE takes the first emoticon, "/jy", into the input and returns to the text field at
        // entry 5.
        Emulator.key(-5);
        assertEquals("/jy", ChatRoomScreen2.inputText);
        assertEquals(5, ChatRoomScreen2.toolbarIndex);
        Emulator.key('1');
        TextBox box = (TextBox) Emulator.current();
        // Prefixes rather than replaces, so the emoticon code stays at the end of the text.
        box.setString("hi Bob " + box.getString());
        Emulator.command("发送");
        bob.await(11, "hi Bob /jy");
        RoomInfo said = bob.heard("hi Bob /jy");
        // Private words: flags is the sender's id, level the target, kind 2, mode the colour.
        assertEquals(id, said.flags);
        assertEquals(10002, said.level);
        assertEquals(2, said.kind);
        assertEquals(4, said.mode);
        RoomSteps.waitText(room.privateTab, "我: hi Bob /jy");
        Emulator.screenshot("chatroom-private");
        // Gives a leaked line time to reach the watcher before checking that none came.
        Thread.sleep(500);
        assertNull(watcher.find(11, "hi Bob"));

        // leave the room: back to its list, the room is told; leave the chat room: home grid
        Emulator.key(-7);
        RoomSteps.menu(room.publicTab, "退出房间");
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.selectedRoom; } });
        bob.await(13, "离开房间");
        RoomSteps.menu(room.selectedRoom, "退出聊天室");
        // Leaving the chat room closes its connection and returns to the home grid.
        assertFalse(room.connected);
        assertSame(app.mainPage, app.screen.scene);

        // in again from the grid: a new connection to the same server, the lobby
        Emulator.key(-5);
        Emulator.key(-5);
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.roomView; } });
    }
}
