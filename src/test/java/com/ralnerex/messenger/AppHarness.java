package com.ralnerex.messenger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator (headless, in this JVM, the same way the README's command starts it) against
 * the stand-in server, and reads what the server received. Surefire gives each test class a JVM of its own.
 */
final class AppHarness {

    static final String SERVER = "http://127.0.0.1:8080";

    private static boolean started;

    private AppHarness() {
    }

    /** Starts the app once per JVM and waits until MessengerApp exists. */
    static synchronized MessengerApp start() throws Exception {
        if (!started) {
            started = true;
            post("/_reset");
            System.setProperty("microedition.locale", "en-US");
            Thread t = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                            "src/main/jad/messenger.jad", "com.ralnerex.messenger.AppMIDlet"});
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

    /** Presses a key on the current canvas, as the phone's keypad does. */
    static void press(int keyCode) throws Exception {
        Displayable d = Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(d, keyCode);
        Thread.sleep(150);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Waits until the stand-in's request log holds a line with every one of the given parts. */
    static String waitForLog(final String... parts) throws Exception {
        final String[] found = new String[1];
        waitFor("server log " + String.join(" ", parts), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (String line : get("/_log").split("\n")) {
                    boolean all = true;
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
