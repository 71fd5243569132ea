package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 17: a picture offered over the relay, shown with its size, accepted and previewed. */
class ReceiveTest {
    @Test
    void offeredPictureIsAcceptedAndPreviewed() throws Exception {
        MediaChat chat = new MediaChat();
        byte[] picture = MediaChat.largePicture();
        chat.bob.send(10001, 3, "snap.png", picture);
        chat.waitForLine(chat.friend.describe() + "向您发送图片(" + picture.length / 1024 + "K)");
        Emulator.screenshot("receive-offer");
        Emulator.key(-1); // toolbar
        Emulator.key(-1); // the messages, newest selected
        Emulator.key(-5); // 确定: accept
        chat.waitForLine("正接收文件");
        chat.waitForLine("接收图片成功", 60);
        Emulator.key(-5); // 查看图片
        assertEquals(4, chat.mode(), "picture preview");
        Emulator.screenshot("receive-preview");
    }
}
