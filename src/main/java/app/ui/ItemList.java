package app.ui;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list that keeps its elements sorted by an ItemOrder. An element that compares equal to
 * others goes after them, so equal elements keep the order in which they were added.
 */
public final class ItemList {
    private final ItemOrder order;
    private final Vector    elements = new Vector();

    public ItemList(ItemOrder order) {
        this.order = order;
    }

    public final ItemOrder getOrder() {
        return order;
    }

    public final void add(Object o) {
        // binary search for the first element that sorts after o
        int low  = 0;
        int high = elements.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (order.compare(elements.elementAt(mid), o) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        elements.insertElementAt(o, low);
    }

    /**
     * Removes the first element equal to o. Returns false when there was none.
     */
    public final boolean remove(Object o) {
        return elements.removeElement(o);
    }

    public final void clear() {
        elements.removeAllElements();
    }

    public final Enumeration elements() {
        return elements.elements();
    }

    public final int size() {
        return elements.size();
    }

    public final boolean isEmpty() {
        return elements.isEmpty();
    }

    public final boolean contains(Object o) {
        return elements.contains(o);
    }

    /**
     * Null when the list is empty.
     */
    public final Object firstElement() {
        return elements.isEmpty() ? null : elements.firstElement();
    }

    /**
     * Null when the list is empty.
     */
    public final Object lastElement() {
        return elements.isEmpty() ? null : elements.lastElement();
    }

    /**
     * The element after o, or null when o is last or not in the list.
     */
    public final Object nextOf(Object o) {
        int i = elements.indexOf(o);
        return (i < 0 || i + 1 >= elements.size()) ? null : elements.elementAt(i + 1);
    }

    /**
     * The element before o, or null when o is first or not in the list.
     */
    public final Object prevOf(Object o) {
        int i = elements.indexOf(o);
        return i <= 0 ? null : elements.elementAt(i - 1);
    }

    /**
     * Appends every element, in order, to the end of v.
     */
    public final void copyInto(Vector v) {
        for (int i = 0; i < elements.size(); i++) {
            v.addElement(elements.elementAt(i));
        }
    }
}
