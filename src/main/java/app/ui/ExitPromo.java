/*
 * Draws one banner image centred across the component; layout sets the height to the image's
 * height, while the width is left to the form that places it.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * An image banner shown in the exit notice, centred.
 */
public final class ExitPromo extends UiComponent {
    private final BannerImage banner;

    public ExitPromo(BannerImage banner) {
        super("promo", null);
        this.banner = banner;
    }

    public final void layout() {
        this.height = this.banner.getImage().getHeight();
    }

    public final void paint(Graphics g) {
        // With HCENTER, x names the image's centre, so half the width centres it.
        g.drawImage(this.banner.getImage(), this.width / 2, 0, Graphics.HCENTER | Graphics.TOP);
    }
}
