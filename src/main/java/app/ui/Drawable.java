package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Interface implemented by all objects that can be
 * rendered on the screen.
 */
public interface Drawable {
    /**
     * Returns the object that can uniquely
     * identify this item.
     */
    public Object getValue();
    /**
     * Draws this item to a Graphics object.
     */
    public void paint(Graphics g);
    /**
     * Determine whether a given coordinate is inside of the
     * bounding box of a Drawable object.
     */
    public boolean contains(int x, int y);
    /**
     * Handles a pointer event at the given coordinates.
     */
    public void pointerEvent(int event, int x, int y);
    /**
     * Refreshes this item.
     */
    public void refresh();
}
