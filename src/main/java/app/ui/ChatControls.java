package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The input line under a chat when messages are typed in the chat itself (direct text input).
 * activate opens the phone's editor on the line; OK keeps the text and has the chat send it. The
 * line is hidden while the chat lists its participants.
 */
public final class ChatControls extends UiComponent implements CommandListener {
    private final ChatItem chat;
    private String         text = "";
    private boolean        participantsMode;
    private TextBox        editor;
    private Displayable    previous;
    private Command        ok;

    public ChatControls(ChatItem chat) {
        super("chatcontrols", null);
        this.chat = chat;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /**
     * Adds the text, as a picked emoticon or quick text, at the end of the line.
     */
    public final void insertText(String text) {
        this.text += text;
    }

    public final void setParticipantsMode(boolean participantsMode) {
        this.participantsMode = participantsMode;
        this.chat.invalidate();
    }

    public final boolean isShown() {
        return !this.participantsMode && MessengerApp.getInstance().getSettings().isDirectTextInput();
    }

    public final void activate() {
        this.chat.setInputActive(true);
        this.previous = Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
        this.ok = new Command(this.resources.getText("%TXT_SEND%"), Command.OK, 1);
        this.editor = AppContext.showEditor("", this.text, TextField.ANY, this.ok, this);
    }

    /**
     * OK takes the edited text and sends it; cancel keeps the line as it was. Either returns to the
     * screen before.
     */
    public final void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.previous);
        if (command == this.ok) {
            this.text = this.editor.getString();
            this.chat.sendInput();
        } else {
            this.chat.setInputActive(false);
        }
        this.editor = null;
    }

    public final void layout() {
        this.height = this.isShown() ? this.resources.getMetric(0) + 6 : 0;
    }

    /**
     * A framed white line; its frame is in the highlight colour while the input is active.
     */
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 1, this.width, this.height - 1);
        g.setColor(this.chat.isInputActive() ? this.resources.getColor(Preferences.COLOR_HIGHLIGHT) : 0x999999);
        g.drawRect(0, 1, this.width - 1, this.height - 2);
        g.clipRect(2, 2, this.width - 4, this.height - 4);
        Object[] lines = new TextLayout(this.text, ((ChatSession) this.chat.getModel()).getContact().getNetwork()).layout(true);
        this.resources.drawText(g, new Object[] { lines[lines.length - 1] }, 3, 3, false, false, 0);
    }
}
