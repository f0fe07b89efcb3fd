package app.ui;

import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.UserAccount;

import javax.microedition.lcdui.Graphics;

/**
 * The header above the content: the screen's title, or when there is none, the signed-in account
 * with its status and personal message. A personal message wider than the header scrolls unless
 * paused. On the contacts screen the header can be expanded: it is then focused, taller, and FIRE
 * opens the account for editing.
 */
public final class ChatListener extends UiComponent {

    private final MainScreen owner;
    private String text = "";
    private UserAccount account;
    private boolean expanded;
    private boolean paused;
    private int scroll;

    public ChatListener(MainScreen owner) {
        super("header", null);
        this.owner = owner;
        this.relayout();
    }

    /**
     * Takes the height of the current font.
     */
    public final void relayout() {
        this.width = SplashCanvas.getScreenWidth();
        this.height = this.resources.getMetric(0) + 6;
    }

    public final int getHeight() {
        return this.expanded ? 2 * this.height : this.height;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /**
     * The header becomes the account's listener in place of the previous one.
     */
    public final void setAccount(UserAccount account) {
        if (this.account != account) {
            if (this.account != null) {
                this.account.removeListener(this);
            }
            this.account = account;
            if (account != null) {
                account.setListener(this);
            }
        }
    }

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
    }

    /**
     * Only an expanded header takes a key: FIRE asks to edit the account.
     */
    public final boolean handleKey(int action) {
        if (this.expanded && action == 8 && this.account != null) {
            MainScreen.appOf(this.owner).getCommandHandler().handleEvent(new ComposeResult(this.owner, ComposeResult.EDIT_ACCOUNT, this.account));
            return false;
        }
        return true;
    }

    /**
     * Paints the header; the content is then clipped below it.
     */
    public final boolean applyClip(Graphics g) {
        this.paint(g);
        return true;
    }

    public final void paint(Graphics g) {
        int full = this.getHeight();
        g.setClip(0, 0, this.width, full);
        g.setColor(this.resources.getColor(Preferences.COLOR_HEADER));
        g.fillRect(0, 0, this.width, full);
        if (this.text.length() > 0) {
            this.resources.drawText(g, new Object[] { this.text }, 2, 3, false, false, 1);
            return;
        }
        if (this.account == null) {
            return;
        }
        String name = this.account.getDisplayName() != null ? this.account.getDisplayName() : this.account.getUsername();
        String line = this.account.getPresence() == null ? name : name + " (" + this.account.getPresence().getName() + ")";
        if (this.expanded) {
            Preferences.drawHighlight(g, 0, 0, this.width, full, this.resources.getColor(Preferences.COLOR_HIGHLIGHT), this.resources.getColor(Preferences.COLOR_HEADER));
        }
        this.resources.drawText(g, new Object[] { line }, 2, 3, false, this.expanded, 1);
        String message = this.account.getAwayMessage(false);
        if (this.expanded && message != null) {
            int messageWidth = this.resources.measureWidth(message, null, 0);
            if (messageWidth > this.width - 4 && !this.paused) {
                this.scroll = (this.scroll + 2) % (messageWidth + 20);
            } else if (messageWidth <= this.width - 4) {
                this.scroll = 0;
            }
            this.resources.drawText(g, new Object[] { message }, 2 - this.scroll, this.height + 3, false, false, 0);
        }
    }
}
