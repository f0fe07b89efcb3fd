package app.ui;

/**
 * The button shown while the connection is lost; activating it reconnects.
 */
public final class ConnectionLostEvent extends TextItem {
    public ConnectionLostEvent(String name, String text, ComposeListener listener) {
        super(name, text, listener);
        this.setFocusable(true);
    }
}
