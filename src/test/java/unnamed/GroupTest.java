package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

/** Job 7: the group tab, a group chat with another member, the group info, the member list and the group mask. */
class GroupTest {
    @Test
    void groupTabChatInfoMembersAndMask() throws Exception {
        final MainController app = ImSteps.startLoggedIn("10001", "pass1");
        final PeerClient bob = ImSteps.peer(10002, "pass2");
        Emulator.key(-4);
        assertSame(app.groupTab, app.chatList.getSelectedItem());
        // The account's first group; its name and three members arrive after the login, hence the
        // wait.
        final ChatUser team = (ChatUser) MainController2.userState.getGroups().elementAt(0);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return team.describe().equals("Team") && team.friendList.size() == 3;
            }
        });
        Emulator.screenshot("group-tab");
        // logged in with the receive tick (187) as shown: a new group receives its messages
        assertEquals(1, team.status);

        // FIRE opens the chat; a digit opens the editor, whose send command sends to the group
        Emulator.key(-5);
        // The group chat opens in the chat screen.
        assertSame(app.recentList, app.screen.scene);
        Emulator.key('1');
        ((TextBox) Emulator.current()).setString("hi team /jy");
        Emulator.command(LocaleStrings.getString(45));
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return bob.find(86, "hi team") != null;
            }
        });
        bob.groupMessage(30001, "hello alice");
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return lastText(team).equals("hello alice");
            }
        });
        Emulator.screenshot("group-chat");

        // chat menu: group info, then back and the member list
        Emulator.key(-7);
        assertSame(app.chatList, app.screen.scene);
        Emulator.key(-6);
        Emulator.key('3');
        assertSame(app.notifier, app.screen.scene);
        Emulator.screenshot("group-info");
        Emulator.key(-7);
        Emulator.key(-6);
        Emulator.key('4');
        // The member list fills in the background and stays locked until it has loaded.
        final ListScreen members = (ListScreen) app.screen.scene;
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return !members.locked;
            }
        });
        assertEquals(3, members.items.size());
        Emulator.screenshot("group-members");
        Emulator.key(-7);

        // block the group's messages (menu entry 2): the server no longer delivers them
        Emulator.key(-6);
        ImSteps.menuShown(app.groupTab);
        Emulator.key('2');
        // The choice shows locally at once, before the server has answered.
        assertEquals(0, team.status);
        // The pauses let the server take the block before Bob sends, and let through anything it
        // would still deliver.
        Thread.sleep(1500);
        bob.groupMessage(30001, "not for alice");
        Thread.sleep(2000);
        assertEquals("hello alice", lastText(team));

        // the group keeps its choice through a logout and login (refresh) with the tick unchanged
        Emulator.key(-3);
        ManageFriendsTest.manage(app, 10002L, '2');
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return !app.loggedIn;
            }
        });
        ImSteps.waitLoggedIn(app);
        // The group is read again because the refresh rebuilds the list.
        assertEquals(0, ((ChatUser) MainController2.userState.getGroups().elementAt(0)).status);
    }

    static String lastText(ChatUser group) {
        // Entries are checked newest first, so the first element is the latest message.
        return group.entries.size() == 0 ? "" : ((MessageRecord) group.entries.firstElement()).content;
    }
}

