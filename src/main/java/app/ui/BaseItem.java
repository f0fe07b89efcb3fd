package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * An input field whose value is one of a number of options, kept in choiceList. LEFT and RIGHT
 * step through them, as does a tap on the left or right half of the field. FIRE opens the list of
 * options under the field, where UP and DOWN move and FIRE picks. Each change the user makes is
 * reported as event 11 with the text shown for the new value.
 */
public class BaseItem extends AppContext {
    protected final EntryList choiceList;
    private boolean expanded;
    /** Items shown under the field, such as an error message. */
    private final Vector children = new Vector();

    public BaseItem(String name, String title, ComposeListener listener) {
        super(name, title, TextField.ANY, listener);
        this.choiceList = new EntryList(null, null, null);
        this.setEditable(false);
    }

    /**
     * The number of values to choose from: the options, unless a subclass counts them otherwise.
     */
    protected int getOptionCount() {
        return this.choiceList.getItems().size();
    }

    /**
     * -1 when nothing is selected.
     */
    public final int getSelectedIndex() {
        return this.choiceList.getSelectedIndex();
    }

    public final void setSelectedIndex(int index) {
        this.choiceList.setSelectedIndex(index);
        this.invalidate();
    }

    public final void resetSelection() {
        this.setSelectedIndex(-1);
    }

    /**
     * The text shown for the selected value: the selected option's, or "" without a selection.
     */
    protected String buildText() {
        int index = this.getSelectedIndex();
        if (index < 0 || index >= this.choiceList.getItems().size()) {
            return "";
        }
        return ((TextItem) this.choiceList.getItems().elementAt(index)).getText();
    }

    protected final String getDisplayText() {
        return this.buildText();
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Opens or closes the list of options under the field.
     */
    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        this.invalidate();
    }

    protected final void addChild(UiComponent child) {
        this.children.addElement(child);
        this.invalidate();
    }

    protected final void removeChild(UiComponent child) {
        this.children.removeElement(child);
        this.invalidate();
    }

    /**
     * Under the field come the open list of options, then the children.
     */
    public void layout() {
        super.layout();
        if (this.expanded) {
            this.choiceList.posY = this.height;
            this.choiceList.setWidth(this.width);
            this.choiceList.layout();
            this.height += this.choiceList.getHeight();
        }
        for (int i = 0; i < this.children.size(); i++) {
            UiComponent child = (UiComponent) this.children.elementAt(i);
            child.posY = this.height;
            child.setWidth(this.width);
            child.layout();
            this.height += child.getHeight();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (this.expanded) {
            g.translate(0, this.choiceList.posY);
            this.choiceList.paint(g);
            g.translate(0, -this.choiceList.posY);
        }
        for (int i = 0; i < this.children.size(); i++) {
            UiComponent child = (UiComponent) this.children.elementAt(i);
            g.translate(0, child.posY);
            child.paint(g);
            g.translate(0, -child.posY);
        }
    }

    /**
     * Moves the selection by delta when the new index is a valid value. Returns whether it moved.
     */
    private boolean step(int delta) {
        int index = this.getSelectedIndex() + delta;
        if (index < 0 || index >= this.getOptionCount()) {
            return false;
        }
        this.setSelectedIndex(index);
        return true;
    }

    public boolean handleKey(int keyCode, int action) {
        if (!this.isEnabled()) {
            return true;
        }
        if (this.expanded) {
            if (action == 1 || action == 6) {
                this.step(action == 1 ? -1 : 1);
                return false;
            }
            if (action == 8) {
                this.setExpanded(false);
                this.fire(11, this.buildText());
                return false;
            }
            return true;
        }
        if (action == 2 || action == 5) {
            if (this.step(action == 2 ? -1 : 1)) {
                this.fire(11, this.buildText());
                return false;
            }
            return true;
        }
        if (action == 8 && !this.choiceList.getItems().isEmpty()) {
            this.setExpanded(true);
            return false;
        }
        return true;
    }

    /**
     * Tells the option list that the pointer is pressed (1), dragged (2) or released (3).
     */
    public void onPointerState(int state) {
        this.choiceList.onPointerState(state);
    }

    public void pointerEvent(int x, int y, int type) {
        this.onPointerState(type);
        if (type == 1 && !this.isSelected()) {
            this.fire(2, null);
        }
        if (type != 3 || !this.isEnabled()) {
            return;
        }
        if (this.expanded && y >= this.choiceList.posY) {
            int index = this.choiceList.indexAt(y - this.choiceList.posY);
            if (index >= 0) {
                this.setSelectedIndex(index);
                this.setExpanded(false);
                this.fire(11, this.buildText());
            }
        } else if (y < this.fieldHeight && this.step(x < this.width / 2 ? -1 : 1)) {
            this.fire(11, this.buildText());
        }
    }
}
