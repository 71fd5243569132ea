package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The rules under job 17: an offer refused from the menu, a transfer cancelled while it runs, an
 * ordinary file (which this version refuses) and the "block voice/pictures" setting. Each time the
 * sending side is told.
 */
class TransferRulesTest {
    @Test
    void refusedCancelledPlainFileAndBlocked() throws Exception {
        MediaChat chat = new MediaChat();
        byte[] picture = MediaChat.largePicture();

        ImResult refused = chat.bob.send(10001, 3, "a.png", picture);
        chat.waitForLine(chat.friend.describe() + "向您发送图片");
        chat.selectNewest();
        Emulator.key(-6); // menu: 拒绝, 接受, ...
        Emulator.key(-5);
        chat.waitForLine("您拒绝了文件的传输");
        waitForStage(refused, 1); // 对方拒绝了您的文件传输

        ImResult cancelled = chat.bob.send(10001, 3, "b.png", picture);
        chat.backToChat();
        chat.waitForLine(chat.friend.describe() + "向您发送图片");
        chat.selectNewest();
        Emulator.key(-5); // accept
        chat.waitForLine("正接收文件");
        waitForStage(cancelled, 3); // the blocks are on their way
        Emulator.key(-5); // 选中本条按确定键取消文件传输
        chat.waitForLine("您已经取消了文件传输");
        waitForStage(cancelled, 5); // 对方已经取消了文件传输

        chat.backToChat();
        ImResult plain = chat.bob.send(10001, 0, "notes.txt", new byte[2000]);
        chat.waitForLine("对方向您发送了一个文件，本版本不支持普通的文件传输功能");
        waitForStage(plain, 1);

        chat.app.onAction(43); // settings: 屏蔽语音图片
        assertFalse(CommEngine.isEnabled());
        ImResult blocked = chat.bob.send(10001, 3, "c.png", new byte[3000]);
        chat.waitForLine("您的好友向您发送了文件传输请求，您屏蔽了语音图片，无法接收到这个文件");
        waitForStage(blocked, 1);
        Emulator.screenshot("rules-blocked");
    }

    static void waitForStage(final ImResult sent, final int stage) throws Exception {
        try {
            Emulator.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return sent.stage == stage;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("sender at stage " + sent.stage + " instead of " + stage);
        }
    }
}
