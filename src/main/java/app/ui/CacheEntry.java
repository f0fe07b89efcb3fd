/*
 * Holds a named cached value with a size computed on demand and a timestamp that starts at
 * creation time. Equality and hashing use only the name, so entries with equal names match as hash
 * keys whatever their values.
 */
package app.ui;

public final class CacheEntry {
    private final Object value;
    /**
     * -1 marks a size that has not been computed yet.
     */
    private int size = -1;
    private long timestamp;
    private final String name;
    
    private CacheEntry(String name, Object value, byte unused) {
		this.value = value;
		this.name = name;
		this.timestamp = System.currentTimeMillis();
	}
    
    public final String getName() {
        return name;
    }
    
    public final String toString() {
        return name;
    }
    
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CacheEntry other = (CacheEntry) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        }
        else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }
    
    public final int hashCode() {
        // A null name hashes to 31.
        return 31 + ((name == null) ? 0 : name.hashCode());
    }
    
    CacheEntry(String name, Object value) {
        this(name, value, (byte) 0);
    }
    
    /**
     * Computes the size once and caches it: a byte array counts its length, any other value counts
     * 1, and a null value counts 0, so a 500-byte array gives 500.
     */
    static int computeSize(CacheEntry entry) {
        if (entry.value != null && entry.size == -1) {
            if (entry.value instanceof byte[]) {
                entry.size = ((byte[])entry.value).length;
            }
            else {
                entry.size = 1;
            }
        }
        else if (entry.value == null) {
            entry.size = 0;
        }
        return entry.size;
    }
    
    /**
     * Overwrites the time the constructor recorded.
     */
    static void setTimestamp(CacheEntry entry, final long timestamp) {
        entry.timestamp = timestamp;
    }
    
    static Object getValue(CacheEntry cacheEntry) {
        return cacheEntry.value;
    }
    
    static long getTimestamp(CacheEntry cacheEntry) {
        return cacheEntry.timestamp;
    }
}
