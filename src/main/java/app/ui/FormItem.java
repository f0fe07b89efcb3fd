package app.ui;

import com.ralnerex.messenger.Preferences;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A container that stacks its visible items from top to bottom, each as wide as the form minus
 * the padding, with spacing pixels between them. Content taller than the form scrolls; the
 * selected (focused) item is kept in view.
 */
public class FormItem extends UiComponent {

    /** Height of a list row that shows a picture. */
    public static final int ROW_HEIGHT = 40;
    /** Layout mode bit: the form keeps the height it was given instead of its content height. */
    public static final int FILL = 2;

    protected Vector items = new Vector();
    /** The item that has the focus mark, or null. */
    protected UiComponent activeComponent;
    protected int spacing = 2;
    protected int padding = 2;
    /** False for a form that never scrolls its content, as a tab holder. */
    protected boolean scrollable = true;
    private int layoutMode;
    private int contentHeight;
    /** Set when the items must be laid out again before the next paint. */
    protected boolean dirty = true;
    private int dragY;

    public FormItem(String name, ComposeListener listener) {
        super(name, listener);
    }

    public final void setLayoutMode(int mode) {
        this.layoutMode = mode;
        this.invalidate();
    }

    public final Vector getItems() {
        return this.items;
    }

    /**
     * Shows another vector of items, as a chat that switches between its messages and its
     * participants. The vector itself is kept, so later changes to it show here.
     */
    public final void setItems(Vector items) {
        this.items = items;
        this.activeComponent = null;
        for (int i = 0; i < items.size(); i++) {
            ((UiComponent) items.elementAt(i)).setParent(this);
        }
        this.scrollPos = 0;
        this.invalidate();
    }

    public void add(UiComponent item) {
        item.setParent(this);
        this.items.addElement(item);
        this.invalidate();
    }

    public void insert(UiComponent item, int index) {
        item.setParent(this);
        this.items.insertElementAt(item, index);
        this.invalidate();
    }

    /**
     * A removed item no longer belongs to this form, so a walk from it stops at the item itself.
     */
    public void remove(UiComponent item) {
        if (this.items.removeElement(item)) {
            item.setParent(null);
        }
        if (this.activeComponent == item) {
            this.activeComponent = null;
        }
        this.invalidate();
    }

    public void removeAll() {
        for (int i = 0; i < this.items.size(); i++) {
            ((UiComponent) this.items.elementAt(i)).setParent(null);
        }
        this.items.removeAllElements();
        this.activeComponent = null;
        this.scrollPos = 0;
        this.invalidate();
    }

