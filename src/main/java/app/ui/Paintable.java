/*
 * Contract for items that draw at an anchored point and report their size.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public interface Paintable {
	void paint(Graphics g, int x, int y, int anchor);

	int getHeight();

	int getWidth();
}
