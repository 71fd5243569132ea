/*
 * Wraps the platform media API for a host controller: it plays AMR audio from a byte range,
 * records microphone audio on a background thread, and shows a camera preview that can be turned
 * into a snapshot. Results go to the host's recent list through reportData, with code 1 for
 * recorded audio and 2 for a snapshot, and failures go through reportStatus with a numeric code.
 * Recording state lives in fields shared between the caller's thread and the recording thread,
 * which reaches them through the static accessors at the end. showPreview must run before
 * takeSnapshot, which needs a live video player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class MediaCapture implements PlayerListener {
    /**
     * Set by the recording thread when a security or I/O failure hits the capture device; cleared
     * again once status 103 has been reported.
     */
    private boolean captureFailed = false;

    /**
     * Size the preview is drawn at; showPreview replaces these defaults with the fitted size.
     */
    private int displayWidth = 160;
    private int displayHeight = 120;

    private MainController host;

    /**
     * Stream and player for the clip now playing; stopAudio releases both together, so at most one
     * clip plays at a time.
     */
    private ByteArrayInputStream audioInput;
    private Player audioPlayer;
    private Player capturePlayer;

    private byte[] recordedData;

    /**
     * True while the recording thread is between starting and stopping capture; finishRecording
     * reads it and clears it at once, before the thread does.
     */
    public boolean recording = false;
    private boolean recordFailed = false;

    /**
     * The recording waits on this thread object's own monitor, so finishRecording must notify this
     * same object.
     */
    private Thread recordThread;

    private Player videoPlayer = null;
    private VideoControl videoControl = null;

    /**
     * Keeps showPreview from starting the player twice and lets hidePreview tear down only a
     * started player.
     */
    private boolean videoStarted = false;

    /**
     * Made current for a moment and then replaced by the host screen, so the display shows the
     * host screen afresh after the video overlay changes.
     */
    private Canvas blankCanvas = new Canvas() {
        public final void paint(Graphics g) {
        }
    };

    public MediaCapture(MainController host) {
        this.host = host;
    }

    /**
     * Plays length bytes of AMR audio starting at offset, stopping any clip already playing; any
     * failure while creating or starting releases the player and reports status 101.
     */
    public final void playAudio(byte[] data, int offset, int length) {
        stopAudio();
        audioInput = new ByteArrayInputStream(data, offset, length);
        try {
            audioPlayer = Manager.createPlayer(audioInput, "audio/amr");
            // With this object registered, playerUpdate releases the player when the clip ends.
            audioPlayer.addPlayerListener(this);
            if (audioPlayer == null) {
                return;

            }
            // realize, prefetch and start follow the player's state order; start returns while
            // playback goes on.
            audioPlayer.realize();
            audioPlayer.prefetch();
            audioPlayer.start();
        } catch (Exception e) {
            stopAudio();
            reportStatus(101, "");
        }

    }

    /**
     * Stops and releases the player, then closes the stream; with both already null it does
     * nothing.
     */
    private void stopAudio() {
        try {
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.deallocate();
                audioPlayer.close();
                audioPlayer = null;
            }

            if (audioInput == null) {
                return;
            }

            audioInput.close();
            audioInput = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * <p>
     * Records audio on a background thread for at most the given time;
     * <code>finishRecording()</code> ends the recording early.
     *
     * @param duration maximum recording time in milliseconds
     */
    public final void startRecording(final long duration) {
        // The thread runs the whole capture and reports its own outcome, so startRecording returns
        // at once.
        recordThread = new Thread() {
            public final void run() {
                try {
                    setRecording(MediaCapture.this, true);
                    setRecordFailed(MediaCapture.this, false);
                    // Platform version 1 opens plain audio capture; other versions ask for AMR
                    // encoding in the locator.
                    setCapturePlayer(MediaCapture.this, Manager.createPlayer(AppConfig.platformVersion() == 1 ? "capture://audio" : "capture://audio?encoding=amr"));
                    getCapturePlayer(MediaCapture.this).realize();

                    RecordControl recordControl = (RecordControl) ((Controllable) getCapturePlayer(MediaCapture.this)).getControl("RecordControl");
                    // Set the record stream
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    recordControl.setRecordStream(output);
                    // Start the record control
                    recordControl.startRecord();
                    // Start the player to capture the audio
                    getCapturePlayer(MediaCapture.this).start();

                    // Record for duration length
                    synchronized (this) {
                        // Here this is the thread object that finishRecording notifies; the wait
                        // ends after duration milliseconds or earlier on notify, and a duration of
                        // 0 waits until notified.
                        wait(duration);
                    }
                    // Recording is stopped and committed before the bytes are copied out, so the
                    // array holds the complete clip.
                    recordControl.stopRecord();
                    setRecording(MediaCapture.this, false);
                    recordControl.commit();
                    output.flush();
                    setRecordedData(MediaCapture.this, output.toByteArray());
                    output.close();
                    getCapturePlayer(MediaCapture.this).close();
                    // On success the recorded bytes go to the host with code 1.
                    reportData(1, getRecordedData(MediaCapture.this));
                } catch (SecurityException e) {
                    // Security and I/O failures mark the capture device as failed, not the
                    // recording.
                    setRecording(MediaCapture.this, false);
                    setCaptureFailed(MediaCapture.this, true);
                    setRecordFailed(MediaCapture.this, false);
                } catch (IOException e) {
                    setRecording(MediaCapture.this, false);
                    setCaptureFailed(MediaCapture.this, true);
                    setRecordFailed(MediaCapture.this, false);
                } catch (MediaException e) {
                    // Every other failure, an interrupted wait included, marks the recording as
                    // failed.
                    setRecording(MediaCapture.this, false);
                    setRecordFailed(MediaCapture.this, true);
                } catch (InterruptedException e) {
                    setRecording(MediaCapture.this, false);
                    setRecordFailed(MediaCapture.this, true);
                } catch (Exception e) {
                    setRecording(MediaCapture.this, false);
                    setRecordFailed(MediaCapture.this, true);
                }


                // After a failure only one of the two branches below runs; with neither flag set,
                // as on success, nothing more is reported. Example: a MediaException leaves
                // captureFailed false and recordFailed true, so the player is closed and status
                // 100 is reported.
                if (isRecordFailed(MediaCapture.this) && !isCaptureFailed(MediaCapture.this)) {
                    if (getCapturePlayer(MediaCapture.this) != null) {
                        try {
                            getCapturePlayer(MediaCapture.this).close();
                        } catch (Throwable e) {
                        }
                    }
                    reportStatus(100, "");
                }

                // A security or I/O failure reports 103 and clears captureFailed for the next
                // recording; if closing the player throws here, 100 is reported first, then 103.
                if (isCaptureFailed(MediaCapture.this) && !isRecordFailed(MediaCapture.this)) {
                    if (getCapturePlayer(MediaCapture.this) != null) {
                        try {
                            getCapturePlayer(MediaCapture.this).close();
                        } catch (Throwable e) {
                            reportStatus(100, "");
                        }
                    }
                    reportStatus(103, "");
                    setCaptureFailed(MediaCapture.this, false);
                }
            }
        };
        recordThread.start();
    }

    /**
     * <p>
     * Ends a running recording before its time is up.
     *
     * @return true if a running recording was ended.
     */
    public final boolean finishRecording() {
        // Verify that the player object exists and that it is in the
        // correct state
        if (recording && capturePlayer != null
                && capturePlayer.getState() == Player.STARTED) {
            // Waking the thread sends it down its normal stop-and-commit path, so an early finish
            // still delivers the data with code 1.
            synchronized (recordThread) {
                recordThread.notify();
            }
            recording = false;
            return true;
        }
        // Reached when no recording runs or the player is not yet STARTED, for example just after
        // startRecording, before the thread starts the player.
        return false;
    }

    public final void playerUpdate(Player player, String s, Object obj) {
        // Compares by reference against the library constant; at end of media the player and
        // stream are released.
        if (s == PlayerListener.END_OF_MEDIA) {
            stopAudio();
        }
    }

    /**
     * In this class 100 follows a recording failure, 101 a playback failure, 102 a preview or
     * snapshot failure, 103 a capture device failure and 104 a snapshot security failure.
     */
    public final void reportStatus(int statusCode, String msg) {
        host.recentList.onMediaError(statusCode, msg);
    }

    public final void showPreview(Rect bounds) {
        String str;

        // The player is created and sized only once; while it exists, later calls skip to starting
        // it, so new bounds take effect only after it is released.
        if (videoPlayer == null) {
            try {
                // When the property is missing or not "true", status 102 is reported with a
                // message and no player is created.
                if ((str = System.getProperty("supports.video.capture")) != null && str.equals("true")) {
                    // Platform version 1 previews through image capture, other versions through
                    // video capture.
                    videoPlayer = Manager.createPlayer(AppConfig.platformVersion() == 1 ? "capture://image" : "capture://video");
                    videoPlayer.realize();

                    videoControl = (VideoControl) ((Controllable) videoPlayer).getControl("VideoControl");

                    if (videoControl == null) {
                        reportStatus(102, "");
                        releaseVideo();
                    } else {
                        // Direct video draws onto the host's screen canvas instead of returning a
                        // display item.
                        videoControl.initDisplayMode(
                                VideoControl.USE_DIRECT_VIDEO, this.host.screen);

                        int sourceWidth = videoControl.getSourceWidth();
                        int sourceHeight = videoControl.getSourceHeight();

                        int maxWidth = bounds.width;
                        int maxHeight = bounds.height;

                        // Example: a 176x144 source in 160x120 bounds starts at width 160;
                        // 160*144/176 is 130, above 120, so the height branch sets height 120 and
                        // width 120*176/144 = 146, each division truncating. A source width of
                        // zero throws here, and the last catch turns that into status 102.
                        int width = sourceWidth;
                        if (sourceWidth > maxWidth) {
                            width = maxWidth;
                        }

                        // Fit the source into the bounds, keeping its aspect ratio
                        if (width * sourceHeight / sourceWidth > maxHeight) {
                            int height = sourceHeight;
                            if (sourceHeight > maxHeight) {
                                height = maxHeight;
                            }
                            displayWidth = height * sourceWidth / sourceHeight;
                            displayHeight = height;
                        } else {
                            displayHeight = width * sourceHeight / sourceWidth;
                            displayWidth = width;
                        }

                        // This centres the video in the bounds. With a width of 133 in bounds 200
                        // wide, the x position is bounds.left + 33.
                        int x = bounds.left + (bounds.width - displayWidth) / 2;
                        // Continuing the example, x is bounds.left + 7 and y is bounds.top + 0.
                        int y = bounds.top + (bounds.height - displayHeight) / 2;

                        videoControl.setDisplayLocation(x, y);
                        videoControl.setDisplaySize(displayWidth, displayHeight);
                    }
                } else {
                    reportStatus(102, "不支持相机");
                }
            } catch (IOException e) {
                releaseVideo();
                reportStatus(102, "IO Exception");
            } catch (MediaException e) {
                releaseVideo();
                reportStatus(102, "MediaException");
            } catch (SecurityException e) {
                releaseVideo();
                reportStatus(102, "SecurityException");
            } catch (Exception e) {
                releaseVideo();
                reportStatus(102, e.toString());
            }
        }

        // Runs whether or not the player was made in this call; if creation failed the player is
        // null and this is skipped.
        if (videoPlayer != null && !videoStarted) {
            try {
                videoControl.setVisible(true);
                videoPlayer.prefetch();
                videoPlayer.start();
                videoStarted = true;
                // On platform version 2 the screen is swapped out to the empty canvas and back
                // after the video starts.
                if (AppConfig.platformVersion() == 2) {
                    this.host.screen.getDisplay().setCurrent(this.blankCanvas);
                    this.host.screen.getDisplay().setCurrent(this.host.screen);
                }
                host.screen.repaint();
            } catch (MediaException e) {
                reportStatus(102, "MediaException when start");
            } catch (SecurityException e) {
                reportStatus(102, "SecurityException when start");
            }
        }
    }


    /**
     * Drops the player and control after a failed setup, reporting 102 with a message if closing
     * throws; the screen is refreshed either way.
     */
    private void releaseVideo() {
        try {
            if (videoPlayer != null) {
                videoPlayer.close();
                videoPlayer = null;
            }
            videoControl = null;
        } catch (Exception e) {
            reportStatus(102, "关闭失败");
        }
        if (AppConfig.platformVersion() == 2) {
            this.host.screen.getDisplay().setCurrent(blankCanvas);
            this.host.screen.getDisplay().setCurrent(host.screen);
        }
        ((Canvas) host.screen).repaint();
    }

    /**
     * If stop throws, the player stays referenced while videoStarted is cleared, so a later
     * showPreview starts it again instead of creating a new one.
     */
    public final void hidePreview() {
        if (videoPlayer != null && videoStarted) {
            try {
                videoControl.setVisible(false);
                videoPlayer.stop();
                videoPlayer.close();
                videoPlayer = null;
                videoControl = null;
            } catch (MediaException e) {
            }
            videoStarted = false;
        }
        if (AppConfig.platformVersion() == 2) {
            this.host.screen.getDisplay().setCurrent(blankCanvas);
            this.host.screen.getDisplay().setCurrent(host.screen);
        }
        ((Canvas) host.screen).repaint();
    }

    /**
     * Does nothing without a preview player; the overlay is hidden first, and the snapshot is
     * taken on its own thread so the caller does not block, with getSnapshot(null) asking for the
     * default image format.
     */
    public final void takeSnapshot() {
        if (videoPlayer != null) {
            videoControl.setVisible(false);
            Thread thread = new Thread() {
                public void run() {
                    try {
                        byte[] rawSnap = getVideoControl(MediaCapture.this).getSnapshot(null);
                        // The preview is closed on every path, after the snapshot on success.
                        hidePreview();
                        reportData(2, rawSnap);
                    } catch (SecurityException e) {
                        reportStatus(104, "");
                        hidePreview();
                    } catch (Exception e) {
                        reportStatus(102, "");
                        hidePreview();
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Code 1 carries recorded audio and code 2 a snapshot image.
     */
    public final void reportData(int i, byte[] bytes) {
        host.recentList.onMediaResponse(i, bytes);
    }

    /**
     * These static accessors are how the anonymous threads read and write this object's state.
     */
    public static void setRecording(MediaCapture mediaCapture, boolean recording) {
        mediaCapture.recording = recording;
    }

    public static void setRecordFailed(MediaCapture mediaCapture, boolean recordFailed) {
        mediaCapture.recordFailed = recordFailed;
    }

    public static void setCapturePlayer(MediaCapture mediaCapture, Player capturePlayer) {
        mediaCapture.capturePlayer = capturePlayer;
    }

    public static Player getCapturePlayer(MediaCapture mediaCapture) {
        return mediaCapture.capturePlayer;
    }

    public static void setRecordedData(MediaCapture mediaCapture, byte[] recordedData) {
        mediaCapture.recordedData = recordedData;
    }

    public static byte[] getRecordedData(MediaCapture mediaCapture) {
        return mediaCapture.recordedData;
    }

    public static void setCaptureFailed(MediaCapture mediaCapture, boolean captureFailed) {
        mediaCapture.captureFailed = captureFailed;
    }

    public static boolean isRecordFailed(MediaCapture mediaCapture) {
        return mediaCapture.recordFailed;
    }

    public static boolean isCaptureFailed(MediaCapture mediaCapture) {
        return mediaCapture.captureFailed;
    }

    public static VideoControl getVideoControl(MediaCapture mediaCapture) {
        return mediaCapture.videoControl;
    }
}
