package app.ui;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A block of marked-up text, wrapped to the item's width, with an optional icon before it. A
 * focusable text item acts as a button: FIRE or a tap reports event 1 with the item's data.
 */
public class TextItem extends UiComponent {
    private String text;
    /** With a network, its emoticon codes in the text are drawn as icons. */
    private Network network;
    private ImageSpec icon;
    /** -1 draws the text in the theme's text colour. */
    private int color = -1;
    /** -1 draws no background. */
    private int backgroundColor = -1;
    /** Font style flag, as Preferences.getFont takes it (1 is bold). */
    private int style;
    /** Space between the background's edge and the text. */
    private int padding;
    /** Space around the background. */
    private int margin;
    /** The background covers the margin too. */
    private boolean fullWidth;
    /**
     * Graphics anchor bits for the text: with HCENTER each line is centred, otherwise it starts
     * at the left.
     */
    protected int layoutStyle = Graphics.LEFT;
    /** Extra pixels between lines. */
    protected int spacing;
    /** Validation state of an input: 0 not checked, 1 invalid (framed in red), 2 valid. */
    private int state;
    private Object[] lines = new Object[0];

    public TextItem(String name, String text, ComposeListener listener) {
        super(name, listener);
        this.text = text == null ? "" : text;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
        this.network = null;
        this.textChanged();
    }

    /**
     * Sets a text in which the emoticon codes of the network are shown as icons.
     */
    public final void setFormattedText(String text, Network network) {
        this.text = text == null ? "" : text;
        this.network = network;
        this.textChanged();
    }

    /**
     * Called after every change of the text.
     */
    protected void textChanged() {
        this.invalidate();
    }

    public final void setIcon(ImageSpec icon) {
        this.icon = icon;
        this.invalidate();
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public final void setStyle(int style) {
        this.style = style;
        this.invalidate();
    }

    public final void setPadding(int padding) {
        this.padding = padding;
        this.invalidate();
    }

    public final void setMargin(int margin) {
        this.margin = margin;
        this.invalidate();
    }

    public final void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public final void setAnchor(int anchor) {
        this.layoutStyle = anchor;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int state) {
        this.state = state;
        this.invalidate();
    }

    /**
     * The text as it is drawn.
     */
    protected String getDisplayText() {
        return this.text;
    }

    /**
     * Wraps a marked-up text to the width, in this item's colour and font.
     */
    protected final Object[] wrap(String text, int width, int style) {
        String marked = this.color == -1 ? text : "`c" + Integer.toHexString(this.color & 0xffffff) + "`" + text;
        return TextLayout.splitLines(style, this.resources, width, marked, this.network, this.network != null);
    }

    /**
     * The height Preferences.drawText needs for the lines: each line is as high as the font or its
     * highest icon, plus the spacing between lines.
     */
    protected final int heightOf(Object[] lines, int style) {
        return TextLayout.heightOf(lines, this.resources.getMetric(style)) + Math.max(0, lines.length - 1) * this.spacing;
    }

    /**
     * Draws the lines from the top at y, between x and x + width.
     */
    protected final void drawLines(Graphics g, Object[] lines, int x, int y, int width, int style) {
        boolean centred = (this.layoutStyle & Graphics.HCENTER) != 0;
        for (int i = 0; i < lines.length; i++) {
            Object[] line = new Object[] { lines[i] };
            this.resources.drawText(g, line, centred ? x + width / 2 : x, y, centred, false, style);
            y += this.heightOf(line, style) + this.spacing;
        }
    }

    private int iconWidth() {
        Image image = this.icon == null ? null : this.icon.getImage();
        return image == null ? 0 : image.getWidth() + 2;
    }

    public void layout() {
        this.height = this.layoutText(this.width);
    }

    /**
     * Wraps the text for the given width and returns the height it takes.
     */
    protected final int layoutText(int width) {
        int inset = this.margin + this.padding;
        this.lines = this.wrap(this.getDisplayText(), Math.max(1, width - 2 * inset - this.iconWidth()), this.style);
        int textHeight = this.heightOf(this.lines, this.style);
        Image image = this.icon == null ? null : this.icon.getImage();
        if (image != null && image.getHeight() > textHeight) {
            textHeight = image.getHeight();
        }
        return textHeight + 2 * inset;
    }

    public void paint(Graphics g) {
        this.paintText(g, this.width, this.height);
        this.paintState(g);
    }

    /**
     * Draws the background, the icon and the text laid out by layoutText in a box of this size.
     */
    protected final void paintText(Graphics g, int width, int height) {
        int inset = this.margin + this.padding;
        if (this.backgroundColor != -1) {
            int edge = this.fullWidth ? 0 : this.margin;
            g.setColor(this.backgroundColor);
            g.fillRect(edge, edge, width - 2 * edge, height - 2 * edge);
        }
        int x = inset;
        Image image = this.icon == null ? null : this.icon.getImage();
        if (image != null) {
            g.drawImage(image, x, inset, Graphics.TOP | Graphics.LEFT);
            x += image.getWidth() + 2;
        }
        this.drawLines(g, this.lines, x, inset, width - x - inset, this.style);
    }

    /**
     * An invalid input is framed in red.
     */
    protected final void paintState(Graphics g) {
        if (this.state == 1) {
            g.setColor(0xcc0000);
            g.drawRect(0, 0, this.width - 1, this.height - 1);
        }
    }

    /**
     * FIRE on a focusable, enabled item reports event 1. An item without a listener leaves FIRE
     * unused, so it reaches the soft keys.
     */
    public boolean handleKey(int keyCode, int action) {
        if (action == 8 && this.listener != null && this.isFocusable() && this.isEnabled()) {
            this.fire(1, this.getData());
            return false;
        }
        return true;
    }

    /**
     * A release on a focusable, enabled item reports event 1.
     */
    public void pointerEvent(int x, int y, int type) {
        if (type == 3 && this.isFocusable() && this.isEnabled()) {
            this.fire(1, this.getData());
        }
    }
}
