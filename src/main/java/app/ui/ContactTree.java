package app.ui;

import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Graphics;

/**
 * A screen's content made of nodes (Conversations: chats and TabPanels of forms), of which one,
 * the current node, fills the area. Left and right step to the neighbouring node. A row of dots
 * at the top right stands for the nodes: the current one filled, unread ones in the highlight
 * colour.
 */
public final class ContactTree extends FormItem {

    private Conversation current;

    public ContactTree(String name, ComposeListener listener) {
        super(name, listener);
        this.padding = 0;
        this.spacing = 0;
        this.scrollable = false;
        this.setLayoutMode(FILL);
    }

    public final Conversation getCurrentNode() {
        return this.current;
    }

    public final int getCurrentIndex() {
        return this.items.indexOf(this.current);
    }

    /**
     * Makes the node current, adding it at the end when it is not a node yet, and reports it to
     * the listener as event 1 with the node as data.
     */
    public final void open(Conversation node) {
        if (!this.items.contains(node)) {
            this.add(node);
        }
        this.current = node;
        this.invalidate();
        this.fire(1, node);
    }

    /**
     * Removes the node. When it was the current one, the node before it (or the first) opens.
     */
    public final void close(Conversation node) {
        int index = this.items.indexOf(node);
        boolean wasCurrent = node == this.current;
        this.remove(node);
        if (wasCurrent) {
            if (!this.items.isEmpty()) {
                this.open((Conversation) this.items.elementAt(index > 0 ? index - 1 : 0));
            }
        }
    }

    /**
     * A node that is already there moves to the end.
     */
    public final void add(UiComponent node) {
        this.items.removeElement(node);
        super.add(node);
    }

    /**
     * A node that is already there moves. The index is kept inside the list, so -1 means the
     * front.
     */
    public final void insert(UiComponent node, int index) {
        this.items.removeElement(node);
        super.insert(node, Math.max(0, Math.min(index, this.items.size())));
    }

    public final void remove(UiComponent node) {
        super.remove(node);
        if (node == this.current) {
            this.current = null;
        }
    }

    public final void layout() {
        if (this.current == null && !this.items.isEmpty()) {
            this.current = (Conversation) this.items.firstElement();
        }
        if (this.current != null) {
            this.current.posX = 0;
            this.current.posY = 0;
            this.current.setWidth(this.width);
            this.current.setHeight(this.height);
            this.current.layout();
        }
        this.dirty = false;
    }

    public final void paint(Graphics g) {
        if (this.dirty) {
            this.layout();
        }
        if (this.current == null) {
            return;
        }
        this.current.paint(g);
        if (this.items.size() > 1) {
            int x = this.width - 6 * this.items.size();
            for (int i = 0; i < this.items.size(); i++) {
                Conversation node = (Conversation) this.items.elementAt(i);
                g.setColor(node.isUnread() ? this.resources.getColor(Preferences.COLOR_HIGHLIGHT) : this.resources.getColor(Preferences.COLOR_TEXT));
                if (node == this.current) {
                    g.fillRect(x + 6 * i, 1, 4, 4);
                } else {
                    g.drawRect(x + 6 * i, 1, 3, 3);
                }
            }
        }
    }

    /**
     * Left and right open the node before or after the current one.
     */
    public final boolean handleKey(int keyCode, int action) {
        int index = this.getCurrentIndex();
        if (action == 2 && index > 0) {
            this.open((Conversation) this.items.elementAt(index - 1));
            return false;
        }
        if (action == 5 && index >= 0 && index + 1 < this.items.size()) {
            this.open((Conversation) this.items.elementAt(index + 1));
            return false;
        }
        return true;
    }

    public final void pointerEvent(int x, int y, int type) {
        if (this.current != null) {
            this.current.pointerEvent(x, y, type);
        }
    }

    UiComponent firstChild() {
        return this.current;
    }

    UiComponent lastChild() {
        return this.current;
    }

    UiComponent childAfter(UiComponent item) {
        return null;
    }

    UiComponent childBefore(UiComponent item) {
        return null;
    }
}
