package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** Job 15: record a voice message, send it, and play back one received. */
class VoiceTest {
    @Test
    void recordSendAndPlayBack() throws Exception {
        MediaChat chat = new MediaChat();
        Emulator.key(-1); // up to the toolbar
        Emulator.key(-4); // the voice icon
        Emulator.key(-5);
        Emulator.key(-5); // start recording
        assertTrue(chat.app.dialogs.recording);
        Thread.sleep(1000);
        Emulator.screenshot("voice-recording");
        Emulator.key(-5); // fire stops and sends
        chat.waitForLine("等待" + chat.friend.describe() + "接收您的语音");
        chat.waitForLine("发送语音消息成功");
        ImResult got = chat.waitForBob(31);
        assertEquals("#!AMR\n", new String(got.fileData, 0, 6, "US-ASCII"));
        // The header is 6 bytes and the microphone writes one byte per 20 ms, so about a second
        // gives some 56 bytes.
        assertTrue(got.fileData.length > 40, "about a second of 20 ms frames");

        // Bob answers with two seconds of his own (a clip this small is taken at once).
        byte[] clip = new byte[16006];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, clip, 0, 6);
        java.util.Arrays.fill(clip, 6, clip.length, (byte) 0x7C);
        chat.bob.send(10001, 1, "Test", clip);
        chat.waitForLine("接收语音消息成功");
        Emulator.screenshot("voice-received");
        Emulator.key(-1); // toolbar
        Emulator.key(-1); // the messages, newest selected
        chat.menu("播放");
        Field f = MediaCapture.class.getDeclaredField("audioPlayer");
        f.setAccessible(true);
        Player player = (Player) f.get(chat.app.dialogs);
        assertNotNull(player, "playing the received clip");
        // Checked at once, before the 2 s clip can end.
        assertEquals(Player.STARTED, player.getState());
    }
}
