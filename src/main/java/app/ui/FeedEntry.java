package app.ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One lifestream post of a buddy, or of the account itself, with the fields the server sent.
 */
public final class FeedEntry {
    private final String id;
    private final long date;
    private final ChatEntry owner;
    private final Contact session;
    private final Hashtable attributes;
    private boolean liked;

    public FeedEntry(String id, long date, ChatEntry owner, Contact session, Hashtable attributes) {
        this.id = id;
        this.date = date;
        this.owner = owner;
        this.session = session;
        this.attributes = attributes;
    }

    public final String getId() {
        return this.id;
    }

    public final long getDate() {
        return this.date;
    }

    /**
     * The buddy who posted, or null for a post that is not from a buddy in the list.
     */
    public final ChatEntry getOwner() {
        return this.owner;
    }

    /**
     * The account the post arrived on.
     */
    public final Contact getSession() {
        return this.session;
    }

    /**
     * A field of the post by name, e.g. "user_likes"; null when the post has none.
     */
    public final String getAttribute(String name) {
        return (String) this.attributes.get(name);
    }

    /**
     * The comments on the post, oldest first: comment elements with from, date and message; null
     * when it has none.
     */
    public final Vector getComments() {
        return (Vector) this.attributes.get("comments");
    }

    public final boolean isLiked() {
        return this.liked;
    }

    public final void setLiked(boolean liked) {
        this.liked = liked;
    }
}
