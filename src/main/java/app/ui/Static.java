/*
 * Registers integer class indexes and maps each index to one class's static setup or reset.
 * regClass appends to a single static Vector, each Static constructor passes that same Vector to
 * the Stack base, and initStatics and clearStatics then act on one index at a time.
 */
package app.ui;

import app.Login;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AvatarFetchQueue;
import com.ralnerex.messenger.LanguageUpdater;
import com.ralnerex.messenger.LazyImage;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.RecentChats;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import lib.Stack;

/**
 * Holds the list of class indexes registered through regClass and hands it to Stack; the index
 * routing for each class lives in initStatics and clearStatics.
 */
public final class Static extends Stack {

    /**
     * Shared by every instance and filled by regClass in call order; duplicates are kept.
     */
    private static Vector classIndexes = new Vector();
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
    private int retryDelay;
    private MessengerApp messenger;
    private Network menuItemE;
    private int retryCount;
    private short[] keyStates;
    private Vector history;
    private Network menuItemA;
    private int unreadCount;
    private Object[] itemData;
    private Network menuItemD;
    private boolean paused;
    private AppMIDlet midlet;
    private Network menuItemC;
    private RecentChats inputForm;
    private short[] keyCodes;
    private Layoutable statusBar;
    private String nickname;

    public Static() {
        // Every instance passes the same Vector object to its Stack base rather than a list of its
        // own.
        super(classIndexes);
    }

    public static void regClass(int index) {
        // Indexes are boxed because Vector holds only objects. No duplicate or range check is
        // made, and an index with no case in initStatics or clearStatics has no effect there.
        classIndexes.addElement(new Integer(index));
    }

    /**
     * Routes the index a class registered to that class's initStatics. Any other value does nothing.
     * The numbering must match clearStatics so that one index always names the same class in both
     * methods.
     */
    public final void initStatics(int index) {
        switch (index) {
            case 1:
                AvatarFetchQueue.initStatics();
                return;

            case 5:
                PhotoBrowser.initStatics();
                return;

            case 6:
                SplashCanvas.initStatics();
                return;

            case 7:
                ConnectionManager.initStatics();
                return;

            case 8:
                // ServerConfig, Base64 and ComposeBox have setup cases here but none in
                // clearStatics, so clearing indexes 8, 32 or 33 does nothing.
                ServerConfig.initStatics();
                return;

            case 12:
                Preferences.initStatics();
                return;

            case 13:
                LifestreamManager.initStatics();
                return;

            case 14:
                AppMIDlet.initStatics();
                return;

            case 15:
                MessengerApp.initStatics();
                return;

            case 16:
                LanguageUpdater.initStatics();
                return;

            case 17:
                Network.initStatics();
                return;

            case 18:
                RecentChats.initStatics();
                return;

            case 25:
                MainScreen.initStatics();
                return;

            case 28:
                Login.initStatics();
                return;

            case 32:
                Base64.initStatics();
                return;

            case 33:
                ComposeBox.initStatics();
                return;
        }
    }

    /**
     * Resets the static state of the class with the same index used in initStatics. References are
     * set to null and counters and flags to their zero values, so the next use starts fresh. An
     * index with no public static state here is ignored.
     */
    public final void clearStatics(int index) {
        switch (index) {
            case 1:
                // All four AvatarFetchQueue counters and its running flag are reset together, so
                // the totals and the flag start from zero as a set.
                AvatarFetchQueue.queued = 0;
                AvatarFetchQueue.loading = 0;
                AvatarFetchQueue.completed = 0;
                AvatarFetchQueue.failed = 0;
                AvatarFetchQueue.running = false;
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

            case 12:
                // The string table and the font cache are dropped together.
                Preferences.strings = null;
                Preferences.fontCache = null;
                return;

            case 13:
                LifestreamManager.instance = null;
                return;

            case 14:
                AppMIDlet.instance = null;
                // Clearing the flag together with the instance keeps the two consistent.
                AppMIDlet.initialized = false;
                return;

            case 15:
                MessengerApp.instance = null;
                return;

            case 16:
                LanguageUpdater.baseUrl = null;
                return;

            case 17:
                // Network's count and its per-service references are reset; Network.unknown, which
                // CommandBar uses for text measurement, is not touched here.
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

            case 25:
                // Drops whichever Layoutable held pointer capture, such as a CommandBar stored
                // there by handlePointer.
                MainScreen.pointerCapture = null;
                return;

            case 28:
                // Clears the pending login and every stored credential field, including the
                // password and hash.
                Login.pendingLogin = null;
                Login.loginUser = null;
                Login.loginPassword = null;
                Login.loginNetwork = null;
                Login.loginHash = null;
                return;
        }
    }
}
