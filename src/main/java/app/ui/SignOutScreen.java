package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The whole-screen picture shown while the app starts and while it signs out: a dark background
 * with one message in the middle.
 */
public final class SignOutScreen {

    private String message = "";

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void paint(Graphics g) {
        int width = SplashCanvas.getScreenWidth();
        int height = SplashCanvas.getScreenHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x1e1e1e);
        g.fillRect(0, 0, width, height);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0xe96d1f);
        g.drawString(this.message, width / 2, (height - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }
}
