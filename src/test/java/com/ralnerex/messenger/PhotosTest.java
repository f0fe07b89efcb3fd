package com.ralnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.ComposeResult;
import app.ui.ImageMessage;
import app.ui.MainScreen;
import app.ui.Screen;
import app.ui.TextItem;
import app.ui.UiComponent;

/**
 * Photos, camera and files: the file browser over the emulator's JSR-75 file system (the
 * folder ~/.microemulator/filesystem, each folder in it a root), the camera stand-in, sending and
 * receiving pictures.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotosTest {

    private static MessengerApp app;
    private static MainScreen nav;
    private static byte[] sun;
    private static Peer bob;

    @BeforeClass
    public static void phoneWithPictures() throws Exception {
        File home = Files.createTempDirectory("photos-home").toFile();
        System.setProperty("user.home", home.getPath());
        File pictures = new File(home, ".microemulator/filesystem/c/Pictures");
        pictures.mkdirs();
        sun = picture(40, 30, "jpg");
        Files.write(new File(pictures, "sun.jpg").toPath(), sun);
        new File(pictures.getParentFile(), "empty.jpg").createNewFile();
        Files.write(new File(pictures, "notes.txt").toPath(), "not a picture".getBytes("UTF-8"));
        File scene = new File(home, "scene.png");
        Files.write(scene.toPath(), picture(64, 48, "png"));
        System.setProperty("camera.input", scene.getPath());
        app = AppHarness.signInFirstRun("ph.amy@example.com", "amypass1");
        nav = app.getScreenManager();
    }

    static byte[] picture(int width, int height, String format) throws Exception {
        return picture(width, height, format, Color.WHITE);
    }

    /** A picture of an oval of the colour on black. */
    static byte[] picture(int width, int height, String format, Color colour) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillOval(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The file browser's lines below its title. */
    static List<String> listing() {
        List<String> out = new ArrayList<String>();
        for (Object item : nav.getPanel("fileexplorer").getItems()) {
            if (!"title".equals(((UiComponent) item).getName())) {
                out.add(((TextItem) item).getText());
            }
        }
        return out;
    }

    /** Moves the focus onto the browser line that ends with the text and presses the select key. */
    static void open(String line) throws Exception {
        final List<String> before = listing();
        for (Object item : nav.getPanel("fileexplorer").getItems()) {
            if (((TextItem) item).getText().endsWith(line) && !"title".equals(((UiComponent) item).getName())) {
                nav.setFocus((UiComponent) item);
                AppHarness.press(AppHarness.SELECT);
                AppHarness.waitFor("the browser to leave " + before,
                        () -> !nav.isInChatForm("fileexplorer") || !listing().equals(before));
                return;
            }
        }
        throw new AssertionError(line + " not in " + listing());
    }

    /** Picks a file source in the picture-source notice and walks from the roots to the folder c/Pictures/. */
    static void browsePictures() throws Exception {
        AppHarness.waitForAlert("selectpicsrc");
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitFor("the file browser", () -> nav.isInChatForm("fileexplorer") && !listing().isEmpty());
        while (listing().get(0).equals("`idir_up`")) {
            open("`idir_up`");
        }
        open("c/");
        open("Pictures/");
    }

    /**
     * The own picture, from the account's picture: the browser, the picture, OK: set_picture holds its bytes. An empty
     * picture file (in c/) is reported as not loaded.
     */
    @Test
    public void t01OwnPictureFromFile() throws Exception {
        nav.showSettingsPanel("settings_ea", "settings_ea_main");
        nav.setFocus(nav.getSettingsPanel("settings_ea_main").getItem("picture"));
        AppHarness.press(AppHarness.SELECT);
        browsePictures();
        open("sun.jpg");
        AppHarness.waitForAlert("fileimageok");
        AppHarness.press(AppHarness.SOFT1);
        String sent = AppHarness.waitForRequest("set_picture", Base64.getEncoder().encodeToString(sun));
        assertTrue(sent, sent.contains("MASTER"));
        AppHarness.press(AppHarness.SELECT);
        browsePictures();
        open("`idir_up`");
        open("empty.jpg");
        AppHarness.waitForAlert("fileimagefail");
        AppHarness.press(AppHarness.SOFT1);
    }

    /** The own picture from the camera stand-in: Camera, Snap, OK: set_picture holds a JPEG of the camera's scene. */
    @Test
    public void t02OwnPictureFromCamera() throws Exception {
        nav.showSettingsPanel("settings_ea", "settings_ea_main");
        ContactsTest.command(ComposeResult.CHANGE_PICTURE, null);
        AppHarness.waitForAlert("selectpicsrc");
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForScreen(Screen.CAMERA);
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitForAlert("imageok");
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitFor("set_picture with a 64x48 JPEG", () -> {
            for (String line : AppHarness.get("/_log").split("\n")) {
                if (line.contains("\"action\": \"set_picture\"") && line.contains("\"e_data\": \"/9j/")) {
                    String data = line.replaceAll(".*\"e_data\": \"([^\"]*)\".*", "$1");
                    BufferedImage shot = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
                    if (shot.getWidth() == 64 && shot.getHeight() == 48) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** In the chat: the picture's file browser, sun.jpg, OK. */
    static void sendSun(ChatSession chat) throws Exception {
        nav.getContactTree().open(chat.getConversation());
        ContactsTest.command(ComposeResult.CHANGE_PICTURE, chat.getBuddy());
        browsePictures();
        open("sun.jpg");
        AppHarness.waitForAlert("fileimageok");
        AppHarness.press(AppHarness.SOFT1);
    }

    /** A picture from a file, sent in a chat: send_file carries its base64 and length, and the contact gets it. */
    @Test
    public void t03PictureSentToContactArrives() throws Exception {
        bob = new Peer("ph.bob@example.com", "bobpass1");
        ContactsTest.acceptRequestFrom(bob, "ph.amy@example.com");
        bob.send("send_message", "e_user", "ph.amy@example.com", "e_message", "send me the sun");
        AppHarness.waitFor("the chat with bob", () -> !nav.getSessions().isEmpty());
        ChatSession chat = (ChatSession) nav.getSessions().firstElement();
        sendSun(chat);
        String b64 = Base64.getEncoder().encodeToString(sun);
        AppHarness.waitForRequest("send_file", "\"e_length\": \"" + b64.length() + "\"", b64);
        String event = bob.waitForEvent("3:", "/files/");
        String url = event.substring(event.indexOf("msg=") + 4).split(";")[0];
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            got.write(b);
        }
        assertArrayEquals(sun, got.toByteArray());
    }

    /** The chat's camera: Camera, Snap, Yes: the contact gets a picture of the camera's scene. */
    @Test
    public void t04CameraPictureSentToContactArrives() throws Exception {
        ChatSession chat = (ChatSession) nav.getSessions().firstElement();
        nav.getContactTree().open(chat.getConversation());
        ContactsTest.command(ComposeResult.CHANGE_PICTURE, chat.getBuddy());
        AppHarness.waitForAlert("selectpicsrc");
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitForScreen(Screen.BUDDY_CAMERA);
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitForAlert("tp_ok");
        AppHarness.press(AppHarness.SOFT1);
        String event = bob.waitForEvent("3:", "/files/");
        BufferedImage got = ImageIO.read(new URL(event.substring(event.indexOf("msg=") + 4).split(";")[0]));
        assertEquals(64, got.getWidth());
    }

    /**
     * The file browser opens folders from the roots down, goes back up, and Cancel leaves it. Its own check offers
     * only folders and pictures (by name): notes.txt is not listed.
     */
    @Test
    public void t05BrowserOpensFoldersGoesUpAndCancels() throws Exception {
        nav.showSettingsPanel("settings_ea", "settings_ea_main");
        ContactsTest.command(ComposeResult.CHANGE_PICTURE, null);
        browsePictures();
        assertEquals("[`idir_up`, `ipic`  sun.jpg]", listing().toString());
        open("`idir_up`");
        assertEquals("c/", ((TextItem) nav.getPanel("fileexplorer").getItem("title")).getText());
        assertTrue(listing().toString(), listing().contains("`idir`  Pictures/"));
        AppHarness.press(AppHarness.SOFT2);
        AppHarness.waitFor("the browser to close", () -> !nav.isInChatForm("fileexplorer"));
    }

    /** A picture bob sends shows in the chat as a link; Download fetches it and shows the picture in its place. */
    @Test
    public void t06ReceivedPictureOpensInChat() throws Exception {
        String b64 = Base64.getEncoder().encodeToString(picture(20, 20, "png"));
        bob.send("send_file", "e_user", "ph.amy@example.com", "e_file", "moon.png", "e_data", b64,
                "e_length", String.valueOf(b64.length()));
        ChatSession chat = (ChatSession) nav.getSessions().firstElement();
        AppHarness.waitFor("the picture's line in the chat", () -> ((TextItem) chat.getMessages().lastElement()).getText().endsWith("moon.png"));
        ImageMessage line = (ImageMessage) chat.getMessages().lastElement();
        assertFalse(line.isDownloaded());
        nav.getContactTree().open(chat.getConversation());
        nav.setFocus(line);
        AppHarness.press(AppHarness.SELECT);
        AppHarness.waitFor("the picture downloaded", line::isDownloaded);
    }

    /**
     * A picture from a file that cannot be sent (bob signed out): Retry sends the same picture to bob again, a
     * second failure shows the notice again, and Cancel closes it.
     */
    @Test
    public void t07FailedFilePictureIsSentAgainWithRetry() throws Exception {
        ChatSession chat = (ChatSession) nav.getSessions().firstElement();
        bob.send("logout");
        AppHarness.waitFor("bob offline", () -> chat.getBuddy().getPresence() == Presence.OFFLINE);
        sendSun(chat);
        AppHarness.waitForAlert("sendingerror");
        String sent = Base64.getEncoder().encodeToString(sun);
        int last = AppHarness.get("/_log").lastIndexOf(sent);
        AppHarness.press(AppHarness.SOFT1);
        AppHarness.waitFor("the same picture sent again", () -> AppHarness.get("/_log").lastIndexOf(sent) > last);
        AppHarness.waitForAlert("sendingerror");
        AppHarness.press(AppHarness.SOFT2);
        assertEquals(null, AppHarness.alert());
    }
}
