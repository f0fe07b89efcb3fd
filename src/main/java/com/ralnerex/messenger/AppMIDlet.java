package com.ralnerex.messenger;

import app.ui.SplashCanvas;
import app.ui.Static;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp shows the splash canvas, which loads the app;
 * later calls, after pauseApp, resume the same canvas.
 */
public final class AppMIDlet extends MIDlet {

    /** The running MIDlet: the source of JAD properties, the Display and jar resources. */
    public static AppMIDlet instance;
    /** Set once the splash canvas exists. */
    public static boolean initialized;

    private SplashCanvas canvas;

    static {
        Static.regClass(14);
        initStatics();
    }

    public AppMIDlet() {
        instance = this;
    }

    public static AppMIDlet getInstance() {
        return instance;
    }

    protected final void startApp() {
        if (!initialized) {
            initialized = true;
            canvas = new SplashCanvas();
        } else {
            canvas.resume();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
        canvas.pause();
    }

    protected final void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet; the app has signed out or given up by the time this is called. */
    public final void requestExit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public static void initStatics() {
    }
}
