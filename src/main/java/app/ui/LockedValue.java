package app.ui;

/**
 * A container that holds a certain object,
 * and makes it available with synchronization.
 */
public final class LockedValue {
    /**
     * Read and written under this object's lock. Each call is atomic, but a get followed by a set
     * is not.
     */
    private Object      value;

    /**
     * Creates a new holder.
     *
     * @param value     the value that is contained
     */
    public LockedValue(Object value) {
        this.value = value;
    }

    /**
     * Sets the internal value.
     *
     * @param value     the new value
     */
    public final synchronized void setValue(Object value) {
        this.value = value;
    }

    /**
     * Returns the stored value.
     */
    public final synchronized Object getValue() {
        return value;
    }

    /**
     * Clears the value
     */
    public final synchronized void clear() {
        this.value = null;
    }
}
