package app.ui;

/**
 * The row a RecentChatList shows while it holds no chats. It is drawn from its text.
 */
public final class EmptyChatItem implements ListItem {
    private final String text;
    private ItemNode     parent;

    public EmptyChatItem(String text) {
        this.text = text;
    }

    public final void setParent(ItemNode parent) {
        this.parent = parent;
    }

    public final ItemNode getParent() {
        return parent;
    }

    public final boolean isMarked() {
        return false;
    }

    public final void setObserverTarget(RenderCache target) {
        // the text never changes, so there is nothing to report
    }

    public final String toString() {
        return text;
    }
}
