/*
 * Device stand-in for the phone's media system. MicroEmulator 2.0.4's own Manager returns null
 * for every locator and has no camera or microphone; this class goes before the emulator jar on
 * the class path and shadows it. "capture://video" and "capture://image" give a camera whose
 * snapshot is a blank image, "capture://audio..." a microphone that records silence (AMR), and
 * every stream plays as on a phone with no speaker: player states and listener events only, the
 * end of media coming after the stream's length at 8,000 bytes a second.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String[] TYPES = {"audio/midi", "audio/amr", "audio/mpeg", "video/3gpp", "image/gif"};

    /**
     * The protocol argument is ignored and the same five types come back for any protocol, where
     * the public Manager lists only the types of that protocol, or all of them for null.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return TYPES;
    }

    /**
     * Always the single protocol capture, whatever the content type, where the public method
     * answers for the given type, or lists every protocol for null.
     */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[] {"capture"};
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        if (locator.startsWith("capture://video") || locator.startsWith("capture://image")) {
            return new StandInPlayer("video/3gpp", 0, new Camera());
        }
        if (locator.startsWith("capture://audio")) {
            return new StandInPlayer("audio/amr", 0, new Microphone());
        }
        throw new MediaException("unsupported locator " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        int length = 0;
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            length += n;
        }
        // The stream's bytes are only counted, never decoded: 16,006 bytes give 16,006 × 1,000,000
        // / 8,000 = 2,000,750 µs.
        return new StandInPlayer(type, length * 1000000L / 8000, type != null && type.startsWith("video/") ? new Camera() : null);
    }

    /**
     * Plays nothing and checks nothing, where the public method throws IllegalArgumentException
     * for a note outside 0 to 127 or a duration that is not positive.
     */
    public static void playTone(int note, int duration, int volume) throws MediaException {
    }

    static final class StandInPlayer implements Player, Runnable {
        private final String type;
        private final long duration;
        private final Control control;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private long startedAt;
        private long mediaTime;
        private Thread clock;

        StandInPlayer(String type, long duration, Control control) {
            this.type = type;
            this.duration = duration;
            this.control = control;
        }

        public Control[] getControls() {
            return control == null ? new Control[0] : new Control[] {control};
        }

        public Control getControl(String name) {
            String simple = name.substring(name.lastIndexOf('.') + 1);
            if (control instanceof VideoControl && simple.equals("VideoControl")
                    || control instanceof RecordControl && simple.equals("RecordControl")) {
                return control;
            }
            return null;
        }

        public void realize() throws MediaException {
            check();
            if (state < REALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() throws MediaException {
            realize();
            if (state < PREFETCHED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() throws MediaException {
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            send(PlayerListener.STARTED, new Long(mediaTime));
            if (duration > 0) {
                clock = new Thread(this);
                clock.start();
            }
        }

        public void run() {
            Thread self = Thread.currentThread();
            try {
                Thread.sleep((duration - mediaTime) / 1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (clock != self || state != STARTED) {
                    return;
                }
                clock = null;
                mediaTime = 0;
                state = PREFETCHED;
            }
            send(PlayerListener.END_OF_MEDIA, new Long(duration));
        }

        public synchronized void stop() throws MediaException {
            check();
            if (state != STARTED) {
                return;
            }
            mediaTime = getMediaTime();
            state = PREFETCHED;
            if (clock != null) {
                clock.interrupt();
                clock = null;
            }
            send(PlayerListener.STOPPED, new Long(mediaTime));
        }

        public void deallocate() {
            check();
            if (state == STARTED) {
                try {
                    stop();
                } catch (MediaException e) {
                }
            }
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            if (state == CLOSED) {
                return;
            }
            deallocate();
            state = CLOSED;
            send(PlayerListener.CLOSED, null);
        }

        public synchronized long setMediaTime(long time) throws MediaException {
            check();
            mediaTime = Math.max(0, Math.min(time, duration));
            startedAt = System.currentTimeMillis();
            return mediaTime;
        }

        public synchronized long getMediaTime() {
            if (state == STARTED) {
                return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
            }
            return mediaTime;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return duration > 0 ? duration : TIME_UNKNOWN;
        }

        public String getContentType() {
            return type;
        }

        /**
         * Ignored here, so a started player ends after one pass, where the public Player repeats
         * playback that many times.
         */
        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            if (listener != null) {
                listeners.addElement(listener);
            }
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        private void check() {
            if (state == CLOSED) {
                throw new IllegalStateException("player closed");
            }
        }

        private void send(String event, Object data) {
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
            }
        }
    }

    /** A camera that sees nothing: a 160x120 source whose snapshot is a blank PNG image. */
    static final class Camera implements VideoControl {
        /**
         * Always null, where the public VideoControl returns the GUI object it displays in, such
         * as an Item for USE_GUI_PRIMITIVE on MIDP.
         */
        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
        }

        public void setVisible(boolean visible) {
        }

        public int getSourceWidth() {
            return 160;
        }

        public int getSourceHeight() {
            return 120;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            BufferedImage image = new BufferedImage(getSourceWidth(), getSourceHeight(), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }
    }

    /** A microphone in a silent room: AMR with one "no data" frame for every 20 ms recorded. */
    static final class Microphone implements RecordControl {
        private OutputStream stream;
        private long startedAt;
        private long recorded;

        public void setRecordStream(OutputStream stream) {
            this.stream = stream;
            this.recorded = 0;
        }

        public void startRecord() {
            startedAt = System.currentTimeMillis();
        }

        public void stopRecord() {
            if (startedAt != 0) {
                recorded += System.currentTimeMillis() - startedAt;
                startedAt = 0;
            }
        }

        public void commit() throws IOException {
            stopRecord();
            stream.write("#!AMR\n".getBytes("US-ASCII"));
            for (long frames = recorded / 20; frames > 0; frames--) {
                stream.write(0x7C);
            }
            stream.flush();
        }
    }
}
