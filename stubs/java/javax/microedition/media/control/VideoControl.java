/*
 * Stand-in for the JSR-135 (MMAPI) interface of this name, which the emulator's media classes
 * lack, for running the app on the JVM host. It holds only the members app.ui.PhotoItem calls.
 * On the host the camera stand-in (javax.microedition.media.CapturePlayer) offers it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Mode that draws the video straight onto the Canvas given to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /** Returns the current frame encoded as the type asks, e.g. "encoding=jpeg", or null for the default. */
    byte[] getSnapshot(String imageType) throws MediaException;
}
