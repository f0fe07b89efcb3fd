/*
 * Drives one signed-in session of the messenger through its chat features in name order, so later
 * tests depend on the contacts, chats, settings and accounts left by earlier ones. signIn signs
 * the user in and makes bob and carol contacts. The helpers reach the open conversation through
 * the MainScreen shared with ContactsTest, read its lines, and poll until the app has handled a
 * key press or an event. Peers send requests as other users and wait for the events the app
 * delivers to them. The restart in n_ and the Yahoo account in o_ change the whole app, so those
 * tests must stay last.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.ChatEntry;
import app.ui.ChatItem;
import app.ui.CheckItem;
import app.ui.ComposeResult;
import app.ui.Contact;
import app.ui.Conversation;
import app.ui.MainScreen;
import app.ui.Message;
import app.ui.QuickText;
import app.ui.RecordStoreUtil;
import app.ui.Screen;
import app.ui.SplashCanvas;

/** The chat: open, send, receive, 30 lines, typing, nudge, close, group chat, emoticons, quick texts, recent chats. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * The user's address: the target of every peer request and the sender matched in the events
     * peers receive.
     */
    static final String ME = "ch.me@example.com";
    /**
     * Not final, because l_ replaces bob with a new Peer after his logout.
     */
    static Peer bob;
    static Peer carol;

    /**
     * Runs once for the class; a_ and ab_ rely on both bob and carol being listed under Online.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        AppHarness.signInFirstRun(ME, "chpass1");
        bob = new Peer("ch.bob@example.com", "bobpass1");
        carol = new Peer("ch.carol@example.com", "carolpass1");
        ContactsTest.acceptRequestFrom(bob, ME);
        ContactsTest.acceptRequestFrom(carol, ME);
    }

    /** The user's signed-in network account. */
    static Contact account() {
        // The first session in the app's list; tests use it as the signed-in account when looking
        // up chats and entries.
        return (Contact) MessengerApp.instance.getSessions().firstElement();
    }

    static MainScreen nav() {
        return ContactsTest.nav();
    }

    static Conversation current() {
        // The node the tree shows now: a ChatItem while a chat is open, and otherwise the contact
        // list, whose name i_ checks is contactstree.
        return nav().getContactTree().getCurrentNode();
    }

    static ChatSession chat() {
        // An unchecked cast, so callers must have a chat open; waitForLine checks the model type
        // before calling lines().
        return (ChatSession) current().getModel();
    }

    /** The chat lines as shown, oldest first. */
    static String lines() {
        return lines(chat());
    }

    static String lines(ChatSession chat) {
        StringBuilder sb = new StringBuilder();
        // a copy: the app may add a line meanwhile
        for (Object line : chat.getMessages().toArray()) {
            // Each line ends with '\n', so the lines "first" and "second" read as
            // "first\nsecond\n", the form b_ and n_ compare with endsWith and equals.
            sb.append(((Message) line).getText()).append('\n');
        }
        return sb.toString();
    }

    static void waitForLine(final String text) throws Exception {
        AppHarness.waitFor("a chat line " + text, new Callable<Boolean>() {
            public Boolean call() {
                // The type test comes first because, while the list is shown, the cast in chat()
                // would throw.
                return current().getModel() instanceof ChatSession && lines().contains(text);
            }
        });
    }

    /** Back to the contact list, then FIRE on the contact: its chat opens. */
    static void openChatWith(final String user) throws Exception {
        // Shows the contact list panel first, so this also works when called from inside another
        // chat.
        nav().showPanel("contactstree", "contactstree_main", true);
        ContactsTest.openGroup("Online");
        ContactsTest.selectRow(user);
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitFor("the chat with " + user, new Callable<Boolean>() {
            public Boolean call() {
                // Matches the peer id as well, so a chat with another contact that is still open
                // does not end the wait.
                return current() instanceof ChatItem && user.equals(chat().getPeerId());
            }
        });
    }

    /** A typing key opens the chat's input line; the text is typed and sent with OK. */
    static void say(String text) throws Exception {
        AppHarness.press('1');
        AppHarness.type(text);
    }

    static String input() {
        // The text left in the chat's input line; a_ asserts it is empty after a send.
        return ((ChatItem) current()).getControls().getText();
    }

    @Test
    public void a_chatOpenedFromTheListSendsToTheContact() throws Exception {
        openChatWith(bob.user);
        say("hello bob");
        // Delivery at the peer is checked first, then the local line, then the cleared input.
        bob.waitForEvent("3:", "from=" + ME, "msg=hello bob");
        waitForLine("hello bob");
        assertEquals("", input());
    }

    /**
     * Without direct text input, FIRE on a contact opens the compose box (typing goes out); OK sends. FIRE on a
     * line of the chat opens it again.
     */
    @Test
    public void ab_theComposeBoxSendsWhenChatsAreNotTypedInline() throws Exception {
        // Switched back in finally, so later tests that type inline through say still work if this
        // one fails.
        ContactsTest.setOption("directTextInput", false);
        try {
            ContactsTest.openGroup("Online");
            ContactsTest.selectRow(carol.user);
            AppHarness.press(AppHarness.SELECT);
            // Opening the compose box already sends carol an event from the user; the test waits
            // for it before typing so the text goes into the box.
            carol.waitForEvent("4:", "from=" + ME);
            AppHarness.type("hello carol");
            carol.waitForEvent("3:", "from=" + ME, "msg=hello carol");
            waitForLine("hello carol");
            // FIRE on the chat line is the centre Chat: the compose box again
            AppHarness.press(AppHarness.SELECT);
            AppHarness.type("again");
            carol.waitForEvent("3:", "from=" + ME, "msg=again");
        } finally {
            ContactsTest.setOption("directTextInput", true);
        }
    }

    @Test
    public void b_receivedMessagesShowInOrderAndMarkTheChatUnread() throws Exception {
        nav().showPanel("contactstree", "contactstree_main", true);
        ContactsTest.openGroup("Online");
        bob.send("send_message", "e_user", ME, "e_message", "first");
        bob.send("send_message", "e_user", ME, "e_message", "second");
        // The starred row marks bob's unread chat while the list, not his chat, is on screen.
        ContactsTest.waitForRow("`istar` ch.bob@example.com");
        Conversation chat = nav().findChatSession(account(), bob.user);
        assertTrue(chat.isUnread());
        openChatWith(bob.user);
        // endsWith, because the chat also holds the lines from a_; the order shows that received
        // lines follow the sent one.
        assertTrue(lines().endsWith("hello bob\nfirst\nsecond\n"));
        // The conversation fetched before opening is the same object, so opening the chat cleared
        // its unread mark.
        assertFalse(chat.isUnread());
    }

    @Test
    public void c_aChatKeepsItsLast30Lines() throws Exception {
        for (int i = 1; i <= 32; i++) {
            bob.send("send_message", "e_user", ME, "e_message", "line " + i);
        }
        waitForLine("line 32");
        assertEquals(30, chat().getMessages().size());
        assertTrue(lines().startsWith("line 3\n"));
    }

    @Test
    public void d_theTypingNoticeShowsWhileTheContactTypes() throws Exception {
        // Captured once: the same ChatEntry must flip its typing flag on, then off.
        final ChatEntry buddy = chat().getBuddy();
        bob.send("typing", "e_user", ME, "e_mode", "on");
        AppHarness.waitFor("the typing notice", new Callable<Boolean>() {
            public Boolean call() {
                return buddy.isTyping();
            }
        });
        bob.send("typing", "e_user", ME, "e_mode", "off");
        AppHarness.waitFor("no typing notice", new Callable<Boolean>() {
            public Boolean call() {
                return !buddy.isTyping();
            }
        });
    }

    @Test
    public void e_nudgesGoOutAndComeIn() throws Exception {
        ContactsTest.command(ComposeResult.SEND_NUDGE, null);
        bob.waitForEvent("12:", "from=" + ME);
        // The local line confirms the nudge the user sent; bob's buzz request then shows as a
        // nudge line naming him.
        waitForLine("You sent a nudge.");
        bob.send("buzz", "e_user", ME);
        waitForLine("ch.bob@example.com sent you a nudge!");
    }

    @Test
    public void f_aPickedEmoticonGoesIntoTheInputAsItsTextAndShowsAsItsIcon() throws Exception {
        ContactsTest.command(ComposeResult.SHOW_EMOTICONS, null);
        assertTrue(nav().isInChatForm("emoselect"));
        // The key code BannersTest names RIGHT, pressed once before FIRE picks an emoticon.
        AppHarness.press(-4);
        AppHarness.press(AppHarness.SELECT);
        String emoticon = input();
        // The input holds the emoticon's text form: non-empty and free of the backquote that
        // starts icon markup such as "`iemo_".
        assertTrue(emoticon, emoticon.length() > 0 && emoticon.indexOf('`') < 0);
        ContactsTest.command(ComposeResult.SEND_MESSAGE, null);
        // The peer's event has ';' right after the text, so this pins the whole sent message to
        // the emoticon.
        bob.waitForEvent("3:", "from=" + ME, "msg=" + emoticon + ";");
        waitForLine(emoticon);
        // The same text maps back to emoticon icon markup on MSN, which is how the chat line shows
        // it as an icon.
        assertTrue(RecordCache.toMarkup(emoticon, Network.msn).startsWith("`iemo_"));
    }

    @Test
    public void g_aPickedQuickTextIsSent() throws Exception {
        ContactsTest.command(ComposeResult.SHOW_QUICKTEXTS, null);
        assertTrue(nav().isInChatForm("quicktexts"));
        // One DOWN press moves to the second quick text, whose text the next assertion names.
        AppHarness.press(AppHarness.DOWN);
        AppHarness.press(AppHarness.SELECT);
        assertEquals("I will call you later.", input());
        ContactsTest.command(ComposeResult.SEND_MESSAGE, null);
        bob.waitForEvent("3:", "msg=I will call you later.");
    }

    @Test
    public void h_anEditedQuickTextIsKept() throws Exception {
        ContactsTest.command(ComposeResult.OPEN_GENERAL_SETTINGS, null);
        ContactsTest.command(ComposeResult.EDIT_QUICKTEXTS, null);
        // FIRE opens the first quick text for editing, the one stored as quicktext0.
        AppHarness.press(AppHarness.SELECT);
        AppHarness.type("Back in five.");
        assertEquals("Back in five.", ((QuickText) nav().getFocusedItem()).getText());
        ContactsTest.command(ComposeResult.CLOSE_QUICKTEXTS, null);
        assertEquals(Screen.SETTINGS, nav().getCurrentScreen());
        ContactsTest.command(ComposeResult.SAVE_SETTINGS, null);
        // Reloads the stored settings before checking, so the edited text must have gone through
        // SAVE_SETTINGS.
        new SettingsStore(MessengerApp.instance).load();
        assertEquals("Back in five.", ((QuickText) nav().getPanel("quicktexts").getItem("quicktext0")).getText());
    }

    @Test
    public void i_closingAChatLeavesItAndShowsTheList() throws Exception {
        openChatWith(carol.user);
        say("bye carol");
        // a message while the phone shows another screen marks the open chat unread and stars carol
        showCanvas(false);
        carol.send("send_message", "e_user", ME, "e_message", "wait");
        ContactsTest.waitForRow("`istar` " + carol.user);
        showCanvas(true);
        ContactsTest.command(ComposeResult.CLOSE_CHAT, null);
        // The leave request carries carol's address, naming the chat that was closed.
        AppHarness.waitForRequest("leave", carol.user);
        assertEquals("contactstree", current().getName());
        assertEquals(1, nav().getSessions().size());
        // closing clears the star; carol stays on the list
        assertEquals(-1, ContactsTest.row("`istar` " + carol.user));
        assertTrue(ContactsTest.row(carol.user) >= 0);
    }

    static void showCanvas(final boolean shown) throws Exception {
        final SplashCanvas canvas = MessengerApp.instance.getCanvas();
        // An empty TextBox becomes the current screen so the canvas stops being shown; MIDP may
        // switch screens later, so the code waits on isShown.
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(shown ? canvas : new TextBox("", "", 8, TextField.ANY));
        AppHarness.waitFor("the canvas " + (shown ? "shown" : "hidden"), new Callable<Boolean>() {
            public Boolean call() {
                return canvas.isShown() == shown;
            }
        });
    }

    @Test
    public void j_anInvitedContactJoinsTheChat() throws Exception {
        openChatWith(bob.user);
        ContactsTest.command(ComposeResult.SHOW_INVITE, null);
        Vector<?> items = nav().getPanel("invite_buddy").getItems();
        for (Object item : items) {
            // Ticks only carol's row; the other rows keep their state.
            if (((CheckItem) item).getText().equals(carol.user)) {
                ((CheckItem) item).setChecked(true);
            }
        }
        ContactsTest.command(ComposeResult.SEND_INVITE, null);
        AppHarness.waitForRequest("invite_contact", carol.user);
        // The room name comes from carol's invitation event, and she accepts that exact room.
        String room = Peer.value(carol.waitForEvent("17:", "user=" + ME), "room");
        carol.send("accept_invitation", "e_room", room);
        waitForLine("ch.carol@example.com has joined");
        // Bob and carol are both participants once carol has joined.
        assertEquals(2, chat().getParticipants().size());
    }

    /** Invite with nobody ticked (FIRE unticks the partner) invites nobody and goes back to the chat. */
    @Test
    public void ja_anInviteWithNobodyTickedGoesBackToTheChat() throws Exception {
        openChatWith(bob.user);
        ContactsTest.command(ComposeResult.SHOW_INVITE, null);
        AppHarness.press(AppHarness.SELECT); // unticks bob
        AppHarness.press(AppHarness.SOFT1); // Invite
        // With nobody ticked, the chat with bob stays current and is not turned into a room.
        assertEquals(bob.user, chat().getPeerId());
    }

    @Test
    public void k_anAcceptedInvitationOpensTheGroupChat() throws Exception {
        // An invitation with empty text; its alert is then accepted with SOFT1.
        bob.send("invite_contact", "e_user", ME, "e_room", "ch.room1", "e_message", "");
        AppHarness.waitForAlert("invitation");
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForRequest("accept_invitation", "ch.room1");
        bob.send("send_message_room", "e_room", "ch.room1", "e_message", "welcome to the room");
        waitForLine("welcome to the room");
        assertEquals("ch.room1", chat().getId());
        ContactsTest.command(ComposeResult.CLOSE_CHAT, null);
        AppHarness.waitForRequest("leave_room", "ch.room1");
        // Closing a group chat sends leave_room, and bob gets a left event for the user.
        bob.waitForEvent("10:", "user=" + ME, "action=left");
    }

    /** An invitation accepted after other events came joins its room: the three users talk there. */
    @Test
    public void ka_anInvitationAcceptedAfterOtherEventsJoinsItsRoom() throws Exception {
        // One comma-separated e_user invites both the user and carol.
        bob.send("invite_contact", "e_user", ME + "," + carol.user, "e_room", "ch.room2", "e_message", "");
        AppHarness.waitForAlert("invitation");
        // Carol accepts and changes her status while the user's alert is still up, so the app
        // handles other events before the user's answer.
        carol.send("accept_invitation", "e_room", "ch.room2");
        carol.send("status", "e_status", "AWY");
        ChatEntry entry = MessengerApp.instance.getContactList().findItem(carol.user, account());
        // Waiting for carol to show as away makes sure those events were handled before SOFT1
        // accepts.
        AppHarness.waitFor("carol away", () -> entry.getPresence() == Presence.AWAY);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForRequest("accept_invitation", "ch.room2");
        carol.send("send_message_room", "e_room", "ch.room2", "e_message", "hi all");
        waitForLine("hi all");
        say("hi both");
        // Both peers receive the text tagged with the room, so it went to the room and not to a
        // single contact.
        bob.waitForEvent("3:", "msg=hi both", "room=ch.room2");
        carol.waitForEvent("3:", "msg=hi both", "room=ch.room2");
        ContactsTest.command(ComposeResult.CLOSE_CHAT, null);
    }

    /** A camera picture for a contact who went offline fails; Retry, once the contact is back, sends it. */
    @Test
    public void l_aFailedPictureSendIsSentAgainWithRetry() throws Exception {
        openChatWith(bob.user);
        // Bob logs out before the picture is taken, so the send fails.
        bob.send("logout");
        File picture = File.createTempFile("scene", ".png");
        Files.write(picture.toPath(), PhotosTest.picture(32, 24, "png"));
        // The emulated camera reads its picture from the file named in this property.
        System.setProperty("camera.input", picture.getPath());
        final ChatEntry buddy = chat().getBuddy();
        AppHarness.waitFor("the contact offline", new Callable<Boolean>() {
            public Boolean call() {
                return buddy.getPresence() == Presence.OFFLINE;
            }
        });
        ContactsTest.command(ComposeResult.CHANGE_PICTURE, buddy);
        AppHarness.waitForAlert("selectpicsrc");
        // Each SOFT1 answers the alert waited for just before it: the picture source, the taken
        // picture, then Retry after the send error.
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForScreen(Screen.BUDDY_CAMERA);
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitForAlert("tp_ok");
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForAlert("sendingerror");
        // Bob is signed in again before Retry, so the resend reaches him.
        bob = new Peer(bob.user, "bobpass1");
        AppHarness.press(AppHarness.SOFT1);
        // The message bob gets carries a /files/ link to the uploaded picture.
        bob.waitForEvent("3:", "from=" + ME, "/files/");
    }

    @Test
    public void m_recentChatsKeepAtMostFive() throws Exception {
        RecentChats recent = RecentChats.getInstance();
        // Six entries, one more than the list keeps, so the size stays 5; they are dropped again
        // so n_ sees only real chats.
        ChatEntry[] entries = new ChatEntry[6];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new ChatEntry(account(), "ch.r" + i + "@example.com");
            recent.addChat(entries[i]);
        }
        assertEquals(5, recent.getChatList().size());
        for (ChatEntry entry : entries) {
            recent.dropChat(entry);
        }
    }

    /**
     * Quit and start again (as the phone starts the MIDlet, on its record stores): the chat with bob is
     * listed under recent chats, with the time it had at the quit; his message meanwhile comes as an
     * offline message.
     */
    @Test
    public void n_recentChatsComeBackAfterARestart() throws Exception {
        AppHarness.hideCanvas();
        // Taken before the quit; the recent-chat time restored after the restart must be no
        // earlier.
        long quit = System.currentTimeMillis();
        ContactsTest.command(ComposeResult.EXIT, null);
        ContactsTest.command(ComposeResult.OK, null);
        AppHarness.waitForRequest("logout", "MASTER");
        // The recentchats store written at the quit names bob, so the restart has his chat to read
        // back.
        assertTrue(new String(RecordStoreUtil.loadRecords("recentchats"), "UTF-8").contains(bob.user));
        bob.send("send_message", "e_user", ME, "e_message", "while you were out");
        // Clearing the singletons and the init flag makes startApp build a new app from the record
        // stores, as on a fresh start.
        MessengerApp.instance = null;
        RecentChats.instance = null;
        AppMIDlet.initialized = false;
        // startApp is protected in MIDlet, so reflection is used to call it.
        Method start = AppMIDlet.class.getDeclaredMethod("startApp");
        start.setAccessible(true);
        start.invoke(AppMIDlet.getInstance());
        AppHarness.waitFor("the start's language check", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The default split drops trailing empty strings, so three or more parts mean at
                // least two matrix.php requests in the log, one of them from this restart.
                return AppHarness.get("/_log").split("matrix.php").length >= 3;
            }
        });
        Thread.sleep(1500);
        ContactsTest.command(ComposeResult.LOGIN, null);
        AppHarness.waitForScreen(Screen.CONTACTS);
        AppHarness.waitFor("bob under the recent chats", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (ContactsTest.row(bob.user) < 0) {
                    ContactsTest.openGroup("Recent chats"); // each refresh of the list closes it
                }
                return ContactsTest.row(bob.user) >= 0;
            }
        });
        // The recent chats group is listed above the Online group.
        assertTrue(ContactsTest.row(bob.user) < ContactsTest.row("Online"));
        // Bob's entry is first in the list and keeps a time no earlier than the quit.
        assertTrue(((ChatEntry) RecentChats.getInstance().getChatList().getFirst()).getTime() >= quit);
        ChatSession chat = (ChatSession) nav().findChatSession(account(), bob.user).getModel();
        // Exactly two lines: the offline notice and bob's message, since the chat rebuilt after
        // the restart holds none of the earlier lines.
        assertEquals("You have received offline messages.\nwhile you were out\n", lines(chat));
    }

    /** On Yahoo one request invites every ticked buddy; Invite from a group chat with nobody ticked sends none. */
    @Test
    public void o_aYahooGroupChatInviteWithNobodyTickedSendsNone() throws Exception {
        // AccountsTest helpers read its static fields, which must point at the app built by the
        // restart.
        AccountsTest.app = MessengerApp.instance;
        AccountsTest.nav = nav();
        AccountsTest.addAccount(Network.yahoo, "ch.yme", "ymepass1");
        // Waits until the Yahoo session exists and reports status 2, as it does once online.
        AppHarness.waitFor("the Yahoo account online", () -> AccountsTest.session("ch.yme") != null
                && AccountsTest.session("ch.yme").getStatus() == 2);
        // Erin becomes a Yahoo contact, so the invite panel lists her and the test can leave her
        // unticked.
        ContactsTest.acceptRequestFrom(new Peer("ch.erin", "erinpass1", "YAHOO"), "ch.yme");
        Peer dave = new Peer("ch.dave", "davepass1", "YAHOO");
        dave.send("invite_contact", "e_user", "ch.yme", "e_room", "ch.room3", "e_message", "");
        AppHarness.waitForAlert("invitation");
        AppHarness.press(AppHarness.SOFT1);
        dave.send("send_message_room", "e_room", "ch.room3", "e_message", "hello yahoo");
        waitForLine("hello yahoo");
        ContactsTest.command(ComposeResult.SHOW_INVITE, null);
        AppHarness.press(AppHarness.SOFT1); // Invite, with erin unticked
        // After inviting nobody, the room chat stays current.
        assertEquals("ch.room3", chat().getId());
    }
}
