package app.ui;

/**
 * Loads the app off the paint thread, so the splash keeps painting while the language files are
 * read and the app is built.
 */
public final class InitThread extends Thread {

    private final SplashCanvas canvas;

    public InitThread(SplashCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        SplashCanvas.initApp(canvas);
    }
}
