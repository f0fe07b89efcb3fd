package app.ui;

/**
 * Splits the entries of an ItemNode into child nodes (groups). It also orders those child nodes.
 */
public interface ItemOwner extends ItemOrder {
    /**
     * Called once when the owner is attached to the node, before any entry is placed.
     */
    public void bindNode(ItemNode node);

    /**
     * Puts the entry into the child node it belongs to, creating that child when needed.
     */
    public void addItemTo(ChatEntry item, ItemList children, ItemNode parent);
}
