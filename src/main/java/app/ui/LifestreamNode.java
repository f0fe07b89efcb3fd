package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.MessengerApp;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * The lifestream tab: a button to post an own status, then the posts of the accounts whose
 * lifestream is on, newest first. Posts come in on the connection's thread, so the list is built
 * again on the UI thread. A new post marks the tab until the stream is read.
 */
public final class LifestreamNode extends FormItem {
    /** How many of a post's comments its details show at first; the load-more button shows the rest. */
    private static final int COMMENTS_SHOWN = 3;

    private final TabPanel tab;
    private final Vector entries = new Vector();
    private Conversation returnNode;

    public LifestreamNode(String name, TabPanel tab, ComposeListener listener) {
        super(name, listener);
        this.tab = tab;
        this.setLayoutMode(FILL);
        this.rebuild();
    }

    /**
     * A post with the id of one already listed replaces it.
     */
    public final void addFeedEntry(FeedEntry entry) {
        synchronized (this.entries) {
            for (int i = 0; i < this.entries.size(); ++i) {
                FeedEntry old = (FeedEntry) this.entries.elementAt(i);
                if (old.getSession() == entry.getSession() && old.getId().equals(entry.getId())) {
                    this.entries.removeElementAt(i);
                    break;
                }
            }
            int index = 0;
            while (index < this.entries.size() && ((FeedEntry) this.entries.elementAt(index)).getDate() >= entry.getDate()) {
                ++index;
            }
            this.entries.insertElementAt(entry, index);
        }
        this.tab.setUnread(true);
        this.schedule();
    }

    /**
     * The posts of an account that signed out are dropped.
     */
    public final void recordSignOut(Contact session) {
        synchronized (this.entries) {
            for (int i = this.entries.size() - 1; i >= 0; --i) {
                if (((FeedEntry) this.entries.elementAt(i)).getSession() == session) {
                    this.entries.removeElementAt(i);
                }
            }
        }
        this.schedule();
    }

    /**
     * Shows the list again, e.g. after the lifestream of an account was switched on or off.
     */
    public final void refresh() {
        this.schedule();
    }

    public final void markRead() {
        this.tab.setUnread(false);
    }

    /**
     * The newest post of the buddy, or null.
     */
    public final FeedEntry findEntry(ChatEntry buddy) {
        synchronized (this.entries) {
            for (int i = 0; i < this.entries.size(); ++i) {
                FeedEntry entry = (FeedEntry) this.entries.elementAt(i);
                if (buddy.equals(entry.getOwner())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Fills the details tab with the post, its first comments (and a button for the others), its
     * like button and its comment button, and shows it. The chat given is where closing the
     * details returns to; null returns to the list.
     */
    public final void showEntry(FeedEntry entry, Conversation chat) {
        this.returnNode = chat;
        FormItem details = this.tab.findTabByName("lifestream_details");
        details.removeAll();
        String message = entry.getAttribute("message");
        details.add(new LifestreamItem("lifestream_text", new StringBuffer().append(getPoster(entry)).append(": ").append(message == null ? "" : message).toString(), this.listener));
        Vector comments = entry.getComments();
        for (int i = 0; comments != null && i < comments.size(); ++i) {
            XmlElement comment = (XmlElement) comments.elementAt(i);
            LifestreamItem item = new LifestreamItem("comment", comment.getChild("from").getText() + ": " + comment.getChild("message").getText(), this.listener);
            item.setVisible(i < COMMENTS_SHOWN);
            details.add(item);
        }
        if (comments != null && comments.size() > COMMENTS_SHOWN) {
            details.add(this.button("load_more_comments_button", "%TXT_LOAD_MORE_COMMENTS%", entry));
        }
        details.add(this.button("like_button", entry.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%", entry));
        details.add(this.button("add_comment_button", "%TXT_ADD_COMMENT%", entry));
        MessengerApp.getInstance().getScreenManager().showPanel("lifestream", "lifestream_details", true);
    }

    /**
     * Shows the comments the details left out, in place of the load-more button, with the focus
     * on the first of them.
     */
    public final void showAllComments() {
        FormItem details = this.tab.findTabByName("lifestream_details");
        details.remove(details.getItem("load_more_comments_button"));
        for (int i = 0; i < details.getItems().size(); ++i) {
            ((UiComponent) details.getItems().elementAt(i)).setVisible(true);
        }
        MessengerApp.getInstance().getScreenManager().setFocus((UiComponent) details.getItems().elementAt(1 + COMMENTS_SHOWN));
    }

    public final Conversation getReturnNode() {
        return this.returnNode;
    }

    public final void setReturnNode(Conversation returnNode) {
        this.returnNode = returnNode;
    }

    /**
     * The buddy's name, else the name the post carries, else the account's own name.
     */
    static String getPoster(FeedEntry entry) {
        if (entry.getOwner() != null) {
            return entry.getOwner().getDisplayName();
        }
        String name = entry.getAttribute("name");
        return name != null ? name : entry.getSession().getDisplayName();
    }

    private TextItem button(String name, String key, FeedEntry entry) {
        TextItem button = new TextItem(name, this.resources.getString(key), this.listener);
        button.setFocusable(true);
        button.setData(entry);
        return button;
    }

    private void schedule() {
        Display.getDisplay(AppMIDlet.getInstance()).callSerially(new StartTask(this));
    }

    /**
     * Run by StartTask on the UI thread. A focus inside the list stays at its place in the new list.
     */
    static void start(LifestreamNode node) {
        MainScreen screen = MessengerApp.getInstance().getScreenManager();
        int index = node.items.indexOf(screen.getFocusedItem());
        node.rebuild();
        if (index >= 0) {
            screen.setFocus((UiComponent) node.items.elementAt(Math.min(index, node.items.size() - 1)));
        }
    }

    private void rebuild() {
        this.removeAll();
        TextItem post = new TextItem("post_lifestream_button", this.resources.getString("%TXT_POST_LIFESTREAM%"), this.listener);
        post.setFocusable(true);
        this.add(post);
        synchronized (this.entries) {
            for (int i = 0; i < this.entries.size(); ++i) {
                FeedEntry entry = (FeedEntry) this.entries.elementAt(i);
                if (LifestreamManager.getInstance().isEnabled(entry.getSession())) {
                    this.add(new LifestreamEntry(entry, this.listener));
                }
            }
        }
    }
}
