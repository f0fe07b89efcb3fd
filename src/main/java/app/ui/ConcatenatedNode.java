/*
 * Joins the RecentChatList and an item tree into one node, with the list leading and the tree's
 * items after it. Lookups send each item to the half that owns it and offset tree positions by the
 * list's visible count. Listener and render-cache wiring go to both halves.
 */
package app.ui;

import java.util.Vector;

/**
 * Combines a RecentChatList node with a tree of ItemNodes hanging below it
 */
public final class ConcatenatedNode extends ItemNode {
    private RecentChatList first;
    private ItemNode second;

    public ConcatenatedNode(RecentChatList first, ItemNode second) {
        this.first = first;
        this.first.setParent(this);
        this.second = second;
        this.second.setParent(this);
    }

    /**
     * Whether this node is a leaf depends on the tree alone, whatever the list holds.
     */
    public final boolean isLeaf() {
        return this.second.isLeaf();
    }

    /**
     * first sits at index 0 only while it has entries. ItemWrapper and EmptyChatItem items are
     * located inside first. Other items are shifted by first's visible count, so with 3 visible in
     * first and index 2 in second the result is 5.
     */
    public final int rowOf(ListItem listItem, boolean hidemarked) {
        boolean firstEmpty = this.first.isEmpty();
        if (!firstEmpty && listItem == this.first) {
            return 0;
        }
        if ((listItem instanceof ItemWrapper) || (listItem instanceof EmptyChatItem)) {
            return this.first.rowOf(listItem, hidemarked);
        }
        if (firstEmpty) {
            return this.second.rowOf(listItem, hidemarked);
        }
        return this.first.countVisible(hidemarked) + this.second.rowOf(listItem, hidemarked);
    }

    public final ListItem getNextSibling(ListItem listItem) {
        // The item after the list is the tree's first item; any other item is resolved by the
        // tree.
        return listItem == this.first ? this.second.getFirst() : this.second.getNextSibling(listItem);
    }

    public final ListItem getPrevSibling(ListItem listItem) {
        return listItem == this.first ? null : this.second.getPrevSibling(listItem);
    }

    public final void setListener(ContactsTree listener) {
        this.first.setListener(listener);
        this.second.setListener(listener);
    }

    public final void setObserverTarget(RenderCache renderCache) {
        this.first.setObserverTarget(renderCache);
        this.second.setObserverTarget(renderCache);
    }

    /**
     * The list counts only while the tree shows rows: 5 tree rows plus 3 list rows give 8, but 0
     * tree rows give 0.
     */
    public final int countVisible(boolean hidemarked) {
        int count = this.second.countVisible(hidemarked);
        if (count > 0) {
            count += this.first.countVisible(hidemarked);
        }
        return count;
    }

    public final ListItem getFirst() {
        return this.first;
    }

    public final ListItem getLast(boolean onlyVisible) {
        return this.second.getLast(onlyVisible);
    }

    /**
     * The list is inserted at index 0 of the vector the tree returns.
     */
    public final Vector getChildren() {
        Vector children = this.second.getChildren();
        children.insertElementAt(this.first, 0);
        return children;
    }

    /**
     * Matches by equals within the list's flattened entries and returns the list's own element; a
     * wrapper not found there falls back to the entry it wraps.
     */
    public final ChatEntry getStyleFor(ItemWrapper itemWrapper) {
        Vector entries = this.first.flatten();
        int index = entries.indexOf(itemWrapper);
        if (index != -1) {
            return (ChatEntry) entries.elementAt(index);
        }
        return itemWrapper.unwrap();
    }

    /**
     * Index 0 is the list; an open list's items come next, then the tree. With the list open and
     * countVisible(false) equal to 4, indexes 1 to 3 map to list indexes 0 to 2, and index 4 maps
     * to tree index 0.
     */
    public final ListItem getItem(int visibleIndex, boolean hidemarked) {
        if (visibleIndex >= countVisible(hidemarked)) {
            return null;
        }
        if (visibleIndex == 0) {
            return this.first;
        }

        int offset = 1; // starting visibleIndex for children of this.second

        if (this.first.isOpen()) {
            int visibleItemCount = this.first.countVisible(false);
            if (visibleIndex - 1 < visibleItemCount - 1) {
                return this.first.getItem(visibleIndex - 1, false);
            }
            offset = 1 + visibleItemCount - 1;
        }

        return this.second.getItem(visibleIndex - offset, hidemarked);
    }

    public final int getDepth() {
        return 0;
    }
}
