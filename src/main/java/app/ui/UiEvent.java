package app.ui;

import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup list of menu entries over the soft key bar. Up and down move the selection, FIRE or a
 * tap sends the chosen entry's ComposeResult to the listener and closes the list; the right soft
 * key closes it without a choice.
 */
public final class UiEvent extends OverlayItem {

    private final String[] labels;
    private final ComposeResult[] targets;
    private final MainScreen owner;
    private int selectedIndex;

    public UiEvent(String title, String[] labels, ComposeResult[] targets, ComposeListener listener, MainScreen owner) {
        super("popup", title.length() == 0 ? null : title, null, listener, null);
        this.labels = labels;
        this.targets = targets;
        this.owner = owner;
    }

    /**
     * The index counts the rows as CommandBar does, the title row first, so 1 is the first entry.
     * An index past either end selects the nearest entry.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = Math.max(0, Math.min(index - 1, this.labels.length - 1));
    }

    final boolean setSoftKeys(CommandBar bar) {
        bar.setLabel(1, this.resources.getString("%TXT_SELECT%"), -1, null);
        bar.setLabel(2, this.resources.getString("%TXT_CANCEL%"), ComposeResult.CLOSE_OVERLAY, null);
        return true;
    }

    private static int getLineHeight() {
        return Font.getDefaultFont().getHeight() + 4;
    }

    public final void layout() {
        this.height = this.labels.length * getLineHeight() + 2;
        this.dirty = false;
    }

    public final void paint(Graphics g) {
        int line = getLineHeight();
        g.setColor(this.resources.getColor(Preferences.COLOR_BACKGROUND));
        g.fillRect(0, 0, this.width, this.height);
        g.setFont(Font.getDefaultFont());
        for (int i = 0; i < this.labels.length; i++) {
            if (i == this.selectedIndex) {
                Preferences.drawHighlight(g, 1, 1 + i * line, this.width - 2, line, this.resources.getColor(Preferences.COLOR_HIGHLIGHT), this.resources.getColor(Preferences.COLOR_HEADER));
            }
            g.setColor(this.resources.getColor(Preferences.COLOR_TEXT));
            g.drawString(this.labels[i], 4, 3 + i * line, Graphics.LEFT | Graphics.TOP);
        }
        g.drawRect(0, 0, this.width - 1, this.height - 1);
    }

    public final boolean handleKey(int keyCode, int action) {
        if (action == 1) {
            this.selectedIndex = (this.selectedIndex + this.labels.length - 1) % this.labels.length;
        } else if (action == 6) {
            this.selectedIndex = (this.selectedIndex + 1) % this.labels.length;
        } else if (action == 8) {
            this.choose();
        }
        return false;
    }

    /**
     * A press selects the entry under the point, the release on it chooses it.
     */
    public final void pointerEvent(int x, int y, int type) {
        int index = (y - 1) / getLineHeight();
        if (index < 0 || index >= this.labels.length) {
            return;
        }
        if (type == 1) {
            this.selectedIndex = index;
        } else if (type == 3 && index == this.selectedIndex) {
            this.choose();
        }
    }

    private void choose() {
        this.owner.getOverlayMenu().hide(false);
        if (this.listener != null) {
            this.listener.handleEvent(this.targets[this.selectedIndex]);
        }
    }
}
