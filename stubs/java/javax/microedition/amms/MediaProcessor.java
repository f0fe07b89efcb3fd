/*
 * Stand-in for the JSR-234 (AMMS) interface of this name, for running the app on the JVM host. It
 * holds only the members app.ui.PhotoBrowser calls; GlobalManager gives the implementation.
 */
package javax.microedition.amms;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface MediaProcessor {

    /** The input is read up to length bytes, or to its end when length is -1. */
    void setInput(InputStream input, int length) throws MediaException;

    void setOutput(OutputStream output);

    Control getControl(String controlType);

    /** Processes the input and writes the result to the output, then returns. */
    void complete() throws MediaException;
}
