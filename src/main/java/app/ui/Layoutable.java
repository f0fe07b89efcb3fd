package app.ui;

/**
 * An interface that can be implemented by classes
 * that implement a variable layout.
 */
public interface Layoutable {

    /**
     * Returns the preferred width of the component.
     */
    public int  getWidth();

    /**
     * Returns the preferred height of the component.
     */
    public int  getHeight();

    //==[ PUBLIC METHODS ]====================================================
    /**
     * Executed whenever the layouter has to work with pointer events.
     *
     * @param x
     * @param y
     * @param type 1 press, 2 drag, 3 release
     */
    public void pointerEvent(int x, int y, int type);

    /**
     * This method must return the exact width that the column
     * with given index has, or just a relative width (representing
     * the weight of the column).
     */
    public int  getColumnWidth(int col);

    /**
     * Returns the height of the row with the given index.
     */
    public int  getRowHeight(int row);
}
