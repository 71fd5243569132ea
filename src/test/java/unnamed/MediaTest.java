package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * Job 21/media: an audio and a video link of the music channel download and play through
 * AudioVideoPlayer and the device's media Manager, with the play controls.
 */
class MediaTest {
    static WapPortalScreen portal;

    @Test
    void audioAndVideoPlay() throws Exception {
        MainController app = ImSteps.start();
        server.Servers servers = ImSteps.servers;
        portal = (WapPortalScreen) app.pluginHost;

        // home grid: right of the IM item is the music item; its third link plays a song
        Emulator.key(-4);
        Emulator.key(-5);
        PortalTest.portal = portal;
        PortalTest.waitTitle("音乐频道");
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        final AudioVideoPlayer player = (AudioVideoPlayer) PortalTest.field("player");
        assertEquals(0, player.mode);
        // Nothing below waits again, so playback must already be in state 2 before the keys are
        // pressed.
        waitState(player, 2);
        assertTrue(servers.http.requests.contains("/media/song1.mp3"));
        // 32042 bytes, which the device plays at 8000 bytes a second
        assertEquals(4005250L, AudioVideoPlayer.duration);
        PortalTest.scene(portal.newsTab);
        Emulator.screenshot("media-audio");

        // fire pauses and plays on; the second button stops and rewinds
        Emulator.key(-5);
        // Read right after the key with no wait, so fire must change the state before Emulator.key
        // returns.
        assertEquals(3, player.state);
        Emulator.key(-5);
        assertEquals(2, player.state);
        Emulator.key(-4);
        Emulator.key(-5);
        assertEquals(4, player.state);
        // A stop on the second button must also rewind the position to 0.
        assertEquals(0L, player.getPosition());
        Emulator.key(-3);
        Emulator.key(-5);
        assertEquals(2, player.state);
        // getPosition counts microseconds, so 1000000 is one second of play after the restart from
        // 0; the extra 500 ms covers the start-up.
        Thread.sleep(1500);
        assertTrue(player.getPosition() >= 1000000L);
        // No key is pressed here, so the player has to reach state 5 on its own.
        waitState(player, 5);

        // back closes the player; the next link is a video clip
        Emulator.key(-7);
        // Back must clear the portal's player field, not just stop the player.
        assertNull(PortalTest.field("player"));
        PortalTest.scene(app.chatList);
        Emulator.key(-2);
        Emulator.key(-5);
        final AudioVideoPlayer video = (AudioVideoPlayer) PortalTest.field("player");
        // The video link gives mode 1, where the song above gave mode 0.
        assertEquals(1, video.mode);
        waitState(video, 2);
        assertTrue(servers.http.requests.contains("/media/clip1.3gp"));
        assertTrue(video.isVideoPlaying());
        assertNotNull(video.videoControl);
        Emulator.screenshot("media-video");
        Emulator.key(-7);
        // Checked without waiting, so back must close the video player at once.
        assertEquals(-1, video.state);
    }

    /**
     * The state is set on another thread, so it is polled rather than read once.
     */
    static void waitState(final AudioVideoPlayer player, final int state) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return player.state == state;
            }
        });
    }
}
