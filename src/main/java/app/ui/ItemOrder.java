package app.ui;

/**
 * Decides the order of two elements of an ItemList.
 */
public interface ItemOrder {
    /**
     * Negative when a comes first, positive when b comes first, 0 when they are equal.
     */
    public int compare(Object a, Object b);
}
