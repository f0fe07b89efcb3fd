package app.ui;

/**
 * The laid-out lines of one list row, kept until the row changes or is drawn with another width,
 * marking mode or level.
 */
public final class CachedRender {
    private final ListItem item;
    private Object[]       lines;
    private boolean        dirty = true;
    private int            width;
    private boolean        hideMarked;
    private int            level;

    public CachedRender(ListItem item) {
        this.item = item;
    }

    public final Object[] render(int maxWidth, boolean hideMarked, int level) {
        if (dirty || maxWidth != width || hideMarked != this.hideMarked || level != this.level) {
            lines = RenderCache.buildLines(item, maxWidth, hideMarked);
            if (lines == null) {
                // rows that are neither contacts nor nodes are drawn from their text
                lines = new TextLayout(item.toString()).layout(false);
            }
            width           = maxWidth;
            this.hideMarked = hideMarked;
            this.level      = level;
            dirty           = false;
        }
        return lines;
    }

    public final void notifyChanged() {
        dirty = true;
    }
}
