package app.ui;

import com.ralnerex.messenger.Presence;

/**
 * A buddy in the list of one account. Entries are equal when they belong to the same account
 * (by identity) and their addresses match in any case.
 */
public class ChatEntry implements ListItem {
    private final Contact contact;
    private final String address;
    private String screenName;
    private Presence presence;
    private String statusMessage;
    private String pictureUrl;
    private IdNamePair group;
    private boolean blocked;
    private boolean unread;
    private long typingUntil;
    private long time;
    private ItemNode parentNode;
    private RenderCache observer;

    public ChatEntry(Contact contact, String address) {
        this.contact = contact;
        this.address = address;
    }

    /**
     * The account this buddy belongs to.
     */
    public Contact getContact() {
        return this.contact;
    }

    /**
     * The buddy's id on its network.
     */
    public String getAddress() {
        return this.address;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
        this.notifyChanged();
    }

    /**
     * The screen name, or the address while no screen name is set.
     */
    public String getDisplayName() {
        if (this.screenName != null && this.screenName.length() > 0) {
            return this.screenName;
        }
        return this.address;
    }

    /**
     * The list row text under a grouped order: the name followed by the status message.
     */
    public String getFullTitle() {
        if (this.statusMessage != null && this.statusMessage.length() > 0) {
            return new StringBuffer().append(this.getDisplayName()).append(" - ").append(this.statusMessage).toString();
        }
        return this.getDisplayName();
    }

    /**
     * The list row text under a plain order: the name alone.
     */
    public String getShortTitle() {
        return this.getDisplayName();
    }

    /**
     * Null until the server reports one.
     */
    public Presence getPresence() {
        return this.presence;
    }

    public void setPresence(Presence presence) {
        boolean wasMarked = this.isMarked();
        this.presence = presence;
        // The node counts its marked (offline) entries: it hears when the mark changes.
        if (this.parentNode != null && wasMarked != this.isMarked()) {
            this.parentNode.adjustMarked(this);
        }
        this.notifyChanged();
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        this.notifyChanged();
    }

    public String getPictureUrl() {
        return this.pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public IdNamePair getGroup() {
        return this.group;
    }

    public void setGroup(IdNamePair group) {
        this.group = group;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        this.notifyChanged();
    }

    /**
     * Unread entries get a star in the list.
     */
    public boolean isUnread() {
        return this.unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
        this.notifyChanged();
    }

    /**
     * The time until which the buddy counts as typing: -1 until further notice, 0 not typing.
     */
    public void setTypingUntil(long typingUntil) {
        this.typingUntil = typingUntil;
    }

    /**
     * Whether the buddy counts as typing now.
     */
    public boolean isTyping() {
        return this.typingUntil == -1L || this.typingUntil > System.currentTimeMillis();
    }

    /**
     * The time of the last chat, 0 when there was none.
     */
    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The node that holds this entry, null while it is in none.
     */
    public ItemNode getParentNode() {
        return this.parentNode;
    }

    public void setParentNode(ItemNode parentNode) {
        this.parentNode = parentNode;
    }

    /**
     * Told the node the entry was last removed from; nothing needs it, so it is not kept.
     */
    public void setOwnerNode(ItemNode ownerNode) {
    }

    /**
     * Offline buddies are the marked rows that a list can hide.
     */
    public boolean isMarked() {
        return this.presence == Presence.OFFLINE;
    }

    public void setObserverTarget(RenderCache target) {
        this.observer = target;
    }

    private void notifyChanged() {
        if (this.observer != null) {
            this.observer.invalidate(this);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof ChatEntry)) {
            return false;
        }
        ChatEntry other = (ChatEntry) o;
        return this.getContact() == other.getContact() && this.getAddress().equalsIgnoreCase(other.getAddress());
    }

    public int hashCode() {
        return this.getAddress().toLowerCase().hashCode();
    }
}
