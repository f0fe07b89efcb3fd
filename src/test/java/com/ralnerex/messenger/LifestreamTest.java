/*
 * Drives the app's lifestream with key presses and checks two things: the requests the app writes
 * to the server log, and the events a second socket client receives. A class-level setup signs the
 * app in once. It links the app's account with a Peer as mutual contacts and turns the peer's
 * lifestream on. Every test shares that one app and peer, so each test relies on the state the
 * earlier ones leave behind. The helpers work by pressing keys until a condition holds:
 * showLifestream reaches the list, showEntry waits for a post's row and focuses it, openDetails
 * opens that row, and focus presses down until a named item has the focus.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.CheckItem;
import app.ui.ComposeResult;
import app.ui.ContactTree;
import app.ui.FeedEntry;
import app.ui.FormItem;
import app.ui.LifestreamEntry;
import app.ui.LifestreamItem;
import app.ui.Screen;
import app.ui.TextItem;
import app.ui.UiComponent;

/**
 * The lifestream: a Facebook account of the app and a friend (a Peer) who have each other as contacts and
 * whose lifestreams are on. The tests run in name order; each starts from the lifestream tab.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifestreamTest {

    /**
     * The app's account; the friend's add_contact names it, and the own-status test matches it as
     * the sender in the friend's event.
     */
    static final String ME = "lsme@example.com";
    static MessengerApp app;
    static Peer friend;

    @BeforeClass
    public static void signInToFacebookWithAFriend() throws Exception {
        AppHarness.post("/_languages"); // the first run offers the languages, so the last test can change one in Settings
        app = AppHarness.start();
        AppHarness.waitForScreen(Screen.LANGUAGE);
        AppHarness.press(AppHarness.SOFT1); // English
        AppHarness.press(AppHarness.SOFT1);
        // The friend is created while the app is still moving to the network list; its constructor
        // blocks until its own type-20 sign-in event arrives.
        friend = new Peer("lsfriend@example.com", "secret2", "FBCONNECT");
        AppHarness.waitForScreen(Screen.SETUP); // the network list
        AppHarness.press(AppHarness.UP);
        AppHarness.signInFromNetworkList(ME, "secret1");
        // Waiting for the app's own lifestream request on the FBCONNECT session shows the account
        // is signed in before any contact is added.
        AppHarness.waitForRequest("enable_lifestream", "\"e_enabled\": \"1\"", "FBCONNECT");
        // The contact request goes straight through the connection for the app's first session,
        // not through the UI; the next line waits until it reaches the log.
        app.getConnection().addContactRequest((app.ui.Contact) app.getSessions().elementAt(0), friend.user, "");
        AppHarness.waitForRequest("add_contact", friend.user);
        // The friend adds the app's account back, so each has the other, and then turns its own
        // lifestream on with e_limit 10.
        friend.send("add_contact", "e_user", ME);
        friend.send("enable_lifestream", "e_enabled", "1", "e_limit", "10");
    }

    /**
     * Checks that the details panel's first item is a LifestreamItem, and that after SOFT2 goes
     * back the same row is still in the list.
     */
    @Test
    public void t01FriendsPostIsListedAndItsDetailsOpenAndClose() throws Exception {
        friend.send("post_message", "e_message", "Morning run done");
        LifestreamEntry row = showEntry("Morning run done");
        AppHarness.press(AppHarness.SELECT);
        waitForPanel("lifestream_details");
        Object text = details().getItems().elementAt(0);
        assertTrue(text instanceof LifestreamItem);
        // The details text puts the poster's user name and a colon before the message.
        assertEquals(friend.user + ": Morning run done", ((TextItem) text).getText());
        AppHarness.press(AppHarness.SOFT2);
        waitForPanel("lifestream_main");
        assertTrue(app.getLifestream().getItems().contains(row));
    }

    @Test
    public void t02LikeAndUnlike() throws Exception {
        friend.send("post_message", "e_message", "Like me");
        String id = openDetails("Like me");
        focus("like_button");
        AppHarness.press(AppHarness.SELECT);
        // The first press on the like button sends e_enabled 1 and turns the button's text to
        // Unlike; the friend then gets a type-27 event with a likes count of 1.
        AppHarness.waitForRequest("like", id, "\"e_enabled\": \"1\"");
        assertEquals("Unlike", ((TextItem) focused()).getText());
        friend.waitForEvent("27:", "Like me", "<likes>1</likes>");
        // The focus stays on the same button, so a second press sends e_enabled 0 and the count
        // goes back to 0.
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitForRequest("like", id, "\"e_enabled\": \"0\"");
        assertEquals("Like", ((TextItem) focused()).getText());
        friend.waitForEvent("27:", "Like me", "<likes>0</likes>");
    }

    @Test
    public void t03CommentOnAFriendsPost() throws Exception {
        friend.send("post_message", "e_message", "Comment me");
        String id = openDetails("Comment me");
        focus("add_comment_button");
        AppHarness.press(AppHarness.SELECT);
        // Typing into the comment dialog submits the text; the request carries the post's id, and
        // the friend's type-27 event shows the comment under its post.
        AppHarness.type("Looks great");
        AppHarness.waitForRequest("comment", id, "Looks great");
        friend.waitForEvent("27:", "Comment me", "Looks great");
        closeNotice();
    }

    @Test
    public void t04EmptyCommentIsNotSent() throws Exception {
        friend.send("post_message", "e_message", "Say nothing");
        String id = openDetails("Say nothing");
        focus("add_comment_button");
        AppHarness.press(AppHarness.SELECT);
        // Only blanks are typed, so no request is awaited; instead the test reopens the post and
        // likes it.
        AppHarness.type("   ");
        showEntry("Say nothing");
        AppHarness.press(AppHarness.SELECT);
        waitForPanel("lifestream_details");
        focus("like_button");
        AppHarness.press(AppHarness.SELECT);
        // The like works as a marker: once it is in the log, a comment request sent before it
        // would be there too.
        AppHarness.waitForRequest("like", id);
        // Scans every log line for a comment action that names this post's id.
        for (String line : AppHarness.get("/_log").split("\n")) {
            assertFalse(line, line.contains("\"action\": \"comment\"") && line.contains("\"" + id + "\""));
        }
    }

    @Test
    public void t05PostOwnStatusThatTheFriendReceives() throws Exception {
        showLifestream();
        focus("post_lifestream_button");
        AppHarness.press(AppHarness.SELECT);
        AppHarness.type("Off to the lake");
        AppHarness.waitForRequest("post_message", "Off to the lake", "FBCONNECT");
        // from= in the friend's event shows that the friend sees the app's account as the sender
        // of the status.
        friend.waitForEvent("27:", "Off to the lake", "from=" + ME);
        closeNotice();
        // The own post is also listed in the app's lifestream.
        showEntry("Off to the lake");
    }

    /** The friend's comments show under the post, three at first; the load-more button shows the rest. */
    @Test
    public void t06CommentsShowUnderThePostAndTheRestOnRequest() throws Exception {
        friend.send("post_message", "e_message", "Four notes");
        // The post's id comes from the row's FeedEntry; the friend then comments on that id four
        // times.
        String id = ((FeedEntry) showEntry("Four notes").getData()).getId();
        for (int i = 1; i <= 4; i++) {
            friend.send("comment", "e_entry", id, "e_comment", "note " + i);
        }
        // Waits until the app's copy of the post holds the fourth comment, so the details open
        // with all four.
        AppHarness.waitFor("the comments", () -> {
            LifestreamEntry row = row("Four notes");
            return row != null && String.valueOf(((FeedEntry) row.getData()).getComments()).contains("note 4");
        });
        openDetails("Four notes");
        String from = friend.user + ": note ";
        // Each comment is prefixed with the friend's user name; only the first three are visible
        // until load more is pressed, and then all four show in order.
        assertEquals(Arrays.asList(from + 1, from + 2, from + 3), comments());
        focus("load_more_comments_button");
        AppHarness.press(AppHarness.SELECT);
        assertEquals(Arrays.asList(from + 1, from + 2, from + 3, from + 4), comments());
    }

    /** The comments the post's details show. */
    static List<String> comments() {
        // Only visible items named comment are collected, in the order the details list them, so
        // comments still hidden are left out.
        List<String> out = new ArrayList<String>();
        for (Object item : details().getItems()) {
            if ("comment".equals(((UiComponent) item).getName()) && ((UiComponent) item).isVisible()) {
                out.add(((TextItem) item).getText());
            }
        }
        return out;
    }

    @Test
    public void t07TurnLifestreamOffAndOnWithALimitInTheSettings() throws Exception {
        friend.send("post_message", "e_message", "Still there");
        showEntry("Still there");
        // The account's box starts checked because the setup turned the lifestream on; SELECT
        // unticks it.
        CheckItem check = (CheckItem) showLifestreamSettings();
        assertTrue(check.isChecked());
        AppHarness.press(AppHarness.SELECT);
        saveSettings();
        // When the lifestream is off, the request carries e_limit -1.
        AppHarness.waitForRequest("enable_lifestream", "\"e_enabled\": \"0\"", "\"e_limit\": \"-1\"");
        // Once off, the lifestream list keeps a single item.
        AppHarness.waitFor("an empty lifestream", new Callable<Boolean>() {
            public Boolean call() {
                return app.getLifestream().getItems().size() == 1;
            }
        });
        showLifestream();
        check = (CheckItem) showLifestreamSettings();
        assertFalse(check.isChecked());
        // SELECT ticks the box again, and DOWN moves to the limit choice.
        AppHarness.press(AppHarness.SELECT);
        AppHarness.press(AppHarness.DOWN);
        assertTrue(focused() instanceof app.ui.ChoiceField);
        // Two presses of key -3 (the key that moves left in showLifestream) change the choice to
        // the one sent as 20; the value is also stored as lifestream_limit.
        AppHarness.press(-3);
        AppHarness.press(-3);
        saveSettings();
        AppHarness.waitForRequest("enable_lifestream", "\"e_enabled\": \"1\"", "\"e_limit\": \"20\"");
        assertEquals(20, new app.ui.SettingsStore("lifestream_settings").getInt("lifestream_limit", -1));
        showEntry("Still there");
        showLifestreamSettings();
        AppHarness.press(AppHarness.DOWN);
        assertEquals(1, ((app.ui.ChoiceField) focused()).getSelectedIndex()); // 20 shows again
        // One more -3 press from index 1 gives the choice sent as 10.
        AppHarness.press(-3);
        saveSettings();
        AppHarness.waitForRequest("enable_lifestream", "\"e_enabled\": \"1\"", "\"e_limit\": \"10\"");
    }

    /** After a language change from Settings and a new sign-in, the account's row is there again. */
    @Test
    public void t08AfterALanguageChangeTheAccountKeepsItsRowInTheSettings() throws Exception {
        // Goes through the general settings to the language list; key -4 (the key that moves right
        // in showLifestreamSettings) moves to the next language.
        ContactsTest.command(ComposeResult.OPEN_GENERAL_SETTINGS, null);
        ContactsTest.command(ComposeResult.SHOW_LANGUAGES, null);
        AppHarness.press(-4); // Deutsch
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.press(AppHarness.SOFT1);
        // After the language change the app is on the login screen, and SELECT signs in again.
        AppHarness.waitForScreen(Screen.LOGIN);
        AppHarness.press(AppHarness.SELECT);
        showLifestream();
        CheckItem check = (CheckItem) showLifestreamSettings();
        // The box is checked again because the previous test turned the lifestream back on.
        assertTrue(check.isChecked());
        // Splitting with limit -1 keeps trailing empty parts, so the length is the number of
        // matches plus one; one earlier request gives 2, and the wait below passes when a new
        // request makes it 3.
        final int offs = AppHarness.get("/_log").split("\"e_enabled\": \"0\"", -1).length; // the earlier settings test sent one
        AppHarness.press(AppHarness.SELECT);
        saveSettings();
        AppHarness.waitFor("enable_lifestream e_enabled 0 again", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppHarness.get("/_log").split("\"e_enabled\": \"0\"", -1).length > offs;
            }
        });
    }

    // ---- test helpers -----------------------------------------------------------------------------

    /** Options, then Save: the options list opens on its first entry. */
    static void saveSettings() throws Exception {
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.press(AppHarness.SELECT);
    }

    /** Waits for the notice that tells the comment or update was posted and closes it with a key. */
    static void closeNotice() throws Exception {
        AppHarness.waitForAlert("modal_comment_posted");
        // DOWN closes the notice, and the overlay menu must then be closed.
        AppHarness.press(AppHarness.DOWN);
        assertFalse(app.getScreenManager().getOverlayMenu().isOpen());
    }

    /** From the lifestream list: Settings, right to the lifestream settings; returns the account's check box. */
    static UiComponent showLifestreamSettings() throws Exception {
        AppHarness.press(AppHarness.SOFT2);
        AppHarness.waitForScreen(Screen.SETTINGS);
        ContactTree settings = (ContactTree) app.getScreenManager().getPanel(Screen.SETTINGS).getContent();
        // Presses -4 until the settings tree's current node is the lifestream page.
        while (!"settings_lifestreams".equals(settings.getCurrentNode().getName())) {
            AppHarness.press(-4);
        }
        // The item named session is the account's check box on that page.
        return focus("session");
    }

    /** Shows the lifestream list: back from its details or from another screen, then left to its tab. */
    static void showLifestream() throws Exception {
        AppHarness.waitForScreen(Screen.CONTACTS);
        // If the details are open, SOFT2 returns to the list first.
        if (app.getScreenManager().isInLifestreamForm("lifestream_details")) {
            AppHarness.press(AppHarness.SOFT2);
        }
        ContactTree tree = (ContactTree) app.getScreenManager().getPanel(Screen.CONTACTS).getContent();
        // Presses -3 until the tree is on index 0, the tab that holds lifestream_main.
        while (tree.getCurrentIndex() > 0) {
            AppHarness.press(-3);
        }
        waitForPanel("lifestream_main");
    }

    /** Shows the lifestream list and focuses the row of the post with the message, once it is there. */
    static LifestreamEntry showEntry(final String message) throws Exception {
        showLifestream();
        AppHarness.waitFor("the post " + message, new Callable<Boolean>() {
            public Boolean call() {
                return row(message) != null;
            }
        });
        // The exact row object is passed to focus, because rows can share one name.
        return (LifestreamEntry) focus(row(message).getName(), row(message));
    }

    /** Opens the details of the post with the message and returns the post's id. */
    static String openDetails(String message) throws Exception {
        LifestreamEntry row = showEntry(message);
        AppHarness.press(AppHarness.SELECT);
        waitForPanel("lifestream_details");
        return ((FeedEntry) row.getData()).getId();
    }

    /**
     * Returns the first LifestreamEntry whose FeedEntry message attribute equals the text, or
     * null; with duplicate messages the earliest listed row wins.
     */
    static LifestreamEntry row(String message) {
        for (Object item : app.getLifestream().getItems()) {
            if (item instanceof LifestreamEntry && message.equals(((FeedEntry) ((LifestreamEntry) item).getData())
                    .getAttribute("message"))) {
                return (LifestreamEntry) item;
            }
        }
        return null;
    }

    /**
     * The details are a tab named lifestream_details in the TabPanel that is the contacts tree's
     * current node.
     */
    static FormItem details() {
        return ((app.ui.TabPanel) ((ContactTree) app.getScreenManager().getPanel(Screen.CONTACTS).getContent())
                .getCurrentNode()).findTabByName("lifestream_details");
    }

    static UiComponent focused() {
        return app.getScreenManager().getFocusedItem();
    }

    static UiComponent focus(String name) throws Exception {
        return focus(name, null);
    }

    /** Presses down until the item with the name (and, if given, that very item) has the focus. */
    static UiComponent focus(String name, UiComponent item) throws Exception {
        // Checks the current focus before each press and tries at most 30 times; if the item never
        // gets the focus, the error names the item that has it.
        for (int i = 0; i < 30; i++) {
            UiComponent f = focused();
            if (f != null && name.equals(f.getName()) && (item == null || item == f)) {
                return f;
            }
            AppHarness.press(AppHarness.DOWN);
        }
        throw new AssertionError("no focus on " + name + ", but on " + focused());
    }

    /**
     * Waits until the screen manager reports the named lifestream form.
     */
    static void waitForPanel(final String name) throws Exception {
        AppHarness.waitFor(name, new Callable<Boolean>() {
            public Boolean call() {
                return app.getScreenManager().isInLifestreamForm(name);
            }
        });
    }
}
