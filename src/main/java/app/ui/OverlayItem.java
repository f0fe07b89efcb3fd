package app.ui;

import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box the OverlayMenu shows over the screen: a title bar with an optional icon, and below it
 * the items of the box. It is 90% of the screen wide. The data is what the commands of the box
 * act on.
 */
public class OverlayItem extends FormItem {

    protected final String title;
    private final Image icon;

    public OverlayItem(String name, String title, String iconName, ComposeListener listener, Object data) {
        super(name, listener);
        this.title = title;
        this.icon = iconName == null ? null : this.resources.getImage(iconName);
        this.setData(data);
        this.width = SplashCanvas.getScreenWidth() * 9 / 10;
    }

    /**
     * The width the items of the box get.
     */
    public final int getInnerWidth() {
        return this.width - 2 * this.padding;
    }

    /**
     * A modal box takes every key and touch while it is on top.
     */
    public boolean isModal() {
        return true;
    }

    /**
     * Puts the box's own labels on the soft key bar. The base has none and returns false, so the
     * screen's labels stay.
     */
    boolean setSoftKeys(CommandBar bar) {
        return false;
    }

    private int getTitleHeight() {
        return this.title == null ? 0 : Math.max(Font.getDefaultFont().getHeight(), this.icon == null ? 0 : this.icon.getHeight()) + 4;
    }

    public void layout() {
        super.layout();
        this.height += this.getTitleHeight();
    }

    public void paint(Graphics g) {
        if (this.dirty) {
            this.layout();
        }
        int titleHeight = this.getTitleHeight();
        g.setColor(this.resources.getColor(Preferences.COLOR_BACKGROUND));
        g.fillRect(0, 0, this.width, this.height);
        if (this.title != null) {
            g.setColor(this.resources.getColor(Preferences.COLOR_HEADER));
            g.fillRect(0, 0, this.width, titleHeight);
            int x = 2;
            if (this.icon != null) {
                g.drawImage(this.icon, x, titleHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                x += this.icon.getWidth() + 2;
            }
            g.setFont(Font.getDefaultFont());
            g.setColor(this.resources.getColor(Preferences.COLOR_TEXT));
            g.drawString(this.title, x, 2, Graphics.LEFT | Graphics.TOP);
        }
        g.translate(0, titleHeight);
        this.height -= titleHeight;
        super.paint(g);
        this.height += titleHeight;
        g.translate(0, -titleHeight);
        g.setColor(this.resources.getColor(Preferences.COLOR_TEXT));
        g.drawRect(0, 0, this.width - 1, this.height - 1);
    }

    public void pointerEvent(int x, int y, int type) {
        super.pointerEvent(x, y - this.getTitleHeight(), type);
    }
}
