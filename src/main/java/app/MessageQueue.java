package app;

import java.util.Vector;

/**
 * A first-in first-out queue that can also be worked from both ends. Every method locks the
 * queue, so callers may also wait on it and notify it.
 */
public final class MessageQueue {
    private final Vector items = new Vector();

    public final synchronized void addLast(Object obj) {
        this.items.addElement(obj);
    }

    public final synchronized void addFirst(Object obj) {
        this.items.insertElementAt(obj, 0);
    }

    /**
     * Returns null when the queue is empty.
     */
    public final synchronized Object removeFirst() {
        if (this.items.isEmpty()) {
            return null;
        }
        Object obj = this.items.firstElement();
        this.items.removeElementAt(0);
        return obj;
    }

    /**
     * Returns null when the queue is empty.
     */
    public final synchronized Object removeLast() {
        if (this.items.isEmpty()) {
            return null;
        }
        Object obj = this.items.lastElement();
        this.items.removeElementAt(this.items.size() - 1);
        return obj;
    }

    /**
     * Returns null when the queue is empty.
     */
    public final synchronized Object peekFirst() {
        return this.items.isEmpty() ? null : this.items.firstElement();
    }

    public final synchronized boolean isEmpty() {
        return this.items.isEmpty();
    }

    public final synchronized int size() {
        return this.items.size();
    }

    public final synchronized void clear() {
        this.items.removeAllElements();
    }
}
