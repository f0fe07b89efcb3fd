package app.ui;

/**
 * Orders contact entries by display name, ignoring case.
 */
public final class SimpleOrder implements ItemOrder {
    public final int compare(Object a, Object b) {
        return ((ChatEntry)a).getDisplayName().toLowerCase().compareTo(((ChatEntry)b).getDisplayName().toLowerCase());
    }
}
