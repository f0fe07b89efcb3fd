package lib;

/**
 * The app's way to MIDP's javax.microedition.lcdui.Display of its MIDlet.
 */
public final class Display {

    private Display() {
    }

    public static javax.microedition.lcdui.Display getDisplay(javax.microedition.midlet.MIDlet midlet) {
        return javax.microedition.lcdui.Display.getDisplay(midlet);
    }
}
