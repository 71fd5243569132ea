package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

/** Job 5: a one-to-one chat with the other account: emoticon codes, its reply, copy and paste, common phrases. */
class ChatTest {
    @Test
    void chatWithFriend() throws Exception {
        final MainController app = ImSteps.start();
        final PeerClient bob = ImSteps.peer(10002, "pass2");
        ImSteps.loginFromHome("10001", "pass1");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Friends".equals(app.friendTab.getItemAt(0).title);
            }
        });
        // open the folder, go down to Bob, FIRE opens the chat
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5);
        final ChatScreen chat = app.recentList;
        assertTrue(chat.active);

        // FIRE with nothing typed opens the editor, where an empty text is refused
        Emulator.key(-5);
        assertTrue(Emulator.current() instanceof TextBox);
        Emulator.command(LocaleStrings.getString(45));
        assertTrue(Emulator.current() instanceof javax.microedition.lcdui.Alert);
        Emulator.command(javax.microedition.lcdui.Alert.DISMISS_COMMAND.getLabel());
        Emulator.command(LocaleStrings.getString(1));

        // a digit key opens the editor; each emoticon code (the 18th face's as picked) goes out as
        // its face's index
        Emulator.key('1');
        ((TextBox) Emulator.current()).setString("hello /jy " + EmojiPicker.emojiTable[17][0]);
        Emulator.command(LocaleStrings.getString(45));
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bob.find(86, "hello \u0014\u0000 \u0014\u0011") != null;
            }
        });

        // Bob's reply shows in the chat
        bob.message(10001, "fine, thanks");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Vector<?>) ImSteps.field(chat, "messageItems")).size() == 2;
            }
        });
        Emulator.screenshot("chat-reply");
        assertNotEquals(LocaleStrings.getString(222), ImSteps.field(app, "tickerText"), "no new-message ticker in the open chat");

        // up twice selects the last message; menu, copy (2nd entry); down twice back to typing; menu, paste (2nd entry)
        Emulator.key(-1);
        Emulator.key(-1);
        Emulator.key(-6);
        Emulator.key('2');
        assertEquals("fine, thanks", chat.lastFileId);
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-6);
        Emulator.key('2');
        assertEquals("fine, thanks", ImSteps.field(chat, "inputText"));

        // menu, common phrases (5th entry), the second phrase is added to the text; FIRE sends
        Emulator.key(-6);
        Emulator.key('5');
        Emulator.screenshot("chat-phrases");
        Emulator.key('2');
        assertEquals("fine, thanks\u597d\u7684", ImSteps.field(chat, "inputText"));
        Emulator.key(-5);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bob.find(86, "fine, thanks\u597d\u7684") != null;
            }
        });
    }
}
