package app.ui;

/**
 * The text of a post in the lifestream details. Collapsed it shows the beginning only; FIRE or a
 * tap opens or closes it.
 */
public final class LifestreamItem extends TextItem {
    /** Collapsed texts are cut after this many characters. */
    private static final int PREVIEW_LENGTH = 100;

    private boolean expanded;

    public LifestreamItem(String name, String text, ComposeListener listener) {
        super(name, text, listener);
        this.setFocusable(true);
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    protected final String getDisplayText() {
        String text = this.getText();
        if (this.expanded || text.length() <= PREVIEW_LENGTH) {
            return text;
        }
        return text.substring(0, PREVIEW_LENGTH) + "...";
    }

    public final boolean handleKey(int keyCode, int action) {
        if (action == 8) {
            this.toggle();
            return false;
        }
        return true;
    }

    public final void pointerEvent(int x, int y, int type) {
        if (type == 3) {
            this.toggle();
        }
    }

    private void toggle() {
        this.expanded = !this.expanded;
        this.invalidate();
    }
}
