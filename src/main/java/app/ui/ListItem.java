package app.ui;

/**
 * A row of the contact list: a contact entry, a group node or a placeholder.
 */
public interface ListItem {
    /**
     * Marked rows are left out when the list hides marked rows (offline contacts and groups).
     */
    public boolean isMarked();

    /**
     * The RenderCache that must hear about changes to this row.
     */
    public void setObserverTarget(RenderCache target);
}
