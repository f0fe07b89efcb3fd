/*
 * Keeps one flag, checked, and draws it in one of two ways. With icons, setChecked swaps the icon
 * and TextItem's own layout and paint draw the row. Without them, layout narrows the text by the
 * box and its gap, and paint draws the box, then the text beside it. toggle goes through
 * setChecked, so the icon always matches the flag.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A check box with its text. With icons given, the checked or the unchecked icon stands before the
 * text; otherwise a box is drawn there. FIRE or a tap toggles it and reports event 1.
 */
public final class CheckItem extends TextItem {
    private final ImageSpec checkedIcon;
    private final ImageSpec uncheckedIcon;
    private boolean checked;

    public CheckItem(String name, String text, ComposeListener listener) {
        this(name, text, 0, null, null, listener);
    }

    public CheckItem(String name, String text, int style, ImageSpec checkedIcon, ImageSpec uncheckedIcon, ComposeListener listener) {
        super(name, text, listener);
        this.setStyle(style);
        this.checkedIcon = checkedIcon;
        this.uncheckedIcon = uncheckedIcon;
        this.setFocusable(true);
        // Calling setChecked rather than setting the field gives an icon item its unchecked icon
        // from the start.
        this.setChecked(false);
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        if (this.checkedIcon != null) {
            this.setIcon(checked ? this.checkedIcon : this.uncheckedIcon);
        }
    }

    /**
     * The side of the drawn box is metric 0 less 4: with a metric of 16 the box is 12 pixels.
     */
    private int boxSize() {
        return this.resources.getMetric(0) - 4;
    }

    public final void layout() {
        if (this.checkedIcon != null) {
            super.layout();
        } else {
            // The text gets the width less the box and a 4-pixel gap: with width 100 and a
            // 12-pixel box, 84 pixels.
            this.height = this.layoutText(this.width - this.boxSize() - 4);
        }
    }

    public final void paint(Graphics g) {
        if (this.checkedIcon != null) {
            super.paint(g);
            return;
        }
        int box = this.boxSize();
        g.setColor(this.isEnabled() ? 0xffffff : 0xdddddd);
        g.fillRect(1, 2, box, box);
        g.setColor(0x666666);
        g.drawRect(1, 2, box, box);
        if (this.checked) {
            // The tick is two strokes: for a 12-pixel box, (3,8) to (7,12), then up to (11,4).
            g.drawLine(3, 2 + box / 2, 1 + box / 2, box);
            g.drawLine(1 + box / 2, box, box - 1, 4);
        }
        // Moving the origin lets paintText draw from 0 to the right of the box. Moving it back
        // puts paintState at the item's own origin.
        g.translate(box + 4, 0);
        this.paintText(g, this.width - box - 4, this.height);
        g.translate(-box - 4, 0);
        this.paintState(g);
    }

    private void toggle() {
        this.setChecked(!this.checked);
        this.fire(1, this.getData());
    }

    public final boolean handleKey(int keyCode, int action) {
        // Returning false means the key is used. A disabled item passes FIRE on.
        if (action == 8 && this.isEnabled()) {
            this.toggle();
            return false;
        }
        return true;
    }

    public final void pointerEvent(int x, int y, int type) {
        // Type 3 is the release. A tap anywhere on the row toggles it.
        if (type == 3 && this.isEnabled()) {
            this.toggle();
        }
    }
}
