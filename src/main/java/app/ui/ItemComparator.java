/*
 * Lets entries be sorted oldest first by comparing CacheEntry timestamps, returning -1, 1 or 0.
 */
package app.ui;

/**
 * Orders cache entries by their timestamp.
 */
public final class ItemComparator implements ItemOrder {
    ItemComparator() {
    }

    public final int compare(Object o1, Object o2) {
        // Both arguments must be CacheEntry objects; any other type throws ClassCastException.
        CacheEntry entry1 = (CacheEntry)o1;
        CacheEntry entry2 = (CacheEntry)o2;
        if (CacheEntry.getTimestamp(entry1) < CacheEntry.getTimestamp(entry2)) {
            return -1;
        } else if (CacheEntry.getTimestamp(entry1) > CacheEntry.getTimestamp(entry2)) {
            return 1;
        } else {
            return 0;
        }
    }
}
