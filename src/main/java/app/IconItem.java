package app;

import app.ui.ComposeListener;
import app.ui.SplashCanvas;
import app.ui.UiComponent;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated icon, as the busy sign of a notice. The image holds square frames side by side,
 * each size pixels wide; one frame is shown at a time, the next every 100 ms, centred.
 */
public final class IconItem extends UiComponent {
    private final int size;
    private Image image;

    public IconItem(String name, int size, ComposeListener listener) {
        super(name, listener);
        this.size = size;
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    public final void layout() {
        this.height = this.size;
    }

    public final void paint(Graphics g) {
        if (this.image == null) {
            return;
        }
        int frames = Math.max(1, this.image.getWidth() / this.size);
        int frame = SplashCanvas.getElapsedTime() / 100 % frames;
        int x = (this.width - this.size) / 2;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, 0, this.size, this.size);
        g.drawImage(this.image, x - frame * this.size, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
