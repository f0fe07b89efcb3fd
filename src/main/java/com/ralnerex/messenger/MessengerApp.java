/*
 * Central singleton of the messenger client. It is built once from the splash canvas and loads
 * saved settings, then builds the main screen and the command and event handlers. It then either
 * restarts into the main screen with a stored login, or wipes stored data and shows the welcome or
 * login screen. It keeps the account sessions and tells registered MessageListeners of each add
 * and remove. It also holds the contact list, whose view is rebuilt when the layout changes, and
 * owns the server connection that prepareConnection creates and closeServerConnection drops.
 * createInstance must run before getInstance, which throws otherwise.
 */
package com.ralnerex.messenger;

import app.ui.AccountsNotice;
import app.ui.GroupOrder;
import app.AppExtension;
import app.ui.BannerCache;
import app.ui.ChatEntry;
import app.ui.ChoiceField;
import app.ui.ComposeListener;
import app.ui.Contact;
import app.ui.SimpleOrder;
import app.ui.DetailView;
import app.ui.ContactGroupManager;
import app.ui.ItemNode;
import app.ui.ItemOrder;
import app.ui.ItemWrapper;
import app.ui.LifestreamNode;
import app.ui.ListView;
import app.ui.MainScreen;
import app.ui.RecordStoreUtil;
import app.ui.Screen;
import app.Login;
import app.ui.CommandBar;
import app.ui.SplashCanvas;
import app.ui.Static;
import app.ui.SyncContext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class MessengerApp {

    /**
     * Assigned only in createInstance after the constructor returns, and cleared by
     * destroyInstance.
     */
    public static MessengerApp instance;

    /**
     * Grouping manager ordered by SimpleOrder and returned by getContactGroupManager; it is
     * separate from whatever view rebuildScreens attaches to contactList.
     */
    private final ContactGroupManager root;
    /**
     * Account sessions as Contact objects in the order added; addSession keeps them free of
     * duplicates under equals.
     */
    private final Vector sessions;
    /**
     * MessageListeners told of every session added or removed; addListener ignores one already
     * present.
     */
    private final Vector listeners;
    private MessengerEventHandler eventHandler;
    private CommandHandler commandHandler;
    private AppExtension appExtension;
    private SessionLogger sessionLogger;
    private final SettingsStore settings;
    private MainScreen screenManager;
    private final SplashCanvas canvas;
    private final String version;
    /**
     * Held by closeServerConnection while it stops and clears the connection, and also handed out
     * through getSessionLock.
     */
    private final Object sessionLock;
    /**
     * Chat entries shown on the contacts screen; rebuildScreens swaps the view attached to it and
     * re-adds its items.
     */
    private final ItemNode contactList;
    private Login serverConnection;
    private UserAccount account;
    /**
     * Set by requestExit and not cleared anywhere in this class; read through isExitRequested.
     */
    private boolean isRequestingBack;
    private String surveyUrl;
    private String surveyName;
    private BannerCache banners;
    /**
     * Emptied at the start of openSession.
     */
    private final Vector pendingActions;
    private final LanguageUpdater languageUpdater;
    private final Notifier notifier;
    private volatile boolean started = false;
    private volatile boolean reconnecting = false;
    private volatile boolean allDead = false;
    private volatile boolean pendingUpdate = false;
    private final EmoticonLoader emoticonLoader = new EmoticonLoader();
    /**
     * Null until getAvatarCache first runs.
     */
    private ImageCache avatarCache;
    private Timer timer;
    /**
     * Created by putSessionByKey and set back to null by removeSessionByKey once it becomes empty,
     * so a null table means nothing is pending.
     */
    private Hashtable pendingSessions;
    // run once after the provider choices have been reloaded
    private Runnable afterLoad;
    /**
     * The setup thread started by startConnecting; stop aborts it and sets this back to null.
     */
    private SetupThread connectOperation;
    private ChatEntry currentChatEntry;
    private final int buildNumber;
    /**
     * Empty array used only as a lock around requestedSession and its pendingSessions entry.
     */
    private final byte[] protocolLock = new byte[0];
    /**
     * Credentials of the last login asked for; written and read only while holding protocolLock.
     */
    private Credentials requestedSession;

    static {
        Static.regClass(15);
        initStatics();
    }

    /**
     * Order matters here: the screen manager is created and initialized before settings load, and
     * settings must load before volume, the extension, sorting and the stored-login check read
     * them. The constructor ends in one of two ways: it restarts into the stored session, or it
     * wipes the record stores and shows a setup screen.
     */
    private MessengerApp(SplashCanvas canvas) {
        this.canvas = canvas;
        this.root = new ContactGroupManager(new SimpleOrder());
        this.pendingActions = new Vector();
        this.languageUpdater = new LanguageUpdater();
        this.notifier = new Notifier();
        this.sessionLock = new byte[0];
        this.isRequestingBack = false;
        this.listeners = new Vector();
        this.sessions = new Vector();
        this.contactList = new ItemNode(true);
        this.commandHandler = new CommandHandler(this);
        this.screenManager = new MainScreen(this);
        this.screenManager.init();
        this.eventHandler = new MessengerEventHandler(this);
        this.settings = new SettingsStore(this);
        this.settings.load();
        // Notices play and vibrate as last saved; CommandHandler updates these when settings change.
        Device.getInstance().setVolume(100 * this.settings.getVolume() / 10);
        Device.getInstance().setVibration(this.settings.isVibration());

        // The extension and the session logger exist only when the setting is on at startup;
        // otherwise getAppExtension returns null and no logger listens.
        if (settings.isAppExtensionEnabled()) {
            this.appExtension = new AppExtension(this);
            this.sessionLogger = SessionLogger.getInstance();
            this.addListener(sessionLogger);
        }

        this.banners = new BannerCache();
        // The banners are 90% of the screen width and half its height, so a 240x320 screen
        // gives 216x160.
        banners.setSize(90 * SplashCanvas.getScreenWidth() / 100, SplashCanvas.getScreenHeight() / 2);

        // The soft key bar is initialized before refreshScreen, which updates its font size and
        // relayouts the header.
        screenManager.getSoftKeyBar().init();
        refreshScreen();

        // If the contacts tree already exists, it re-sorts itself from the settings. Otherwise the
        // contact list view is rebuilt from the same showby and sortby values.
        if (screenManager.getContactsTree() != null) {
            screenManager.getContactsTree().applySorting(settings.getSortBy(), settings.getShowBy(), settings.isHideOffline(), true);
        } else {
            rebuildScreens(settings.getShowBy(), settings.getSortBy());
        }

        // Integer.parseInt throws NumberFormatException if the build preference is null or not a
        // number, which aborts construction.
        this.buildNumber = Integer.parseInt(Preferences.getInstance().getValue("build"));

        // Combines the MIDlet-Version application property with the build number into the string
        // that getVersion returns.
        this.version = new StringBuffer().append("version ").append(AppMIDlet.getInstance().getAppProperty("MIDlet-Version"))
                .append(" build ").append(this.buildNumber).toString();

        // Attached before the branch below, which calls restart on this handler.
        this.commandHandler.attach(this.screenManager, this.settings, this.eventHandler);

        // with a stored login from the same build, go straight to the main screen;
        // otherwise the stored data is wiped and setup starts over
        if (this.settings.hasStoredLogin() && this.settings.getBuildNumber() == this.buildNumber) {
            Preferences.getInstance().reload();
            // Restarts with neither auto-login nor forced display. The constructor returns here,
            // so createInstance connects afterwards only if restart left the login screen current.
            boolean autoLogin = false;
            boolean forceDisplay = false;
            this.commandHandler.restart(forceDisplay, autoLogin);
            return;
        }

        // Reached when there is no stored login or it came from another build: every record store
        // is deleted and settings are reset before setup starts.
        RecordStoreUtil.deleteAllStores();
        this.settings.reset();
        Screen screen;
        // If the soft key bar did not finish initializing, the welcome screen is shown, otherwise
        // the login screen; in both cases showScreen is told to destroy screens.
        if (!this.screenManager.getSoftKeyBar().isInitialized()) {
            screen = Screen.WELCOME;
        } else {
            screen = Screen.LOGIN;
        }
        boolean destroyScreens = true;
        this.screenManager.showScreen(screen, destroyScreens);
    }

    /**
     * Throws rather than creating an instance, because building one needs the canvas that only
     * createInstance receives.
     */
    public static synchronized MessengerApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("getInstance(AppCanvas ac) should be called first");
        }
        return instance;
    }

    /**
     * Only the first call builds the app; later calls return the existing instance and ignore canvas.
     * The instance is published before connecting starts, and connecting starts only when the
     * constructor left the login screen showing.
     */
    public static synchronized MessengerApp createInstance(SplashCanvas canvas) {
        if (instance == null) {
            MessengerApp app = new MessengerApp(canvas);

            // Because this is assigned after construction, getInstance throws if anything calls it
            // while the constructor is still running.
            instance = app;
            if (app.screenManager.getCurrentScreen() == Screen.LOGIN) {
                app.startConnecting();
            }
        }
        return instance;
    }

    /**
     * Lets callers check first, since getInstance would throw.
     */
    public static synchronized boolean hasInstance() {
        if (instance != null) {
            return true;
        }
        return false;
    }

    /**
     * Drops the old instance's handler and screen references and clears the singleton; after this,
     * getInstance throws until createInstance runs again.
     */
    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.commandHandler = null;
            instance.screenManager = null;
            instance.eventHandler = null;
            instance = null;
        }
    }

    /**
     * Both account and serverConnection must be set, because both are dereferenced. The saved
     * language is sent only once, because the sent flag is saved: en_US goes out as lang=en-US.
     * After that the method requests the profile and activates banners.
     */
    public final void updateSessionHash(String hash) {
        this.account.setSessionHash(hash);
        if (!this.settings.isLanguageSent() && this.settings.getLanguage() != null) {
            this.getConnection().saveProfileRequest(this.account, new StringBuffer().append("lang=").append(this.settings.getLanguage().replace('_', '-')).toString());
            this.settings.setLanguageSent(true);
            this.settings.saveSettings();
        }
        this.serverConnection.getProfileRequest();
        this.banners.setActive(true);
    }

    public final BannerCache getBanners() {
        return banners;
    }

    public final void refreshScreen() {
        CommandBar softKeyBar;
        // The instanceof test also skips the call when getSoftKeyBar returns null.
        if ((softKeyBar = this.screenManager.getSoftKeyBar()) instanceof CommandBar) {
            softKeyBar.updateFontSize();
        }
        this.screenManager.getHeader().relayout();
    }

    /**
     * The built-in resource loads first with flag false, then each file listed in settings loads
     * with flag true, in list order.
     */
    public final void loadResources() {
        RecordCache.loadResource("/standard.eep", false);
        Vector resourceFiles = this.settings.getResourceFiles();

        for (int index = 0; index < resourceFiles.size(); ++index) {
            RecordCache.loadResource((String) resourceFiles.elementAt(index), true);
        }
    }

    /**
     * Returns 3 if the session is already added, 2 if login or password is empty,
     * 1 if the network rejects the login and 0 if the session is valid.
     */
    public static int validateSession(Contact session) {
        String login = session.getUsername();
        String password = session.getPassword();
        Network network = session.getNetwork();

        // The duplicate check comes first, so a session that is already added returns 3 even when
        // its password is empty. Login and password must be non-null, because their lengths are
        // read.
        Enumeration en = getInstance().sessions.elements();

        while (en.hasMoreElements()) {
            Contact existing = (Contact) en.nextElement();
            if (existing.equals(session)) {
                return 3;
            }
        }

        // Both fields need at least one character; only then is the network asked whether the
        // login is valid.
        if (login.length() >= 1 && password.length() >= 1) {
            if (!network.isValidId(login)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 2;
        }
    }

    public final void flushSessions() {
        // Acts only when there is an account that is not offline and has an away message, and a
        // connection is open. Each session on a network where isNotMsn holds gets its status
        // message refreshed, then the account is set to away and sent in a single status request.
        if (this.account != null && this.account.getPresence() != Presence.OFFLINE && this.account.hasAwayMessage() && this.serverConnection != null) {
            for (int index = 0; index < this.sessions.size(); ++index) {
                Contact session;
                if ((session = (Contact) this.sessions.elementAt(index)).getNetwork().isNotMsn()) {
                    this.updateSessionView(session);
                }
            }

            this.account.setPresence(Presence.AWAY);
            this.serverConnection.statusRequest(this.account);
        }
    }

    /**
     * Resends the away status only when the session's message already ends with the account's away
     * text, the account is not offline and a connection exists. account must be non-null.
     */
    public final void updateSessionView(Contact session) {
        if (this.account.hasAwayMessage()) {
            if (session.getStatusMessage().endsWith(this.account.getAwayMessage(false)) && this.account.getPresence() != Presence.OFFLINE && this.serverConnection != null) {
                this.serverConnection.statusMessageRequest(session, Presence.AWAY, this.account.getAwayMessage(false));
                return;
            }
        }
    }

    /**
     * Same argument order as the constructor: layout comes from showby, style from sortby.
     */
    public final void reinitScreen() {
        this.rebuildScreens(this.settings.getShowBy(), this.settings.getSortBy());
    }

    /**
     * The current items are kept, the list is cleared and suspended while the layout changes, and
     * then every item is re-added so it is drawn by the new view. Layout is the showby setting (0
     * contact groups, 1 online/offline, 2 accounts), style the sortby setting (0 by name, 1 by
     * presence). An unknown layout value leaves the contacts ungrouped.
     */
    public final void rebuildScreens(int layout, int style) {
        // Style 0 gives SimpleOrder and 1 gives GroupOrder; any other style leaves renderer null,
        // and that null goes to the new view.
        ItemOrder renderer = null;
        switch (style) {
        case 0:
            renderer = new SimpleOrder();
            break;
        case 1:
            renderer = new GroupOrder();
            break;
        default:
            break;
        }

        // Items are copied out before clear so they survive the view swap; the list stays
        // suspended until every item has been re-added.
        Vector items = this.contactList.getAllItems();
        this.contactList.clear();
        this.contactList.setSuspended(true);
        switch (layout) {
        case 0:
            this.contactList.attach(new ListView(renderer));
            break;
        case 1:
            this.contactList.attach(new ContactGroupManager(renderer));
            break;
        case 2:
            this.contactList.attach(new DetailView(renderer));
            break;
        default:
            break;
        }

        Enumeration en = items.elements();

        while (en.hasMoreElements()) {
            this.contactList.addItem((ChatEntry) en.nextElement());
        }

        this.contactList.setSuspended(false);
        // The tree is refreshed only if it has been built; it may not exist yet during
        // construction.
        if (this.screenManager.getContactsTree() != null) {
            this.screenManager.getContactsTree().refreshLayout();
        }
    }

    public final boolean isExitRequested() {
        return isRequestingBack;
    }

    public final void requestExit() {
        isRequestingBack = true;
    }

    public final SplashCanvas getCanvas() {
        return canvas;
    }

    public final MainScreen getScreenManager() {
        return screenManager;
    }

    /**
     * Null until prepareConnection or setConnection runs, and null again after
     * closeServerConnection.
     */
    public final synchronized Login getConnection() {
        return serverConnection;
    }

    public final synchronized void setConnection(Login connection) {
        serverConnection = connection;
    }

    /**
     * Creates a Login only when none exists, so repeated calls reuse the same connection.
     */
    public final void prepareConnection() {
        if (serverConnection == null) {
            this.serverConnection = new Login(this, 2, eventHandler);
        }
    }

    public final SettingsStore getSettings() {
        return settings;
    }

    public final MessengerEventHandler getEventHandler() {
        return eventHandler;
    }

    public final ComposeListener getCommandHandler() {
        return commandHandler;
    }

    /**
     * Returns a new vector on each call, holding the sessions that are both valid and active, in
     * session order.
     */
    public final Vector getValidSessions(boolean one) {
        Vector out = new Vector();
        Enumeration en = sessions.elements();

        while (en.hasMoreElements()) {
            Contact session;
            if ((session = (Contact) en.nextElement()).isValid() && session.isActive()) {
                out.addElement(session);
            }
        }
        return out;
    }

    public final Vector getSessions() {
        return sessions;
    }

    /**
     * This stops at the first session with status 2 whose network allows sign-in; adding buddies
     * needs one.
     */
    public final boolean hasConnectingSession() {
        boolean found = false;
        Enumeration en = sessions.elements();

        while (en.hasMoreElements()) {
            Contact session;
            if ((session = (Contact) en.nextElement()).getStatus() == 2 && session.getNetwork().isSignInAllowed()) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * True when no session has status 1 or 2; an empty session list counts as idle.
     */
    public final boolean allSessionsIdle() {
        boolean idle = true;
        Enumeration en = sessions.elements();

        while (en.hasMoreElements()) {
            int status;
            if ((status = ((Contact) en.nextElement()).getStatus()) == 2 || status == 1) {
                idle = false;
                break;
            }
        }

        return idle;
    }

    /**
     * The login comparison ignores case, but the network must be the identical object. Returns the
     * first match or null; login must be non-null.
     */
    public final Contact findSession(String login, Network network) {
        Enumeration en = sessions.elements();

        while (en.hasMoreElements()) {
            Contact session;
            if ((session = (Contact) en.nextElement()).getUsername().toLowerCase().equals(login.toLowerCase()) && session.getNetwork() == network) {
                return session;
            }
        }
        return null;
    }

    /**
     * The contacts tree is built on the first session if missing. Listeners are notified even when
     * the session was already in the list and was not added again.
     */
    public final void addSession(Contact session) {
        if (this.screenManager.getContactsTree() == null) {
            this.screenManager.buildContactsTree();
        }

        synchronized (this.sessions) {
            if (!this.sessions.contains(session)) {
                this.sessions.addElement(session);
            }
        }

        for (Enumeration en = this.listeners.elements(); en.hasMoreElements(); ) {
            ((MessageListener) en.nextElement()).onSessionAdded(session);
        }
    }

    /**
     * Listeners are notified even if the session was not in the list.
     */
    public final void removeSession(Contact session) {
        this.sessions.removeElement(session);

        for (Enumeration en = this.listeners.elements(); en.hasMoreElements(); ) {
            ((MessageListener) en.nextElement()).onSessionRemoved(session);
        }
    }

    public final void addListener(MessageListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    public final void removeListener(MessageListener listener) {
        this.listeners.removeElement(listener);
    }

    /**
     * A wrapped entry is unwrapped first, so recent chats and the contact list drop the underlying
     * entry rather than the wrapper.
     */
    public final void removeNotification(ChatEntry notification) {
        ChatEntry entry = notification;
        if (notification instanceof ItemWrapper) {
            entry = ((ItemWrapper) notification).unwrap();
        }

        RecentChats.getInstance().dropChat(entry);
        this.contactList.removeItem(entry);
    }

    /**
     * The key is the prefix, a colon, then the lowercased login, so prefix p with login Bob gives
     * p:Bob lowered to p:bob. The table is dropped when its last entry goes. login must be
     * non-null whenever a table exists.
     */
    public final Contact removeSessionByKey(String prefix, String login) {
        if (this.pendingSessions == null) {
            return null;
        } else {
            Contact out = (Contact) this.pendingSessions.remove(new StringBuffer().append(prefix).append(":").append(login.toLowerCase()).toString());
            if (this.pendingSessions.isEmpty()) {
                this.pendingSessions = null;
            }

            return out;
        }
    }

    /**
     * A null login stores nothing and leaves the table untouched.
     */
    public final void putSessionByKey(String prefix, String login, Contact session) {
        if (login != null) {
            if (this.pendingSessions == null) {
                this.pendingSessions = new Hashtable();
            }

            this.pendingSessions.put(new StringBuffer().append(prefix).append(":").append(login.toLowerCase()).toString(), session);
        }
    }

    public final String getVersion() {
        return this.version;
    }

    public final Object getSessionLock() {
        return sessionLock;
    }

    public final synchronized boolean isStarted() {
        return this.started;
    }

    public final synchronized void setStarted(boolean value) {
        this.started = value;
    }

    public final synchronized LanguageUpdater getLanguageUpdater() {
        return this.languageUpdater;
    }

    public final synchronized Notifier getNotifier() {
        return this.notifier;
    }

    public final Vector getPendingActions() {
        return this.pendingActions;
    }

    public final synchronized UserAccount getCurrentAccount() {
        return account;
    }

    public final synchronized void setCurrentAccount(UserAccount userAccount) {
        account = userAccount;
    }

    /**
     * Resources are reloaded first. Both provider fields are then emptied and refilled with one
     * option per Network in enumeration order, set to the first option and invalidated. Finally
     * afterLoad runs once and is cleared.
     */
    public final void refreshProviderChoices() {
        this.loadResources();
        ChoiceField[] providerFields = new ChoiceField[]{(ChoiceField) this.screenManager.getSettingsPanel("addaccount_ea").getItem("provider"), (ChoiceField) this.screenManager.getSettingsPanel("edit_network").getItem("provider")};

        int index;
        for (index = 0; index < providerFields.length; ++index) {
            providerFields[index].getOptions().removeAll();
        }

        Enumeration networks = Network.elements();
        while (networks.hasMoreElements()) {
            Network network = (Network) networks.nextElement();

            for (index = 0; index < providerFields.length; ++index) {
                providerFields[index].getOptions().addItem(network.getLabel(), network);
            }
        }

        for (index = 0; index < providerFields.length; ++index) {
            ChoiceField field;
            (field = providerFields[index]).setSelectedIndex(0);
            field.invalidate();
        }

        if (this.afterLoad != null) {
            this.afterLoad.run();
            this.afterLoad = null;
        }
    }

    public final ItemNode getContactList() {
        return this.contactList;
    }

    /**
     * Selects the first login list item and aborts any running setup thread through stop, then
     * starts a new SetupThread. Because stop shares this lock, only one thread is tracked at a
     * time.
     */
    public final synchronized void startConnecting() {
        SyncContext context;
        (context = (SyncContext) this.screenManager.getPanel(Screen.LOGIN).getContent()).getList().setSelectedIndex(0);
        this.stop();
        this.connectOperation = new SetupThread(this, context);
        this.connectOperation.start();
    }

    public final synchronized void stop() {
        if (this.connectOperation != null) {
            this.connectOperation.abort();
            this.connectOperation = null;
        }
    }

    public final boolean isReconnecting() {
        return this.reconnecting;
    }

    public final void clearReconnecting(boolean value) {
        this.reconnecting = false;
    }

    public final String getSurveyUrl() {
        return this.surveyUrl;
    }

    public final String getSurveyName() {
        return this.surveyName;
    }

    public final void setSurvey(String url, String name) {
        this.surveyUrl = url;
        this.surveyName = name;
    }

    public final void setAfterLoad(Runnable r) {
        this.afterLoad = r;
    }

    public final Timer getTimer() {
        return timer;
    }

    /**
     * Any previous timer is cancelled and dropped before the new one is stored, so only the latest
     * timer is kept.
     */
    public final void setTimer(Timer timer) {
        this.cancelTimer();
        this.timer = timer;
    }

    public final synchronized void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public final boolean isAllDead() {
        return this.allDead;
    }

    public final void setAllDead(boolean value) {
        this.allDead = value;
    }

    public final ChatEntry getLastMessage() {
        return this.currentChatEntry;
    }

    public final void setLastMessage(ChatEntry entry) {
        this.currentChatEntry = entry;
    }

    /**
     * Set from the server's version check.
     */
    public final boolean isUpdateAvailable() {
        return this.pendingUpdate;
    }

    public final void setPendingUpdate(boolean value) {
        this.pendingUpdate = value;
    }

    public final EmoticonLoader getEmoticonLoader() {
        return this.emoticonLoader;
    }

    /**
     * The avatar cache is created on first use.
     */
    public final synchronized ImageCache getAvatarCache() {
        if (this.avatarCache == null) {
            this.avatarCache = new ImageCache();
        }
        return this.avatarCache;
    }

    /**
     * The lifestream tab of the contacts screen, null while lifestream is off.
     */
    public final LifestreamNode getLifestream() {
        return this.screenManager.getLifestream();
    }

    public final AppExtension getAppExtension() {
        return this.appExtension;
    }

    public final ContactGroupManager getContactGroupManager() {
        return this.root;
    }

    /**
     * The connection is closed first. If the login was invalidated, the stored login and current
     * account are also forgotten. In every case the app restarts and shows a warning with either
     * the localized invalidation text or the given message.
     */
    public final void onLoginInvalidated(boolean invalidated, String message) {
        this.closeServerConnection();
        if (invalidated) {
            this.settings.setLoginStored(false);
            this.setCurrentAccount(null);
        }

        this.commandHandler.restart(false, false);
        Preferences prefs = Preferences.getInstance();
        this.commandHandler.getAlerts().show(new AccountsNotice("ea_login_invalidated", prefs.getText("%TXT_ALERT%"), invalidated ? prefs.getText("%TXT_M_EA_LOGIN_INVALIDATED%") : message, "warning", 0, this.commandHandler, null));
    }

    /**
     * Stops the connection with flag true and clears it, all under sessionLock; a second call
     * finds null and does nothing.
     */
    public final void closeServerConnection() {
        synchronized (this.sessionLock) {
            if (this.serverConnection != null) {
                this.serverConnection.stop(true);
                this.setConnection(null);
            }
        }
    }

    /**
     * A Contact is also put in pendingSessions under its network key and login. Both writes happen
     * inside the same lock as the field write, so they change together.
     */
    public final void setRequestedSession(Credentials credentials) {
        synchronized (this.protocolLock) {
            if (credentials instanceof Contact) {
                Contact session = (Contact) credentials;
                this.putSessionByKey(session.getNetworkKey(), session.getUsername(), session);
            }

            this.requestedSession = credentials;
        }
    }

    public final Credentials getRequestedSession() {
        synchronized (this.protocolLock) {
            return requestedSession;
        }
    }

    /**
     * Clears pending actions and makes sure a connection exists. It then logs in with the current
     * account's presence, or online when there is no account, after marking the session as status
     * 1.
     */
    public final void openSession(Contact session) {
        this.getPendingActions().removeAllElements();

        this.prepareConnection();
        Presence presence;
        if (this.getCurrentAccount() != null) {
            presence = this.getCurrentAccount().getPresence();
        } else {
            presence = Presence.ONLINE;
        }

        this.setRequestedSession(session);
        session.setStatus(1);
        this.getConnection().loginAccount(session, presence, true);
    }

    /**
     * A display name is filled in only when the account has none or it is blank, chosen from the
     * sessions with offline ones ignored. The header is updated either way.
     */
    public final void updateDisplayName() {
        if (this.account != null) {
            String displayName;
            if ((displayName = this.account.getDisplayName()) == null || displayName.trim().equals("")) {
                String friendlyName = getUserFriendlyDisplayName(this.sessions, true);
                this.account.setDisplayName(friendlyName);
            }
            this.screenManager.getHeader().setAccount(this.account);
        }
    }

    /**
     * Picks the first online msn or yahoo session, else the first gtalk one, else the very first
     * session even if it is offline. It returns that session's screen name, or its login cut
     * before the @, or an empty string. For example, a lone online gtalk session with login
     * ann@host and no screen name gives ann.
     */
    public static String getUserFriendlyDisplayName(Vector sessionsToCheck, boolean ignoreOfflines) {
        System.out.println(new StringBuffer().append("getUserFriendlyDisplayName() called with...sessionsToCheck: ")
                .append(sessionsToCheck).append(", ignoreOfflines: ").append(ignoreOfflines).toString());
        Contact preferred = null;
        Contact first = null;
        Contact fallback = null;
        Enumeration en = sessionsToCheck.elements();
        while (en.hasMoreElements()) {
            Contact session;
            Network network = (session = (Contact) en.nextElement()).getNetwork();
            if (first == null) {
                first = session;
            }
            if (ignoreOfflines && !Presence.ONLINE.equals(session.getPresence())) {
                continue;
            }
            if (Network.msn.equals(network)) {
                preferred = session;
                break;
            }
            if (Network.yahoo.equals(network)) {
                preferred = session;
                break;
            }
            if (Network.gtalk.equals(network) && fallback == null) {
                fallback = session;
            }
        }
        Contact found;
        if (preferred != null) {
            found = preferred;
        } else if (fallback != null) {
            found = fallback;
        } else {
            found = first;
        }
        String nickName = null;
        if (found != null) {
            System.out.println(new StringBuffer().append("foundSession: ").append(found).toString());
            String login;
            if ((nickName = found.getScreenName()) == null && (login = found.getUsername()) != null) {
                int indexOf;
                // strip the domain part of the login
                if ((indexOf = login.indexOf(64)) != -1) {
                    login = login.substring(0, indexOf);
                }
                nickName = login;
            }
            System.out.println(new StringBuffer().append("nickName: ").append(nickName).toString());
        }
        if (nickName != null) {
            return nickName;
        }
        return "";
    }

    /**
     * Package-level accessor that reads the field directly, without the lock getLanguageUpdater
     * takes.
     */
    static LanguageUpdater languageUpdaterOf(MessengerApp app) {
        return app.languageUpdater;
    }

    static MessengerEventHandler eventHandlerOf(MessengerApp app) {
        return app.eventHandler;
    }

    /**
     * Empty; the static block calls it right after regClass.
     */
    public static void initStatics() {}
}
