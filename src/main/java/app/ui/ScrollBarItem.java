package app.ui;

import com.ralnerex.messenger.Preferences;

/**
 * Scroll bar item.
 */
public final class ScrollBarItem extends TextItem {
    public ScrollBarItem(String name, String title, ComposeListener support) {
        super(name, title, support);
        this.setFocusable(false);
        this.setStyle(1);
        this.spacing = 4;
    }

    /**
     * The text scrolls the form that holds it, whose height is the view. scrollPos is fixed point
     * with 16 fractional bits, and the step, one plain line (getMetric(0)), is
     * shifted to match. + binds tighter than <<, so with posY 10, height 200 and a view of 100 the
     * maximum is 110 << 16, scrolling the form to 110. Returns false after handling up or down, and true
     * for other keys.
     */
    public final boolean handleKey(int keyCode, int action) {
        if (action == 1 || action == 6) { // UP or DOWN game action
            // The step starts where the form stands now: it may have scrolled by itself since.
            this.scrollPos = this.parent.scrollPos << 16;
            // Content that fits in the view is pinned to position 0.
            if (this.height <= this.parent.getHeight()) {
                this.parent.scrollPos = this.scrollPos = 0;
            } else if (action == 1) {
                this.scrollPos -= (Preferences.getInstance().getMetric(0) << 16);
                if (this.scrollPos < posY << 16) {
                    this.scrollPos = posY << 16;
                }
                this.parent.scrollPos = this.scrollPos >> 16;
            } else if (action == 6) {
                this.scrollPos += (Preferences.getInstance().getMetric(0) << 16);
                if (this.scrollPos > posY + height - this.parent.getHeight() << 16) {
                    this.scrollPos = posY + height - this.parent.getHeight() << 16;
                }
                this.parent.scrollPos = this.scrollPos >> 16;
            }
            return false;
        }
        return true;
    }
}
