/*
 * Device stand-in: MicroEmulator 2.0.4 has no JSR-135 VideoControl. Only the members the MIDlet
 * calls; the camera behind it is StandInPlayer, which gives a blank snapshot.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control, not GUIControl as in JSR-135, so USE_GUI_PRIMITIVE is declared here.
 */
public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
