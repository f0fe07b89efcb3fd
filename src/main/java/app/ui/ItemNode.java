package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a node inside the tree structure.
 */
public class ItemNode implements ListItem {
    /**
     * The list of ChatEntry items that are stored in this node
     * while it is a leaf.
     */
    protected final ItemList items;
    /**
     * Created only by the ItemNode(boolean) constructor and keyed by the entry itself. When
     * present, findItem looks entries up here instead of walking the tree, so matches depend on
     * ChatEntry's equals and hashCode.
     */
    private Hashtable          index;

    /**
     * The tree follows this link upward; getDepth and setMarked rely on it.
     */
    private ItemNode            parent;
    /**
     * Null while this node is a leaf. attach creates it with the first owner, and clear resets it.
     */
    private ItemList            children;
    protected ContactsTree      listener;
    private RenderCache         observer;
    /**
     * A non-null owner is what makes this node a non-leaf; isLeaf checks nothing else.
     */
    private ItemOwner           owner;
    /**
     * All owners attached so far, in attach order. The first one built this level; the rest are
     * handed down to children.
     */
    private Vector              owners;

    private String              name;
    private Object              userData; // user-defined value that can be stored in this item

    /** Whether this node is open (expanded) or closed */
    private boolean             open     = false;
    /** Whether this node is currently marked. */
    private boolean             marked   = false;
    /** Number of marked children under this item. */
    protected int               markedCount = 0;

    /**
     * Raised whenever items change, so that flatten rebuilds its copy.
     */
    protected int               version = 0;
    /**
     * Starts at -1 while version starts at 0, so the first flatten call always builds the cache.
     */
    private int                 cachedVersion = -1;
    private Vector              cachedItems;

    /** If this flag is set to true, modifications to the tree
     *  will not be reported to the listener and observer. */
    protected boolean           suspended = false;
    /** Animation priority */
    private int                 priority  = 0;

    /**
     * The argument is not read; every call creates an empty index.
     */
    public ItemNode(boolean keepIndex) {
        this();
        index = new Hashtable();
    }

    public ItemNode() {
        // A root node: it has no name and no parent, and its items are sorted with SimpleOrder.
        this(null, new SimpleOrder(), null);
    }

    public ItemNode(String name, ItemOrder comparator, ItemNode parent) {
        this.name   = name;
        this.parent = parent;
        items       = new ItemList(comparator);

        owners      = new Vector();
    }

    //==[ PUBLIC METHODS ]=========================================================================
     /**
     * Set whether updates to this item should be considered
     * suspended.
     */
    public final void setSuspended(boolean suspended) {
        this.suspended = suspended;
        // Leaving suspended mode marks the listener dirty once, because changes made while
        // suspended were not reported to it.
        if (!this.suspended) {
            if (listener != null) {
                listener.setDirty(false);
            }
        }
    }

    public void clear() {
        items.clear();
        if(index != null) {
            index.clear();
        }
        version++;
        owners.removeAllElements();
        // Clearing owner turns the node back into a leaf, so the next attach rebuilds children
        // from scratch.
        owner     = null;
        userData  = null;
        children  = null;
        open      = false;
        marked    = false;
        markedCount = 0;

        if (!suspended && listener != null) {
            listener.setDirty(false);
        }
        if (!suspended && observer != null) {
            observer.clear();
        }
    }

