package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A text banner shown in the exit notice: its text, wrapped and centred in the link colour.
 */
public final class BannerPromo extends UiComponent {
    private final BannerImage banner;
    private String[] lines = new String[0];

    public BannerPromo(BannerImage banner) {
        super("promo", null);
        this.banner = banner;
    }

    public final void layout() {
        this.lines = this.resources.wrapText("`c0000cc`" + this.banner.getText(), Math.max(1, this.width), null, 0);
        this.height = this.lines.length * this.resources.getMetric(0);
    }

    public final void paint(Graphics g) {
        this.resources.drawText(g, this.lines, this.width / 2, 0, true, false, 0);
    }
}
