package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void splashThenHomeGrid() throws Exception {
        MainController app = Emulator.start(new HashMap<String, String>());
        Emulator.screenshot("splash");
        Thread.sleep(4000);
        Emulator.screenshot("home");
        assertSame(app.screen, Emulator.current());
    }
}
