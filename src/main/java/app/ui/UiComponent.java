package app.ui;

import com.ralnerex.messenger.Preferences;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every canvas-drawn widget.
 * <p>
 * A container gives a component its width and position (posX, posY, relative to the container's
 * content); layout then sets the height. paint draws the component with its top-left corner at
 * 0,0 of the Graphics it gets, because the container translates and clips before the call.
 * Pointer coordinates are in the same local system.
 * <p>
 * handleKey gets the key code and the game action (Canvas.UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8)
 * and returns true when the key was not used, so the caller may go on with it.
 * A component reports what happens to it to its listener as a ComposeResult with itself as source.
 */
public abstract class UiComponent {

    /** The texts, colours and fonts of the app. */
    protected final Preferences resources;
    protected final String name;
    protected ComposeListener listener;
    protected FormItem parent;
    public int posX;
    public int posY;
    protected int width;
    protected int height;
    /** Vertical scroll offset of a component that shows a part of its content. */
    public int scrollPos;
    private boolean visible = true;
    private boolean focusable;
    private boolean selected;
    private boolean enabled = true;
    private Object data;
    private Hashtable properties;

    protected UiComponent(String name, ComposeListener listener) {
        this.resources = Preferences.getInstance();
        this.name = name;
        this.listener = listener;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * The name, so that event sources can be told apart by their name.
     */
    public String toString() {
        return this.name == null ? "" : this.name;
    }

    public final FormItem getParent() {
        return this.parent;
    }

    public final void setParent(FormItem parent) {
        this.parent = parent;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * A change of visibility makes the container lay out again.
     */
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (this.parent != null) {
                this.parent.invalidate();
            }
        }
    }

    public final boolean isFocusable() {
        return this.focusable;
    }

    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * Selection is the focus mark. A component that gets it becomes its container's selected item,
     * and the container scrolls it into view.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected && this.parent != null) {
            this.parent.setSelected(this);
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final Object getData() {
        return this.data;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final Object getProperty(String key) {
        return this.properties == null ? null : this.properties.get(key);
    }

    public final void setProperty(String key, Object value) {
        if (this.properties == null) {
            this.properties = new Hashtable();
        }
        this.properties.put(key, value);
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public final void setX(int x) {
        this.posX = x;
    }

    public final void setY(int y) {
        this.posY = y;
    }

    /**
     * Sizes the component for its width. The base keeps the height it has.
     */
    public void layout() {
    }

    /**
     * The component changed its look or size: the containers above it lay out again before they
     * are painted next.
     */
    public void invalidate() {
        if (this.parent != null) {
            this.parent.invalidate();
        }
    }

    public abstract void paint(Graphics g);

    /**
     * The base uses no key.
     */
    public boolean handleKey(int keyCode, int action) {
        return true;
    }

    /**
     * Type 1 is a press, 2 a drag and 3 a release. The base ignores them.
     */
    public void pointerEvent(int x, int y, int type) {
    }

    public boolean containsItem(UiComponent item) {
        return item == this;
    }

    /**
     * The next component of the tree in display order: with deep, the first child comes first,
     * then the next sibling, then the next sibling of a container above. After the last one the
     * walk comes back to the root, so it can go round.
     */
    public final UiComponent nextItem(boolean deep) {
        if (deep) {
            UiComponent first = this.firstChild();
            if (first != null) {
                return first;
            }
        }
        UiComponent node = this;
        while (node.parent != null) {
            UiComponent sibling = node.parent.childAfter(node);
            if (sibling != null) {
                return sibling;
            }
            node = node.parent;
        }
        return node;
    }

    /**
     * The reverse of nextItem: the previous sibling (with deep, its last descendant), else the
     * container. Before the root comes the last component of the tree.
     */
    public final UiComponent previousItem(boolean deep) {
        if (this.parent == null) {
            return deep ? lastDescendant(this) : this;
        }
        UiComponent sibling = this.parent.childBefore(this);
        if (sibling == null) {
            return this.parent;
        }
        return deep ? lastDescendant(sibling) : sibling;
    }

    private static UiComponent lastDescendant(UiComponent item) {
        UiComponent last;
        while ((last = item.lastChild()) != null) {
            item = last;
        }
        return item;
    }

    /**
     * The first shown child, or null for a component without children.
     */
    UiComponent firstChild() {
        return null;
    }

    UiComponent lastChild() {
        return null;
    }

    /**
     * Tells the listener, if any, that something of the given type happened to this component.
     */
    protected final void fire(int type, Object data) {
        if (this.listener != null) {
            this.listener.handleEvent(new ComposeResult(this, type, data));
        }
    }
}
