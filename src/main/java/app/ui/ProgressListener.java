package app.ui;

import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Graphics;

/**
 * A progress bar that a running job reports to. setProgress takes a percentage; finish tells the
 * listener of success (type 1) and cancel of an abort (type 2).
 */
public final class ProgressListener extends UiComponent {
    private static final int BAR_HEIGHT = 8;
    private volatile int progress;
    private int barColor;

    public ProgressListener(String name, ComposeListener listener) {
        super(name, listener);
        this.height = BAR_HEIGHT;
        this.barColor = this.resources.getColor(Preferences.COLOR_TEXT);
    }

    public final void setBarColor(int color) {
        this.barColor = color;
    }

    /**
     * percent is kept within 0 to 100.
     */
    public final void setProgress(int percent) {
        this.progress = Math.max(0, Math.min(100, percent));
    }

    public final void finish() {
        this.progress = 100;
        fire(1, null);
    }

    public final void cancel() {
        fire(2, null);
    }

    public final void paint(Graphics g) {
        g.setColor(this.barColor);
        g.fillRect(0, 0, (this.width - 1) * this.progress / 100, this.height - 1);
        g.setColor(this.resources.getColor(Preferences.COLOR_TEXT));
        g.drawRect(0, 0, this.width - 1, this.height - 1);
    }
}
