package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Job 16: the video chat invite from the chat menu, a frame from the friend (a PC client, here
 * the RelayPeer) shown in the chat, and the end of the video chat.
 */
class VideoTest {
    @Test
    void inviteShowFrameAndEnd() throws Exception {
        final MediaChat chat = new MediaChat();
        chat.menu("邀请视频聊天");
        chat.waitForLine("等待" + chat.friend.describe() + "接受您的视频聊天邀请");
        // The invite must reach the peer as 28 with type 2.
        assertEquals(2, chat.waitForBob(28).type);

        // The PC answers with its video: each frame is a JPEG whose first 623 bytes (the header,
        // JFIF at offset 6) come in a block of their own, then the rest.
        chat.bob.send(10001, 2, "", frame());
        chat.waitForLine(chat.friend.describe() + "邀请您进行视频聊天");
        chat.selectNewest();
        Emulator.key(-5); // 选中本条按确定键开始视频聊天
        Emulator.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return chat.chatField("videoFrame") != null;
            }
        });
        assertEquals(Boolean.TRUE, chat.chatField("videoActive"));
        Emulator.screenshot("video-frame");

        chat.menu("结束视频聊天");
        // Checked with no wait: ending must clear the frame before the menu command returns.
        assertEquals(Boolean.FALSE, chat.chatField("videoActive"));
        assertNull(chat.chatField("videoFrame"));
    }

    static byte[] frame() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same noise picture on every run.
        Random random = new Random(2);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        byte[] jpeg = out.toByteArray();
        // The header block is padded with zeros to 1000 bytes and the rest starts at offset 1000,
        // so a 2,000-byte JPEG gives 2,377 bytes. A JPEG shorter than 623 bytes makes the copies
        // throw.
        byte[] data = new byte[1000 + jpeg.length - 623];
        System.arraycopy(jpeg, 0, data, 0, 623);
        System.arraycopy(jpeg, 623, data, 1000, jpeg.length - 623);
        return data;
    }
}
