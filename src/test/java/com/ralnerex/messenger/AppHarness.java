package com.ralnerex.messenger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import app.ui.AppContext;
import app.ui.FormItem;
import app.ui.MainScreen;
import app.ui.OverlayMenu;
import app.ui.Screen;
import app.ui.SplashCanvas;

/**
 * Starts the MIDlet in MicroEmulator (headless, in this JVM, the same way the README's command starts it) against
 * the stand-in server, and reads what the server received. Surefire gives each test class a JVM of its own.
 */
final class AppHarness {

    /** The stand-in's ports: the JAD's, unless -Dstandin.socket and -Dstandin.http name others. */
    static final String SOCKET_PORT = System.getProperty("standin.socket", "8110");
    static final String HTTP_PORT = System.getProperty("standin.http", "8080");
    static final String SERVER = "http://127.0.0.1:" + HTTP_PORT;
    static final int SOFT1 = -6;
    static final int SOFT2 = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;

    private static boolean started;

    /** What the emulator reports of each link the MIDlet asked the phone to open (MIDlet.platformRequest). */
    static final Vector<String> openedLinks = new Vector<String>();

    static {
        startServerIfNone();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                    openedLinks.add(text);
                }
            }
        });
    }

    private AppHarness() {
    }

    /** Starts the app once per JVM and waits until MessengerApp exists. */
    static synchronized MessengerApp start() throws Exception {
        if (!started) {
            started = true;
            post("/_reset");
            System.setProperty("microedition.locale", "en-US");
            String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/messenger.jad")), "UTF-8");
            final Path jadFile = Files.createTempFile("messenger", ".jad");
            Files.write(jadFile, jad.replace(":8110", ":" + SOCKET_PORT).replace(":8080", ":" + HTTP_PORT)
                    .getBytes("UTF-8"));
            Thread t = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--impl",
                            "org.microemu.cldc.file.FileSystem", "--propertiesjad",
                            jadFile.toString(), "com.ralnerex.messenger.AppMIDlet"});
                }
            };
            t.setDaemon(true);
            t.start();
        }
        waitFor("MessengerApp", new Callable<Boolean>() {
            public Boolean call() {
                return MessengerApp.instance != null;
            }
        });
        return MessengerApp.instance;
    }

    /** Starts the stand-in (stubs/server.py) on the test's ports unless one listens there already. */
    private static void startServerIfNone() {
        try {
            new Socket("127.0.0.1", Integer.parseInt(SOCKET_PORT)).close();
            return;
        } catch (Exception none) {
            // nothing listens: start one for this JVM
        }
        try {
            final Process server = new ProcessBuilder("python3", "stubs/server.py", "--socket-port", SOCKET_PORT,
                    "--http-port", HTTP_PORT).redirectErrorStream(true)
                    .redirectOutput(java.io.File.createTempFile("stand-in", ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    server.destroy();
                    try {
                        server.waitFor();
                    } catch (InterruptedException ignored) {
                        // the JVM ends anyway
                    }
                }
            });
            waitFor("the stand-in", new Callable<Boolean>() {
                public Boolean call() {
                    try {
                        new Socket("127.0.0.1", Integer.parseInt(SOCKET_PORT)).close();
                        return true;
                    } catch (Exception notYet) {
                        return false;
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
    }

    /**
     * Presses a key on the current canvas, as the phone's keypad does, once the splash has given way to the screens
     * (the canvas drops keys before); a dark screen is woken first.
     */
    static void press(int keyCode) throws Exception {
        final Displayable d = current();
        final Field timedOut = SplashCanvas.class.getDeclaredField("timedOut");
        final Field state = SplashCanvas.class.getDeclaredField("state");
        timedOut.setAccessible(true);
        state.setAccessible(true);
        if (d instanceof SplashCanvas) {
            waitFor("the splash to end", () -> state.getInt(d) == 2);
        }
        if (d instanceof SplashCanvas && timedOut.getBoolean(d)) {
            key(keyCode);
            waitFor("the screen to wake", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !timedOut.getBoolean(d);
                }
            });
        }
        key(keyCode);
    }

    /** One key press on the current canvas. */
    static void key(int keyCode) throws Exception {
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(current(), keyCode);
        Thread.sleep(150);
    }

    /** Types text into the phone's text box now shown and confirms it with its OK command. */
    static void type(String text) throws Exception {
        waitFor("a text box", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) current();
        box.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(box)) {
            if (((Command) c).getCommandType() == Command.OK) {
                ((CommandListener) listener.invoke(box)).commandAction((Command) c, box);
            }
        }
        Thread.sleep(300);
    }

    /** The first run as a new user goes: welcome, the network list, the network's sign-in form, the contacts. */
    static MessengerApp signInFirstRun(String user, String password) throws Exception {
        MessengerApp app = start();
        openNetworkList();
        signInFromNetworkList(user, password);
        return app;
    }

    /** On the welcome screen, once it shows: the right soft key goes on to the network list. */
    static void openNetworkList() throws Exception {
        waitForScreen(Screen.MAIN);
        Thread.sleep(1000);
        press(SOFT2);
    }

    /** On the network list: FIRE on the network chosen, the sign-in form filled, then the contact list. */
    static void signInFromNetworkList(String user, String password) throws Exception {
        press(SELECT);
        fillSignInForm(user, password);
        waitForScreen(Screen.CONTACTS);
    }

    /** On the network's sign-in form: types the user and the password and presses the sign-in button. */
    static void fillSignInForm(String user, String password) throws Exception {
        press(SELECT);
        type(user);
        press(DOWN);
        press(SELECT);
        type(password);
        press(DOWN);
        press(SELECT);
    }

    /** Opens the phone's editor on the form's field, as FIRE does, and types the text. */
    static void typeInto(FormItem form, String field, String text) throws Exception {
        ((AppContext) form.getItem(field)).handleKey(SELECT, 8);
        type(text);
    }

    /** Taps the canvas at the point, as a touch screen phone's user does. */
    static void tap(int x, int y) throws Exception {
        for (String m : new String[] {"pointerPressed", "pointerReleased"}) {
            Method method = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(m, int.class, int.class);
            method.setAccessible(true);
            method.invoke(current(), x, y);
        }
        Thread.sleep(300);
    }

    /** Hides the app's canvas, as an incoming call does: its frame loop stops painting. */
    static void hideCanvas() throws Exception {
        Method hide = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(MessengerApp.instance.getCanvas());
    }

    /** What the canvas paints now: its pixels (0xAARRGGBB), a row after the other. */
    static int[] screenshot() throws Exception {
        int w = SplashCanvas.getScreenWidth();
        int h = SplashCanvas.getScreenHeight();
        Image shot = Image.createImage(w, h);
        Method paint = SplashCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(current(), shot.getGraphics());
        int[] rgb = new int[w * h];
        shot.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    static Displayable current() {
        return Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
    }

    /** The name of the notice on top of the running app's screens, or null when none is shown. */
    static String alert() {
        MainScreen screens = MessengerApp.instance.getScreenManager();
        return screens.getOverlayMenu().isOpen() ? screens.getOverlayMenu().getCurrentName() : null;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // longer than the app's own waits: a sign-in check over a socket the server dropped waits 19.5 s
        // for its reply before it falls back to HTTP
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                MessengerApp app = MessengerApp.instance;
                throw new AssertionError("timed out waiting for " + what + " on "
                        + (app == null ? null : app.getScreenManager().getCurrentScreen().getName()));
            }
            Thread.sleep(100);
        }
    }

    /** Waits until the running app shows the screen (the app is looked up each time: a test may restart it). */
    static void waitForScreen(final Screen screen) throws Exception {
        waitFor(screen.getName(), new Callable<Boolean>() {
            public Boolean call() {
                MessengerApp app = MessengerApp.instance;
                return app != null && app.getScreenManager().getCurrentScreen() == screen;
            }
        });
    }

    /** Waits for the notice, and for the frame that draws it: until then it takes no keys (a screen switch locks it). */
    static void waitForAlert(final String name) throws Exception {
        final Field locked = OverlayMenu.class.getDeclaredField("locked");
        locked.setAccessible(true);
        waitFor("the notice " + name, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return name.equals(alert())
                        && !locked.getBoolean(MessengerApp.instance.getScreenManager().getOverlayMenu());
            }
        });
    }

    /** Waits until the MIDlet has ended (the emulator dropped its context). */
    static void waitForMidletEnd() throws Exception {
        waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletContext(AppMIDlet.getInstance()) == null;
            }
        });
    }

    /** Waits until the stand-in has received the action in a request holding every one of the given parts. */
    static String waitForRequest(final String action, final String... parts) throws Exception {
        final String[] found = new String[1];
        waitFor("a request " + action + " " + String.join(" ", parts), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (String line : get("/_log").split("\n")) {
                    boolean all = line.contains("\"action\": \"" + action + "\"");
                    for (String p : parts) {
                        all &= line.contains(p);
                    }
                    if (all) {
                        found[0] = line;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        return read(c.getInputStream());
    }

    static String post(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.close();
        return read(c.getInputStream());
    }

    private static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = r.readLine()) != null;) {
            sb.append(line).append('\n');
        }
        r.close();
        return sb.toString();
    }
}
