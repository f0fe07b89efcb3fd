package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.CheckItem;
import app.ui.ChoiceField;
import app.ui.ComposeResult;
import app.ui.FormItem;
import app.ui.MainScreen;
import app.ui.Screen;
import app.ui.SoundItem;
import app.ui.SplashCanvas;
import app.ui.UiComponent;

/**
 * The general settings, their storage and the texts, on one signed-in app (the tests run in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static MessengerApp app;

    private static MainScreen contacts() throws Exception {
        if (app == null) {
            app = AppHarness.signInFirstRun("set_eve@example.com", "secret1");
        }
        app.getScreenManager().showContacts();
        return app.getScreenManager();
    }

    /** Every general option is changed with the keys, saved from the Options menu and read back. */
    @Test
    public void a_generalSettingsAreSavedInTheRecordStore() throws Exception {
        final MainScreen screens = contacts();
        SettingsStore before = app.getSettings();
        int[] old = {before.getColorScheme(), before.getSortBy(), before.getShowBy(), before.getVolume()};
        boolean hideOffline = before.isHideOffline();
        AppHarness.press(AppHarness.SOFT2);
        assertTrue(screens.isInSettingsForm("settings_general_main"));
        FormItem general = screens.getSettingsPanel("settings_general_main");
        assertEquals(old[2], ((ChoiceField) general.getItem("showby")).getSelectedIndex());
        while (!"edit_quicktexts".equals(screens.getFocusedItem().getName())) {
            UiComponent item = screens.getFocusedItem();
            AppHarness.press(item instanceof CheckItem ? AppHarness.SELECT : item instanceof SoundItem ? LEFT : RIGHT);
            AppHarness.press(AppHarness.DOWN);
        }
        AppHarness.press(AppHarness.SOFT1); // the Options menu opens on its first entry, Save
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitForScreen(Screen.CONTACTS);
        SettingsStore stored = new SettingsStore(app);
        stored.load();
        int[] now = {stored.getColorScheme(), stored.getSortBy(), stored.getShowBy(), stored.getVolume()};
        for (int i = 0; i < old.length; i++) {
            assertNotEquals("option " + i, old[i], now[i]);
        }
        assertEquals(!hideOffline, stored.isHideOffline());
        assertFalse(stored.isDirectTextInput());
        assertFalse(stored.isShowPictures());
        assertFalse(stored.isShowTips());
        assertFalse(stored.isShowRecentChats());
        assertTrue(stored.isIgnoreUnknown());
        assertEquals(((ChoiceField) general.getItem("customColor")).getSelectedIndex(), stored.getColorScheme());
    }

    /** No screen shows a %TXT_...% key: its header, soft keys and items all have their texts. */
    @Test
    public void b_everyScreenShowsTextsNotKeys() throws Exception {
        MainScreen screens = contacts();
        Enumeration<?> all = Screen.allScreens();
        while (all.hasMoreElements()) {
            Screen screen = (Screen) all.nextElement();
            assertNoKeys(screen.getName(), screens.getPanel(screen), new IdentityHashMap<Object, Object>());
        }
    }

    /** Checks the strings of an app.ui object and of the app.ui objects, arrays and vectors it holds. */
    private static void assertNoKeys(String where, Object o, Map<Object, Object> seen) throws Exception {
        if (o == null || seen.put(o, o) != null || o instanceof MainScreen) {
            return;
        }
        if (o instanceof Object[] || o instanceof Vector) {
            for (Object e : o instanceof Vector ? ((Vector<?>) o).toArray() : (Object[]) o) {
                assertNoKeys(where, e, seen);
            }
            return;
        }
        if (o instanceof String) {
            assertFalse(where + ": " + o, ((String) o).contains("%TXT_"));
            return;
        }
        if (!o.getClass().getName().startsWith("app.ui.")) {
            return;
        }
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    assertNoKeys(where + "." + f.getName(), f.get(o), seen);
                }
            }
        }
    }

    private static void showsThePicture(final ImageCache cache, final String url) throws Exception {
        final Image none = cache.loadImage(url);
        AppHarness.waitFor("the picture", new Callable<Boolean>() {
            public Boolean call() {
                return cache.loadImage(url) != none;
            }
        });
    }

    /** ImageCache: a picture is downloaded once, kept in the record store, and read from there after a restart. */
    @Test
    public void c_aPictureComesFromTheRecordStoreAfterARestart() throws Exception {
        contacts();
        Peer bob = new Peer("set_bob@example.com", "secret2");
        bob.send("set_picture", "e_data", Base64.getEncoder().encodeToString(PhotosTest.picture(30, 30, "png")));
        final String url = Peer.value(bob.waitForEvent("14:"), "file");
        showsThePicture(app.getAvatarCache(), url);
        // a restart: the fetch thread of the old cache has ended
        AppHarness.waitFor("the fetch thread to end", new Callable<Boolean>() {
            public Boolean call() {
                return !AvatarFetchQueue.running;
            }
        });
        showsThePicture(new ImageCache(), url);
        String path = url.substring(url.indexOf("/files/"));
        assertEquals(1, AppHarness.get("/_log").split(Pattern.quote("\"path\": \"" + path), -1).length - 1);
    }

    /** A start as MessengerApp.createInstance makes it, on this app's canvas and record stores. */
    private static MessengerApp restart() throws Exception {
        Constructor<MessengerApp> start = MessengerApp.class.getDeclaredConstructor(SplashCanvas.class);
        start.setAccessible(true);
        return start.newInstance(app.getCanvas());
    }

    /** MA:127-135: a start of the same build signs in with the stored login, and the saved options come back. */
    @Test
    public void d_aStartOfTheSameBuildReusesTheStoredLoginAndOptions() throws Exception {
        contacts();
        app.getSettings().setIgnoreUnknown(true);
        app.getSettings().saveSettings();
        MessengerApp started = restart();
        MainScreen screens = started.getScreenManager();
        assertEquals(Screen.LOGIN, screens.getCurrentScreen());
        assertEquals(app.getCurrentAccount().getUsername(), started.getCurrentAccount().getUsername());
        assertTrue(screens.getPanel(Screen.LOGIN).getContent().getItem("accounts_logged") != null);
        screens.loadSettingsForm();
        FormItem general = screens.getSettingsPanel("settings_general_main");
        assertTrue(((CheckItem) general.getItem("blockSpimMsgs")).isChecked());
        assertEquals(app.getSettings().getShowBy(), ((ChoiceField) general.getItem("showby")).getSelectedIndex());
    }

    /** MA:139-146: a login stored by another build is not used; every record store is wiped and set up anew. */
    @Test
    public void e_aStartOfAnotherBuildWipesTheRecordStores() throws Exception {
        contacts();
        app.getAvatarCache().setDisplayPicture(new byte[] {1, 2, 3});
        app.getSettings().setBuildNumber(0);
        app.getSettings().saveSettings();
        MessengerApp started = restart();
        assertEquals(null, started.getCurrentAccount());
        assertEquals(null, started.getScreenManager().getPanel(Screen.LOGIN).getContent().getItem("accounts_logged"));
        assertEquals(null, new ImageCache().getDisplayPicture());
        SettingsStore stored = new SettingsStore(app);
        stored.load();
        assertFalse(stored.hasStoredLogin());
        assertEquals(Integer.parseInt(Preferences.getInstance().getValue("build")), stored.getBuildNumber());
    }

    /**
     * Terminate asks, then asks the app to end without signing out. The canvas is hidden first (as by a
     * call), so its frame loop, which ends the MIDlet on that request (as the quit test shows), stays stopped.
     */
    @Test
    public void x_terminateEndsWithoutSigningOut() throws Exception {
        MainScreen screens = contacts();
        AppHarness.hideCanvas();
        Thread.sleep(1000);
        ContactsTest.command(ComposeResult.TERMINATE, null);
        assertEquals("terminate", screens.getOverlayMenu().getCurrentName());
        AppHarness.press(AppHarness.SOFT1);
        assertTrue(app.isExitRequested());
        Thread.sleep(1000);
        assertFalse(AppHarness.get("/_log").contains("\"action\": \"logout\""));
    }

    /** The out-of-memory alert of the start tells the device and build, and its Exit ends the MIDlet. */
    @Test
    public void z_outOfMemoryAlertOffersExitAndDownload() throws Exception {
        app.getCanvas().showOutOfMemoryAlert();
        AppHarness.waitFor("the alert", new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.current() instanceof Alert;
            }
        });
        Alert alert = (Alert) AppHarness.current();
        assertEquals("Out of Memory", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().contains("Phone type: emulator, build: 1"));
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command exit = null;
        Vector<String> labels = new Vector<String>();
        for (Object c : (Vector<?>) commands.invoke(alert)) {
            labels.add(((Command) c).getLabel());
            exit = "Exit".equals(((Command) c).getLabel()) ? (Command) c : exit;
        }
        assertEquals(Arrays.asList("Exit", "Download"), labels);
        ((CommandListener) listener.invoke(alert)).commandAction(exit, alert);
        AppHarness.waitForMidletEnd();
    }
}
