package app.ui;

import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Graphics;

/**
 * A list of entries, one row each: an icon and a label, with the entry as the row's data. One
 * entry can be selected; its row is drawn highlighted. A title, when given, is the first row.
 */
public class EntryList extends FormItem {
    private final TextItem title;
    private int selectedIndex = -1;
    /** Width of the frame around the list; 0 draws none. */
    private int border = 1;
    /** -1 draws no background. */
    private int backgroundColor = -1;
    /** Set while the pointer presses the list. */
    private boolean pressed;

    public EntryList(String name, String title, ComposeListener listener) {
        super(name, listener);
        if (title == null) {
            this.title = null;
        } else {
            this.title = new TextItem(null, title, null);
            this.title.setStyle(1);
            this.add(this.title);
        }
    }

    /**
     * The label shown for an entry.
     */
    protected String getLabel(Object entry) {
        return String.valueOf(entry);
    }

    /**
     * The pack icon shown before an entry's label, or null for none.
     */
    protected String getIconName(Object entry) {
        return null;
    }

    /**
     * Adds a row for the entry. The list is laid out again only after the last of a run of
     * entries.
     */
    public final void addEntry(Object entry, boolean last) {
        TextItem row = new TextItem(null, this.getLabel(entry), null);
        String icon = this.getIconName(entry);
        if (icon != null) {
            row.setIcon(new ImageSpec(icon, 1));
        }
        row.setData(entry);
        row.setParent(this);
        this.items.addElement(row);
        if (last) {
            this.invalidate();
        }
    }

    /**
     * Adds a row with the text, carrying data.
     */
    public final void addItem(String text, Object data) {
        TextItem row = new TextItem(null, text, null);
        row.setData(data);
        this.add(row);
    }

    private int firstRow() {
        return this.title == null ? 0 : 1;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Selects the entry at the index; -1 selects none.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * The data of the entry at the index, or null when there is no such entry.
     */
    public final Object getItemData(int index) {
        int row = index + this.firstRow();
        if (index < 0 || row >= this.items.size()) {
            return null;
        }
        return ((UiComponent) this.items.elementAt(row)).getData();
    }

    public final Object getSelectedData() {
        return this.getItemData(this.selectedIndex);
    }

    /**
     * The index of the entry at this height in the list, or -1.
     */
    final int indexAt(int y) {
        for (int i = this.firstRow(); i < this.items.size(); i++) {
            UiComponent row = (UiComponent) this.items.elementAt(i);
            if (y >= row.posY - this.scrollPos && y < row.posY - this.scrollPos + row.getHeight()) {
                return i - this.firstRow();
            }
        }
        return -1;
    }

    /**
     * Removes the entries and the selection; the title stays.
     */
    public final void removeAll() {
        super.removeAll();
        this.selectedIndex = -1;
        if (this.title != null) {
            this.add(this.title);
        }
    }

    public final int getSpacing() {
        return this.spacing;
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
        this.invalidate();
    }

    public final void setBorder(int border) {
        this.border = border;
    }

    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public final void onPointerState(int state) {
        this.pressed = state == 1 || state == 2;
    }

    public final void paint(Graphics g) {
        if (this.backgroundColor != -1) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, this.width, this.height);
        }
        int row = this.selectedIndex + this.firstRow();
        if (this.selectedIndex >= 0 && row < this.items.size()) {
            UiComponent selected = (UiComponent) this.items.elementAt(row);
            int top = this.resources.getColor(this.pressed ? Preferences.COLOR_HEADER : Preferences.COLOR_HIGHLIGHT);
            int bottom = this.resources.getColor(this.pressed ? Preferences.COLOR_HIGHLIGHT : Preferences.COLOR_HEADER);
            Preferences.drawHighlight(g, 0, selected.posY - this.scrollPos, this.width, selected.getHeight(), top, bottom);
        }
        super.paint(g);
        if (this.border > 0) {
            g.setColor(0x999999);
            for (int i = 0; i < this.border; i++) {
                g.drawRect(i, i, this.width - 1 - 2 * i, this.height - 1 - 2 * i);
            }
        }
    }
}
