package lib;

import javax.microedition.lcdui.Graphics;

/**
 * MIDP's Canvas under the callback names the app's canvas implements: paint goes to PAINT, key presses and
 * releases to leyPressed and leyReleased.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {

    protected final void paint(Graphics g) {
        PAINT(g);
    }

    protected void keyPressed(int keyCode) {
        leyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        leyReleased(keyCode);
    }

    protected abstract void PAINT(Graphics g);

    protected abstract void leyPressed(int keyCode);

    protected abstract void leyReleased(int keyCode);
}
