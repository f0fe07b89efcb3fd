package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A banner as a row of the contact list: its image, or its text, centred. Activating it opens
 * the banner's link.
 */
public final class AdItem extends UiComponent implements ListItem {
    private BannerImage banner;

    public AdItem(BannerImage banner) {
        super("ad", null);
        this.banner = banner;
        this.setFocusable(true);
    }

    /**
     * Shows another banner in this row.
     */
    public final void setBanner(BannerImage banner) {
        this.banner = banner;
        this.invalidate();
    }

    public final void activate() {
        BannerCache.openBannerLink(this.banner);
    }

    public final boolean isMarked() {
        return false;
    }

    public final void setObserverTarget(RenderCache target) {
        // the contact list lays the banner row out itself, never through a RenderCache
    }

    public final void layout() {
        if (this.banner != null && this.banner.getImage() != null) {
            this.height = this.banner.getImage().getHeight();
        } else {
            this.height = this.resources.getMetric(0);
        }
    }

    public final void paint(Graphics g) {
        if (this.banner == null) {
            return;
        }
        if (this.banner.getImage() != null) {
            g.drawImage(this.banner.getImage(), this.width / 2, 0, Graphics.HCENTER | Graphics.TOP);
        } else if (this.banner.getText() != null) {
            this.resources.drawText(g, new Object[] { this.banner.getText() }, this.width / 2, 0, true, false, 0);
        }
    }
}
