package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.MainScreen;
import app.ui.Screen;
import app.ui.ScrollBarItem;
import app.ui.SplashCanvas;

/**
 * The screens, soft keys, menus and touch of one signed-in app. The soft keys are learned before the sign-in,
 * and the app quits last (the tests run in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

    private static MessengerApp app;

    /** Signs in once, then starts every test from the contact list. */
    private static MainScreen contacts() throws Exception {
        if (app == null || app.getCurrentAccount() == null) {
            app = AppHarness.signInFirstRun("scr_ann@example.com", "secret1");
        }
        app.getScreenManager().showContacts();
        return app.getScreenManager();
    }

    /** The entries of the popup menu shown now, or null. */
    private static String[] popup(MainScreen screens) throws Exception {
        Vector<?> items = (Vector<?>) field(screens.getOverlayMenu(), "items");
        return items.isEmpty() || !"popup".equals(screens.getOverlayMenu().getCurrentName()) ? null
                : (String[]) field(items.lastElement(), "labels");
    }

    /** Opens the Options menu with the left soft key and chooses the entry with the keys. */
    private static void choose(MainScreen screens, String entry) throws Exception {
        AppHarness.press(AppHarness.SOFT1);
        String[] labels = popup(screens);
        int index = Arrays.asList(labels).indexOf(entry);
        assertTrue(entry + " in " + Arrays.toString(labels), index >= 0);
        Object menu = ((Vector<?>) field(screens.getOverlayMenu(), "items")).lastElement();
        for (int i = (Integer) field(menu, "selectedIndex"); i != index; i = (i + 1) % labels.length) {
            AppHarness.press(AppHarness.DOWN);
        }
        AppHarness.press(AppHarness.SELECT);
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Input after 30 s without any is dropped: the app is brought to the front, as the phone does. */
    private static void wake() throws Exception {
        Method notify = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("showNotify");
        notify.setAccessible(true);
        notify.invoke(AppHarness.current());
        Thread.sleep(300);
    }

    /** With theme category 3 the start screens learn the soft keys, store them, and the start goes on. */
    @Test
    public void a_softKeysAreLearnedOnTheStartScreens() throws Exception {
        app = AppHarness.start();
        AppHarness.waitForScreen(Screen.MAIN);
        // as MessengerApp starts with category 3 and no stored keys: the bar is not set up, WELCOME shows
        Preferences.strings.put("category", "3");
        app.getSettings().setLeftKey(0);
        MainScreen screens = app.getScreenManager();
        screens.getSoftKeyBar().init();
        assertFalse(screens.getSoftKeyBar().isInitialized());
        screens.showScreen(Screen.WELCOME, true);
        wake();
        AppHarness.press(-21);
        AppHarness.waitForScreen(Screen.SCREEN_RIGHT_KEY);
        AppHarness.press(-22);
        AppHarness.waitForScreen(Screen.MAIN);
        Preferences.strings.put("category", "1");
        SettingsStore stored = new SettingsStore(app);
        stored.load();
        assertEquals(-21, stored.getLeftKey());
        assertEquals(-22, stored.getRightKey());
        assertTrue(screens.getSoftKeyBar().isInitialized());
        screens.getSoftKeyBar().init();
    }

    /** About from the settings' Options menu; '#' three times shows the connection, three more hide it. */
    @Test
    public void b_aboutShowsTheConnectionAfterThreeHashes() throws Exception {
        MainScreen screens = contacts();
        AppHarness.press(AppHarness.SOFT2);
        AppHarness.waitForScreen(Screen.SETTINGS);
        choose(screens, "About");
        assertTrue(screens.isInSettingsForm("aboutpanel"));
        ScrollBarItem text = (ScrollBarItem) screens.getSettingsPanel("aboutpanel").getItem("text");
        String about = text.getText();
        assertTrue(about, about.startsWith("A mobile messenger"));
        for (int i = 0; i < 3; i++) {
            AppHarness.press('#');
        }
        assertTrue(text.getText(), text.getText().endsWith("Connection: SOCKET\nServer: 127.0.0.1:" + AppHarness.SOCKET_PORT));
        for (int i = 0; i < 3; i++) {
            AppHarness.press('#');
        }
        assertEquals(about, text.getText());
        AppHarness.press(AppHarness.SOFT2);
        assertTrue(screens.isInSettingsForm("settings_general_main"));
    }

    /** Help from the contact list's Options menu shows the help text; Back returns to the list. */
    @Test
    public void c_helpFromTheOptionsMenu() throws Exception {
        MainScreen screens = contacts();
        choose(screens, "Help");
        AppHarness.waitForScreen(Screen.HELP);
        assertEquals(Preferences.getInstance().getText("%TXT_HELP_TEXT%"),
                ((ScrollBarItem) screens.getPanel(Screen.HELP).getContent().getItem("text")).getText());
        AppHarness.press(AppHarness.SOFT2);
        AppHarness.waitForScreen(Screen.CONTACTS);
    }

    /** Minimize is offered ("minimize"=1) and counted for the feature log; the emulator keeps the screen. */
    @Test
    public void d_minimizeFromTheOptionsMenu() throws Exception {
        MainScreen screens = contacts();
        choose(screens, "Minimize");
        assertEquals("", screens.getOverlayMenu().getCurrentName());
        assertTrue(Tracker.getInstance().toString(), Tracker.getInstance().toString().contains("minimize=1"));
    }

    /** Taps reach the soft keys, the popup menu, the header and the content. */
    @Test
    public void e_touchReachesSoftKeysMenuHeaderAndContent() throws Exception {
        MainScreen screens = contacts();
        int w = SplashCanvas.getScreenWidth();
        int h = SplashCanvas.getScreenHeight();
        AppHarness.tap(w - 5, h - 2);
        AppHarness.waitForScreen(Screen.SETTINGS);
        AppHarness.tap(5, h - 2);
        String[] labels = popup(screens);
        int about = Arrays.asList(labels).indexOf("About");
        Object menu = ((Vector<?>) field(screens.getOverlayMenu(), "items")).lastElement();
        int line = (((app.ui.UiComponent) menu).getHeight() - 2) / labels.length;
        AppHarness.tap(10, ((app.ui.UiComponent) menu).posY + 1 + about * line + line / 2);
        assertTrue(screens.isInSettingsForm("aboutpanel"));
        AppHarness.tap(w - 5, h - 2);
        AppHarness.tap(w - 5, h - 2);
        AppHarness.waitForScreen(Screen.CONTACTS);
        AppHarness.tap(w / 2, 2);
        assertTrue(screens.getHeader().isExpanded());
        AppHarness.tap(w / 2, screens.getHeader().getHeight() + 20);
        assertFalse(screens.getHeader().isExpanded());
    }

    /** After 30 s without input the screen is black; the next key only wakes it. */
    @Test
    public void f_idleScreenGoesBlackAndTheFirstKeyWakesIt() throws Exception {
        MainScreen screens = contacts();
        Thread.sleep(31000);
        assertEquals(0, barPixel());
        AppHarness.key(AppHarness.SOFT2);
        assertEquals(Screen.CONTACTS, screens.getCurrentScreen());
        assertTrue(barPixel() != 0);
    }

    /** What the canvas paints now in the soft-key bar, as 0xRRGGBB. */
    private static int barPixel() throws Exception {
        int w = SplashCanvas.getScreenWidth();
        return AppHarness.screenshot()[(SplashCanvas.getScreenHeight() - 3) * w + w / 2] & 0xffffff;
    }

    /** Quit asks, then signs the master account out, sends the feature log and ends the MIDlet. */
    @Test
    public void z_quitSignsOutAndExits() throws Exception {
        MainScreen screens = contacts();
        choose(screens, "Quit");
        assertEquals("exit", screens.getOverlayMenu().getCurrentName());
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForRequest("feature_log", "minimize=1");
        AppHarness.waitForRequest("logout", "MASTER");
        AppHarness.waitForMidletEnd();
    }
}