    /**
     * The first item with this name, searched depth first through the items and the forms among
     * them. Null when there is none.
     */
    public UiComponent getItem(String name) {
        for (int i = 0; i < this.items.size(); i++) {
            UiComponent item = (UiComponent) this.items.elementAt(i);
            if (name.equals(item.getName())) {
                return item;
            }
            if (item instanceof FormItem) {
                UiComponent found = ((FormItem) item).getItem(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The last focusable item, or null.
     */
    public final UiComponent getLastItem() {
        for (int i = this.items.size() - 1; i >= 0; i--) {
            UiComponent item = (UiComponent) this.items.elementAt(i);
            if (item.isFocusable() && item.isVisible()) {
                return item;
            }
        }
        return null;
    }

    public final UiComponent getSelected() {
        return this.activeComponent;
    }

    /**
     * Marks the item as this form's selected one and scrolls it into view.
     */
    public void setSelected(UiComponent item) {
        this.activeComponent = item;
        if (item != null && item.getParent() == this) {
            this.scrollTo(item);
        }
    }

    public boolean containsItem(UiComponent item) {
        if (item == this) {
            return true;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (((UiComponent) this.items.elementAt(i)).containsItem(item)) {
                return true;
            }
        }
        return false;
    }

    public void invalidate() {
        this.dirty = true;
        super.invalidate();
    }

    public void setWidth(int width) {
        if (this.width != width) {
            this.width = width;
            this.dirty = true;
        }
    }

    public void setHeight(int height) {
        if (this.height != height) {
            this.height = height;
            this.dirty = true;
        }
    }

    /**
     * Places the visible items one under the other. Without FILL the form takes the height of its
     * content; with FILL it keeps its height, and the scroll position stays inside the content.
     */
    public void layout() {
        int inner = this.width - 2 * this.padding;
        int y = this.padding;
        for (int i = 0; i < this.items.size(); i++) {
            UiComponent item = (UiComponent) this.items.elementAt(i);
            if (!item.isVisible()) {
                continue;
            }
            item.posX = this.padding;
            item.posY = y;
            item.setWidth(inner);
            item.layout();
            y += item.getHeight() + this.spacing;
        }
        this.contentHeight = y - this.spacing + this.padding;
        if ((this.layoutMode & FILL) == 0) {
            this.height = this.contentHeight;
        }
        this.clampScroll();
        this.dirty = false;
    }

    private void clampScroll() {
        int max = this.contentHeight - this.height;
        if (!this.scrollable || max < 0) {
            max = 0;
        }
        if (this.scrollPos > max) {
            this.scrollPos = max;
        }
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        }
    }

    private void scrollTo(UiComponent item) {
        if (this.dirty) {
            this.layout();
        }
        if (item.posY < this.scrollPos) {
            this.scrollPos = item.posY;
        } else if (item.posY + item.getHeight() > this.scrollPos + this.height) {
            this.scrollPos = item.posY + item.getHeight() - this.height;
        }
        this.clampScroll();
    }

    /**
     * Items outside the shown part are skipped. The selected item gets the highlight bar behind
     * it.
     */
    public void paint(Graphics g) {
        if (this.dirty) {
            this.layout();
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(0, 0, this.width, this.height);
        for (int i = 0; i < this.items.size(); i++) {
            UiComponent item = (UiComponent) this.items.elementAt(i);
            int y = item.posY - this.scrollPos;
            if (!item.isVisible() || y + item.getHeight() <= 0 || y >= this.height) {
                continue;
            }
            if (item.isSelected() && item.isFocusable()) {
                Preferences.drawHighlight(g, item.posX, y, item.getWidth(), item.getHeight(), this.resources.getColor(Preferences.COLOR_HIGHLIGHT), this.resources.getColor(Preferences.COLOR_HEADER));
            }
            g.translate(item.posX, y);
            int innerX = g.getClipX();
            int innerY = g.getClipY();
            int innerW = g.getClipWidth();
            int innerH = g.getClipHeight();
            g.clipRect(0, 0, item.getWidth(), item.getHeight());
            item.paint(g);
            g.setClip(innerX, innerY, innerW, innerH);
            g.translate(-item.posX, -y);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Up and down scroll content that has nothing to focus. Other keys go unused.
     */
    public boolean handleKey(int keyCode, int action) {
        if ((action == 1 || action == 6) && this.scrollable && this.contentHeight > this.height) {
            int before = this.scrollPos;
            this.scrollPos += (action == 1 ? -1 : 1) * (this.height / 4 + 1);
            this.clampScroll();
            return before == this.scrollPos;
        }
        return true;
    }

    /**
     * A press or release goes to the item under the point, in that item's coordinates. Dragging
     * scrolls the content.
     */
    public void pointerEvent(int x, int y, int type) {
        if (type == 2) {
            if (this.scrollable) {
                this.scrollPos += this.dragY - y;
                this.clampScroll();
            }
            this.dragY = y;
            return;
        }
        this.dragY = y;
        int contentY = y + this.scrollPos;
        for (int i = 0; i < this.items.size(); i++) {
            UiComponent item = (UiComponent) this.items.elementAt(i);
            if (item.isVisible() && x >= item.posX && x < item.posX + item.getWidth() && contentY >= item.posY && contentY < item.posY + item.getHeight()) {
                item.pointerEvent(x - item.posX, contentY - item.posY, type);
                return;
            }
        }
    }

    UiComponent firstChild() {
        return this.isVisible() && !this.items.isEmpty() ? (UiComponent) this.items.firstElement() : null;
    }

    UiComponent lastChild() {
        return this.isVisible() && !this.items.isEmpty() ? (UiComponent) this.items.lastElement() : null;
    }

    UiComponent childAfter(UiComponent item) {
        int index = this.items.indexOf(item);
        return index >= 0 && index + 1 < this.items.size() ? (UiComponent) this.items.elementAt(index + 1) : null;
    }

    UiComponent childBefore(UiComponent item) {
        int index = this.items.indexOf(item);
        return index > 0 ? (UiComponent) this.items.elementAt(index - 1) : null;
    }
}
