/*
 * Drives a signed-in app through account events by posting control requests to the server (/_check
 * sets the version check's reply, /_push sends an event), then watches the notice on top, the
 * session list and the settings panels. The tests run in name order and share the static app, nav
 * and service set once in signIn. Test b renames the account that test c then addresses by its new
 * name. The helpers find a session by exact name, read the top notice's text by reflection, and
 * sign out and in again so that a fresh version check runs.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.AppContext;
import app.ui.ComposeResult;
import app.ui.Contact;
import app.ui.MainScreen;
import app.ui.OverlayItem;
import app.ui.Screen;
import app.ui.TextItem;
import app.ui.UiComponent;

/**
 * What the gateway tells a signed-in app about its accounts, in name order: the version check's warning with
 * an update, a stored account renamed elsewhere (event 22), the Facebook connection asked for and an OAuth
 * failure (event 39), and the check that forces a sign-out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountEventsTest {

    static MessengerApp app;
    static MainScreen nav;
    static String service;

    @BeforeClass
    public static void signIn() throws Exception {
        // Every test below needs this one sign-in; the app runs once per JVM.
        app = AppHarness.signInFirstRun("ae.dora@example.com", "dorapass1");
        nav = app.getScreenManager();
        // The account's network, upper-cased, goes into each push as service= so the event reaches
        // this session.
        service = session("ae.dora@example.com").getNetwork().toString().toUpperCase();
    }

    /**
     * Matches the name exactly, case included; the waitFor conditions rely on the null returned
     * when no session matches.
     */
    static Contact session(String user) {
        for (Object s : app.getSessions()) {
            if (((Contact) s).getUsername().equals(user)) {
                return (Contact) s;
            }
        }
        return null;
    }

    /** The message of the alert on top. */
    static String message() throws Exception {
        // The overlay menu's items are private, so reflection reads them; the last element is the
        // notice on top, and its "message" item holds the gateway's text.
        Field f = nav.getOverlayMenu().getClass().getDeclaredField("items");
        f.setAccessible(true);
        Vector<?> items = (Vector<?>) f.get(nav.getOverlayMenu());
        return ((TextItem) ((OverlayItem) items.lastElement()).getItem("message")).getText();
    }

    /** Signs out and in again: each connection begins with the version check. */
    static void reconnect() {
        ContactsTest.command(ComposeResult.SIGN_OUT_ALL, null);
        ContactsTest.command(ComposeResult.LOGIN, null);
    }

    @Test
    public void a_checkWarnsOfAnUpdateAndYesOpensIt() throws Exception {
        // Status 1 with an update available makes the check a warning that offers the link given
        // in e_update.
        AppHarness.post("/_check?e_status=1&e_error=Version%205%20is%20out&e_updateavailable=true&e_update="
                + AppHarness.SERVER + "/update");
        reconnect();
        // on the contact list, once a tip shown while signing in has gone
        AppHarness.waitFor("the warning", () -> nav.getCurrentScreen() == Screen.CONTACTS
                && "updatemessage".equals(AppHarness.alert()));
        // Clears the check's reply at once, so the next connection of any later test gets the
        // plain answer.
        AppHarness.post("/_check");
        assertEquals("Version 5 is out", message());
        AppHarness.press(AppHarness.SOFT1); // Yes
        AppHarness.waitFor("the update opened", () -> !AppHarness.openedLinks.isEmpty());
        // remove(0) takes the recorded link off the list, so a later look at openedLinks starts
        // empty.
        assertTrue(AppHarness.openedLinks.remove(0).endsWith(AppHarness.SERVER + "/update"));
        // Asking for the update by hand shows the same notice; DECLINE closes it without opening
        // the link.
        ContactsTest.command(ComposeResult.CHECK_UPDATE, null);
        assertEquals("updatemessage", AppHarness.alert());
        ContactsTest.command(ComposeResult.DECLINE, null);
    }

    @Test
    public void b_accountRenamedElsewhereIsRenamed() throws Exception {
        // Event 22 names the stored account in user and its new name in newuser.
        AppHarness.post("/_push?type=22&user=ae.dora@example.com&newuser=ae.dora2@example.com&service=" + service);
        AppHarness.waitFor("the new name", () -> session("ae.dora2@example.com") != null
                && session("ae.dora@example.com") == null);
        Contact dora = session("ae.dora2@example.com");
        Vector<String> rows = new Vector<String>();
        // Keeps the text of the row whose data is the renamed session and null for every other
        // row; on failure the whole list is printed.
        for (Object row : nav.getSettingsPanel("settings_accounts_main").getItems()) {
            rows.add(((UiComponent) row).getData() == dora ? ((TextItem) row).getText() : null);
        }
        assertTrue(rows.toString(), rows.contains("ae.dora2@example.com"));
    }

    @Test
    public void c_facebookConnectAskedForOpensTheAddAccountForm() throws Exception {
        // Event 39 with status 200 for a known account asks for the Facebook connection.
        AppHarness.post("/_push?type=39&status=200&user=ae.dora2@example.com&service=" + service);
        AppHarness.waitForAlert("fbConnectRequired");
        AppHarness.press(AppHarness.SOFT1); // OK
        AppHarness.waitFor("the add-account form", () -> nav.isInSettingsForm("addaccount_ea"));
        assertEquals("ae.dora2@example.com",
                ((AppContext) nav.getSettingsPanel("addaccount_ea").getItem("username")).getText());
        ContactsTest.command(ComposeResult.CANCEL_ADD_ACCOUNT, null);
    }

    @Test
    public void d_otherOauthStatusShowsTheError() throws Exception {
        // Any other status, here 401, shows oauth_error instead of the form.
        AppHarness.post("/_push?type=39&status=401");
        AppHarness.waitFor("the OAuth error", () -> "oauth_error".equals(AppHarness.alert()));
        ContactsTest.command(ComposeResult.OK, null);
    }

    @Test
    public void e_checkForcingSignOutShowsItsReasonWithOk() throws Exception {
        // Status 2 forces a sign-out; the finally block restores the plain reply even when the
        // wait fails.
        AppHarness.post("/_check?e_status=2&e_error=Version%201%20is%20no%20longer%20served");
        try {
            reconnect();
            AppHarness.waitFor("the sign-out notice", () -> "updatemessage".equals(AppHarness.alert())
                    && "Version 1 is no longer served".equals(message()));
            // Soft key 1 offers only OK here, where the warning in test a offered Yes.
            assertEquals(ComposeResult.OK, nav.getSoftKeyBar().getLabelAction(1));
        } finally {
            AppHarness.post("/_check");
        }
    }
}
