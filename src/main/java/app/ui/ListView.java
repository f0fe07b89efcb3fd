package app.ui;

import java.util.Enumeration;

/**
 * Groups contacts by the contact group the server gave them. Each group node shows how many of
 * its contacts are online out of all of them.
 */
public final class ListView implements ItemOwner {
    private final ItemOrder order;

    public ListView(ItemOrder order) {
        this.order = order;
    }

    public final void bindNode(ItemNode node) {
        // group nodes are made as the first contact of each group arrives
    }

    public final void addItemTo(ChatEntry item, ItemList children, ItemNode parent) {
        IdNamePair group = item.getGroup();
        for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
            ItemNode node = (ItemNode)e.nextElement();
            if (node.getUserData() == group) {
                node.addItem(item);
                return;
            }
        }
        ItemNode node = new ItemNode(group.getName(), order, parent);
        node.setPriority(2);
        node.setUserData(group);
        parent.attachChild(node);
        node.addItem(item);
    }

    /**
     * Groups sort by name, ignoring case.
     */
    public final int compare(Object a, Object b) {
        return a.toString().toLowerCase().compareTo(b.toString().toLowerCase());
    }
}
