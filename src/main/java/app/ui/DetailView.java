package app.ui;

/**
 * Groups contacts by the signed-in account they belong to. Each account node shows how many of
 * its contacts are online out of all of them.
 */
public final class DetailView implements ItemOwner {
    private final ItemOrder order;

    public DetailView(ItemOrder order) {
        this.order = order;
    }

    public final void bindNode(ItemNode node) {
        // account nodes are made as the first contact of each account arrives
    }

    public final void addItemTo(ChatEntry item, ItemList children, ItemNode parent) {
        Contact account = item.getContact();
        ListView.addToNode(item, children, parent, account, account.getDisplayName(), order);
    }

    /**
     * Accounts sort by name, ignoring case.
     */
    public final int compare(Object a, Object b) {
        return a.toString().toLowerCase().compareTo(b.toString().toLowerCase());
    }
}
