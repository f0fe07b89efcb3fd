package app.ui;

/**
 * Panel that forwards size changes and trigger events
 * to its container.
 */
public final class ContentPanel extends FormItem {
    private ContentPanel(ComposeListener listener) {
        super("ex_panel_content_name", listener);
        setLayoutMode(11);
    }

    ContentPanel(String name, ComposeListener listener) {
        // The name argument is not used; the fixed name key is always applied.
        this(listener);
    }

    public final void propagateSize(int diff) {
        // the spacing of this panel and its two containers is added
        int totalSpace = spacing + getContainer().spacing
            + getContainer().getContainer().spacing;
        // Adds the spacing of this panel and its two containers before passing the size up two
        // levels, so both containers must exist.
        getContainer().getContainer().propagateSize(diff + totalSpace);
    }
    /**
     * Trigger events are passed on to the container.
     */
    public final boolean handleEvent(int id, int event) {
        // Event 2 is forwarded to the container when there is one; every other event is handled
        // here.
        if (event != 2
            || getContainer() == null) {
            return super.handleEvent(id, event);
        } else {
            return getContainer().dispatchEvent(id, event);
        }
    }
}
