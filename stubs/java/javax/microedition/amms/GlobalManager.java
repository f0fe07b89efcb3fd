/*
 * Stand-in for the JSR-234 (AMMS) class of this name, for running the app on the JVM host, where
 * no AMMS implementation exists. It holds only what app.ui.PhotoBrowser uses.
 */
package javax.microedition.amms;

import javax.microedition.media.MediaException;

public class GlobalManager {

    private GlobalManager() {
    }

    /** Only images ("image/...") are processed; the output format is set through ImageFormatControl. */
    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        if (contentType == null || !contentType.startsWith("image/")) {
            throw new MediaException("unsupported content type: " + contentType);
        }
        return new ImageProcessor();
    }
}
