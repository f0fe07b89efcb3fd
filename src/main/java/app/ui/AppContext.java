package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * An input field: a title over a framed value. FIRE opens the phone's text editor; the text
 * taken from it is reported as event 1. A press on a field that has no focus yet reports event 2,
 * so the listener can move the focus there.
 */
public class AppContext extends TextItem implements CommandListener {
    private String title;
    /** TextField constraints for the editor; with TextField.PASSWORD the value is masked. */
    private final int constraints;
    private boolean editable = true;
    /** Set when the user changed the value, cleared when the value is set in code. */
    private boolean modified;
    private Object[] titleLines = new Object[0];
    /** Shown in red under the value while the field is invalid (state 1). */
    private String errorText;
    private Object[] errorLines = new Object[0];
    /** Height of the title and the value frame; subclasses may show more below it. */
    protected int fieldHeight;
    private TextBox editor;
    private Displayable previous;
    private Command ok;

    public AppContext(String name, String title, int constraints, ComposeListener listener) {
        super(name, "", listener);
        this.title = title;
        this.constraints = constraints;
        this.setFocusable(true);
    }

    public final void setTitle(String title) {
        this.title = title;
        this.invalidate();
    }

    public void setErrorText(String text) {
        this.errorText = text;
        this.invalidate();
    }

    public final boolean isEditable() {
        return this.editable;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final boolean isModified() {
        return this.modified;
    }

    protected void textChanged() {
        this.modified = false;
        super.textChanged();
    }

    protected String getDisplayText() {
        if ((this.constraints & TextField.PASSWORD) == 0) {
            return this.getText();
        }
        StringBuffer masked = new StringBuffer();
        for (int i = 0; i < this.getText().length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /**
     * The title takes the lines it needs in bold; the value sits in a frame 2 pixels inside the
     * width below it.
     */
    public void layout() {
        this.titleLines = this.title == null ? new Object[0] : this.wrap(this.title, Math.max(1, this.width), 1);
        this.fieldHeight = this.heightOf(this.titleLines, 1) + this.layoutText(this.width - 4) + 4;
        boolean showError = this.getState() == 1 && this.errorText != null;
        this.errorLines = showError ? this.wrap("`ccc0000`" + this.errorText, Math.max(1, this.width), 0) : new Object[0];
        this.height = this.fieldHeight + this.heightOf(this.errorLines, 0);
    }

    public void paint(Graphics g) {
        int titleHeight = this.heightOf(this.titleLines, 1);
        this.drawLines(g, this.titleLines, 0, 0, this.width, 1);
        g.setColor(this.isEnabled() ? 0xffffff : 0xdddddd);
        g.fillRect(0, titleHeight, this.width, this.fieldHeight - titleHeight);
        g.setColor(this.getState() == 1 ? 0xcc0000 : 0x999999);
        g.drawRect(0, titleHeight, this.width - 1, this.fieldHeight - titleHeight - 1);
        g.translate(2, titleHeight + 2);
        this.paintText(g, this.width - 4, this.fieldHeight - titleHeight - 4);
        g.translate(-2, -titleHeight - 2);
        this.drawLines(g, this.errorLines, 0, this.fieldHeight, this.width, 0);
    }

    public boolean handleKey(int keyCode, int action) {
        if (action == 8 && this.editable && this.isEnabled()) {
            this.edit();
            return false;
        }
        return true;
    }

    public void pointerEvent(int x, int y, int type) {
        if (type == 1 && !this.isSelected()) {
            this.fire(2, null);
        } else if (type == 3 && this.isSelected() && this.editable && this.isEnabled()) {
            this.edit();
        }
    }

    /**
     * Shows the phone's editor for the value in place of the current screen.
     */
    private void edit() {
        this.previous = Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
        this.ok = new Command(this.resources.getText("%TXT_OK%"), Command.OK, 1);
        this.editor = showEditor(this.title == null ? "" : this.title, this.getText(), this.constraints, this.ok, this);
    }

    /** Shows the phone's editor on the text, with the OK command given and a Cancel, reporting to the listener. */
    static TextBox showEditor(String title, String text, int constraints, Command ok, CommandListener listener) {
        TextBox editor = new TextBox(title, text, 1024, constraints);
        editor.addCommand(ok);
        editor.addCommand(new Command(Preferences.getInstance().getText("%TXT_CANCEL%"), Command.CANCEL, 2));
        editor.setCommandListener(listener);
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(editor);
        return editor;
    }

    /**
     * OK takes the edited text and reports event 1; either command returns to the screen before.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.ok) {
            this.setText(this.editor.getString());
            this.modified = true;
            this.fire(1, this.getText());
        }
        this.editor = null;
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.previous);
    }
}
