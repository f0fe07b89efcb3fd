/*
 * Tests the first sign-in and then the own presence as a contact sees it. The tests share one app,
 * the screen manager, and the peer fred, and they run in name order. The first two tests fail the
 * sign-in on purpose and go back to the network's sign-in form through startOver. The later tests
 * sign in as eve, make fred a contact, and check the events fred receives after each change.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.ChoiceField;
import app.ui.ComposeResult;
import app.ui.FormItem;
import app.ui.MainScreen;
import app.ui.Screen;

/**
 * The first sign-in's fault paths, a first run that fails twice (an empty field, a wrong password) before it signs
 * in; then the own presence as a contact sees it: status and personal message, nickname, a dropped connection that is
 * recovered, going offline and back, and the away status left at quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresenceTest {

    static MessengerApp app;
    static MainScreen nav;
    static Peer fred;

    @BeforeClass
    public static void start() throws Exception {
        app = AppHarness.start();
        // A Peer for eve signs in once and closes before the app's own first sign-in.
        new Peer("prs.eve@example.com", "Evepass1").close();
        nav = app.getScreenManager();
        // SELECT in the network list opens the sign-in form that signIn waits for.
        AppHarness.openNetworkList();
        AppHarness.press(AppHarness.SELECT);
    }

    @AfterClass
    public static void stop() throws Exception {
        // fred exists only if the contact test has run.
        if (fred != null) {
            fred.close();
        }
    }

    /** On the network's sign-in form: types the fields that are given and presses the sign-in button. */
    static void signIn(String user, String password) throws Exception {
        AppHarness.waitForScreen(Screen.NETWORK_LOGIN);
        AppHarness.fillSignInForm(user, password);
    }

    /** After a refused sign-in: OK on the alerts, Retry, then Switch user opens the network list. */
    static void startOver() throws Exception {
        // Confirms every open alert before retrying and switching the user.
        while (AppHarness.alert() != null) {
            ContactsTest.command(ComposeResult.OK, null);
        }
        ContactsTest.command(ComposeResult.RETRY_REQUESTS, null);
        ContactsTest.command(ComposeResult.LOGOUT_ACCOUNT, null);
        AppHarness.waitForScreen(Screen.SETUP);
        Thread.sleep(500);
        AppHarness.press(AppHarness.SELECT);
    }

    @Test
    public void t01EmptyUserNameGivesWrongCredentials() throws Exception {
        signIn("", "Evepass1");
        AppHarness.waitForScreen(Screen.ACCOUNTS);
        // An empty user name ends on the accounts screen with the disconnected alert.
        assertEquals("disconnected", AppHarness.alert());
        startOver();
    }

    @Test
    public void t02WrongPasswordIsRetriedLowerCasedThenRefused() throws Exception {
        signIn("prs.eve@example.com", "Wrongpass1");
        AppHarness.waitForScreen(Screen.ACCOUNTS);
        assertEquals("disconnected", AppHarness.alert());
        // A second login carries the password lower-cased: Wrongpass1 becomes wrongpass1.
        AppHarness.waitForRequest("login", "prs.eve@example.com", "\"e_password\": \"wrongpass1\"");
        startOver();
    }

    @Test
    public void t04ContactSeesTheStatusAndPersonalMessage() throws Exception {
        signIn("prs.eve@example.com", "Evepass1");
        AppHarness.waitForScreen(Screen.CONTACTS);
        fred = new Peer("prs.fred@example.com", "Fredpass1");
        ContactsTest.acceptRequestFrom(fred, "prs.eve@example.com");
        // fred sees eve online (NLN) as soon as the contact is accepted.
        fred.waitForEvent("2:", "user=prs.eve@example.com", "status=NLN");
        ContactsTest.command(ComposeResult.OPEN_GENERAL_SETTINGS, null);
        nav.showSettingsPanel("settings_ea", "settings_ea_main");
        FormItem form = nav.getSettingsPanel("settings_ea_main");
        ((ChoiceField) form.getItem("status")).setSelectedIndex(1);
        AppHarness.typeInto(form, "custom", "prs at lunch");
        ContactsTest.command(ComposeResult.SAVE_SETTINGS, null);
        AppHarness.waitForRequest("status", "\"e_status\": \"BSY\"", "prs at lunch", "MASTER");
        fred.waitForEvent("2:", "user=prs.eve@example.com", "status=BSY", "cs=prs at lunch");
        // Saving the settings returns to the contacts screen.
        assertEquals(Screen.CONTACTS, nav.getCurrentScreen());
    }

    @Test
    public void t05ContactSeesTheNickname() throws Exception {
        ContactsTest.command(ComposeResult.OPEN_GENERAL_SETTINGS, null);
        nav.showSettingsPanel("settings_ea", "settings_ea_main");
        AppHarness.typeInto(nav.getSettingsPanel("settings_ea_main"), "nick", "Eve Example");
        ContactsTest.command(ComposeResult.SAVE_SETTINGS, null);
        // A new nickname sends a screen request, and fred's event carries it as screen=.
        AppHarness.waitForRequest("screen", "Eve Example");
        fred.waitForEvent("2:", "user=prs.eve@example.com", "screen=Eve Example");
    }

    @Test
    public void t06BrokenConnectionIsRecovered() throws Exception {
        // After the connection is dropped, the next save makes the app send recover for the
        // current account, and fred still gets the new personal message.
        AppHarness.post("/_drop");
        ContactsTest.command(ComposeResult.OPEN_GENERAL_SETTINGS, null);
        nav.showSettingsPanel("settings_ea", "settings_ea_main");
        AppHarness.typeInto(nav.getSettingsPanel("settings_ea_main"), "custom", "prs back");
        ContactsTest.command(ComposeResult.SAVE_SETTINGS, null);
        AppHarness.waitForRequest("recover", app.getCurrentAccount().getUsername());
        fred.waitForEvent("2:", "user=prs.eve@example.com", "cs=prs back");
    }

    @Test
    public void t07GoOfflineThenSignInAgain() throws Exception {
        ContactsTest.command(ComposeResult.GO_OFFLINE, null);
        // Going offline takes effect at once: the login screen shows and the connection is null.
        assertTrue(nav.getCurrentScreen() == Screen.LOGIN && app.getConnection() == null);
        ContactsTest.command(ComposeResult.LOGIN, null);
        // Signing in again from the login screen sends ea_login for the same account.
        AppHarness.waitForRequest("ea_login", app.getCurrentAccount().getUsername());
        AppHarness.waitForScreen(Screen.CONTACTS);
    }

    @Test
    public void t08QuitWithAPersonalMessageLeavesTheStatusAway() throws Exception {
        ContactsTest.command(ComposeResult.EXIT, null);
        // Quitting first shows an alert whose text ends in exit.
        assertTrue(AppHarness.alert().endsWith("exit"));
        ContactsTest.command(ComposeResult.OK, null);
        // After OK the status is set to AWY before the logout on MASTER, and fred sees eve away.
        AppHarness.waitForRequest("status", "\"e_status\": \"AWY\"", "MASTER");
        fred.waitForEvent("2:", "user=prs.eve@example.com", "status=AWY");
        AppHarness.waitForRequest("logout", "\"e_network\": \"MASTER\"");
    }
}
