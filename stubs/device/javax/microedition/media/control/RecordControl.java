/*
 * Device stand-in: MicroEmulator 2.0.4 has no JSR-135 RecordControl. Only the members the MIDlet
 * calls; the microphone behind it is StandInPlayer, which records silence.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
