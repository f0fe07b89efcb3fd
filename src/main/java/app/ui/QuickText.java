package app.ui;

import com.ralnerex.messenger.AppMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One entry of the quick texts list. FIRE picks it (event 1, as for every TextItem). startEditing
 * opens the phone's editor on its text; the edited text is reported as event 41, so it can be
 * stored under the entry's index. While the list is being edited the entries carry an edit icon.
 */
public final class QuickText extends TextItem implements CommandListener {
    private final int   index;
    private TextBox     editor;
    private Displayable previous;
    private Command     ok;

    public QuickText(int index, String text, ComposeListener listener) {
        super("quicktext" + index, text, listener);
        this.index = index;
        this.setFocusable(true);
    }

    /**
     * Puts one entry per quick text into the quick texts form, in place of the ones there.
     */
    public static void fill(FormItem form, Vector texts, ComposeListener listener) {
        form.removeAll();
        for (int i = 0; i < texts.size(); i++) {
            form.add(new QuickText(i, (String) texts.elementAt(i), listener));
        }
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setEditable(boolean editable) {
        this.setIcon(editable ? new ImageSpec("edit_acc", 1) : null);
    }

    public final void startEditing() {
        this.previous = Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
        this.ok = new Command(this.resources.getText("%TXT_OK%"), Command.OK, 1);
        this.editor = AppContext.showEditor("", this.getText(), TextField.ANY, this.ok, this);
    }

    /**
     * OK keeps the edited text and reports event 41; either command returns to the screen before.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.ok) {
            this.setText(this.editor.getString());
            this.fire(41, this.getText());
        }
        this.editor = null;
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.previous);
    }
}
