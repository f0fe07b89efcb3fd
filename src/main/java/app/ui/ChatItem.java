package app.ui;

import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Graphics;

/**
 * The node of one chat: its lines (or its participants), under them a note while the buddy is
 * typing, and with direct text input the input line at the bottom.
 */
public final class ChatItem extends Conversation {
    private final ChatControls controls;
    private boolean            inputActive;
    /** The height the node was given; the lines get what the note and the input line leave. */
    private int                fullHeight;
    private boolean            typingShown;

    public ChatItem(ChatSession session) {
        super(session.getPeerId(), MessengerApp.getInstance().getCommandHandler());
        this.model    = session;
        this.controls = new ChatControls(this);
        this.setItems(session.getMessages());
    }

    public final ChatControls getControls() {
        return this.controls;
    }

    public final boolean isInputActive() {
        return this.inputActive;
    }

    public final void setInputActive(boolean inputActive) {
        this.inputActive = inputActive;
    }

    /**
     * A chat is active once it has lines.
     */
    public final boolean isActive() {
        return !((ChatSession) this.model).getMessages().isEmpty();
    }

    /**
     * Reports the input line's text to the listener to be sent.
     */
    final void sendInput() {
        this.fire(ComposeResult.SEND_MESSAGE, this.controls.getText());
    }

    private boolean isTyping() {
        ChatEntry buddy = ((ChatSession) this.model).getBuddy();
        return buddy != null && buddy.isTyping();
    }

    private int noteHeight() {
        return this.typingShown ? this.resources.getMetric(0) : 0;
    }

    public final void setHeight(int height) {
        this.fullHeight = height;
        this.controls.layout();
        super.setHeight(height - this.noteHeight() - this.controls.getHeight());
    }

    public final void layout() {
        this.typingShown = this.isTyping();
        this.setHeight(this.fullHeight);
        this.controls.setWidth(this.width);
        this.controls.layout();
        super.layout();
    }

    public final void paint(Graphics g) {
        if (this.typingShown != this.isTyping()) {
            this.layout();
        }
        super.paint(g);
        int y = this.height;
        if (this.typingShown) {
            ChatEntry buddy = ((ChatSession) this.model).getBuddy();
            String note = (buddy == null ? "" : buddy.getDisplayName() + " ") + this.resources.getText("%TXT_TYPING%");
            this.resources.drawText(g, new TextLayout("`c808080`" + note).layout(false), 2, y, false, false, 0);
            y += this.noteHeight();
        }
        if (this.controls.getHeight() > 0) {
            g.translate(0, y);
            this.controls.paint(g);
            g.translate(0, -y);
        }
    }

    /**
     * With the input line shown, FIRE or a typing key (a key with a character code) opens it for
     * typing, but FIRE on a picture line not fetched yet is its Download. Other keys go to the lines.
     */
    public final boolean handleKey(int keyCode, int action) {
        boolean download = action == 8 && this.getSelected() instanceof ImageMessage && !((ImageMessage) this.getSelected()).isDownloaded();
        if ((action == 8 || keyCode > 0) && this.controls.isShown() && !download) {
            this.controls.activate();
            return false;
        }
        return super.handleKey(keyCode, action);
    }

    /**
     * A release on the input line opens it; other events go to the lines.
     */
    public final void pointerEvent(int x, int y, int type) {
        if (y >= this.height) {
            if (type == 3 && this.controls.isShown()) {
                this.controls.activate();
            }
            return;
        }
        super.pointerEvent(x, y, type);
    }
}
