package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.AdItem;
import app.ui.CheckItem;
import app.ui.ComposeResult;
import app.ui.ExitPromo;
import app.ui.MainScreen;
import app.ui.OverlayItem;
import app.ui.Screen;
import app.ui.TextItem;

/**
 * Banners, notices and the quit in one run of the app, in name order: banners on the contact list, opened and
 * refreshed; a tip while signing in; the survey when due; a system message; the exit notice with its promotion,
 * and the feature log sent at sign-out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BannersTest {

    static final int RIGHT = -4;
    static MessengerApp app;
    static MainScreen nav;
    static String opened;

    @BeforeClass
    public static void signIn() throws Exception {
        AppHarness.start();
        AppHarness.post("/_banners?timeout=10000");
        app = AppHarness.signInFirstRun("banners1@example.com", "secret1");
        nav = app.getScreenManager();
    }

    @Test
    public void a_bannerIsShownOnContactListAndOpened() throws Exception {
        Object selected = nav.getContactsTree().getSelectedItem();
        AppHarness.waitForRequest("get_banner", "\"e_width\": \"158\"");
        AppHarness.waitFor("a banner row", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ContactsTest.rows().get(0).equals("ad");
            }
        });
        // the row on top, the selection stays on its row
        assertEquals(selected, nav.getContactsTree().getSelectedItem());
        AppHarness.press(AppHarness.UP);
        assertTrue(nav.getContactsTree().getSelectedItem() instanceof AdItem);
        AppHarness.press(AppHarness.SELECT);
        assertTrue(waitForOpened().contains(AppHarness.SERVER + "/banner/b"));
    }

    /** The stand-in's first banner is a text link: the contact list's banner row shows its text. */
    @Test
    public void ab_aTextBannerShowsItsText() throws Exception {
        assertEquals("Invite your friends to chat", app.getBanners().getBanner(0).getText());
    }

    @Test
    public void b_bannerIsRefreshedOnItsTimeout() throws Exception {
        final String first = opened;
        final int requests = count("get_banner");
        // the user keeps using the phone (an idle screen stops the refresh), the banner row stays selected
        for (int i = 0; i < 30 && count("get_banner") == requests; i++) {
            AppHarness.press(AppHarness.DOWN);
            AppHarness.press(AppHarness.UP);
            Thread.sleep(1500);
        }
        AppHarness.post("/_banners?timeout=300000");
        Thread.sleep(1000);
        AppHarness.press(AppHarness.SELECT);
        String refreshed = waitForOpened();
        assertTrue(refreshed.contains(AppHarness.SERVER + "/banner/b"));
        assertNotEquals(first, refreshed);
    }

    @Test
    public void c_tipIsShownWhileSigningInWithTipsOn() throws Exception {
        ContactsTest.command(ComposeResult.SIGN_OUT_ALL, null);
        assertEquals(Screen.LOGIN, nav.getCurrentScreen());
        ContactsTest.command(ComposeResult.LOGIN, null);
        AppHarness.waitForRequest("request_dyk");
        AppHarness.waitFor("the tip", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                OverlayItem tip = overlay("dyk");
                return tip != null && ((TextItem) tip.getItem("message")).getText().startsWith("Press # three times");
            }
        });
        closeNotices();
    }

    @Test
    public void d_surveyIsAskedWhenDueAndItsAnswersSent() throws Exception {
        ContactsTest.command(ComposeResult.SIGN_OUT_ALL, null);
        // three days pass since the survey was last offered
        app.getSettings().setSurveyTime(System.currentTimeMillis() - 3 * 86400000L);
        ContactsTest.command(ComposeResult.LOGIN, null);
        AppHarness.waitForScreen(Screen.SURVEY);
        AppHarness.press(RIGHT); // male
        AppHarness.press(AppHarness.DOWN);
        AppHarness.press(AppHarness.SELECT);
        AppHarness.type("34");
        AppHarness.press(AppHarness.DOWN);
        AppHarness.press(RIGHT); // three stars
        AppHarness.press(RIGHT);
        AppHarness.press(RIGHT);
        AppHarness.press(AppHarness.SOFT1); // OK
        AppHarness.waitForRequest("targeting", "\"e_age\": \"34\"", "\"e_gender\": \"M\"", "\"e_ratings\": \"3\"");
    }

    @Test
    public void e_systemMessageIsShown() throws Exception {
        AppHarness.post("/_push?type=15&message=Maintenance%20at%20noon"); // a system message
        AppHarness.waitFor("the system message", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                OverlayItem alert = overlay("system");
                return alert != null && ((TextItem) alert.getItem("message")).getText().equals("Maintenance at noon");
            }
        });
        closeNotices();
    }

    @Test
    public void f_quitShowsExitPromotionOpensItAndSendsFeatureLog() throws Exception {
        // a feature used: the tips turned off in the settings
        ((CheckItem) nav.getSettingsPanel("settings_general_main").getItem("showdyk")).setChecked(false);
        ContactsTest.command(ComposeResult.SAVE_SETTINGS, null);
        ContactsTest.command(ComposeResult.EXIT, null);
        assertTrue(overlay("exit").getItem("promo") instanceof ExitPromo);
        // the notice's centre key visits the exit banner (the one asked for the logout area), then signs out
        AppHarness.press(AppHarness.SELECT);
        assertTrue(waitForOpened().startsWith(AppHarness.SERVER + "/banner/b2"));
        AppHarness.waitForRequest("feature_log", "\"e_log\": \"", "hidedyk=1");
        AppHarness.waitForRequest("logout", "\"e_network\": \"MASTER\"");
    }

    /** The user closes the notices shown; a tip goes by itself. */
    static void closeNotices() throws Exception {
        for (int i = 0; i < 50 && nav.getOverlayMenu().isOpen(); i++) {
            if (!"dyk".equals(nav.getOverlayMenu().getCurrentName())) {
                AppHarness.press(AppHarness.SELECT);
            }
            Thread.sleep(200);
        }
    }

    static int count(String action) throws Exception {
        return AppHarness.get("/_log").split("\"action\": \"" + action + "\"", -1).length - 1;
    }

    /** The overlay box of this name among those shown (a box may lie under another). */
    static OverlayItem overlay(String name) throws Exception {
        Field f = nav.getOverlayMenu().getClass().getDeclaredField("items");
        f.setAccessible(true);
        for (Object item : (Vector<?>) f.get(nav.getOverlayMenu())) {
            if (name.equals(((OverlayItem) item).getName())) {
                return (OverlayItem) item;
            }
        }
        return null;
    }

    /** Waits for the next link the emulator reports opening, and returns it. */
    static String waitForOpened() throws Exception {
        AppHarness.waitFor("a link opened", new Callable<Boolean>() {
            public Boolean call() {
                return !AppHarness.openedLinks.isEmpty();
            }
        });
        String text = AppHarness.openedLinks.remove(0);
        opened = text.substring(text.indexOf("http"));
        return opened;
    }
}
