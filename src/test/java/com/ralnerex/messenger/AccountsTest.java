/*
 * Runs account management against one app signed in once, in name order, with each test using the
 * state the earlier ones left. acc.bob, added in t04, is edited, signed out and in, and removed by
 * t09. acc.carl, refused in t06, is renamed and named back in t07a, mended in t07b, and comes back
 * with the stored accounts in t13. command sends a ComposeResult to the command handler as the
 * soft keys do, and selectRow and addAccount work the accounts tab and the add-account form.
 * Assertions read both the app's state (sessions, status, current screen) and the server's request
 * log through waitForRequest. /_sockets and /_reset change what the gateway does for t17 and t18.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.AppContext;
import app.ui.CheckItem;
import app.ui.ChoiceField;
import app.ui.ComposeResult;
import app.ui.Contact;
import app.ui.FormItem;
import app.ui.MainScreen;
import app.ui.Screen;
import app.ui.TextItem;
import app.ui.UiComponent;

/**
 * The accounts on one signed-in app, in order: the transport, network list and version check; add, edit, sign
 * out/in and remove an IM account with its fault paths; the master account's form;
 * sign-out, master sign-in with the stored account list, cancel, a refused master password, restart, the HTTP
 * fallback, a master the gateway no longer knows and switch user. The HTTP fallback needs the stand-in on port 80 (as in CI).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {

    static MessengerApp app;
    static MainScreen nav;

    @BeforeClass
    public static void firstRun() throws Exception {
        // This sign-in is the base of every later test; the master account it makes is the one t10
        // to t18 use.
        app = AppHarness.signInFirstRun("acc.ann@example.com", "annpass1");
        nav = app.getScreenManager();
    }

    /** Sends a command as the soft keys and menus of MainScreen send it. */
    static void command(int type, Object data) {
        app.getCommandHandler().handleEvent(new ComposeResult(nav, type, data));
    }

    /**
     * Ignores case, unlike selectRow, which matches names exactly.
     */
    static Contact session(String user) {
        for (Object s : app.getSessions()) {
            if (((Contact) s).getUsername().equalsIgnoreCase(user)) {
                return (Contact) s;
            }
        }
        return null;
    }

    /** Focuses the account's row in the accounts tab, as the keys do. */
    static Contact selectRow(String user) {
        // Shows the accounts tab first, so its rows exist and the focus set below lands on a
        // visible row.
        nav.showSettingsPanel("settings_accounts", "settings_accounts_main");
        for (Object row : nav.getSettingsPanel("settings_accounts_main").getItems()) {
            UiComponent item = (UiComponent) row;
            // Only rows whose data is a Contact are accounts; any other row is skipped.
            if (item.getData() instanceof Contact && ((Contact) item.getData()).getUsername().equals(user)) {
                nav.setFocus(item);
                return (Contact) item.getData();
            }
        }
        // Fails the test at once instead of returning null, so a missing row is never focused by
        // mistake.
        throw new AssertionError("no row " + user);
    }

    /** Fills the add-account form and confirms it. */
    static void addAccount(Network network, String user, String password) throws Exception {
        nav.showSettingsPanel("settings_accounts", "settings_accounts_main");
        command(ComposeResult.ADD_ACCOUNT, null);
        FormItem form = nav.getSettingsPanel("addaccount_ea");
        ChoiceField provider = (ChoiceField) form.getItem("provider");
        // The network is selected by its value and the selection applied before any field is
        // typed.
        provider.selectData(network);
        provider.applySelection();
        AppHarness.typeInto(form, "username", user);
        AppHarness.typeInto(form, "password", password);
        command(ComposeResult.CONFIRM_ADD_ACCOUNT, null);
    }

    @Test
    public void t01TransportOpensSocketWithCheckAndHandshake() throws Exception {
        // The same socket mode is expected in the first check and in the handshake, whose line
        // must also hold 2.19.
        assertTrue(AppHarness.waitForRequest("check").contains("\"mode\": \"socket\""));
        assertTrue(AppHarness.waitForRequest("handshake", "2.19").contains("\"mode\": \"socket\""));
    }

    @Test
    public void t02NetworkListFillsTheProviderChoice() {
        ChoiceField provider = (ChoiceField) nav.getSettingsPanel("addaccount_ea").getItem("provider");
        // Eight choices come from the network list the gateway sent at sign-in.
        assertEquals(8, provider.getOptions().getItems().size());
    }

    @Test
    public void t03VersionCheckSaysNoUpdate() {
        command(ComposeResult.CHECK_UPDATE, null);
        assertEquals("noupdate", AppHarness.alert());
        command(ComposeResult.OK, null);
    }

    @Test
    public void t04AddAccountSignsItIn() throws Exception {
        addAccount(Network.yahoo, "acc.bob", "bobpass1");
        AppHarness.waitForRequest("ea_add_login", "acc.bob", "YAHOO");
        AppHarness.waitFor("the account online", () -> session("acc.bob") != null
                && session("acc.bob").getStatus() == 2);
        AppHarness.waitFor("the result panel", () -> nav.isInSettingsForm("addaccount_ea_result"));
    }

    @Test
    public void t05AddAccountWithoutPasswordIsRefused() throws Exception {
        // An empty password is refused on the phone with "details": no session is made and the
        // form stays open.
        addAccount(Network.aim, "acc.nopass", "");
        assertEquals("details", AppHarness.alert());
        command(ComposeResult.OK, null);
        assertTrue(session("acc.nopass") == null && nav.isInSettingsForm("addaccount_ea"));
        command(ComposeResult.CANCEL_ADD_ACCOUNT, null);
    }

    @Test
    public void t06WrongPasswordIsRetriedLowerCasedThenReported() throws Exception {
        // A Peer for acc.carl with password Carlpw1 is made and closed at once, before the app
        // tries a different password.
        new Peer("acc.carl", "Carlpw1", "YAHOO").close();
        addAccount(Network.yahoo, "acc.carl", "Wrongpw1");
        AppHarness.waitForRequest("ea_login_network", "acc.carl");
        // The retry sends the password lower-cased, so Wrongpw1 becomes wrongpw1, and that attempt
        // fails too.
        AppHarness.waitForRequest("ea_update_login", "acc.carl", "wrongpw1");
        AppHarness.waitFor("the disconnected alert", () -> "disconnected".equals(AppHarness.alert()));
        assertTrue(session("acc.carl").getStatus() != 2);
        // Several notices may be stacked; OK is sent until none is left.
        while (AppHarness.alert() != null) {
            command(ComposeResult.OK, null);
        }
    }

    @Test
    public void t07EditAccountTurnsAutoSignInOff() throws Exception {
        Contact bob = selectRow("acc.bob");
        command(ComposeResult.EDIT_ACCOUNT, null);
        assertTrue(nav.isInSettingsForm("edit_presence"));
        ((CheckItem) nav.getSettingsPanel("edit_presence").getItem("autosignin")).setChecked(false);
        command(ComposeResult.SAVE_PRESENCE_ACCOUNT, null);
        AppHarness.waitForRequest("ea_update_login", "acc.bob", "\"e_signin\": \"false\"");
        assertTrue(!bob.isAutoSignIn() && nav.isInSettingsForm("settings_accounts_main"));
    }

    @Test
    public void t07aRenamedAccountShowsItsNewNameInItsRow() throws Exception {
        // Renames acc.carl to acc.carla and back, so the tests after this one still find acc.carl.
        for (String[] names : new String[][] {{"acc.carl", "acc.carla"}, {"acc.carla", "acc.carl"}}) {
            selectRow(names[0]);
            command(ComposeResult.EDIT_ACCOUNT, null);
            AppHarness.typeInto(nav.getSettingsPanel("edit_network"), "username", names[1]);
            command(ComposeResult.SAVE_NETWORK_ACCOUNT, null);
            AppHarness.waitForRequest("ea_update_login", "\"e_newuser\": \"" + names[1] + "\"");
            selectRow(names[1]);
            assertEquals(names[1], ((TextItem) nav.getFocusedItem()).getText());
        }
    }

    @Test
    public void t07bRefusedAccountGetsItsPasswordMendedAndSignsIn() throws Exception {
        final Contact carl = selectRow("acc.carl");
        command(ComposeResult.EDIT_ACCOUNT, null);
        assertTrue(nav.isInSettingsForm("edit_network"));
        FormItem form = nav.getSettingsPanel("edit_network");
        AppHarness.typeInto(form, "password", "Carlpw1");
        // Focusing the sign-in button and pressing FIRE saves the new password and signs in with
        // it.
        nav.setFocus(form.getItem("signbutton_net"));
        AppHarness.press(AppHarness.SELECT);
        // Here the password is sent as typed, capital C kept.
        AppHarness.waitForRequest("ea_update_login", "acc.carl", "\"e_password\": \"Carlpw1\"");
        AppHarness.waitFor("carl signed in", () -> carl.getStatus() == 2);
    }

    @Test
    public void t08SignOneAccountOutAndIn() throws Exception {
        final Contact bob = selectRow("acc.bob");
        command(ComposeResult.SIGN_OUT_SELECTED, null);
        AppHarness.waitForRequest("logout", "YAHOO");
        AppHarness.waitFor("bob signed out", () -> bob.getStatus() == 3);
        // Half a second gives a late disconnection notice time to show before the check below.
        Thread.sleep(500);
        assertNotEquals("disconnected", AppHarness.alert()); // the server's answer to a logout is no disconnection
        selectRow("acc.bob");
        command(ComposeResult.EDIT_ACCOUNT, null);
        FormItem form = nav.getSettingsPanel("edit_presence");
        // A signed-out account's form offers Sign in and shows the password field.
        assertEquals("Sign in", ((TextItem) form.getItem("signbutton_pres")).getText());
        assertTrue(((UiComponent) form.getItem("password")).isVisible());
        command(ComposeResult.CANCEL_EDIT_ACCOUNT, null);
        selectRow("acc.bob");
        command(ComposeResult.SIGN_IN_SELECTED, null);
        AppHarness.waitForRequest("ea_login_network", "acc.bob");
        AppHarness.waitFor("bob signed in", () -> bob.getStatus() == 2);
    }

    @Test
    public void t09RemoveAccountAfterConfirm() throws Exception {
        selectRow("acc.bob");
        // Removal asks first; only OK sends ea_remove_login.
        command(ComposeResult.REMOVE_ACCOUNT, null);
        assertEquals("remove_account", AppHarness.alert());
        command(ComposeResult.OK, null);
        AppHarness.waitForRequest("ea_remove_login", "acc.bob");
        AppHarness.waitFor("bob gone", () -> session("acc.bob") == null);
    }

    @Test
    public void t10EditMasterAccountEmail() throws Exception {
        // Passing the master account as data opens the master's own form, edit_ralnerex.
        command(ComposeResult.EDIT_ACCOUNT, app.getCurrentAccount());
        AppHarness.typeInto(nav.getSettingsPanel("edit_ralnerex"), "email", "acc.ann@mail.example");
        command(ComposeResult.SAVE_RALNEREX_ACCOUNT, null);
        String request = AppHarness.waitForRequest("ea_update_profile", "acc.ann@mail.example");
        // With only the e-mail changed, the request carries no e_password and the form closes.
        assertTrue(!request.contains("e_password") && nav.isInSettingsForm("settings_accounts_main"));
    }

    @Test
    public void t11MasterPasswordTooShortIsRefusedThenALongerOneSaved() throws Exception {
        command(ComposeResult.EDIT_ACCOUNT, app.getCurrentAccount());
        FormItem form = nav.getSettingsPanel("edit_ralnerex");
        // The two-letter password is still sent; the refusal marks the field with state 1 and
        // keeps the form open.
        AppHarness.typeInto(form, "password", "ab");
        AppHarness.typeInto(form, "password2", "ab");
        command(ComposeResult.SAVE_RALNEREX_ACCOUNT, null);
        AppHarness.waitForRequest("ea_update_profile", "\"e_password\": \"ab\"");
        AppHarness.waitFor("the password marked", () -> ((AppContext) form.getItem("password")).getState() == 1
                && nav.isInSettingsForm("edit_ralnerex"));
        AppHarness.typeInto(form, "password", "annmaster9");
        AppHarness.typeInto(form, "password2", "annmaster9");
        command(ComposeResult.SAVE_RALNEREX_ACCOUNT, null);
        AppHarness.waitForRequest("ea_update_profile", "\"e_password\": \"annmaster9\"");
        assertTrue(nav.isInSettingsForm("settings_accounts_main"));
    }

    @Test
    public void t12SignOutAllShowsTheSignInScreen() throws Exception {
        nav.showSettingsPanel("settings_accounts", "settings_accounts_main");
        command(ComposeResult.SIGN_OUT_ALL, null);
        // Signing all out logs the master out with e_network MASTER and empties the session list.
        AppHarness.waitForRequest("logout", "\"e_network\": \"MASTER\"");
        assertTrue(nav.getCurrentScreen() == Screen.LOGIN && app.getSessions().isEmpty());
    }

    /** On the sign-in screen Down and FIRE tick Remember me, Up and FIRE press the centre Sign in. */
    @Test
    public void t13MasterSignInBringsBackTheStoredAccounts() throws Exception {
        // The test records whether Remember me is ticked and then checks that the key presses
        // flipped it.
        CheckItem remember = (CheckItem) nav.getPanel(Screen.LOGIN).getContent().getItem("remember");
        boolean ticked = remember.isChecked();
        AppHarness.press(AppHarness.DOWN);
        AppHarness.press(AppHarness.SELECT);
        assertTrue(remember.isChecked() != ticked);
        AppHarness.press(AppHarness.UP);
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitForRequest("ea_login", app.getCurrentAccount().getUsername());
        AppHarness.waitForScreen(Screen.CONTACTS);
        AppHarness.waitFor("ann online", () -> session("acc.ann@example.com") != null
                && session("acc.ann@example.com").getStatus() == 2);
        // acc.carl comes back from the stored account list without being added again.
        AppHarness.waitFor("carl online", () -> session("acc.carl") != null && session("acc.carl").getStatus() == 2);
    }

    @Test
    public void t14CancelSignInReturnsToTheSignInScreen() throws Exception {
        command(ComposeResult.SIGN_OUT_ALL, null);
        command(ComposeResult.LOGIN, null);
        // LOGIN shows the connecting screen before it returns; cancelling goes back and drops the
        // connection.
        assertEquals(Screen.CONNECTING, nav.getCurrentScreen());
        command(ComposeResult.CANCEL_EA_LOGIN, null);
        assertTrue(nav.getCurrentScreen() == Screen.LOGIN && app.getConnection() == null);
    }

    @Test
    public void t15WrongMasterPasswordIsRetriedThenReported() throws Exception {
        String password = app.getCurrentAccount().getPassword();
        // The prefix makes the wrong password easy to find in the server's log.
        app.getCurrentAccount().setPassword("stale" + password); // changed on another phone
        command(ComposeResult.LOGIN, null);
        AppHarness.waitFor("the sign-in refused", () -> "ea_login_invalidated".equals(AppHarness.alert()));
        // Splitting on the password counts its uses: two attempts give three pieces, so 3 - 1 = 2.
        assertEquals(2, AppHarness.get("/_log").split("stale" + password).length - 1);
        assertEquals(Screen.LOGIN, nav.getCurrentScreen());
        command(ComposeResult.OK, null);
        // Puts the right password back for the tests after this one.
        app.getCurrentAccount().setPassword(password);
    }

    @Test
    public void t16RestartListsTheSavedAccounts() throws Exception {
        // After a restart the sign-in screen lists the saved accounts in accounts_logged.
        command(ComposeResult.RESTART, null);
        FormItem login = nav.getPanel(Screen.LOGIN).getContent();
        assertTrue(nav.getCurrentScreen() == Screen.LOGIN && login.getItem("accounts_logged") != null);
    }

    @Test
    public void t17SignInFallsBackToHttpWhenSocketsFail() throws Exception {
        // With sockets off, check and sign-in must both go over HTTP; finally turns sockets back
        // on.
        AppHarness.post("/_sockets?off");
        try {
            command(ComposeResult.LOGIN, null);
            AppHarness.waitForRequest("check", "\"mode\": \"http\"");
            AppHarness.waitForRequest("ea_login", "\"mode\": \"http\"");
            AppHarness.waitForScreen(Screen.CONTACTS);
            // Mode 1 is the mode the connection holds after the switch to HTTP.
            assertEquals(1, app.getConnection().getMode());
        } finally {
            AppHarness.post("/_sockets");
        }
    }

    @Test
    public void t18MasterUnknownToTheGatewayIsForgotten() throws Exception {
        command(ComposeResult.SIGN_OUT_ALL, null);
        // Once the gateway no longer knows the master, the app drops the current account and its
        // stored login.
        AppHarness.post("/_reset"); // the gateway no longer knows the master account
        command(ComposeResult.LOGIN, null);
        AppHarness.waitFor("the sign-in refused", () -> "ea_login_invalidated".equals(AppHarness.alert()));
        assertTrue(app.getCurrentAccount() == null && !app.getSettings().hasStoredLogin());
        command(ComposeResult.OK, null);
    }

    @Test
    public void t19SwitchUserRunsSetupAgain() throws Exception {
        // Switching user returns to setup; the wait needs more than one item, so the provider list
        // has been filled.
        command(ComposeResult.LOGOUT_ACCOUNT, null);
        AppHarness.waitFor("the provider list", () -> nav.getCurrentScreen() == Screen.SETUP
                && nav.getPanel(Screen.SETUP).getContent().getItems().size() > 1);
        assertTrue(app.getCurrentAccount() == null);
    }
}
