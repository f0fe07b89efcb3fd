package app.ui;

import com.ralnerex.messenger.Preferences;

/**
 * Scroll bar item.
 */
public final class ScrollBarItem extends ProviderEntry {
    public ScrollBarItem(String name, String title, Display2 support) {
        super(name, title, support);
        this.selectable = false;
        this.setStyle(1);
        this.setScrollable(true);
        this.spacing = 4;
    }

    /**
     * scrollPos is fixed point with 16 fractional bits, and the step from Preferences getInt(0) is
     * shifted to match. + binds tighter than <<, so with top 10, height 200 and viewHeight 100 the
     * maximum is 110 << 16, giving scrollY 110. Returns false after handling up or down, and true
     * for other keys.
     */
    public final boolean handleKey(int keyEvent, int key) {
        if (key == 1 || key == 6) { // UP or DOWN game action
            // Content that fits in the view is pinned to position 0.
            if (this.height <= getViewport().viewHeight) {
                getViewport().scrollTo(0);
            } else if (key == 1) {
                getViewport().scrollPos -= (Preferences.getInstance().getInt(0) << 16);
                if (getViewport().scrollPos < top << 16) {
                    getViewport().scrollPos = top << 16;
                }
                getViewport().scrollY = getViewport().scrollPos >> 16;
            } else if (key == 6) {
                getViewport().scrollPos += (Preferences.getInstance().getInt(0) << 16);
                if (getViewport().scrollPos > top + height - getViewport().viewHeight << 16) {
                    getViewport().scrollPos = top + height - getViewport().viewHeight << 16;
                }
                getViewport().scrollY = getViewport().scrollPos >> 16;
            }
            return false;
        }
        return true;
    }
}
