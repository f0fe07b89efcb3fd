/*
 * Stand-in for the JSR-234 (AMMS) interface of this name, for running the app on the JVM host. It
 * holds only the members app.ui.PhotoBrowser calls.
 */
package javax.microedition.amms.control.imageeffect;

import javax.microedition.media.Control;

public interface ImageTransformControl extends Control {

    /** Width of the input image, or -1 when it cannot be decoded. */
    int getSourceWidth();

    /** Height of the input image, or -1 when it cannot be decoded. */
    int getSourceHeight();

    /** Size of the output image, and its clockwise rotation in degrees (a multiple of 90). */
    void setTargetSize(int width, int height, int rotation);
}
