/*
 * Wraps a ChatEntry and passes every getter and setter shown here straight to it, so a change made
 * through the wrapper or through the entry is seen by both. The base class gets the entry's
 * contact and address once, at construction, through the super constructor. unwrap hands back the
 * wrapped entry.
 */
package app.ui;

import com.ralnerex.messenger.Presence;

/**
 * Stands for a contact entry in the recent chats list, so the entry itself can stay in its group
 * node. It equals the entry it wraps, and reads and changes go to that entry.
 */
public final class ItemWrapper extends ChatEntry {
    /**
     * All the methods below read and write this entry, not the inherited state of the wrapper.
     */
    private final ChatEntry entry;

    public ItemWrapper(ChatEntry entry) {
        super(entry.getContact(), entry.getAddress());
        this.entry = entry;
    }

    public final ChatEntry unwrap() {
        return entry;
    }

    public final void setScreenName(String screenName) {
        entry.setScreenName(screenName);
    }

    public final String getDisplayName() {
        return entry.getDisplayName();
    }

    public final String getFullTitle() {
        return entry.getFullTitle();
    }

    public final String getShortTitle() {
        return entry.getShortTitle();
    }

    public final Presence getPresence() {
        return entry.getPresence();
    }

    /**
     * The entry's presence changes too. ItemList sorts only when an element is added, so a list
     * ordered by presence, such as GroupOrder, keeps the old place until the row is removed and
     * added again.
     */
    public final void setPresence(Presence presence) {
        entry.setPresence(presence);
    }

    public final String getStatusMessage() {
        return entry.getStatusMessage();
    }

    public final void setStatusMessage(String statusMessage) {
        entry.setStatusMessage(statusMessage);
    }

    public final String getPictureUrl() {
        return entry.getPictureUrl();
    }

    public final void setPictureUrl(String pictureUrl) {
        entry.setPictureUrl(pictureUrl);
    }

    public final IdNamePair getGroup() {
        return entry.getGroup();
    }

    public final void setGroup(IdNamePair group) {
        entry.setGroup(group);
    }

    public final boolean isBlocked() {
        return entry.isBlocked();
    }

    public final void setBlocked(boolean blocked) {
        entry.setBlocked(blocked);
    }

    public final boolean isUnread() {
        return entry.isUnread();
    }

    /**
     * Clearing unread through the wrapper clears it on the entry as well.
     */
    public final void setUnread(boolean unread) {
        entry.setUnread(unread);
    }

    public final void setTypingUntil(long typingUntil) {
        entry.setTypingUntil(typingUntil);
    }

    public final boolean isTyping() {
        return entry.isTyping();
    }

    public final long getTime() {
        return entry.getTime();
    }

    public final void setTime(long time) {
        entry.setTime(time);
    }

    /**
     * Forwarded, so the wrapper is hidden exactly when its entry would be.
     */
    public final boolean isMarked() {
        return entry.isMarked();
    }
}
