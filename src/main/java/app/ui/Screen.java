/*
 * Each distinct screen is one instance, created once as a constant and added to a shared list by
 * its constructor. Alias constants reuse an existing instance, so they can be compared with == and
 * allScreens walks the distinct screens in the order they are declared.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The screens of MainScreen; each has one ScreenPanel, built from its name. Some screens are
 * known under two or three names: the names a soft key set was bound under (SCREEN_LEFT_KEY,
 * OPTIONS_SIGNIN, CANCEL_ONLY, ...) and the names the commands show (WELCOME, LOGIN,
 * CONNECTING, ...). Such names are the same object.
 */
public final class Screen {

    /**
     * Static fields are set up in the order they appear, so this list must stay above the
     * constants; moved below them, the first constructor call would find it still null and class
     * setup would fail.
     */
    private static final Vector all = new Vector();

    /**
     * The constructor runs only for fields that use new, so the 22 such fields give 22 entries;
     * the alias lines add nothing to the list.
     */
    public static final Screen WELCOME = new Screen("welcome");
    public static final Screen SCREEN_LEFT_KEY = WELCOME;
    public static final Screen SCREEN_RIGHT_KEY = new Screen("rightkey");
    public static final Screen LOGIN = new Screen("login");
    public static final Screen OPTIONS_SIGNIN = LOGIN;
    public static final Screen MAIN = new Screen("main");
    public static final Screen SHOW_PANEL = MAIN;
    public static final Screen LANGUAGE = new Screen("language");
    public static final Screen OK_CHANGE = LANGUAGE;
    public static final Screen LOADING = new Screen("loading");
    public static final Screen PROGRESS = LOADING;
    /**
     * LOADING, PROGRESS and CANCEL_SCREEN are one object, so a check against any of them matches
     * the other two.
     */
    public static final Screen CANCEL_SCREEN = LOADING;
    public static final Screen SETUP = new Screen("setup");
    public static final Screen ACCOUNT = SETUP;
    public static final Screen NETWORK_LOGIN = new Screen("networklogin");
    public static final Screen LOGIN_NETWORK = NETWORK_LOGIN;
    public static final Screen CONNECTING = new Screen("connecting");
    public static final Screen CANCEL_ONLY = CONNECTING;
    public static final Screen SIGNIN = CONNECTING;
    public static final Screen SURVEY = new Screen("survey");
    public static final Screen AGE_GENDER = SURVEY;
    public static final Screen AGE_PROMPT = SURVEY;
    public static final Screen ACCOUNTS = new Screen("accounts");
    public static final Screen QUIT_MENU = ACCOUNTS;
    public static final Screen CONNECTION_TEST = new Screen("connectiontest");
    public static final Screen CANCEL_U = CONNECTION_TEST;
    public static final Screen CONTACTS = new Screen("contacts");
    public static final Screen SETTINGS = new Screen("settings");
    public static final Screen PROFILE = SETTINGS;
    public static final Screen COMPOSE = new Screen("compose");
    public static final Screen INPUT = COMPOSE;
    public static final Screen EMOTICON_DOWNLOAD = new Screen("emoticondownload");
    public static final Screen YES_CANCEL = EMOTICON_DOWNLOAD;
    public static final Screen CAMERA = new Screen("camera");
    public static final Screen SNAP_MENU = CAMERA;
    public static final Screen BUDDY_CAMERA = new Screen("buddycamera");
    public static final Screen SNAP_CANCEL = BUDDY_CAMERA;
    public static final Screen ABOUT = new Screen("about");
    public static final Screen BACK_ONLY = ABOUT;
    public static final Screen HELP = new Screen("help");
    public static final Screen BACK_ONLY_S = HELP;
    public static final Screen INFO = new Screen("info");
    public static final Screen DIALOG_OK = INFO;
    public static final Screen NOTICE = new Screen("notice");
    public static final Screen RETRY_MENU = NOTICE;

    private final String name;

    /**
     * Being private, the constructor runs only for this class's own constants, so the list holds
     * exactly those screens.
     */
    private Screen(String name) {
        this.name = name;
        all.addElement(this);
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Every screen once, whatever number of names it has.
     */
    public static Enumeration allScreens() {
        // The enumeration reads the shared list, yielding the welcome screen first and the notice
        // screen last.
        return all.elements();
    }
}
