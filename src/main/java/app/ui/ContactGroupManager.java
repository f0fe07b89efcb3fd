/*
 * Sorts contacts into two group nodes keyed by Presence, ONLINE and OFFLINE, under a parent node.
 * Groups are created up front by bindNode or on demand by addItemTo with the same settings.
 * compare orders the ONLINE group before the OFFLINE one.
 */
package app.ui;

import java.util.Enumeration;

import com.ralnerex.messenger.Presence;

/**
 * Groups contacts in the contact list.
 */
public final class ContactGroupManager implements ItemOwner {
    private ItemOrder order;

    /**
     * A null order is rejected with IllegalArgumentException.
     */
    public ContactGroupManager(ItemOrder order) {
        if (order == null) {
            throw new IllegalArgumentException();
        } else {
            this.order = order;
        }
    }

    /**
     * Attaches both groups in a fixed order; only the OFFLINE group starts marked.
     */
    public final void bindNode(ItemNode node) {
        Presence online = Presence.ONLINE;
        ItemNode onlineNode = new ItemNode(online.getName(), this.order, node);
        onlineNode.setPriority(1);
        onlineNode.setUserData(online);
        node.attachChild(onlineNode);
        
        Presence offline = Presence.OFFLINE;
        ItemNode offlineNode = new ItemNode(offline.getName(), this.order, node);
        offlineNode.setPriority(1);
        offlineNode.setUserData(offline);
        offlineNode.setMarked(true);
        node.attachChild(offlineNode);
    }

    public final void addItemTo(ChatEntry item, ItemList children, ItemNode parentNode) {
        // Every presence other than OFFLINE is filed under ONLINE.
        Presence newGroup = (item.getPresence() == Presence.OFFLINE) ? Presence.OFFLINE : Presence.ONLINE;
        // Group nodes are matched by identity on their Presence user data; children must hold only
        // ItemNodes or the cast fails.
        for (Enumeration groups = children.elements(); groups.hasMoreElements(); ) {
            ItemNode currentGroupNode = (ItemNode) groups.nextElement();
            Presence currentGroup = (Presence) currentGroupNode.getUserData();
            if (currentGroup == newGroup) {
                currentGroupNode.addItem(item);
                return;
            }
        }
        // No such group yet, create new
        ItemNode newNode = new ItemNode(newGroup.getName(), this.order, parentNode);
        newNode.setPriority(1);
        newNode.setUserData(newGroup);
        newNode.setMarked(newGroup == Presence.OFFLINE);
        parentNode.attachChild(newNode);
        newNode.addItem(item);
    }

    /**
     * ONLINE against OFFLINE gives -1 and equal groups give 0; every other pair gives 1, including
     * OFFLINE against ONLINE.
     */
    public final int compare(Object i1, Object i2) {
        Presence group1 = (Presence) ((ItemNode)i1).getUserData();
        Presence group2 = (Presence) ((ItemNode)i2).getUserData();
        if (group1 == Presence.ONLINE && group2 == Presence.OFFLINE) {
            return -1;
        } else if (group1 == group2) {
            return 0;
        } else {
            return 1;
        }
    }
}
