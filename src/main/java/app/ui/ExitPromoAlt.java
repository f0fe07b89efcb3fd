package app.ui;

/**
 * The line at the end of a chat that invites the user to write. A press reports event 11 so that
 * it gets the focus; FIRE or a tap on it reports event 1, which opens the compose box.
 */
public final class ExitPromoAlt extends TextItem {
    public ExitPromoAlt(String name, String text, ComposeListener listener) {
        super(name, text, listener);
        this.setFocusable(true);
    }

    public final void pointerEvent(int x, int y, int type) {
        if (type == 1 && !this.isSelected()) {
            this.fire(11, null);
        }
        super.pointerEvent(x, y, type);
    }
}
