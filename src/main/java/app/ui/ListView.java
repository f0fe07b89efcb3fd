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
        addToNode(item, children, parent, group, group.getName(), order);
    }

    /**
     * Adds the item to the child node that stands for key, made under the name when none does yet.
     */
    static void addToNode(ChatEntry item, ItemList children, ItemNode parent, Object key, String name, ItemOrder order) {
        for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
            ItemNode node = (ItemNode)e.nextElement();
            if (node.getUserData() == key) {
                node.addItem(item);
                return;
            }
        }
        ItemNode node = new ItemNode(name, order, parent);
        node.setPriority(2);
        node.setUserData(key);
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
