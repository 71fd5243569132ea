/*
 * Walks the home menu's help and about screens without servers: the help list's size and one
 * topic's text are checked, the command labelled "1" steps back one screen at a time, and About
 * must return to the home page on the program's own canvas.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.Test;

/** Help (home menu 3): the list of topics, a topic's text, back; About (home menu 4). */
class HelpTest {
    @Test
    void helpTopicsAndAbout() throws Exception {
        // An empty attribute map gives the MIDlet only the fixed JAD lines Emulator.start writes,
        // which is enough for these offline screens.
        MainController app = Emulator.start(new HashMap<String, String>());
        Emulator.key('0');
        Emulator.key(-6);
        Emulator.key('3');
        List topics = (List) Emulator.current();
        assertEquals("帮助", topics.getTitle());
        assertEquals(15, topics.size());
        // The topic is chosen on the List itself, so the "查看" command opens the third entry.
        topics.setSelectedIndex(2, true);
        Emulator.command("查看");
        Form topic = (Form) Emulator.current();
        assertEquals("常用操作快捷键", topic.getTitle());
        assertTrue(((StringItem) topic.get(1)).getText().startsWith("1键：上翻页"));
        Emulator.screenshot("help-topic");
        Emulator.command("1");
        assertSame(topics, Emulator.current());
        // A second back leaves the help list for the canvas.
        Emulator.command("1");
        assertSame(app.screen, Emulator.current());

        Emulator.key(-6);
        Emulator.key('4');
        Form about = (Form) Emulator.current();
        assertEquals("关于我们", about.getTitle());
        assertTrue(((StringItem) about.get(1)).getText().contains("Beta 1 Bulid 022"));
        Emulator.command("1");
        assertSame(app.mainPage, app.screen.scene);
        assertSame(app.screen, Emulator.current());
    }
}
