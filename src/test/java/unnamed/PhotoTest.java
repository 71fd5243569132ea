package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Job 14: a photo from the chat toolbar, through the camera preview, sent over the relay. */
class PhotoTest {
    @Test
    void snapshotFromTheToolbarReachesTheFriend() throws Exception {
        MediaChat chat = new MediaChat();
        Emulator.key(-1); // up to the toolbar
        Emulator.key(-4);
        Emulator.key(-4); // the camera icon
        Emulator.key(-5);
        Emulator.screenshot("photo-camera");
        Emulator.key(-5); // 拍照
        // Gives the preview time to render before the screenshot.
        Thread.sleep(500);
        Emulator.screenshot("photo-preview");
        Emulator.key(-5); // 发送
        chat.waitForLine("等待" + chat.friend.describe() + "接收您的图片");
        chat.waitForLine("发送图片成功");
        Emulator.screenshot("photo-sent");
        ImResult got = chat.waitForBob(31);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(got.fileData));
        // ImageIO.read returns null for data it cannot decode, so a damaged picture fails here
        // too.
        assertEquals(160, image.getWidth());
        assertEquals(120, image.getHeight());
    }
}
