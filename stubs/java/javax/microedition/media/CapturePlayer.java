/*
 * Part of the MMAPI stand-in for the JVM host: the camera Manager gives for "capture://video". Its
 * scene is a picture file (any format javax.imageio reads); a snapshot is that picture encoded as
 * asked ("encoding=jpeg", "encoding=png"; PNG by default). The viewfinder is not drawn.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Stands in for the camera Player. Unlike MMAPI, no state change here throws, even after close,
 * and listeners are not kept, so no PlayerListener ever hears an event.
 */
final class CapturePlayer implements Player, VideoControl {

    private final File scene;
    private int state = UNREALIZED;

    CapturePlayer(String input) throws MediaException {
        if (input == null || input.length() == 0 || !new File(input).isFile()) {
            throw new MediaException("no camera input: name a picture file with -Dcamera.input=<file>");
        }
        this.scene = new File(input);
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String format = imageType == null ? "png" : imageType.substring(imageType.indexOf('=') + 1);
        try {
            BufferedImage picture = ImageIO.read(scene);
            if (picture == null) {
                throw new MediaException("the camera input is not a picture: " + scene);
            }
            // JPEG has no alpha channel, so the frame is drawn onto a plain RGB image first.
            BufferedImage frame = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
            frame.getGraphics().drawImage(picture, 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(frame, format, out)) {
                throw new MediaException("unsupported encoding: " + imageType);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    /**
     * Gives null for every mode, where MMAPI gives a GUI component for USE_GUI_PRIMITIVE.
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

    public Control getControl(String controlType) {
        return controlType.equals("VideoControl") || controlType.equals("javax.microedition.media.control.VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public void realize() {
        state = Math.max(state, REALIZED);
    }

    public void prefetch() {
        state = Math.max(state, PREFETCHED);
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = Math.min(state, PREFETCHED);
    }

    public void deallocate() {
        state = Math.min(state, REALIZED);
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-camera";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
