/*
 * Plays audio or video fetched over HTTP. load() submits a request to the shared HttpConnector,
 * and onBytes() receives the media, builds an MMAPI Player from the in-memory bytes and calls
 * play(). The state field follows the lifecycle and is changed both by these calls and by
 * playerUpdate() events: 0 loading, 1 prefetched, 2 started, 3 stopped after pause(), 4 stopped
 * otherwise and rewound, 5 end of media, 6 failed, and -1 released or initial. Mode 0 selects
 * audio; mode 1 selects video drawn on the canvas. A timer task estimates the playback position
 * while state is 2.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class AudioVideoPlayer implements PlayerListener, DataListener {
    private Player player = null;
    public int state = -1;
    public int mode = -1;
    public VideoControl videoControl;
    /**
     * Display bounds are static, so every instance shares them, and the most recent constructor
     * call sets them for all instances.
     */
    public static int displayX = 0;
    public static int displayY = 0;
    public static int displayWidth = 0;
    public static int displayHeight = 0;
    /**
     * Media length in microseconds as returned by Player.getDuration(). It is static and shared,
     * and play() refreshes it before each start.
     */
    public static long duration = 0L;
    public GameCanvas canvas = null;

    private byte[] media = null;
    private boolean stopRequested = false;
    public int flags = 0;
    /**
     * Set by load() and cleared by cancelPending(). onBytes() and play() go ahead only while it is
     * true, so media that arrives after cancelPending() is dropped.
     */
    private boolean suspended = false;
    /**
     * Volatile because the timer thread advances it while other threads read or reset it.
     */
    private volatile long position;
    private HttpRequest task = null;
    private Timer timer = new Timer();
    private TimerTask positionTask;
    private HttpConnector scheduler;

    /**
     * Cancels the timeout of any request still pending, marks the player as loading and submits a
     * new request whose callbacks come back to this object. The current Player is not touched
     * until new media arrives.
     */
    public synchronized void load(String filename, int mode)
    {
        suspend();
        if (this.task != null) {
            this.scheduler.cancel(this.task.timeout);
        }
        this.state = 0;
        this.mode = mode;
        HttpRequest h = new HttpRequest(filename, null, this);
        this.scheduler.submit(h);
        this.task = h;
    }

    private void suspend() {
        this.suspended = true;
    }

    public final void cancelPending() {
        this.suspended = false;
        if (this.task != null) {
            this.scheduler.cancel(this.task.timeout);
            this.task = null;
        }
    }

    /**
     * Any exception from setMediaTime is ignored, and callers reset position themselves either
     * way.
     */
    private void seek(long l) {
        try {
            this.player.setMediaTime(l);
        } catch (Exception e) {}
    }

    public final void play()
    {
        boolean isError = false;

        if (this.player == null) {
            return;
        }
        // Only a load() that has not been cancelled lets the player start; in every other case
        // play() releases it.
        if (this.suspended == true) {
            try
            {
                this.stopRequested = false;

                // advances the position once a second while playing
                if (this.positionTask == null) {
                    this.positionTask = new TimerTask() {
                        public void run() {
                            // In state 2 each tick adds one second in microseconds and clamps the
                            // result to the static duration; in any other state a tick leaves
                            // position unchanged.
                            if (AudioVideoPlayer.this.state == 2) {
                                AudioVideoPlayer.this.position += 1000000L;
                                if (AudioVideoPlayer.this.position > AudioVideoPlayer.duration) {
                                    AudioVideoPlayer.this.position = AudioVideoPlayer.duration;
                                }
                            }
                        }
                    };
                    // The first tick comes after one second and then one comes every second. The
                    // task is created once and is cancelled only in release().
                    this.timer.scheduleAtFixedRate(this.positionTask, 1000L, 1000L);
                }
                if (this.mode == 1) {
                    // The VideoControl is fetched and bound to the canvas once per Player.
                    // closePlayer() clears it, so a rebuilt player gets a fresh one.
                    if (this.videoControl == null) {
                        this.videoControl = ((VideoControl)((Controllable)this.player).getControl("VideoControl"));
                        this.videoControl.initDisplayMode(1, this.canvas);
                    }
                    int sourceWidth = this.videoControl.getSourceWidth();
                    int sourceHeight = this.videoControl.getSourceHeight();
                    int displayWidth = AudioVideoPlayer.displayWidth;
                    int displayHeight = AudioVideoPlayer.displayHeight;
                    int resultWidth = sourceWidth;

                    if (sourceWidth > displayWidth) {
                        resultWidth = displayWidth;
                    }

                    // fit the video into the display area keeping its aspect ratio
                    int resultHeight;
                    // Scales to the display width and, if that makes the video too tall, scales to
                    // the display height instead; the result is never larger than the source.
                    // Example: a 320x240 source in a 240x160 area gives width 240 and height 180,
                    // which exceeds 160, so height becomes 160 and width 160*320/240=213, placed
                    // at x+13, y+0. A 176x144 source stays unscaled at x+32, y+8. A source width
                    // of zero throws here and ends in the error path.
                    if (resultWidth * sourceHeight / sourceWidth > displayHeight)
                    {
                        resultHeight = sourceHeight;
                        if (sourceHeight > displayHeight) {
                            resultHeight = displayHeight;
                        }
                        resultWidth = resultHeight * sourceWidth / sourceHeight;
                    } else {
                        resultHeight = resultWidth * sourceHeight / sourceWidth;
                    }
                    int posX = AudioVideoPlayer.displayX + (displayWidth - resultWidth) / 2;
                    int posY = AudioVideoPlayer.displayY + (displayHeight - resultHeight) / 2;

                    this.videoControl.setDisplayLocation(posX, posY);

                    this.videoControl.setDisplaySize(resultWidth, resultHeight);

                    this.videoControl.setVisible(true);

                    // Duration is read just before start() so the timer clamps to this media's
                    // length.
                    duration = this.player.getDuration();

                    this.player.start();
                } else if (this.mode == 0) {

                    duration = this.player.getDuration();

                    this.player.start();
                }
            }
            catch (IllegalArgumentException e)
            {
                isError = true;
                new StringBuffer("1").append(e.getMessage()).toString();
            }
            catch (MediaException e)
            {
                isError = true;
                new StringBuffer("2").append(e.getMessage()).toString();
            }
            catch (Exception e)
            {
                isError = true;
                new StringBuffer("3").append(e.getMessage()).toString();
            }
            // Failures release the player, and release() itself then overwrites the state with -1.
            if (isError) {
                this.state = 6;
                release();
            }
        } else {
            release();
        }
    }

    /**
     * From state 3 (stopped by pause()) it rewinds, sets state 4 and, for video, rebuilds the
     * Player from the kept media bytes. In any other state it calls stop(); because stopRequested
     * was just cleared, the resulting stopped event also rewinds.
     */
    public final void resume()
    {
        if (this.player == null) {
            return;
        }
        try {
            this.stopRequested = false;
            if (this.state == 3) {
                this.state = 4;
                seek(0L);
                this.position = 0L;
                if (this.mode == 1) {
                    closePlayer();
                    createVideoPlayer();
                }
            } else {
                this.player.stop();
            }
        } catch (Exception e) {
            new StringBuffer().append(e.toString()).toString();
            System.err.println(e);
        }
    }

    /**
     * Returns at once in state 4, where the player is already stopped and rewound. Setting
     * stopRequested before stop() makes the stopped event end in state 3 instead of rewinding.
     */
    public final void pause() {
        if (this.player == null) {
            return;
        }
        try {
            if (this.state == 4) {
                return;
            }
            this.stopRequested = true;
            this.player.stop();
        } catch (MediaException e) {
            System.err.println(e);
        }
    }

    /**
     * Setting -1 before closing lets playerUpdate() tell a release apart from an ordinary stop.
     * The pending request's timeout is cancelled, but the task reference is kept.
     */
    public final void release() {
        this.state = -1;
        closePlayer();
        if (this.positionTask != null) {
            this.positionTask.cancel();
            this.positionTask = null;
        }
        this.media = null;
        if (this.task != null) {
            this.scheduler.cancel(this.task.timeout);
        }
    }

    private void closePlayer() {
        if (this.player != null) {
            try {
                // Hides the video before close(). If an exception occurs, player and videoControl
                // keep their current values.
                if ((this.mode == 1) && (this.videoControl != null)) {
                    this.videoControl.setVisible(false);
                }
                this.player.close();
                this.player = null;
                this.videoControl = null;
            } catch (Exception e) {}
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // The event names match PlayerListener's string constants.
        if (event == "started") {
            this.state = 2;
        } else if (event == "stopped") {
            // A stop that follows release() closes that player and drops the reference.
            if (this.state == -1) {
                player.close();
                this.player = null;
            } else {
                if (this.stopRequested) {
                    this.state = 3;
                    return;
                }
                // An unrequested stop rewinds to the start; video also needs a fresh Player, which
                // is built from the stored media.
                this.state = 4;
                seek(0L);
                this.position = 0L;
                if (this.mode == 1) {
                    closePlayer();
                    createVideoPlayer();
                }
            }
        } else if (event == "endOfMedia") {
            this.state = 5;
            this.position = 0L;
        } else if (event == "closed") {
            // State 6 survives the close event so callers can still see the failure.
            if (this.state != 6) {
                this.state = -1;
            }
        }
    }

    /**
     * Returns the timer-estimated position in microseconds, or -1 when there is no player.
     */
    public final long getPosition() {
        if (this.player != null) {
            return this.position;
        }
        return -1L;
    }

    /**
     * Builds a Player from the downloaded bytes. realize() and prefetch() run before state 1, so
     * play() can start without further loading. On failure, state 6 is set after release() because
     * release() resets state to -1.
     */
    private void createAudioPlayer() {
        boolean isError = false;
        try
        {
            // The old player is closed before its reference is replaced.
            closePlayer();
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.media), "audio/mpeg");
            this.player.realize();
            this.player.addPlayerListener(this);
            this.player.prefetch();

            this.state = 1;
        } catch (IllegalArgumentException e) {
            isError = true;
        } catch (MediaException e) {
            isError = true;
        } catch (IOException|SecurityException e) {
            isError = true;
        } catch (Exception e) {
            isError = true;
        }
        if (isError) {
            release();
            this.state = 6;
        }
    }

    private void createVideoPlayer() {
        boolean isError = false;

        try
        {
            closePlayer();
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.media), "video/3gpp");
            this.player.realize();
            this.player.addPlayerListener(this);
            this.player.prefetch();
            this.state = 1;
        }
        catch (IllegalArgumentException e) {
            new StringBuffer().append(e.toString()).toString();
            isError = true;
        } catch (MediaException e) {
            new StringBuffer().append(e.toString()).toString();
            isError = true;
        } catch (IOException e) {
            new StringBuffer().append(e.toString()).toString();
            isError = true;
        } catch (SecurityException e) {
            new StringBuffer().append(e.toString()).toString();
            isError = true;
        } catch (Exception e) {
            new StringBuffer().append(e.toString()).toString();
            isError = true;
        }
        if (isError) {
            release();
            this.state = 6;
        }
    }

    public final boolean isVideoPlaying() {
        // State 3 also counts, so a paused video is reported as playing.
        if ((this.mode == 1) && ((this.state == 2) || (this.state == 3))) {
            return true;
        }
        return false;
    }

    public void onBytes(HttpRequest request, byte[] bytes) {
        // Ignores callbacks for superseded requests, empty bodies and media that arrives after
        // cancelPending().
        if (request.equals(this.task)) {
            if ((bytes == null) || (bytes.length == 0) || (!this.suspended)) {
                return;
            }
            this.media = bytes;
            if (this.mode == 0) {
                createAudioPlayer();
                this.position = 0L;
                play();
            } else if (this.mode == 1) {
                createVideoPlayer();
                this.position = 0L;
                play();
            }
            // Clearing the task ends the request, so getTaskLength() and getTaskOffset() return -1
            // afterwards.
            this.task = null;
        }
    }

    public void onIndex(HttpRequest request, int index) {}

    /**
     * Reads the pending request's endTime field, or returns -1 when no request is pending;
     * getTaskOffset() does the same with startTime.
     */
    public long getTaskLength() {
        if (this.task != null) {
            return this.task.endTime;
        }
        return -1L;
    }

    public long getTaskOffset() {
        if (this.task != null) {
            return this.task.startTime;
        }
        return -1L;
    }

    /**
     * For the current request, this callback counts as a failure: state becomes 6 and the task is
     * dropped.
     */
    public void onStart(HttpRequest request) {
        if (request.equals(this.task)) {
            this.state = 6;
            this.task = null;
        }
    }

    public AudioVideoPlayer(GameCanvas canvas, HttpConnector scheduler, int displayX, int displayY, int displayWidth, int displayHeight) {
        this.canvas = canvas;
        AudioVideoPlayer.displayX = displayX;
        AudioVideoPlayer.displayY = displayY;
        AudioVideoPlayer.displayWidth = displayWidth;
        AudioVideoPlayer.displayHeight = displayHeight;
        this.scheduler = scheduler;
    }
}
