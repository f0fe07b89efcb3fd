package app.ui;

import java.util.Vector;

/**
 * A node of a ContactTree: a chat, or a TabPanel of forms. The model is what the node shows, as
 * the ChatSession of a chat. An unread node is marked in the tree until it is opened; the entries
 * are the buddies whose messages came in meanwhile.
 */
public class Conversation extends FormItem {

    protected Object model;
    private final Vector entries = new Vector();
    private boolean unread;

    public Conversation(String name, ComposeListener listener) {
        super(name, listener);
        this.setLayoutMode(FILL);
    }

    public final Object getModel() {
        return this.model;
    }

    public final Vector getEntries() {
        return this.entries;
    }

    public final boolean isUnread() {
        return this.unread;
    }

    public final void setUnread(boolean unread) {
        this.unread = unread;
    }
}
