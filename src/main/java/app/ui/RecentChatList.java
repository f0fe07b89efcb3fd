/*
 * Flat recent-chat node that keeps chats in comparator order under a single header row and shows a
 * placeholder item while no chat is present. Priority 0 marks the empty state, and the placeholder
 * is in items exactly then.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.Preferences;

public final class RecentChatList extends ItemNode {
    private final EmptyChatItem emptyPlaceholder;

    public RecentChatList(String title) {
        super(title, new ChatItemComparator(), null);
        emptyPlaceholder = new EmptyChatItem(Preferences.getInstance().getString("%TXT_EMPTY_RECENT_CHAT_LIST%"));
        emptyPlaceholder.setParent(this);
        items.add(emptyPlaceholder);
        setPriority(0);
    }

    /**
     * The first real chat replaces the placeholder and raises priority to 2. Bare entries are
     * wrapped, and the version bump and listener call, which are skipped while suspended, let
     * views redraw.
     */
    public final void addItem(ChatEntry item) {
        if (getPriority() == 0) {
            setPriority(2);
            items.remove(emptyPlaceholder);
        }
        ItemWrapper newEntry = item instanceof ItemWrapper?(ItemWrapper)item:new ItemWrapper(item);
        items.add(newEntry);
        version++;
        newEntry.setParentNode(this);
        if (newEntry.isMarked()) markedCount++;
        if (!suspended && listener != null) listener.setDirty(false);
    }

    /**
     * Restores the empty state and collapses the node.
     */
    public final void clear() {
        super.clear();
        items.add(emptyPlaceholder);
        setPriority(0);
        setOpen(false);
    }

    public final int getDepth() {
        return 0;
    }

    /**
     * One header row, plus one row per item when open; hidemarked is not used.
     */
    public final int countVisible(boolean hidemarked) {
        if (isOpen()) return 1 + size();
        else return 1;
    }

    /**
     * Returns false while the placeholder is present, so a new or cleared list does not count as
     * empty here.
     */
    public final boolean isEmpty() {
        return items.isEmpty();
    }

    public final boolean removeItem(ChatEntry item) {
        boolean removed = super.removeItem(item);
        // Puts the placeholder back once the last chat is gone.
        if (removed && items.isEmpty() && getPriority() != 0) {
            items.add(emptyPlaceholder);
            setPriority(0);
        }
        return removed;
    }

    public final ListItem getFirst() {
        return (ListItem)items.firstElement();
    }

    public final Vector getChildren() {
        Vector children = new Vector(1);
        children.addElement(this);
        return children;
    }

    public final boolean isLeaf() {
        return true;
    }

    /**
     * Null maps to row 0, an absent item to -1, and any other item to its position in items.
     */
    public final int rowOf(ListItem item, boolean hidemarked) {
        if (item == null) return 0;
        if (!items.contains(item)) return -1;
        int result = 0;
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            ListItem element = (ListItem)e.nextElement();
            if (element == item) return result;
            result++;
        }
        return result;
    }

}
