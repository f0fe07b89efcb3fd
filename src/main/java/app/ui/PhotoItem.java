package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Preferences;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera screen: the camera's view fills the screen's content area. capture takes a JPEG
 * picture, closes the camera and reports event 1 with the given name as data and a preview image
 * as payload. Where the phone has no camera the area stays black.
 */
public final class PhotoItem extends FormItem {
    private Player player;
    private VideoControl video;
    private byte[] imageData;
    private Image preview;
    /** The buddy a picture is taken for, or null for the user's own picture. */
    private ChatEntry target;

    public PhotoItem(String name, ComposeListener listener) {
        super(name, listener);
        this.setLayoutMode(FILL);
    }

    /**
     * Opens the camera and shows its view over this item's place on the canvas.
     */
    public final void start() {
        this.stop();
        try {
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.video = (VideoControl) this.player.getControl("VideoControl");
            this.video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MessengerApp.getInstance().getCanvas());
            this.video.setDisplayLocation(this.posX, this.posY);
            this.video.setDisplaySize(this.width, this.height);
            this.video.setVisible(true);
            this.player.start();
        } catch (MediaException e) {
            this.stop();
        } catch (IOException e) {
            this.stop();
        } catch (SecurityException e) {
            this.stop();
        }
    }

    /**
     * Closes the camera; a picture taken stays.
     */
    public final void stop() {
        if (this.player != null) {
            if (this.video != null) {
                this.video.setVisible(false);
            }
            this.player.close();
        }
        this.player = null;
        this.video = null;
    }

    /**
     * Closes the camera and drops the picture taken.
     */
    public final void release() {
        this.stop();
        this.imageData = null;
        this.preview = null;
    }

    /**
     * Takes the picture and reports it; nothing happens while the camera is not open.
     */
    public final void capture(String name) {
        if (this.video == null) {
            return;
        }
        try {
            this.imageData = this.video.getSnapshot("encoding=jpeg");
            this.preview = Preferences.scaleImage(Image.createImage(this.imageData, 0, this.imageData.length));
        } catch (MediaException e) {
            return;
        } catch (IllegalArgumentException e) {
            this.preview = null;
        } catch (SecurityException e) {
            return;
        }
        this.stop();
        if (this.listener != null) {
            this.listener.handleEvent(new ComposeResult(this, 1, name, this.preview));
        }
    }

    public final byte[] getImageData() {
        return this.imageData;
    }

    public final int getDataSize() {
        return this.imageData == null ? 0 : this.imageData.length;
    }

    public final Image getPreview() {
        return this.preview;
    }

    public final ChatEntry getTarget() {
        return this.target;
    }

    public final void setTarget(ChatEntry target) {
        this.target = target;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
    }
}
