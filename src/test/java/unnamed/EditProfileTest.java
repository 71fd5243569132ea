package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

/** Job 10: a friend's remark and the own profile, saved through the server and shown afterwards. */
class EditProfileTest {
    @Test
    void remarkAndOwnProfile() throws Exception {
        final MainController app = ImSteps.startLoggedIn("10001", "pass1");
        // The server's own record of Alice, used to check what each save sent.
        final server.Data.Account alice = ImSteps.servers.im.data.accounts.get(10001L);
        // Bob's profile page, menu entry 1: the remark form
        HistoryTest.select(app.friendTab, 10002L);
        Emulator.key(-6);
        // Menu entry 3 opens Bob's profile page; the wait runs until it is shown.
        Emulator.key('3');
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ProfileTest.shown(app.chatPanel);
            }
        });
        Emulator.key(-6);
        Emulator.key('1');
        ((TextField) ((Form) Emulator.current()).get(2)).setString("Bobby");
        Emulator.command(LocaleStrings.getString(128));
        // After saving, the profile page is current again while the remark goes to the server.
        assertSame(app.chatPanel, app.screen.scene);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Bobby".equals(alice.remarks.get(10002L));
            }
        });
        // The profile page shows the remark in its signature field.
        assertEquals("Bobby", ProfileTest.profile(app.chatPanel).signature);
        Emulator.screenshot("remark");
        // the friend's remark: its editor opens with it
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Bobby".equals(ContactManager.findContactById(10002L).signature);
            }
        });
        Emulator.key(-6);
        Emulator.key('1');
        assertEquals("Bobby", ((TextField) ((Form) Emulator.current()).get(2)).getString());
        Emulator.command(LocaleStrings.getString(1));
        Emulator.key(-7);

        // settings submenu (menu entry 7 on a friend row), entry 5: the own profile form
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return MainController2.getRoomInfo() != null && "Alice".equals(MainController2.getRoomInfo().nickname);
            }
        });
        // Returns to the friend list directly through setScene rather than by keys.
        app.screen.setScene(app.chatList, true);
        HistoryTest.select(app.friendTab, 10002L);
        // the selected row shows the remark after the name
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // marqueeText is private on ItemList, so it is read by reflection.
                java.lang.reflect.Field marquee = ItemList.class.getDeclaredField("marqueeText");
                marquee.setAccessible(true);
                return "Bobby".equals(marquee.get(app.friendTab));
            }
        });
        Emulator.key(-6);
        Emulator.key('7');
        Emulator.key('5');
        Form form = (Form) Emulator.current();
        ((TextField) form.get(1)).setString("Alicia");
        // a blank age is refused before any field of the profile changes
        ((TextField) form.get(5)).setString("");
        // An empty age must stop the whole save: the nickname stays "Alice" though field 1 was
        // changed.
        Emulator.command(LocaleStrings.getString(128));
        assertEquals("275", ((Alert) Emulator.current()).getString());
        assertEquals("Alice", MainController2.getRoomInfo().nickname);
        Emulator.command(Alert.DISMISS_COMMAND.getLabel());
        // Dismissing the Alert returns to the same form with its edits kept.
        assertSame(form, Emulator.current());
        ((TextField) form.get(4)).setString("Guangdong");
        ((TextField) form.get(5)).setString("31");
        ((TextField) form.get(6)).setString("alicia@mail.test");
        Emulator.command(LocaleStrings.getString(128));
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Alicia".equals(alice.nick) && alice.age == 31 && "alicia@mail.test".equals(alice.email);
            }
        });
        Emulator.screenshot("own-profile");
        // another account's view of the profile holds what the form sent
        final PeerClient bob = ImSteps.peer(10002, "pass2");
        bob.profile(10001L);
        ImSteps.until(new Callable<Boolean>() {
            public Boolean call() {
                return bob.find(90, "Guangdong") != null && bob.find(90, "Alicia") != null;
            }
        });
        // after u16 3, the number and six texts, command 90 holds the face, then the age
        byte[] profile = bob.find(90, "Alicia");
        // Texts start at offset 6; each is a u16 length plus its bytes. With six 5-byte texts, pos
        // ends at 6 + 6 × 7 = 48, the face is at 48 and the age at 50.
        int pos = 6;
        for (int i = 0; i < 6; i++) {
            pos += 2 + ByteUtils.readShort(profile, pos);
        }
        assertEquals(31, ByteUtils.readShort(profile, pos + 2));
    }
}
