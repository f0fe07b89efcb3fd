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
        int totalSpace = spacing + getParent().spacing
            + getParent().getParent().spacing;
        // Adds the spacing of this panel and its two containers before passing the size up two
        // levels, so both containers must exist.
        FormItem outer = getParent().getParent();
        outer.setHeight(outer.getHeight() + diff + totalSpace);
    }
    /**
     * Keys with game action 2 (left) are passed on to the container.
     */
    public final boolean handleKey(int keyCode, int action) {
        // Action 2 is forwarded to the container when there is one; every other key is handled
        // here.
        if (action != 2
            || getParent() == null) {
            return super.handleKey(keyCode, action);
        } else {
            return getParent().handleKey(keyCode, action);
        }
    }
}
