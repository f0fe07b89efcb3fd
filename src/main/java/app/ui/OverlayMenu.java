package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The boxes shown over the screen, as a stack: alerts in the middle of the screen, popup lists
 * over the soft key bar. The top box gets the keys and touches and puts its labels on the soft
 * keys.
 */
public final class OverlayMenu {

    private final MainScreen owner;
    private final Vector items = new Vector();
    /** Set while a screen switch runs; the boxes take no input until the next paint. */
    private boolean locked;
    /** Set when the boxes shown now are to go before the next one shows or paints. */
    private boolean pending;

    public OverlayMenu(MainScreen owner) {
        this.owner = owner;
    }

    public final boolean isOpen() {
        return !this.items.isEmpty();
    }

    private OverlayItem getTop() {
        return (OverlayItem) this.items.lastElement();
    }

    /**
     * Puts the box on top; a box of the same name and the same data (any data, when this box has
     * none) that is shown already goes first.
     */
    public final void show(OverlayItem item) {
        if (this.pending) {
            this.pending = false;
            this.items.removeAllElements();
        }
        this.remove(item.getName(), item.getData());
        this.items.addElement(item);
        this.place(item);
        this.owner.refreshSoftKeys();
    }

    /**
     * Closes every box when all is set, else the top one.
     */
    public final void hide(boolean all) {
        if (all) {
            this.items.removeAllElements();
        } else if (!this.items.isEmpty()) {
            this.items.removeElementAt(this.items.size() - 1);
        }
        this.owner.refreshSoftKeys();
    }

    public final void dismiss(String name) {
        this.remove(name, null);
        this.owner.refreshSoftKeys();
    }

    private void remove(String name, Object data) {
        for (int i = this.items.size() - 1; i >= 0; i--) {
            OverlayItem shown = (OverlayItem) this.items.elementAt(i);
            if (name.equals(shown.getName()) && (data == null || data.equals(shown.getData()))) {
                this.items.removeElementAt(i);
            }
        }
    }

    /**
     * The name of the top box, or "" when none is shown.
     */
    public final String getCurrentName() {
        return this.items.isEmpty() ? "" : this.getTop().getName();
    }

    public final Object getCurrentData() {
        return this.items.isEmpty() ? null : this.getTop().getData();
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Lets the top box label the soft keys; false when no box does.
     */
    public final boolean setSoftKeys(CommandBar bar) {
        return !this.items.isEmpty() && this.getTop().setSoftKeys(bar);
    }

    /**
     * Returns true when the key was not used. A modal box takes every key; FIRE on a box that
     * does not use it presses the centre soft key.
     */
    public final boolean handleKey(int keyCode, int action) {
        if (this.items.isEmpty()) {
            return true;
        }
        OverlayItem top = this.getTop();
        if (this.locked) {
            return !top.isModal();
        }
        if (top.handleKey(keyCode, action) && action == 8) {
            this.owner.getSoftKeyBar().activateCenter();
            return false;
        }
        return !top.isModal();
    }

    /**
     * Returns true when the touch was taken: inside the top box it goes to the box, outside a
     * popup list it closes the list, and a modal box takes it anyway.
     */
    public final boolean handlePointer(int x, int y, int type) {
        if (this.items.isEmpty()) {
            return false;
        }
        OverlayItem top = this.getTop();
        if (this.locked) {
            return top.isModal();
        }
        if (x >= top.posX && x < top.posX + top.getWidth() && y >= top.posY && y < top.posY + top.getHeight()) {
            top.pointerEvent(x - top.posX, y - top.posY, type);
            return true;
        }
        if (top instanceof UiEvent && type == 1) {
            this.hide(false);
            return true;
        }
        return top.isModal();
    }

    /**
     * Lays a box out for the screen: a popup list over the soft key bar at the left, any other
     * box in the middle of the screen.
     */
    private void place(OverlayItem item) {
        item.layout();
        int screenWidth = SplashCanvas.getScreenWidth();
        int screenHeight = SplashCanvas.getScreenHeight();
        if (item instanceof UiEvent) {
            item.posX = 2;
            item.posY = screenHeight - this.owner.getSoftKeyBar().getBarHeight() - item.getHeight();
        } else {
            item.posX = (screenWidth - item.getWidth()) / 2;
            item.posY = Math.max(0, (screenHeight - item.getHeight()) / 2);
        }
    }

    public final void relayout() {
        for (int i = 0; i < this.items.size(); i++) {
            this.place((OverlayItem) this.items.elementAt(i));
        }
    }

    public final void paint(Graphics g) {
        this.locked = false;
        if (this.pending) {
            this.pending = false;
            if (!this.items.isEmpty()) {
                this.items.removeAllElements();
                this.owner.refreshSoftKeys();
            }
        }
        g.setClip(0, 0, SplashCanvas.getScreenWidth(), SplashCanvas.getScreenHeight());
        for (int i = 0; i < this.items.size(); i++) {
            OverlayItem item = (OverlayItem) this.items.elementAt(i);
            g.translate(item.posX, item.posY);
            item.paint(g);
            g.translate(-item.posX, -item.posY);
        }
    }
}
