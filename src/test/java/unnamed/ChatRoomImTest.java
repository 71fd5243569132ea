package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/**
 * Job 20 with the IM login, from the chat-room tab: the token lets Alice in without a verify
 * code; public words reach the room; nickname; copy and paste; the room's common phrases kept in
 * the record store; block and unblock a speaker; back to the IM chat and key 5 to the pending IM
 * message.
 */
class ChatRoomImTest {
    /**
     * Static fields so the anonymous Callables below can read them once the test has set them.
     */
    static MainController app;
    static ChatRoomScreen3 room;

    @Test
    void imLoginFromTheTab() throws Exception {
        // RoomSteps.app must be set before any RoomSteps helper runs; both names refer to the one
        // running controller.
        app = RoomSteps.app = ImSteps.start();
        PeerClient bobIm = ImSteps.peer(10002, "pass2");
        // Bob and Frank are in room 501 before Alice logs in, so her entry and her words reach
        // them.
        RoomPeer bob = RoomPeer.enter(ImSteps.servers.attributes().get("Room-Server"), bobIm, 501, "Bob");
        RoomPeer frank = RoomPeer.enter(ImSteps.servers.attributes().get("Room-Server"), ImSteps.peer(10006, "pass6"), 501, "Frank");
        room = (ChatRoomScreen3) app.pluginBridge;
        ImSteps.loginFromHome("10001", "pass1");

        // the chat-room tab, "用QQ登录聊天室", FIRE: the lobby; City, Beijing: in, no verify code
        for (int i = 0; i < 8 && app.chatList.getSelectedItem() != room.loginItem; i++) {
            Emulator.key(-3);
        }
        assertSame(room.loginItem, app.chatList.getSelectedItem());
        Emulator.key(-5);
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.roomView; } });
        Emulator.key(-5);
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.selectedRoom; } });
        assertEquals("Beijing", room.selectedRoom.selectedItem.label);
        Emulator.key(-5);
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.tabBar; } });
        assertEquals(10001, room.userInfo.code);
        RoomSteps.waitText(room.publicTab, "您的QQ号码是：10001");

        // public words: back key to speak, the text field, its editor
        Emulator.key(-7);
        assertTrue(ChatRoomScreen2.composing);
        // Steps to toolbar entry 5, the text field, where key 1 opens the editor.
        while (ChatRoomScreen2.toolbarIndex != 5) {
            Emulator.key(-2);
        }
        Emulator.key('1');
        ((TextBox) Emulator.current()).setString("hello all");
        Emulator.command("发送");
        // Waits until Bob has the words; the checks below read the packet he heard.
        bob.await(11, "hello all");
        RoomInfo said = bob.heard("hello all");
        // For public words flags is the speaker's number, level is 0 and kind is 1; private words
        // in ChatRoomTest carry the target in level and kind 2.
        assertEquals(10001, said.flags);
        assertEquals(0, said.level);
        assertEquals(1, said.kind);

        // nickname: the room is told, later words carry it
        Emulator.key(-7);
        RoomSteps.menu(room.publicTab, "聊天室昵称");
        ((TextField) ((Form) Emulator.current()).get(0)).setString("Ally");
        Emulator.command("保存");
        bob.await(13, "Ally");

        // the room's common phrases: add one (kept in the record store), then pick it and say it
        RoomSteps.menu(room.publicTab, "聊天室常用语");
        assertSame(room.publicTab.phrasePicker, app.screen.scene);
        RoomSteps.menu(room.publicTab.phrasePicker, "添 加");
        ((TextBox) Emulator.current()).setString("See you in Beijing");
        Emulator.command("添加");
        // A new CommonPhraseScreen is built so the check uses the list it loads itself; the added
        // phrase must be the last one.
        assertEquals("See you in Beijing", new CommonPhraseScreen(room).phrases.lastElement());
        // Two back presses leave the picker and return to the toolbar, still on entry 5.
        Emulator.key(-7);
        Emulator.key(-7);
        assertEquals(5, ChatRoomScreen2.toolbarIndex);
        Emulator.key(-5);
        assertSame(room.publicTab.phrasePicker, app.screen.scene);
        // Eight downs put the cursor on the phrase just added, so this count depends on how many
        // phrases are listed before it.
        for (int i = 0; i < 8; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        assertEquals("See you in Beijing", ChatRoomScreen2.inputText);
        // The second FIRE sends the picked phrase; Bob hears it under the nickname set above.
        Emulator.key(-5);
        bob.await(11, "See you in Beijing");
        assertEquals("Ally", bob.heard("See you in Beijing").name);
        Emulator.screenshot("chatroom-im");

        // copy Bob's line, paste it into the text field
        bob.say(501, 0, 1, 0, "hi Alice");
        RoomSteps.waitText(room.publicTab, "Bob: hi Alice");
        Emulator.key(-7);
        RoomSteps.select(room.publicTab, "Bob");
        RoomSteps.menu(room.publicTab, "复制");
        assertEquals("hi Alice", ChatRoomScreen2.pasteBuffer);
        Emulator.key(-7);
        Emulator.key(-7);
        assertEquals(5, ChatRoomScreen2.toolbarIndex);
        RoomSteps.menu(room.publicTab, "粘贴");
        assertEquals("hi Alice", ChatRoomScreen2.inputText);
        RoomSteps.menu(room.publicTab, "退出发言");

        // block Bob: his words no longer come; unblock: they come again
        RoomSteps.select(room.publicTab, "Bob");
        RoomSteps.menu(room.publicTab, "屏蔽发言人");
        assertTrue(room.memberTab.isBlocked(10002));
        bob.say(501, 0, 1, 0, "can you hear me");
        // An absence cannot be waited for, so a fixed second is allowed for the line to arrive had
        // it not been blocked.
        Thread.sleep(1000);
        assertFalse(RoomSteps.texts(room.publicTab).contains("can you hear me"));
        RoomSteps.menu(room.publicTab, "解除屏蔽");
        bob.say(501, 0, 1, 0, "and now");
        RoomSteps.waitText(room.publicTab, "Bob: and now");

        // Bob's profile; Frank (not a friend) added as friend, from their lines
        RoomSteps.menu(room.publicTab, "发言人资料");
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return app.chatPanel; } });
        assertEquals(10002, ((Friend) ImSteps.field(app.chatPanel, "friend")).uin);
        Emulator.key(-7);
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.tabBar; } });
        frank.say(501, 0, 1, 0, "I am Frank");
        RoomSteps.waitText(room.publicTab, "Frank: I am Frank");
        RoomSteps.select(room.publicTab, "Frank");
        RoomSteps.menu(room.publicTab, "加发言人为好友");
        assertTrue(Emulator.current() instanceof Form);
        // linkman is the number the add-friend form is for; it must be Frank's.
        assertEquals(10006, app.friendRequests.linkman);
        Emulator.command(LocaleStrings.getString(2));
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.tabBar; } });
        Emulator.key(-7);

        // back to the IM chat; Bob's IM message waits; back in the room key 5 opens it
        RoomSteps.menu(room.publicTab, "返回QQ聊天");
        assertSame(app.friendTab, app.chatList.getSelectedItem());
        bobIm.message(10001, "come to the IM");
        // Gives Bob's IM message time to arrive before going back into the room, so key 5 has a
        // pending message to open.
        Thread.sleep(1500);
        for (int i = 0; i < 8 && app.chatList.getSelectedItem() != room.loginItem; i++) {
            Emulator.key(-3);
        }
        RoomSteps.waitScene(new Callable<Object>() { public Object call() { return room.tabBar; } });
        Emulator.key('5');
        // Key 5 leads to recentList, the one-to-one chat screen.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.screen.scene == app.recentList;
            }
        });
        Emulator.screenshot("chatroom-key5");
    }
}