    /**
     * Index counts visible rows depth-first, and an open child's rows follow it directly. With
     * children A (open, 2 visible rows) and B, index 0 is A, 1 and 2 are inside A, and 3 is B.
     * Returns null past the end.
     */
    public ListItem getItem(int index, boolean hidemarked) {
        // An index equal to the visible count is not rejected here, but no row matches it, so the
        // method returns null at the end.
        if (index > countVisible(hidemarked)) {
            return null;
        }

        if (!isLeaf()) {
            int count = 0;
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                ItemNode node = (ItemNode)e.nextElement();
                // A hidden marked child is skipped together with its whole subtree, and none of
                // its rows are counted.
                if (hidemarked && node.marked) {
                    continue;
                }
                if (count == index) {
                    return node;
                }
                count++;
                // if the node is open, search it for
                // the item we're looking for.
                if (node.open) {
                    int nvis = node.countVisible(hidemarked);
                    if (index - count < nvis) {
                        return node.getItem(index - count, hidemarked);
                    }
                    count += nvis;
                }
            }
        } else {
            int count = 0;
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                ListItem item = (ListItem)e.nextElement();
                if (item.isMarked()) {
                    if (hidemarked) {
                        continue;
                    }
                }
                if (count == index) {
                    return item;
                }
                count++;
            }
        }
        return null;
    }

    public final ItemNode getParent() {
        return parent;
    }

    public ListItem getFirst() {
        ListItem result = null;
        if (isLeaf()) {
            result = (ListItem)items.firstElement();
        } else {
            // A non-leaf with no children yields null.
            if(!children.isEmpty()) {
                result = (ListItem)children.firstElement();
            }
        }
        return result;
    }

    /**
     * Returns the last visible row under this node, descending into an open last child. If every
     * candidate is hidden, the node itself is returned.
     */
    public ListItem getLast(boolean hidemarked) {
        ListItem result = null;
        if (isLeaf()) {
            // when hidemarked is set, only items that are not marked are returned.
            result = (ListItem)items.lastElement();
            if (result == null || (hidemarked && result.isMarked())) {
                // The walk back is bounded by the list size, so it ends even if prevOf keeps
                // returning items.
                for (int i = 0; i < items.size(); i++) {
                    result = (ListItem)items.prevOf(result);
                    if (result == null || (hidemarked && result.isMarked())) {
                        continue;
                    }
                    return result;
                }
                result = this;
            }
        } else {
            if(!children.isEmpty()) {
                result = (ItemNode)children.lastElement();
                if (result == null || (hidemarked && ((ItemNode)result).marked)) {
                    for (int i = 0; i < children.size(); i++) {
                        result = (ItemNode)children.prevOf(result);
                        if (result == null || (hidemarked && ((ItemNode)result).marked)) {
                            continue;
                        }
                        if (((ItemNode)result).open) {
                            return ((ItemNode)result).getLast(hidemarked);
                        }
                        return result;
                    }
                    result = this;
                } else {
                    if (((ItemNode)result).open) {
                        result = ((ItemNode)result).getLast(hidemarked);
                    }
                }
            }
        }
        return result;
    }

    public ListItem getNextSibling(ListItem item) {
        // ChatEntry arguments are looked up among the items; any other ListItem is looked up among
        // the children.
        if (item instanceof ChatEntry) {
            return (ListItem)items.nextOf(item);
        } else if (children != null) {
            return (ListItem)children.nextOf(item);
        }
        return null;
    }

    public ListItem getPrevSibling(ListItem item) {
        if (item instanceof ChatEntry) {
            return (ChatEntry)items.prevOf(item);
        } else if (children != null) {
            return (ListItem)children.prevOf(item);
        }
        return null;
    }

    /**
     * Count the ancestors of this node, not counting
     * ConcatenatedNode ancestors above the parent. The root will
     * have a depth of -1, and level 0 will be a depth
     * of 0.
     */
    public int getDepth() {
        ItemNode n  = parent;
        // Starting at -1 makes the root -1 and its children 0. A grandchild of the root gets 1,
        // because both its parent's parent and the null above it are counted.
        int      result = -1;
        while (n != null) {
            n  = n.parent;
            if (n instanceof ConcatenatedNode) {
                continue;
            }
            result++;
        }
        return result;
    }

    public void setListener(ContactsTree listener) {
        this.listener = listener;
    }

    public Vector getChildren() {
        // Returns a new vector each time, so callers may change it without touching the tree.
        Vector result;
        if (children == null) {
            result = new Vector(0);
        } else {
            result = new Vector(children.size());
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                result.addElement(e.nextElement());
            }
        }
        return result;
    }

    /**
     * Returns a copy of the items of this node, cached
     * until the items change.
     */
    public final Vector flatten() {
        // The returned vector is shared between calls until version changes, so a caller that
        // modifies it alters what later calls see.
        if (cachedVersion != version) {
            cachedItems   = new Vector(items.size());
            items.copyInto(cachedItems);
            cachedVersion = version;
        }
        return cachedItems;
    }

    /**
     * @return  a vector containing all the items stored within the tree
     *          defined by this ItemNode
     */
    public final Vector getAllItems() {
        Vector result = new Vector();
        collectItems(result);
        return result;
    }

    /**
     * Returns the number of items of a leaf, or the number of
     * child nodes otherwise.
     */
    public final int size() {
        if (isLeaf()) {
            return items.size();
        } else {
            return children.size();
        }
    }

    /**
     * Recursively add this element's ChatEntry children to
     * a vector.
     */
    private void collectItems(Vector result) {
        if (isLeaf()) {
            // Leaf items are appended in list order, and subtrees are collected depth-first.
            items.copyInto(result);
        } else {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                ((ItemNode)e.nextElement()).collectItems(result);
            }
        }
    }

    /**
     * Add a new ItemNode object as a child. This method is
     * not meant for use from outside of the class.
     */
    final void attachChild(ItemNode node) {
        // the new child receives all owners except the first one
        for (int i = 1; i < owners.size(); i++) {
            // Index 0 is skipped because that owner already split this level into children; each
            // later owner adds a further level below the child.
            node.attach((ItemOwner)owners.elementAt(i));
        }
        children.add(node);

        // note: the version number is not changed here,
        // since it is only used for caching flatten() calls.
        notifyChanged();
        if (!this.suspended && listener != null) {
            listener.setDirty(true);
        }
    }

    /**
     * Attach an ItemOwner to this node. This method will make
     * the node a non-leaf element. If no owner was assigned yet,
     * the items are handed over to the new owner; otherwise the
     * owner is passed on to the children.
     */
    public final void attach(ItemOwner newowner) {
        // add the owner to the list of owners (for reference)
        owners.addElement(newowner);
        if (owner == null) {
            // all child items will be collected by the new owner.
            owner    = newowner;
            children = new ItemList(newowner);
            owner.bindNode(this);
            // reinsert all of the items that were previously added
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                newowner.addItemTo((ChatEntry)e.nextElement(), children, this);
            }
            items.clear();
            markedCount = 0;
            version++;
        } else {
            // Later owners are pushed into every existing child. Children added afterwards receive
            // them through attachChild.
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                ((ItemNode)e.nextElement()).attach(newowner);
            }
        }
    }

    /**
     * Open or close this node.
     */
    public final void setOpen(boolean newopen) {
        this.open = newopen;
        notifyChanged();
    }

    public final boolean isOpen() {
        return open;
    }
    /**
     * Return whether this node is a leaf node.
     */
    public boolean isLeaf() {
        return (owner == null);
    }

    /**
     * Store an item in the list.
     * @param item ChatEntry
     */
    public void addItem(ChatEntry item) {
        // The index records the item even when it ends up in a child node, so only the node
        // holding the index can find it directly.
        if (index != null) {
            index.put(item, item);
        }
        // The item is detached from its previous node first so it sits in one node only. That
        // node's index is not updated and its listener is not notified.
        if (item.getParentNode() != null) {
            item.getParentNode().removeItemInternal(item);
        }
        if (isLeaf()) {
            items.add(item);
            version++;
            item.setParentNode(this);
            // markedCount counts items that were already marked when they were inserted.
            if (item.isMarked()) {
                markedCount++;
            }
            notifyChanged();
        } else {
            // In a non-leaf the owner decides which child receives the item.
            owner.addItemTo(item, children, this);
        }
        if (!suspended && listener != null) {
            listener.setDirty(false);
        }
    }

    /**
     * Remove a item from the list of children. Return true on success.
     * @return true on success.
     */
    public boolean removeItem(ChatEntry item) {
        if (index != null) {
            index.remove(item);
        }

        boolean result;
        if (result = removeItemInternal(item)) {
            if (!suspended && listener != null) {
                listener.setDirty(false);
            }
            notifyChanged();
        }
        return result;
    }

    /**
     * This is a private internal method that is called by removeItem
     * to perform the required actions.
     */
    private boolean removeItemInternal(ChatEntry item) {
        if (item == null) {
            // A null item counts as removed, so removeItem still notifies for it.
            return true;
        }
        boolean result = false;
        if (isLeaf()) {
            result = items.remove(item);
            // The version is raised even when the item was not in the list.
            version++;
            if (result) {
                item.setParentNode(null);
                item.setOwnerNode(this);
            }
            if (result && item.isMarked()) {
                markedCount--;
            }
            // the row of this node shows its counts, so its look changes too
            notifyChanged();
        } else {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                ItemNode node = (ItemNode)e.nextElement();
                // Goes through each child's public removeItem, so the child's index and listener
                // are updated too. Stops at the first child that held the item.
                if (result = node.removeItem(item)) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * This method can be used to find an item in the current branch
     * of the tree. The item is only returned if its Contact is the
     * given one and its address matches the key, ignoring case.
     * @param key String
     * @return ChatEntry
     */
    public final ChatEntry findItem(String key, Contact contact) {
        ChatEntry result = null;
        if (index != null) {
            // The index path lowercases the key. The walk below compares contacts by identity and
            // addresses ignoring case. A null key throws here and in the walk.
            ChatEntry searchkey = new ChatEntry(contact, key.toLowerCase());
            result = (ChatEntry)index.get(searchkey);
        } else {
            if (isLeaf()) {
                Enumeration e = items.elements();
                while (e.hasMoreElements()) {
                    ChatEntry entry = (ChatEntry)e.nextElement();
                    // true => found!
                    if (entry.getContact() == contact) {
                        String address = entry.getAddress();
                        if (address.toLowerCase().equals(key.toLowerCase())) {
                            result = entry;
                            break;
                        }
                    }
                }
            } else {
                Enumeration e = children.elements();
                ItemNode child;
                ChatEntry entry;
                while (e.hasMoreElements()) {
                    child = (ItemNode)e.nextElement();
                    entry = child.findItem(key, contact);
                    if (entry != null) {
                        result = entry;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the row of the item among the visible rows under this node, or 0 for null. If the
     * item is nowhere below, it returns -1.
     */
    public int rowOf(ListItem item, boolean hidemarked) {
        if (item == null) {
            return 0;
        }

        int     index = 0;
        int     row   = 0;
        boolean found;

        // first determine whether the item is inside of this node
        if (isLeaf()) {
            found = items.contains(item);
        } else {
            found = children.contains(item);
        }

        if (!found) {
            // is not in the list, so check the contents
            // (only if it's not a leaf!).
            if (!isLeaf()) {
                Enumeration e = children.elements();
                while (e.hasMoreElements()) {
                    ItemNode node = (ItemNode)e.nextElement();
                    if (hidemarked) {
                        if (node.marked) {
                            continue;
                        }
                    }
                    index++;
                    if (node.open) {
                        row = node.rowOf(item, hidemarked);
                        if (row == -1) {
                            // An open child without the item is skipped by its size, minus its
                            // marked count when marked rows are hidden.
                            index += (node.size() - (hidemarked ? node.markedCount : 0));
                        } else {
                            return index + row;
                        }
                    }
                }
            } else {
                return -1;
            }
        } else {
            Enumeration e;
            if (isLeaf()) {
                e = items.elements();
            } else {
                e = children.elements();
            }
            while (e.hasMoreElements()) {
                ListItem current = (ListItem)e.nextElement();
                if (hidemarked && current.isMarked()) {
                    continue;
                }
                if (current == item) {
                    return index;
                }
                if ((current instanceof ItemNode)
                    && ((ItemNode)current).open)
                {
                    // An open node occupies its own row plus all of its visible rows.
                    index += 1 + ((ItemNode)current).countVisible(hidemarked);
                } else {
                    index++;
                }
            }
            return -1;
        }
        return -1;
    }

    
    /**
     * Return a String containing a description of the given item.
     * @param entry ChatEntry
     * @return String
     */
    public final String getTitleText(ChatEntry entry) {
        String      result;
        ItemOrder   order = items.getOrder();
        // The title form follows the sort order in use; any other order yields null.
        if (order instanceof GroupOrder) {
            result = entry.getFullTitle();
        } else if (order instanceof SimpleOrder
                   || order instanceof ChatItemComparator)
        {
            result = entry.getShortTitle();
        } else {
            result = null;
        }
        return result;
    }

    public String toString() {
        return name;
    }

    /**
     * Return a user-data object that can be attached
     * to this node.
     */
    public final Object getUserData() {
        return userData;
    }

    /**
     * Set the user-defined object which is stored in this node.
     */
    public final void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Sets the RenderCache that is informed about changes
     * to this node.
     * @param target
     */
    public void setObserverTarget(RenderCache target) {
        this.observer = target;
    }

    /**
     * This method will indicate to the observer that some changes have
     * been made inside of the represented collection.
     */
    public final void notifyChanged() {
        // While suspended, changes reach neither the observer nor the listener.
        if (!suspended && observer != null) {
            observer.invalidate(this);
        }
    }

    /**
     * This method will mark/unmark the object and distribute the new
     * state to the parent node so that its "marked count" also
     * changes.
     */
    public final void setMarked(boolean newmark) {
        // Acting only on a real change keeps the parent's markedCount exact: plus 1 on mark, minus
        // 1 on unmark.
        if (marked != newmark) {
            marked = newmark;
            // distribute the changes
            if (parent != null) {
                parent.adjustMarked(this);
            }
            if (!suspended && listener != null) {
                listener.setDirty(false);
            }
            notifyChanged();
        }
    }

    public final boolean isMarked() {
        return marked;
    }

    public final void adjustMarked(ListItem item) {
        // Reads the item's new state, so it must be called after the flag has changed, and once
        // per change.
        markedCount += (item.isMarked() ? 1 : -1);
        notifyChanged();
        if (!suspended && this.listener != null) {
            listener.setDirty(false);
        }
    }

    public final int getMarkedCount() {
        return this.markedCount;
    }

    public final int getPriority() {
        return priority;
    }

    /**
     * Specifies how "high" this node is placed in the animation
     * queue.
     */
    public final void setPriority(int priority) {
        this.priority = priority;
        notifyChanged();
    }

    /**
     * Return the number of items that can currently be seen for
     * this item. This takes into account 1) the size of this vector,
     * 2) whether any children are open or closed.
     */
    public int countVisible(boolean hidemarked) {
        // With children A (open, 2 visible rows), B (marked) and C, hiding marked rows gives 2 +
        // (3 - 1) = 4; showing them gives 2 + 3 = 5.
        int count = 0;
        if (!isLeaf()) {
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                ItemNode node = (ItemNode)e.nextElement();
                if (node.open) {
                    // note: do not show children of closed items.
                    if (!hidemarked || !node.marked) {
                        count += node.countVisible(hidemarked);
                    }
                }
            }
        }
        // Increase this number by the number of visible items
        // in this node.
        count += (size() - (hidemarked ? markedCount : 0));
        return count;
    }

    public final void setParent(ItemNode node) {
        this.parent = node;
    }
}
