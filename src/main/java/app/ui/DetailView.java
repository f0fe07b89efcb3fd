package app.ui;

import java.util.Enumeration;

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
        for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
            ItemNode node = (ItemNode)e.nextElement();
            if (node.getUserData() == account) {
                node.addItem(item);
                return;
            }
        }
        ItemNode node = new ItemNode(account.getDisplayName(), order, parent);
        node.setPriority(2);
        node.setUserData(account);
        parent.attachChild(node);
        node.addItem(item);
    }

    /**
     * Accounts sort by name, ignoring case.
     */
    public final int compare(Object a, Object b) {
        return a.toString().toLowerCase().compareTo(b.toString().toLowerCase());
    }
}
