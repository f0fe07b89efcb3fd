package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import app.ui.com.ralnerex.messenger.ChatInfo;
import com.ralnerex.messenger.LanguageUpdater;
import com.ralnerex.messenger.LazyImage;
import com.ralnerex.messenger.LifestreamManager;
import app.ui.com.ralnerex.messenger.ListModel;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;
import app.ui.com.ralnerex.messenger.ProfileView;
import com.ralnerex.messenger.RecentChats;
import app.ui.com.ralnerex.messenger.TextLabel;
import app.ui.com.ralnerex.messenger.Theme;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import lib.Stack;

/**
 * Holds the list of class indexes registered through regClass and hands it to Stack; the index
 * routing for each class lives in cinitclones and clears.
 */
public final class Static extends Stack {

    /**
     * Static, so it exists and can collect regClass entries before any Static instance is built.
     */
    private static Vector staticvector = new Vector();
    private int fontHeight;
    private byte[] audioBuffer;
    private boolean dirty;
    private Image backgroundImage;
    private int gameState;
    private String lastError;
    private String serverHost;
    private int selectedIndex;
    private LifestreamManager contactList;
    private Image avatarImage;
    private String title;
    private MenuItem menuLeft;
    private String serverPath;
    private ConnectionManager dialogStack;
    private LazyImage settingsStore;
    private String statusText;
    private String currentUser;
    private PhotoBrowser stageLoader;
    private int screenHeight;
    private boolean hasPendingUpdate;
    private int messageCount;
    private int sendQueueSize;
    private Image[] iconImages;
    private int lastKey;
    private boolean visible;
    private int[] scrollOffsets;
    private MainScreen mainScreen;
    private Image overlayImage;
    private int[] itemIndexes;
    private ItemOrder network;
    private Network menuItemB;
    private Vector pendingTasks;
    private int statusCode;
    private boolean loaded;
    private int keyLeftCount;
    private int screenWidth;
    private MenuItem menuRight;
    private int retryDelay;
    private ChatInfo groupInfo;
    private TextLabel leftSoftLabel;
    private ChatInfo serverInfo;
    private MessengerApp messenger;
    private Network menuItemE;
    private int retryCount;
    private TextLabel titleLabel;
    private short[] keyStates;
    private TextLabel rightSoftLabel;
    private TextLabel footerLabel;
    private Vector history;
    private Network menuItemA;
    private int unreadCount;
    private TextLabel centerLabel;
    private Object[] itemData;
    private Network menuItemD;
    private ProfileView profileView;
    private ListModel listModel;
    private boolean paused;
    private AppMIDlet midlet;
    private Network menuItemC;
    private RecentChats inputForm;
    private short[] keyCodes;
    private TextLabel headerLabel;
    private Layoutable statusBar;
    private String nickname;

    public Static() {
        super(staticvector);
    }

    /**
     * Appends the index as an Integer element, because a Vector holds only objects. A repeated
     * index is stored again, not merged.
     */
    public static void regClass(int i) {
        staticvector.addElement(new Integer(i));
    }

    /**
     * Routes an index from 0 to 30 to that class's cinitclone. Any other value does nothing. The
     * numbering must match clears so that one index always names the same class in both methods.
     */
    public final void cinitclones(int clone) {
        switch (clone) {
            case 0:
                Message.cinitclone();
                return;

            case 1:
                AvatarFetchQueue.cinitclone();
                return;

            case 2:
                MenuItem.cinitclone();
                return;

            case 3:
                ContactTree.cinitclone();
                return;

            case 4:
                SyncContext.cinitclone();
                return;

            case 5:
                PhotoBrowser.cinitclone();
                return;

            case 6:
                SplashCanvas.cinitclone();
                return;

            case 7:
                ConnectionManager.cinitclone();
                return;

            case 8:
                Cache.cinitclone();
                return;

            case 9:
                Theme.cinitclone();
                return;

            case 10:
                TextLabel.cinitclone();
                return;

            case 11:
                ListModel.cinitclone();
                return;

            case 12:
                Preferences.cinitclone();
                return;

            case 13:
                LifestreamManager.cinitclone();
                return;

            case 14:
                AppMIDlet.cinitclone();
                return;

            case 15:
                MessengerApp.cinitclone();
                return;

            case 16:
                LanguageUpdater.cinitclone();
                return;

            case 17:
                Network.cinitclone();
                return;

            case 18:
                RecentChats.cinitclone();
                return;

            case 19:
                ProfileView.cinitclone();
                return;

            case 20:
                ChatInfo.cinitclone();
                return;

            case 21:
                ComposeResult.cinitclone();
                return;

            case 22:
                Dialog.cinitclone();
                return;

            case 23:
                ImageMessage.cinitclone();
                return;

            case 24:
                FileEntry.cinitclone();
                return;

            case 25:
                MainScreen.cinitclone();
                return;

            case 26:
                ItemContainer.cinitclone();
                return;

            case 27:
                SignOutScreen.cinitclone();
                return;

            case 28:
                Login.cinitclone();
                return;

            case 29:
                Screen.cinitclone();
                return;

            case 30:
                ExpansionUtil.cinitclone();
                return;
        }
    }

