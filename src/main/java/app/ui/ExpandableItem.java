package app.ui;

/**
 * An input whose value is checked again each time the user leaves it, once it has been checked
 * the first time.
 */
public interface ExpandableItem {
    /**
     * True once the item has been checked, so that later changes are checked as well.
     */
    public boolean isOpen();
}
