package app.ui;

/**
 * Receives what the UI reports: commands of the soft keys and menus, and the events of items,
 * overlays and the compose box.
 */
public interface ComposeListener {
    void handleEvent(ComposeResult event);
}