    /**
     * Resets the static state of the class with the same index used in cinitclones. References are
     * set to null and counters and flags to their zero values, so the next use starts fresh. An
     * index outside 0 to 30 is ignored.
     */
    public final void clears(int clear) {
        switch (clear) {
            case 0:
                Message.cache = null;
                return;

            case 1:
                // Resets every counter and state flag of the fetch queue together, so no count is
                // left over from an earlier run.
                AvatarFetchQueue.queued = 0;
                AvatarFetchQueue.loading = 0;
                AvatarFetchQueue.completed = 0;
                AvatarFetchQueue.failed = 0;
                AvatarFetchQueue.running = false;
                AvatarFetchQueue.stopped = false;
                AvatarFetchQueue.paused = false;
                return;

            case 2:
                MenuItem.text = null;
                MenuItem.icon = null;
                MenuItem.action = null;
                return;

            case 3:
                ContactTree.depth = 0;
                return;

            case 4:
                SyncContext.instance = null;
                return;

            case 5:
                PhotoBrowser.instance = null;
                return;

            case 6:
                SplashCanvas.screenWidth = 0;
                SplashCanvas.screenHeight = 0;
                SplashCanvas.hasPointerEvents = false;
                SplashCanvas.elapsedTime = 0;
                return;

            case 7:
                ConnectionManager.instance = null;
                return;

            case 8:
                Cache.items = null;
                return;

            case 9:
                Theme.instance = null;
                Theme.defaults = null;
                return;

            case 10:
                TextLabel.count = 0;
                TextLabel.text = null;
                TextLabel.font = null;
                TextLabel.color = null;
                TextLabel.background = null;
                TextLabel.border = null;
                TextLabel.padding = null;
                return;

            case 11:
                ListModel.instance = null;
                return;

            case 12:
                Preferences.strings = null;
                Preferences.fontCache = null;
                return;

            case 13:
                LifestreamManager.instance = null;
                return;

            case 14:
                AppMIDlet.resources = null;
                AppMIDlet.initialized = false;
                return;

            case 15:
                MessengerApp.instance = null;
                return;

            case 16:
                LanguageUpdater.baseUrl = null;
                return;

            case 17:
                // The count and each per-network field are reset together, leaving no network
                // object reachable through these statics.
                Network.count = 0;
                Network.aim = null;
                Network.gtalk = null;
                Network.myspace = null;
                Network.icq = null;
                Network.hyves = null;
                return;

            case 18:
                RecentChats.instance = null;
                return;

            case 19:
                ProfileView.instance = null;
                return;

            case 20:
                ChatInfo.instance = null;
                return;

            case 21:
                ComposeResult.nextId = 0;
                return;

            case 22:
                Dialog.owner = null;
                Dialog.items = null;
                return;

            case 23:
                ImageMessage.payload = null;
                return;

            case 24:
                FileEntry.instance = null;
                return;

            case 25:
                MainScreen.pointerCapture = null;
                return;

            case 26:
                ItemContainer.count = 0;
                ItemContainer.items = null;
                return;

            case 27:
                SignOutScreen.labelA = null;
                SignOutScreen.labelB = null;
                SignOutScreen.labelC = null;
                return;

            case 28:
                // Drops the login name, password and hash held in static fields as well as the
                // user and network references.
                Login.masterUser = null;
                Login.loginName = null;
                Login.password = null;
                Login.network = null;
                Login.hash = null;
                return;

            case 29:
                Screen.count = 0;
                return;

            case 30:
                ExpansionUtil.cache = null;
                return;
        }
    }
}
