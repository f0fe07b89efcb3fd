/*
 * Starts the app from its first run on an emulated phone whose vibrate calls are counted and whose
 * Java Sound lookups reach a mixer that counts started clips. It then covers language choice,
 * sound and vibration settings, an emoticon pack download, SMS invitations and a switch back to
 * English. The tests run in name order on one shared app: both firstRun tests use the language
 * screen shown at start, and each later test calls signIn, which sets up the accounts only once.
 * The SMS tests count the entries in the emulator connection's SENT vector. The helpers read
 * private screen fields by reflection and move the focus with key presses.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import app.ui.AccountsNotice;
import app.ui.ChatEntry;
import app.ui.CheckItem;
import app.ui.ChoiceField;
import app.ui.ComposeResult;
import app.ui.EmoticonSelect;
import app.ui.FormItem;
import app.ui.MainScreen;
import app.ui.Message;
import app.ui.RecordStoreUtil;
import app.ui.Screen;
import app.ui.SoundItem;
import app.ui.TextItem;

/**
 * The language change and the language sent to the server, notice sounds and vibration, the emoticon pack
 * download and SMS. The first run offers the stand-in's language list (asked for
 * with /_languages), so the language tests run first; the first test after them signs in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTest {

    private static final String USER = "dev_user@example.com";
    private static final String FRIEND = "dev_friend@example.com";
    private static final String PEER = "dev_peer@example.com";
    /**
     * Key codes given to AppHarness.press to move within a choice field.
     */
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    /**
     * Shared list of SMS sent through the emulator; each entry is read as a String array of
     * address and text.
     */
    private static final Vector<?> SENT = org.microemu.cldc.sms.Connection.SENT;
    /**
     * Raised by the Device proxy only for vibrate calls with a positive duration.
     */
    private static final AtomicInteger vibrations = new AtomicInteger();
    private static MessengerApp app;
    private static MainScreen screens;
    /**
     * Second account that sends events to USER; it is null until signIn has run, so it also marks
     * that sign-in is done.
     */
    private static Peer peer;

    /** Starts the app on a phone that vibrates and plays sound, with the language list offered once. */
    @BeforeClass
    public static void firstRun() throws Exception {
        // Java Sound finds MixerProvider classes through META-INF/services files on the context
        // class loader, so a file naming Speaker is written to a temp directory and that loader is
        // extended with it.
        File services = Files.createTempDirectory("speaker").toFile();
        File list = new File(services, "META-INF/services/" + MixerProvider.class.getName());
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), Speaker.class.getName().getBytes("UTF-8"));
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {services.toURI().toURL()},
                Thread.currentThread().getContextClassLoader()));
        // Posted before start, so that the language screen awaited below comes up on the first
        // run.
        AppHarness.post("/_languages");
        app = AppHarness.start();
        screens = app.getScreenManager();
        final Device phone = DeviceFactory.getDevice();
        // Every Device method is passed on to the real device except vibrate, which only counts
        // positive durations and reports success.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                        if (m.getName().equals("vibrate")) {
                            if ((Integer) args[0] > 0) {
                                vibrations.incrementAndGet();
                            }
                            return true;
                        }
                        return m.invoke(phone, args);
                    }
                }));
        AppHarness.waitForScreen(Screen.LANGUAGE);
    }

    @Test
    public void firstRunRefusesLanguagePackWithTooFewEntries() throws Exception {
        Vector<?> languages = ((ChoiceField) screens.getPanel(Screen.LANGUAGE).getContent().getItem("language"))
                .getOptions().getItems();
        // Three languages are offered, and the third is "Francais".
        assertEquals(3, languages.size());
        assertEquals("Francais", ((TextItem) languages.elementAt(2)).getText());
        Thread.sleep(500);
        // Two RIGHT presses move the choice to the third language; SOFT1 asks for confirmation and
        // the second SOFT1 confirms it.
        AppHarness.press(RIGHT);
        AppHarness.press(RIGHT);
        AppHarness.press(AppHarness.SOFT1);
        assertEquals("confirmlanguage", screens.getOverlayMenu().getCurrentName());
        AppHarness.press(AppHarness.SOFT1);
        // The pack is refused: after the notice the language screen stays, and the texts stay
        // English.
        AppHarness.waitForAlert("languagefailed");
        AppHarness.press(AppHarness.SELECT);
        assertEquals(Screen.LANGUAGE, screens.getCurrentScreen());
        assertEquals("Language", Preferences.getInstance().getText("%TXT_LANGUAGE%"));
    }

    @Test
    public void firstRunStoresChosenLanguageAndRestartsInIt() throws Exception {
        // Nothing is stored before a language is accepted.
        assertNull(RecordStoreUtil.loadRecords("language.txt"));
        // One LEFT from the third entry selects the second, Deutsch; once confirmed, the app
        // restarts at setup in German, and language.txt holds its entries.
        AppHarness.press(LEFT);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForScreen(Screen.SETUP);
        assertEquals("Beenden", softKey(2));
        assertTrue(new String(RecordStoreUtil.loadRecords("language.txt"), "UTF-8").contains("%TXT_QUIT%=Beenden"));
    }

    @Test
    public void languageChosenAtFirstRunIsSentAtSignIn() throws Exception {
        signIn();
        // The German choice reaches the server as lang=de-DE in save_profile.
        AppHarness.waitForRequest("save_profile", "lang=de-DE");
    }

    @Test
    public void messageAndNudgeSoundAndVibrateOnlyWhenSwitchedOn() throws Exception {
        signIn();
        // The volume step becomes the player level times ten: 7 gives the 70 asserted below.
        saveSoundSettings(7, true);
        peer.send("send_message", "e_user", USER, "e_message", "Hallo");
        waitForCount(Speaker.started, 1);
        waitForCount(vibrations, 1);
        // The emulator keeps its players in a private static list, and the first one is the
        // message sound.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        Player played = (Player) ((List<?>) players.get(null)).get(0);
        assertEquals(70, ((VolumeControl) played.getControl("VolumeControl")).getLevel());
        // A nudge also sounds and vibrates, which brings both counts to 2.
        peer.send("buzz", "e_user", USER);
        waitForCount(Speaker.started, 2);
        waitForCount(vibrations, 2);
        // With volume 0 and vibration off, the two events below must change neither count.
        saveSoundSettings(0, false);
        peer.send("send_message", "e_user", USER, "e_message", "Bist du da?");
        peer.send("buzz", "e_user", USER);
        // Four entries mean both new events have reached the chat; the pause lets any late sound
        // or vibration show before the counts are checked.
        AppHarness.waitFor("the nudge in the chat", new Callable<Boolean>() {
            public Boolean call() {
                return chat(PEER) != null && chat(PEER).getMessages().size() >= 4;
            }
        });
        Thread.sleep(500);
        assertEquals(2, Speaker.started.get());
        assertEquals(2, vibrations.get());
    }

    @Test
    public void packOfEmoticonsIsDownloadedStoredAndShownInChat() throws Exception {
        signIn();
        ContactsTest.command(ComposeResult.OPEN_CHAT, contact(PEER));
        ContactsTest.command(ComposeResult.SHOW_EMOTICONS, null);
        EmoticonSelect emoticons = (EmoticonSelect) screens.getPanel("emoselect");
        // RIGHT until no emoticon is selected, so the selection has gone past the built-in icons
        // onto the entry that offers the download.
        for (int i = 0; i < 20 && emoticons.getSelectedEmoticon() != null; i++) {
            AppHarness.press(RIGHT);
        }
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitForScreen(Screen.EMOTICON_DOWNLOAD);
        assertEquals("Ja", softKey(1));
        // The first SELECT only closes a note; the second starts the download.
        AppHarness.press(AppHarness.SELECT); // closes the "downloading" note
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitForAlert("emosuccess");
        AppHarness.press(AppHarness.SELECT);
        // The pack is appended last to the resource files and stored as a record.
        assertEquals("msnxtrapack.eep", app.getSettings().getResourceFiles().lastElement());
        assertTrue(RecordStoreUtil.loadRecords("msnxtrapack.eep").length > 0);
        peer.send("send_message", "e_user", USER, "e_message", "Prost (B)");
        AppHarness.waitFor("the message", new Callable<Boolean>() {
            public Boolean call() {
                return ((Message) chat(PEER).getMessages().lastElement()).getText().equals("Prost (B)");
            }
        });
        // The message stays "Prost (B)"; the icon appears only in its laid-out lines, a private
        // field of TextItem.
        final Message message = (Message) chat(PEER).getMessages().lastElement();
        ContactsTest.command(ComposeResult.OPEN_CHAT, contact(PEER));
        final Field lines = TextItem.class.getDeclaredField("lines");
        lines.setAccessible(true);
        // the chat is laid out again until its line holds the pack's icon (the app lays it out meanwhile too)
        AppHarness.waitFor("the beer icon in the line", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                screens.getContactTree().layout();
                Object[] text = (Object[]) lines.get(message);
                // The last line's parts must include the pack's emo_beer image.
                return text != null && Arrays.asList((Object[]) text[text.length - 1])
                        .contains(RecordCache.getImage("emo_beer", Network.msn));
            }
        });
    }

    @Test
    public void smsInvitationGoesToThePhoneNumber() throws Exception {
        signIn();
        ContactsTest.command(ComposeResult.INVITE_BY_SMS, null);
        edit("phonenumber", "+4915112345678");
        // Counted first, so exactly one new SMS can be asserted.
        int sent = SENT.size();
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForAlert("smsok");
        assertEquals(sent + 1, SENT.size());
        String[] sms = (String[]) SENT.lastElement();
        assertEquals("sms://+4915112345678", sms[0]);
        // With no text typed, the SMS carries the %TXT_SMSTEXT% text followed by a quote mark.
        assertEquals(Preferences.getInstance().getText("%TXT_SMSTEXT%") + "\"", sms[1]);
    }

    @Test
    public void smsToEmptyOrMalformedNumberIsRefused() throws Exception {
        signIn();
        int sent = SENT.size();
        ContactsTest.command(ComposeResult.INVITE_BY_SMS, null);
        // An empty number gives the empty-fields text; the malformed number gets the general
        // failure text, and neither one sends an SMS.
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForAlert("smsfailed");
        assertEquals(Preferences.getInstance().getText("%TXT_SEND_SMS_EMPTY_FIELDS%"), alertText());
        AppHarness.press(AppHarness.SELECT);
        edit("phonenumber", "0151-1234");
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForAlert("smsfailed");
        assertEquals(Preferences.getInstance().getText("%TXT_SMSFAILED%"), alertText());
        AppHarness.press(AppHarness.SELECT);
        assertEquals(sent, SENT.size());
    }

    @Test
    public void smsToOfflineContact() throws Exception {
        signIn();
        // Closes the SMS form so the contact list takes the keys.
        ContactsTest.command(ComposeResult.CANCEL_SMS, null);
        ChatEntry friend = contact(FRIEND);
        // FRIEND never signs in, so he stays offline.
        assertEquals(Presence.OFFLINE, friend.getPresence());
        // Selects the Offline group row, which SELECT opens.
        select(Preferences.getInstance().getText("%TXT_OFFLINE%"));
        AppHarness.press(AppHarness.SELECT);
        select(friend.toString());
        assertEquals(Preferences.getInstance().getText("%TXT_CHAT%"), softKey(1));
        Displayable canvas = AppHarness.current();
        AppHarness.tap(canvas.getWidth() / 2, canvas.getHeight() - 2); // the centre soft key, as on a touch screen
        assertEquals("popup", screens.getOverlayMenu().getCurrentName());
        AppHarness.press(AppHarness.DOWN); // Send text message, after Send offline message
        AppHarness.press(AppHarness.SELECT);
        edit("phonenumber", "+4917012345678");
        edit("textmessage", "Ruf mich an");
        int sent = SENT.size();
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForAlert("smsok");
        assertEquals(sent + 1, SENT.size());
        assertEquals("sms://+4917012345678", ((String[]) SENT.lastElement())[0]);
        assertEquals("Ruf mich an", ((String[]) SENT.lastElement())[1]);
    }

    /**
     * The language change from Settings (last: the texts turn English): each loaded language is listed once, and OK loads one; the
     * contacts show after the next sign-in.
     */
    @Test
    public void viaSettingsTheLanguageChangesBackToEnglish() throws Exception {
        signIn();
        while (AppHarness.alert() != null) { // the SMS tests' last notice
            ContactsTest.command(ComposeResult.OK, null);
        }
        ContactsTest.command(ComposeResult.OPEN_GENERAL_SETTINGS, null);
        ContactsTest.command(ComposeResult.SHOW_LANGUAGES, null);
        ContactsTest.command(ComposeResult.SHOW_LANGUAGES, null); // opened again
        ChoiceField languages = (ChoiceField) screens.getPanel(Screen.LANGUAGE).getContent().getItem("language");
        assertEquals(3, languages.getOptions().getItems().size());
        assertEquals(1, languages.getSelectedIndex()); // Deutsch, the language now
        // From Deutsch, LEFT selects the first entry; the English pack is fetched and the app
        // returns to login in English.
        AppHarness.press(LEFT);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForRequest("GET", "en_US.txt");
        AppHarness.waitForScreen(Screen.LOGIN);
        assertEquals("Language", Preferences.getInstance().getText("%TXT_LANGUAGE%"));
        AppHarness.press(AppHarness.SELECT); // signed in again, the contacts show in the rebuilt screens
        AppHarness.waitForScreen(Screen.CONTACTS);
        // The ContactsTest helpers ask for the current screens, so they work on the screens
        // rebuilt after the restart.
        ContactsTest.openGroup(Preferences.getInstance().getText("%TXT_OFFLINE%"));
        ContactsTest.selectRow(FRIEND);
    }

    private static void signIn() throws Exception {
        // Later tests reuse the first sign-in.
        if (peer != null) {
            return;
        }
        AppHarness.waitForScreen(Screen.SETUP);
        // USER's account is set up with two contacts and then logged out, so the app signs in to
        // an account that already has them.
        Peer me = new Peer(USER, "secret1");
        me.send("add_contact", "e_user", FRIEND);
        me.send("add_contact", "e_user", PEER);
        me.send("logout");
        me.close();
        AppHarness.signInFromNetworkList(USER, "secret1");
        // PEER signs in after the app, so PEER shows online while FRIEND stays offline.
        peer = new Peer(PEER, "secret2");
    }

    /** Sets the sound volume (0-10) and vibration in the general settings and saves them. */
    private static void saveSoundSettings(int volume, boolean vibration) throws Exception {
        ContactsTest.command(ComposeResult.OPEN_GENERAL_SETTINGS, null);
        FormItem general = screens.getSettingsPanel("settings_general_main");
        ((SoundItem) general.getItem("sound")).setVolume(volume);
        ((CheckItem) general.getItem("vibra")).setChecked(vibration);
        ContactsTest.command(ComposeResult.SAVE_SETTINGS, null);
    }

    private static ChatEntry contact(String user) {
        // Looks up the contact in USER's MSN session.
        return app.getContactList().findItem(user, app.findSession(USER, Network.msn));
    }

    private static String alertText() throws Exception {
        // The overlay's private item vector has the notice currently shown last.
        Field items = screens.getOverlayMenu().getClass().getDeclaredField("items");
        items.setAccessible(true);
        return ((AccountsNotice) ((Vector<?>) items.get(screens.getOverlayMenu())).lastElement()).getTextItem().getText();
    }

    private static ChatSession chat(String peerId) {
        // Peer ids are compared without case; null while no chat with the peer is open.
        for (Object chat : screens.getSessions()) {
            if (peerId.equalsIgnoreCase(((ChatSession) chat).getPeerId())) {
                return (ChatSession) chat;
            }
        }
        return null;
    }

    private static void waitForCount(final AtomicInteger count, final int expected) throws Exception {
        AppHarness.waitFor(expected + " of them", new Callable<Boolean>() {
            public Boolean call() {
                return count.get() == expected;
            }
        });
    }

    /** Moves the selection in the contact list down to the row showing the text. */
    private static void select(String row) throws Exception {
        // Presses only DOWN, at most 10 times, and compares the selected item's toString with the
        // row text.
        for (int i = 0; i < 10 && !row.equals(String.valueOf(screens.getContactsTree().getSelectedItem())); i++) {
            AppHarness.press(AppHarness.DOWN);
        }
        assertEquals(row, String.valueOf(screens.getContactsTree().getSelectedItem()));
    }

    /** Moves the focus down to the field and types the text into it. */
    private static void edit(String field, String text) throws Exception {
        // Moves down at most 5 times; SELECT then opens the focused field for typing, whether or
        // not it is the named field.
        for (int i = 0; i < 5 && !field.equals(screens.getFocusedItem().getName()); i++) {
            AppHarness.press(AppHarness.DOWN);
        }
        AppHarness.press(AppHarness.SELECT);
        AppHarness.type(text);
    }

    /** The text a soft key shows: 0 left, 1 centre, 2 right. */
    private static String softKey(int index) throws Exception {
        // The soft key bar keeps its labels in a private array.
        Field texts = screens.getSoftKeyBar().getClass().getDeclaredField("labelTexts");
        texts.setAccessible(true);
        return ((String[]) texts.get(screens.getSoftKeyBar()))[index];
    }

    /** The test machine has no sound card: Java Sound gets this one mixer, which counts the clips started. */
    public static final class Speaker extends MixerProvider implements InvocationHandler {
        static final AtomicInteger started = new AtomicInteger();
        private static final Mixer.Info INFO = new Mixer.Info("speaker", "test", "counts clips", "1") { };

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            // The proxy is both Mixer and Clip, so getLine can return the mixer itself as the
            // clip.
            return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class, Clip.class},
                    this);
        }

        public Object invoke(Object line, Method m, Object[] args) {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                // Only clips are reported as supported.
                case "isLineSupported": return ((Line.Info) args[0]).getLineClass() == Clip.class;
                case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
                case "getLine": return line;
                // Each clip start adds one to the count.
                case "start": started.incrementAndGet(); return null;
                case "equals": return line == args[0];
                case "hashCode": return System.identityHashCode(line);
                case "toString": return "speaker";
                default:
                    // Any other call does nothing and returns false, zero or null to match its
                    // return type.
                    Class<?> type = m.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                            : type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : null;
            }
        }
    }
}
