package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, as the preview of a picture taken or picked. It is as high as the image.
 */
public final class SnapshotImage extends UiComponent {
    private Image image;
    /** Graphics anchor bits: HCENTER centres the image, RIGHT puts it at the right, else left. */
    private int anchor = Graphics.LEFT;

    public SnapshotImage(String name, Image image, ComposeListener listener) {
        super(name, listener);
        this.image = image;
    }

    public final void setImage(Image image) {
        this.image = image;
        this.invalidate();
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public final void layout() {
        this.height = this.image == null ? 0 : this.image.getHeight();
    }

    public final void paint(Graphics g) {
        if (this.image == null) {
            return;
        }
        int x = 0;
        if ((this.anchor & Graphics.HCENTER) != 0) {
            x = (this.width - this.image.getWidth()) / 2;
        } else if ((this.anchor & Graphics.RIGHT) != 0) {
            x = this.width - this.image.getWidth();
        }
        g.drawImage(this.image, x, 0, Graphics.TOP | Graphics.LEFT);
    }
}
