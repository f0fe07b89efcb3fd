/*
 * Full-screen canvas that drives the application: a loop thread repaints at a fixed frame rate and
 * runs periodic work, while paint steps through a startup splash before handing drawing and input
 * to the main screen. Startup moves from LOADING to INITIALIZING, which initApp sets after it
 * loads preferences and creates the app, and then to IN_PROGRESS once the splash has shown for at
 * least 500 ms. Input is forwarded only in IN_PROGRESS. After 30 s without input the loop stops
 * repainting and the screen is blanked until the next key or pointer event.
 */
package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class SplashCanvas extends Canvas implements Runnable {

    /**
     * One of LOADING, INITIALIZING or IN_PROGRESS; read by the loop thread and the input
     * callbacks.
     */
    private int state;
    private static final int LOADING = 0;
    private static final int INITIALIZING = 1;
    private static final int IN_PROGRESS = 2;
    private int lastBannerRefresh = 0;

    // pointer events
    public static boolean hasPointerEvents;
    private MessengerApp app;

    // resolution of the screen
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Milliseconds per frame; 200 until initApp derives it from the fps preference.
     */
    private int frameDelay;
    private volatile boolean paused = false;
    /**
     * Set by input events and consumed by the loop, which uses it to reset the idle timer.
     */
    private volatile boolean userActive = true;
    /**
     * Set after 30 s idle; while it is set, input is dropped and the screen is drawn black.
     */
    private volatile boolean timedOut = false;
    private MainScreen mainScreen;
    /**
     * Counts startup paints and selects the splash step in paint.
     */
    private int paintStep;

    private long startTime;
    private long splashStartTime;
    private SignOutScreen splash;

    /**
     * Only the thread stored here keeps running; replacing or clearing it makes an older loop exit
     * at its next check.
     */
    private Thread loopThread = null;

    static {
        Static.regClass(6);
        initStatics();
    }

    private synchronized void clearLoopThread() {
        loopThread = null;
    }

    public static int elapsedTime;

    public static int getElapsedTime() { return elapsedTime;}
    public static int getScreenWidth(){return screenWidth;}
    public static int getScreenHeight(){return screenHeight;}
    public static boolean isPointerSupported(){return hasPointerEvents;}



    public SplashCanvas() {
        setFullScreenMode(true);
        startTime = System.currentTimeMillis();
        frameDelay = 200;
         // default FPS
        hasPointerEvents = hasPointerEvents();
    }

    protected final void pointerPressed(int x, int y) {
        userActive = true;
        if (timedOut) return;
        if (state == IN_PROGRESS && mainScreen != null) {
            mainScreen.pointerEvent(x, y, 1);
        }
    }

    protected final void pointerDragged(int x, int y) {
        userActive = true;
        if (timedOut) return;
        if (state == IN_PROGRESS && mainScreen != null) {
            mainScreen.pointerEvent(x, y, 2);
        }
    }

    protected final void pointerReleased(int x, int y) {
        userActive = true;
        if (timedOut) return;
        if (state == IN_PROGRESS && mainScreen != null) {
            mainScreen.pointerEvent(x, y, 3);
        }
    }

    /**
     * A repeat is handled as a fresh press.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Only negative key codes are mapped to a game action; Integer.MAX_VALUE means no game action
     * when the code is positive or unmapped.
     */
    protected final void keyPressed(int keyCode) {
        userActive = true;
        if (timedOut) return;
        if (state == IN_PROGRESS && mainScreen != null && !app.isExitRequested()) {
            int action = Integer.MAX_VALUE;
            if (keyCode < 0) {
                try {
                    action = getGameAction(keyCode);
                } catch (IllegalArgumentException ignored) {
                }
            }
            mainScreen.handleKey(keyCode, action);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (state == IN_PROGRESS && mainScreen != null && !app.isExitRequested()) {
            if (keyCode < 0) {
                try {
                    getGameAction(keyCode);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Clearing the thread ends the running loop; showNotify starts a new one.
     */
    protected final synchronized void hideNotify() {
        loopThread = null;
    }

    protected final synchronized void showNotify() {
        userActive = true;
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
        if (mainScreen != null) mainScreen.showNotify();
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    private synchronized Thread getLoopThread() {
        return loopThread;
    }

    public final void run() {
        boolean renderedPause = false;
        long lastRenderTime = System.currentTimeMillis();
        long lastActiveTime = lastRenderTime;
        // Runs through all of startup, then until the app requests exit.
        while (state == LOADING || app != null && !app.isExitRequested()) {
            if (Thread.currentThread() != getLoopThread()) break;
            // While paused or idle, one last frame is drawn and tick runs once, then both stop
            // until activity resumes.
            if (!paused && !timedOut) {
                renderedPause = false;
                repaint();
                tick();
            } else if (!renderedPause) {
                renderedPause = true;
                repaint();
                tick();
            }
            long now = System.currentTimeMillis();
            elapsedTime = (int)(now - startTime);
            // Frames are paced against lastRenderTime: with frameDelay 200, a last render at 1000
            // and now at 1150, the loop sleeps 50 ms and moves lastRenderTime to 1200. When the
            // loop is already late it sleeps 10 ms and resets to now, so missed frames are not
            // caught up.
            long idleTime = (lastRenderTime + (long)frameDelay) - now;
            if (idleTime > 0L) {
                if (idleTime < 10L) idleTime = 10L;
                try { Thread.sleep(idleTime); } catch (InterruptedException ignored) { }
                lastRenderTime += (long)frameDelay;
            } else {
                try { Thread.sleep(10L); } catch (InterruptedException ignored) { }
                lastRenderTime = now;
            }
            // More than 30000 ms since the last input sets the idle state.
            if (userActive) {
                lastActiveTime = now;
                timedOut = false;
                userActive = false;
            } else if (now - lastActiveTime > 30000L) {
                timedOut = true;
            }

        }
        // Only an exit request asks the MIDlet to exit; a replaced loop thread just stops.
        if (app != null && app.isExitRequested()) {
           AppMIDlet.getInstance().requestExit();
        }
    }

    private void tick() {
        if (state == IN_PROGRESS) {
            // The banners are refreshed at most every 15000 ms. keepAlive runs on every
            // tick.
            if (elapsedTime - lastBannerRefresh > 15000) {
                lastBannerRefresh = elapsedTime;
                app.getBanners().refreshBanners();
            }
            ConnectionManager.getInstance().keepAlive();
        }
    }

    /**
     * Startup takes one step per paint: 0 does nothing, 1 records the screen size, 2 creates and
     * draws the splash, and 3 resets state to LOADING, starts InitThread and draws the splash.
     * Later steps keep drawing it and switch to IN_PROGRESS once state is INITIALIZING and 500 ms
     * have passed since the splash appeared.
     */
    protected final void paint(Graphics g) {
        if (state == LOADING || state == INITIALIZING) {
            switch (paintStep) {
                case 2:
                    splash = new SignOutScreen();
                    splash.setMessage("Starting ChatApp...");
                    splashStartTime = elapsedTime;
                    splash.paint(g);
                    break;
                case 0:
                    break;
                case 1:
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    break;
                case 3:
                   state = LOADING;
                   InitThread t = new InitThread(this);
                   t.start();
                   // falls through to paint the splash right away
                default:
                    splash.paint(g);
                    if (state == INITIALIZING && elapsedTime - splashStartTime >= 500) {
                        state = IN_PROGRESS;
                        splash = null;
                    }
                    break;
            }
            paintStep++;
        } else {
            // When idle, the whole screen is blanked instead of drawing the main screen.
            if (timedOut) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                mainScreen.paint(g);
            }
        }
    }

    /**
     * Keeps the static size current and re-lays out the main screen if it exists.
     */
    protected final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (mainScreen != null) mainScreen.relayout();
    }

    /**
     * Loads the language file named by the first two letters of the locale, lowercased, falling
     * back to en.txt, then loads language.txt before creating the app. Example: an fps of 5 gives
     * a frame delay of 1000 / 5 = 200 ms. An out-of-memory error shows the alert instead.
     */
    static void initApp(SplashCanvas instance) {
        try {
            ServerConfig.getInstance().setMidlet(AppMIDlet.getInstance());
            Preferences prefs = Preferences.getInstance();
            String locale = Preferences.getLocale();
            String language = locale.substring(0, 2).toLowerCase();
            if (!prefs.loadFile(language + ".txt", false))
                prefs.loadFile("en.txt", false);
            prefs.loadFile("language.txt", true);
            prefs.init();
            instance.frameDelay = 1000 / Integer.parseInt(prefs.getValue("fps"));
            instance.app = MessengerApp.createInstance(instance);
            instance.mainScreen = instance.app.getScreenManager();
        } catch (OutOfMemoryError exception) {
            instance.showOutOfMemoryAlert();
            return;
        }
        instance.state = INITIALIZING;

    }

    /**
     * Drops the app, the main screen and the loop thread so the loop exits and memory can be
     * reclaimed, then shows an error alert that stays until dismissed, with Exit and Download
     * commands. Defaults are loaded when no device preference exists, so the message has values to
     * show.
     */
    public final void showOutOfMemoryAlert() {
        app = null;
        MessengerApp.destroyInstance();
        clearLoopThread();
        mainScreen = null;
        System.gc();
        Preferences prefs = Preferences.getInstance();
        if (prefs.getValue("device") == null) prefs.loadDefaults();
        String message = "Your phone does not have enough memory to continue. " +
            "Please report this to ChatApp at this address: feedback@chatapp.example, " +
            "so we can fix this issue. Please make sure to include the following information: \n" +
            "Phone type: " + prefs.getValue("device") + ", build: " + prefs.getValue("build") + "\n" +
            "For now, you can download the previous version.";
        Alert alert = new Alert("Out of Memory", message, null, AlertType.ERROR);
        alert.setTimeout(-2);
        javax.microedition.lcdui.Command exitCommand = new Command("Exit", Command.EXIT, 1);
        alert.addCommand(exitCommand);
        javax.microedition.lcdui.Command downloadCommand = new Command("Download", Command.OK, 1);
        alert.addCommand(downloadCommand);
        alert.setCommandListener(new ExitCommandListener(exitCommand, downloadCommand));
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(alert);
        state = INITIALIZING;
    }

    /**
     * -1 marks the size as unknown until paint step 1 or sizeChanged.
     */
    public static void initStatics() {
        screenWidth = -1;
        screenHeight = -1;
    }
}
