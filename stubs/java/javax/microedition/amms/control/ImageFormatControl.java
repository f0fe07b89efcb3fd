/*
 * Stand-in for the JSR-234 (AMMS) interface of this name, for running the app on the JVM host. It
 * holds only the members app.ui.PhotoBrowser calls (in AMMS they come from FormatControl).
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

public interface ImageFormatControl extends Control {

    void setFormat(String format);

    /** Sets a numeric parameter such as "quality" (0-100); returns the value in effect. */
    int setParameter(String parameter, int value);

    void setParameter(String parameter, String value);
}
