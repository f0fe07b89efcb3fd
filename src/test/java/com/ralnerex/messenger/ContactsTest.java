/*
 * Drives the running messenger app through its contact list, and the tests run in name order on
 * one shared session: test a accepts bob, test d adds carol and test h deletes her. The helpers
 * read the visible rows through private members of the contacts tree while holding the session
 * lock. They move the selection with simulated key presses and send commands straight to the
 * command handler. A Peer signed in as another account sends server events to ME, and AppHarness
 * waits for the requests the app sends back.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.AppContext;
import app.ui.ChatEntry;
import app.ui.ChatItem;
import app.ui.CheckItem;
import app.ui.ChoiceField;
import app.ui.ComposeResult;
import app.ui.ContactsTree;
import app.ui.FormItem;
import app.ui.ItemNode;
import app.ui.ListItem;
import app.ui.MainScreen;
import app.ui.MemoryCache;

/** The contact list (contacts, updates, sort/group/hide by the settings, groups, add, delete, block, authorization). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

    /**
     * The signed-in account: acceptRequestFrom sends it as e_user, so the peer's request is aimed
     * at this user.
     */
    static final String ME = "ct.me@example.com";
    static MessengerApp app;
    /**
     * Screens as they were at sign-in; helpers that must survive a restart call nav() instead,
     * which asks the current app instance each time.
     */
    static MainScreen nav;
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        // Runs once before every test; the state it leaves carries from test to test because of
        // the fixed name order.
        app = AppHarness.signInFirstRun(ME, "ctpass1");
        nav = app.getScreenManager();
        bob = new Peer("ct.bob@example.com", "bobpass1");
    }

    /**
     * Acts as a user command: the type and payload are wrapped in a ComposeResult on the current
     * screens and handed to the app's command handler; data is the item the command acts on (for
     * example the selected ChatEntry for TOGGLE_BLOCK) or null.
     */
    static void command(int type, Object data) {
        MessengerApp.instance.getCommandHandler().handleEvent(new ComposeResult(nav(), type, null, data));
    }

    /** The screens of the running app (a new one after a restart). */
    static MainScreen nav() {
        return MessengerApp.instance.getScreenManager();
    }

    /** The rows of the contact list as the user sees them: the icon markup and title of a contact, a group's name. */
    static List<String> rows() throws Exception {
        ContactsTree tree = nav().getContactsTree();
        // rowCount and rowAt are private, so they are reached by reflection with setAccessible;
        // buildStatusText is static and is invoked with a null target.
        Method count = ContactsTree.class.getDeclaredMethod("rowCount");
        Method at = ContactsTree.class.getDeclaredMethod("rowAt", int.class);
        Method text = Class.forName("app.ui.RenderCache").getDeclaredMethod("buildStatusText", ChatEntry.class, boolean.class);
        count.setAccessible(true);
        at.setAccessible(true);
        text.setAccessible(true);
        List<String> out = new ArrayList<String>();
        // The count and every rowAt call are made under the app's session lock, so one list is
        // built while that lock is held.
        synchronized (MessengerApp.instance.getSessionLock()) {
            for (int i = 0, n = (Integer) count.invoke(tree); i < n; i++) {
                ListItem item = (ListItem) at.invoke(tree, i);
                out.add(item instanceof ChatEntry ? (String) text.invoke(null, item, false) : String.valueOf(item));
            }
        }
        return out;
    }

    /**
     * Polls until some row contains the text; on timeout it rethrows with the current rows
     * appended, so a failure shows what the list held.
     */
    static void waitForRow(final String part) throws Exception {
        try {
            AppHarness.waitFor("a row " + part, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return row(part) >= 0;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " in " + rows());
        }
    }

    /**
     * Returns the index of the first row containing the text, or -1; the substring match lets
     * "ct.carol" find the full address.
     */
    static int row(String part) throws Exception {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the selection to the row with the text, with the up and down keys, and returns the row's item. */
    static ListItem selectRow(String part) throws Exception {
        waitForRow(part);
        // The tree keeps the selection in a private int, which is compared with the target row
        // after each key.
        Field selected = ContactsTree.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        // the row is looked up again after each key: a banner row may come on top meanwhile
        for (int i = 0; i < 20 && selected.getInt(nav().getContactsTree()) != row(part); i++) {
            // DOWN when the selection is above the target, UP when it is below; after at most 20
            // presses the assertion below fails if the row is still not reached.
            AppHarness.press(selected.getInt(nav().getContactsTree()) < row(part) ? AppHarness.DOWN : AppHarness.UP);
        }
        assertEquals(rows().toString(), row(part), selected.getInt(nav().getContactsTree()));
        // Read from the current screens, so the result is the item under the selection now.
        return nav().getContactsTree().getSelectedItem();
    }

    /** Opens a closed group row with FIRE. */
    static void openGroup(String name) throws Exception {
        // FIRE toggles a group, as test ab shows, so SELECT is pressed only when the group is
        // closed; calling this on an open group leaves it open.
        if (!((ItemNode) selectRow(name)).isOpen()) {
            AppHarness.press(AppHarness.SELECT);
        }
    }

    /**
     * sortBy and showBy are choice indexes; test c shows showBy 0 groups under "Other contacts"
     * with no "Online" row, 2 lists the account ME as a row, and 1 brings the Online/Offline
     * groups back.
     */
    static void saveSettings(int sortBy, int showBy, boolean hideOffline) throws Exception {
        command(ComposeResult.OPEN_GENERAL_SETTINGS, null);
        // Uses the screens captured at sign-in, unlike setOption, which asks nav().
        FormItem general = nav.getSettingsPanel("settings_general_main");
        ((ChoiceField) general.getItem("sortby")).setSelectedIndex(sortBy);
        ((ChoiceField) general.getItem("showby")).setSelectedIndex(showBy);
        ((CheckItem) general.getItem("hideoffline")).setChecked(hideOffline);
        command(ComposeResult.SAVE_SETTINGS, null);
    }

    /** Ticks or clears a check box of the general settings and saves them. */
    static void setOption(String name, boolean on) {
        command(ComposeResult.OPEN_GENERAL_SETTINGS, null);
        ((CheckItem) nav().getSettingsPanel("settings_general_main").getItem(name)).setChecked(on);
        command(ComposeResult.SAVE_SETTINGS, null);
    }

    /** The peer asks to add the user; the user says OK to the authorization request. */
    static void acceptRequestFrom(Peer peer, String me) throws Exception {
        // An empty e_group leaves the request without a group.
        peer.send("add_contact", "e_user", me, "e_group", "");
        // The "new" alert is the authorization request; SOFT1 accepts it, and the app must then
        // send accept_contact for this peer with e_add true.
        AppHarness.waitForAlert("new");
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForRequest("accept_contact", peer.user, "\"e_add\": \"true\"");
    }

    @Test
    public void a_authorizationRequestAcceptedShowsContactWithPresence() throws Exception {
        acceptRequestFrom(bob, ME);
        // Once accepted, bob is online and listed in the Online group, which is opened if it is
        // closed.
        openGroup("Online");
        waitForRow("`istatus_online_msn` ct.bob@example.com");
    }

    @Test
    public void ab_fireOpensAndClosesAGroup() throws Exception {
        // After test a the group is open, so the first SELECT closes it and bob's row disappears;
        // the second SELECT opens it again.
        ItemNode online = (ItemNode) selectRow("Online");
        AppHarness.press(AppHarness.SELECT);
        assertFalse(online.isOpen());
        assertEquals(-1, row("ct.bob@example.com"));
        AppHarness.press(AppHarness.SELECT);
        waitForRow("ct.bob@example.com");
    }

    @Test
    public void b_presenceAndStatusMessageUpdatesShowInTheRow() throws Exception {
        // AWY with a message: the row first shows only the away icon; the text " - at lunch" is
        // expected only after the settings below are saved.
        bob.send("status", "e_status", "AWY", "e_message", "at lunch");
        openGroup("Online");
        waitForRow("`istatus_away_msn` ct.bob@example.com");
        saveSettings(1, 1, false);
        openGroup("Online");
        waitForRow("`istatus_away_msn` ct.bob@example.com - at lunch");
    }

    @Test
    public void c_showByGroupsContactsByGroupOrAccount() throws Exception {
        // showBy 0 lists contacts under "Other contacts" with no presence groups; 2 adds a row for
        // the account; 1 restores the Online and Offline groups for the later tests.
        saveSettings(0, 0, false);
        waitForRow("Other contacts");
        assertEquals(-1, row("Online"));
        saveSettings(0, 2, false);
        waitForRow(ME);
        saveSettings(0, 1, false);
        waitForRow("Online");
    }

    @Test
    public void d_addContactSendsRequestAndListsIt() throws Exception {
        command(ComposeResult.SHOW_ADD_BUDDY, null);
        // Carol never signs in, so after the add_contact request her row shows under Offline.
        AppHarness.typeInto(nav.getPanel("add_buddy"), "username", "ct.carol@example.com");
        command(ComposeResult.ADD_BUDDY, null);
        AppHarness.waitForRequest("add_contact", "ct.carol@example.com");
        openGroup("Offline");
        waitForRow("`istatus_offline_msn` ct.carol@example.com");
    }

    @Test
    public void e_hideOfflineLeavesOutOfflineContacts() throws Exception {
        // With hideOffline both the Offline group row and carol's row must go; clearing it brings
        // the group back for test h.
        saveSettings(0, 1, true);
        AppHarness.waitFor("offline contacts hidden", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return row("Offline") < 0 && row("ct.carol") < 0;
            }
        });
        saveSettings(0, 1, false);
        waitForRow("Offline");
    }

    @Test
    public void f_invalidContactIdIsRefused() throws Exception {
        command(ComposeResult.SHOW_ADD_BUDDY, null);
        ((AppContext) nav.getPanel("add_buddy").getItem("username")).setText("no-at-sign");
        command(ComposeResult.ADD_BUDDY, null);
        assertEquals("invalidbuddy", nav.getOverlayMenu().getCurrentName());
        Thread.sleep(500);
        AppHarness.press(AppHarness.SELECT);
        // An empty current name means no overlay is open any more.
        assertEquals("", nav.getOverlayMenu().getCurrentName());
        // Closes the add form so the contact list takes the keys in the next tests.
        command(ComposeResult.CANCEL_ADD_BUDDY, null);
    }

    @Test
    public void g_blockContactMarksTheRow() throws Exception {
        openGroup("Online");
        ChatEntry entry = (ChatEntry) selectRow("ct.bob@example.com");
        // The same entry is toggled twice: first block_contact and the blocked icon, then
        // unblock_contact, so bob is left unblocked.
        command(ComposeResult.TOGGLE_BLOCK, entry);
        AppHarness.waitForRequest("block_contact", "ct.bob@example.com");
        waitForRow("`istatus_blocked_msn` ct.bob@example.com");
        command(ComposeResult.TOGGLE_BLOCK, entry);
        AppHarness.waitForRequest("unblock_contact", "ct.bob@example.com");
    }

    @Test
    public void h_deleteContactAfterConfirmRemovesTheRow() throws Exception {
        openGroup("Offline");
        // DELETE_BUDDY takes carol's entry and opens the "delete" confirmation; SOFT1 confirms it.
        command(ComposeResult.DELETE_BUDDY, selectRow("ct.carol@example.com"));
        assertEquals("delete", nav.getOverlayMenu().getCurrentName());
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForRequest("delete_contact", "ct.carol@example.com");
        AppHarness.waitFor("the row gone", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return row("ct.carol") < 0;
            }
        });
        assertFalse(rows().toString().contains("ct.carol"));
        // Deleting carol must leave bob's row in place.
        assertTrue(row("ct.bob@example.com") >= 0);
    }

    /** How many pixels of the colour the phone's screen shows now. */
    static long pixels(Color colour) throws Exception {
        // Compares each screenshot pixel with the colour's ARGB value from getRGB.
        return Arrays.stream(AppHarness.screenshot()).filter(p -> p == colour.getRGB()).count();
    }

    /**
     * With "Show display pictures" on, a contact's row shows the contact's picture; with it off, none. A picture
     * that is no image (an error page) leaves the placeholder, and the list still paints.
     */
    @Test
    public void i_aContactsRowShowsItsPictureWhilePicturesAreShown() throws Exception {
        // The picture is filled with this one colour, so pixels of it on screen can only come from
        // the picture.
        Color colour = new Color(0x3a7b5c);
        bob.send("set_picture", "e_data", Base64.getEncoder().encodeToString(PhotosTest.picture(30, 30, "png", colour)));
        setOption("showdp", true);
        openGroup("Online");
        selectRow("ct.bob@example.com");
        AppHarness.waitFor("bob's picture in his row", () -> pixels(colour) > 0);
        ChatEntry entry = (ChatEntry) nav().getContactsTree().getSelectedItem();
        // Kept to tell when the next picture has replaced this one.
        String shown = entry.getPictureUrl();
        bob.send("set_picture", "e_data", Base64.getEncoder().encodeToString("<html>error</html>".getBytes("UTF-8")));
        Field bytes = ImageCache.class.getDeclaredField("byteCache");
        bytes.setAccessible(true);
        // Waits until the entry points to a new URL and the avatar cache's private byte cache
        // holds data for it, so the non-image was fetched before the screen is checked.
        AppHarness.waitFor("bob's new picture fetched", () -> !shown.equals(entry.getPictureUrl())
                && ((MemoryCache) bytes.get(app.getAvatarCache())).get(entry.getPictureUrl()) != null);
        assertEquals(0, pixels(colour));
        setOption("showdp", false);
        assertEquals(0, pixels(colour));
    }

    /** Two requests that arrive together show one after the other; each answer goes to its own user. */
    @Test
    public void j_twoRequestsAtOnceAreAnsweredEachInTurn() throws Exception {
        Peer dave = new Peer("ct.dave@example.com", "davepass1");
        Peer erin = new Peer("ct.erin@example.com", "erinpass1");
        // Dave asks first and erin second, yet erin's request is the one shown on top.
        dave.send("add_contact", "e_user", ME, "e_group", "");
        erin.send("add_contact", "e_user", ME, "e_group", "");
        AppHarness.waitFor("erin's request on top", () -> "new".equals(AppHarness.alert())
                && erin.user.equals(((ChatEntry) nav.getOverlayMenu().getCurrentData()).getAddress()));
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForRequest("accept_contact", erin.user, "\"e_add\": \"true\"");
        AppHarness.waitForAlert("new");
        // SOFT2 refuses dave's request, so his accept_contact carries e_add false, and no overlay
        // is left open.
        AppHarness.press(AppHarness.SOFT2);
        AppHarness.waitForRequest("accept_contact", dave.user, "\"e_add\": \"false\"");
        assertEquals("", nav.getOverlayMenu().getCurrentName());
    }

    /** After an SMS invitation is sent and its notice closed, the keys move on the contact list and FIRE opens a chat. */
    @Test
    public void k_afterAnSmsInvitationTheKeysWorkOnTheContactList() throws Exception {
        // The SMS form, its "smsok" notice closed with SELECT, must hand the keys back to the
        // list: selecting bob and pressing FIRE opens a chat whose peer is bob.
        command(ComposeResult.INVITE_BY_SMS, null);
        AppHarness.typeInto(nav.getPanel("send_sms"), "phonenumber", "+4915112345678");
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForAlert("smsok");
        AppHarness.press(AppHarness.SELECT);
        openGroup("Online");
        selectRow("ct.bob@example.com");
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitFor("bob's chat", () -> ChatTest.current() instanceof ChatItem
                && bob.user.equals(ChatTest.chat().getPeerId()));
    }
}
