package app.ui;

import com.ralnerex.messenger.Preferences;

/**
 * A row of the lifestream list: who posted and what. Selecting it reports event 1 with its post.
 */
public final class LifestreamEntry extends TextItem {

    public LifestreamEntry(FeedEntry entry, ComposeListener listener) {
        super("lifestream_entry", null, listener);
        String message = entry.getAttribute("message");
        this.setData(entry);
        this.setFocusable(true);
        this.setIcon(new ImageSpec(entry.getSession().getNetwork().getProtocol(), 1));
        this.setFormattedText(new StringBuffer().append("`c3366cc`").append(LifestreamNode.getPoster(entry)).append(":\n`c")
                .append(Integer.toHexString(this.resources.getColor(Preferences.COLOR_TEXT) & 0xffffff)).append('`')
                .append(message == null ? "" : message).toString(), entry.getSession().getNetwork());
    }

    /**
     * The post this row shows.
     */
    public final FeedEntry getFeedEntry() {
        return (FeedEntry) this.getData();
    }
}
