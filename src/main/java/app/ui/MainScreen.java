/*
 * Runs the messenger's main screen. It builds one ScreenPanel per Screen value, switches between
 * them, and paints the header, the active panel's content, the soft-key bar and an overlay menu on
 * top. Key and pointer events pass in turn through the soft-key bar, the overlay menu, the current
 * panel and the focused item, and the focused item decides which labels buildSoftKeys sets. Chat
 * sessions are kept in a Vector, and their messages are appended, capped and mirrored to the
 * compose ticker here. Most work holds the app's session lock; init must run before any screen is
 * used, and buildContactsTree must run before chats are added.
 */
package app.ui;

import app.Login;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Device;
import com.ralnerex.messenger.CommandHandler;
import com.ralnerex.messenger.Tracker;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Presence;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.RecentChats;
import com.ralnerex.messenger.SettingsStore;
import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.UserAccount;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.Display;

/**
 * Root UI component. The constructor marks it non-focusable, so focus goes to the child items held
 * in focusedItem.
 */
public final class MainScreen extends UiComponent
{
    /**
     * Owning application. It supplies the session lock, settings, sessions, connection and command
     * handler used throughout.
     */
    private final MessengerApp app;
    /**
     * Bottom bar that holds the three soft-key positions, which setLabel addresses as 0, 1 and 2.
     * Its height is taken off the content area in every layout.
     */
    private final CommandBar softKeyBar;
    /**
     * Maps each Screen to its ScreenPanel. The map is empty until init fills it, so
     * getPanel(Screen) returns null before then, and a repeated init replaces every entry.
     */
    private final Hashtable screenPanels;
    /**
     * ChatSession objects in the order addChatSession created them. findChatSession scans this
     * list from the front.
     */
    private final Vector chatSessions;
    /**
     * Screen last passed to switchScreen, or null after init or clearCurrentScreen. Most routing
     * and the isIn...Form checks key off this field.
     */
    private Screen currentScreen;
    /**
     * Screen that was current before the last switch. The quick-text soft keys depend on whether
     * it was SETTINGS.
     */
    private Screen previousScreen;
    /**
     * Content of the current panel, placed below the header. relayout and paint use it, and it is
     * left unchanged when the INPUT screen is shown.
     */
    private UiComponent activePanel;
    /**
     * Item that has focus. It is normally changed through setFocus, but buildContactsTree, signOut
     * and clearFocus write it directly.
     */
    private UiComponent focusedItem;
    /**
     * Item that held focus before the last change. setFocus reads it to decide whether to expand
     * it.
     */
    private UiComponent previousFocus;
    /**
     * Contact list. It is null until buildContactsTree runs, and init resets it to null so that
     * rebuilt panels get a fresh tree.
     */
    private ContactsTree contactsTree;
    /**
     * Content of the CONTACTS panel, holding its tabs and the open chats. buildContactsTree sets
     * it, and addChatSession, appendMessage and buildSoftKeys need it.
     */
    private ContactTree chatForm;
    /**
     * Compose box that is shown through the MIDP Display when the INPUT screen is chosen. Every
     * init creates a new one.
     */
    private ComposeBox inputScreen;
    /**
     * Manager for the accounts tab of settings. init replaces it and detaches the old one from the
     * app first.
     */
    private AccountManager accountManager;
    /**
     * Header strip above the content. Its height sets the content's top edge, and its expanded
     * state changes key and pointer routing over the contact list.
     */
    private final ChatListener headerPanel;
    /**
     * Menu drawn over everything else. It gets keys and pointer events before the panels do and
     * can take over the soft-key labels.
     */
    private final OverlayMenu overlayMenu;
    /**
     * Set when handleKey moves focus with event type 1. The next focus change in setFocus reads it
     * and clears it.
     */
    private boolean navigatedUp;
    /**
     * Lifestream page created by buildContactsTree. It stays null when the lifestream feature is
     * off.
     */
    private LifestreamNode lifestreamNode;
    /**
     * Sign-out deadlines on the SplashCanvas.getElapsedTime clock. A value of -1 means no sign-out
     * is running, and paint then draws the normal screen.
     */
    private int exitFallbackAt = -1;
    private int exitForceAt = -1;
    /**
     * Screen painted during the sign-out countdown. signOut creates it before it sets any
     * deadline.
     */
    private SignOutScreen signOutScreen;
    /**
     * Text queued by setPendingText. The next normal paint appends it to pendingItem while holding
     * the session lock.
     */
    private String pendingText;
    private Conversation pendingItem;
    /**
     * Background drawn under the content. updateBackground recomputes it from the current sizes
     * and colors.
     */
    private Image backgroundImage;
    /**
     * Same object as the app's session lock, so painting, key handling and message appends all
     * serialize on it.
     */
    private final Object syncLock;
    /**
     * Count of '#' presses on the about panel. It goes back to 0 on the third press.
     */
    private int aboutTapCount;
    /**
     * About text saved before the connection details were added. It is non-null exactly while
     * those details are shown.
     */
    private String aboutBaseText;
    /**
     * When true, refreshSoftKeys replaces all screen labels with connect and cancel.
     */
    private boolean disconnected;
    /**
     * Static, so it is shared by every instance. It is cleared by event type 1 and by initStatics.
     */
    public static Layoutable pointerCapture;
    
    
    /**
     * When the class loads, registers it with Static under the given number and clears the shared
     * pointer capture.
     */
    static 
    {
        Static.regClass(25);
        initStatics();
    }
    
    
    public MainScreen(final MessengerApp app) {
        super(null, null);
        this.aboutTapCount = 0;
        this.disconnected = false;
        this.setFocusable(false);
        this.app = app;
        // The lock is taken from the app before the soft-key bar, header and overlay menu are
        // built. The constructor then registers with the command handler and as a Preferences
        // listener. No panels are created here, so init must follow before any screen is shown.
        this.syncLock = this.app.getSessionLock();
        this.softKeyBar = new CommandBar(this, this.app);
        this.headerPanel = new ChatListener(this);
        this.overlayMenu = new OverlayMenu(this);
        ((CommandHandler) this.app.getCommandHandler()).attach(this, null, null);
        this.chatSessions = new Vector();
        this.screenPanels = new Hashtable();
        Preferences.getInstance().addListener(this);
    }
    
    
    /**
     * Looks up the panel for a screen in the map that init fills. It returns null for a screen
     * that has no entry.
     */
    public final ScreenPanel getPanel(Screen screen) {
        return (ScreenPanel)this.screenPanels.get(screen);
    }
    
    
    public final CommandBar getSoftKeyBar() {
        return this.softKeyBar;
    }
    
    
    /**
     * Builds or rebuilds every screen panel and its soft-key binding, then prepares the settings
     * forms: status choices, the quick-text icon, the account manager and the lifestream section.
     * It ends with both screen fields set to null, so the first switch after init records no
     * previous screen.
     */
    public final void init()
    {
        final ComposeListener connectionHandler = this.app.getCommandHandler();
        // The panels use the app's command handler, so commands from every panel reach the same
        // place.
        final Enumeration elements = Screen.allScreens();
        
        while (elements.hasMoreElements()) 
        {
            final Screen screen = (Screen)elements.nextElement();
            // Each put replaces the panel from any earlier init, so the old panels lose their
            // bindings and their stored focus.
            this.screenPanels.put(screen, new ScreenPanel(screen.getName(), connectionHandler));
        }
        // new panels (a restart rebuilds them): the contacts tree is built into them on first use
        this.contactsTree = null;
        // Each SoftKeySpec takes up to three Object arrays, one per soft-key position. An array
        // holds the label, the command code as an Integer, an optional ComposeResult array shown
        // as a submenu, and a fourth entry that is null in every binding here. A null array leaves
        // that position empty.
        this.getPanel(Screen.DIALOG_OK).setBinding(new CommandBinding(this, new SoftKeySpec(null, new Object[] { this.resources.getString("%TXT_OK%"), new Integer(ComposeResult.OK), null, null }, null)));
        this.getPanel(Screen.SCREEN_RIGHT_KEY).setBinding(new CommandBinding(this, new SoftKeySpec(null, null, new Object[] { this.resources.getString("%TXT_RIGHTKEY%"), new Integer(ComposeResult.RIGHT), null, null })));
        this.getPanel(Screen.SCREEN_LEFT_KEY).setBinding(new CommandBinding(this, new SoftKeySpec(new Object[] { this.resources.getString("%TXT_LEFTKEY%"), new Integer(ComposeResult.LEFT), null, null }, null, null)));
        this.getPanel(Screen.RETRY_MENU).setBinding(new CommandBinding(this, new SoftKeySpec(new Object[] { this.resources.getString("%TXT_GOTO%"), new Integer(ComposeResult.GOTO), null, null }, new Object[] { this.resources.getString("%TXT_RETRY%"), new Integer(ComposeResult.RETRY), null, null }, new Object[] { this.resources.getString("%TXT_QUIT%"), new Integer(ComposeResult.EXIT), null, null })));
        this.getPanel(Screen.SNAP_MENU).setBinding(new CommandBinding(this, new SoftKeySpec(null, new Object[] { this.resources.getString("%TXT_SNAP%"), new Integer(ComposeResult.CAPTURE_PICTURE), null, null }, new Object[] { this.resources.getString("%TXT_CANCEL%"), new Integer(ComposeResult.CANCEL_CAMERA), null, null })));
        this.getPanel(Screen.QUIT_MENU).setBinding(new CommandBinding(this, new SoftKeySpec(new Object[] { this.resources.getString("%TXT_QUIT%"), new Integer(ComposeResult.EXIT), null, null }, null, new Object[] { this.resources.getString("%TXT_RETRY%"), new Integer(ComposeResult.RETRY_REQUESTS), null, null })));
        this.getPanel(Screen.CANCEL_ONLY).setBinding(new CommandBinding(this, new SoftKeySpec(null, null, new Object[] { this.resources.getString("%TXT_CANCEL%"), new Integer(ComposeResult.CANCEL_EA_LOGIN), null, null })));
        // The second key here has a label but a null command code.
        this.getPanel(Screen.OK_CHANGE).setBinding(new CommandBinding(this, new SoftKeySpec(new Object[] { this.resources.getString("%TXT_OK%"), new Integer(ComposeResult.CHANGE_LANGUAGE), null, null }, new Object[] { this.resources.getString("%TXT_CHANGE%"), null, null, null }, null)));
        this.getPanel(Screen.CANCEL_SCREEN).setBinding(new CommandBinding(this, new SoftKeySpec(null, null, new Object[] { this.resources.getString("%TXT_CANCEL%"), new Integer(ComposeResult.CANCEL_LANGUAGE), null, null })));
        // CONTACTS, SETTINGS and SHOW_PANEL get their own handler classes instead of fixed labels,
        // because their keys depend on what has focus.
        this.getPanel(Screen.CONTACTS).setBinding(new ChatFormHandler(this, this));
        this.getPanel(Screen.SETTINGS).setBinding(new ContactsFormHandler(this, this));
        this.getPanel(Screen.BACK_ONLY).setBinding(new CommandBinding(this, new SoftKeySpec(null, null, new Object[] { this.resources.getString("%TXT_BACK%"), new Integer(ComposeResult.BACK), null, null })));
        // These three entries become the submenu of the left key on OPTIONS_SIGNIN, and that panel
        // is also flagged as a root screen.
        final ComposeResult[] signInOptions = new ComposeResult[3];
        
        signInOptions[0] = new ComposeResult(this, ComposeResult.ABOUT, this.resources.getString("%TXT_ABOUT%"));
        signInOptions[1] = new ComposeResult(this, ComposeResult.LOGOUT_ACCOUNT, this.resources.getString("%TXT_SWITCH_USER%"));
        signInOptions[2] = new ComposeResult(this, ComposeResult.EXIT, this.resources.getString("%TXT_EXIT%"));
        this.getPanel(Screen.OPTIONS_SIGNIN).setRootScreen(true);
        this.getPanel(Screen.OPTIONS_SIGNIN).setBinding(new CommandBinding(this, new SoftKeySpec(new Object[] { this.resources.getString("%TXT_OPTIONS%"), null, signInOptions, null }, new Object[] { this.resources.getString("%TXT_SIGNIN%"), new Integer(ComposeResult.LOGIN), null, null }, null)));
        this.getPanel(Screen.CANCEL_U).setBinding(new CommandBinding(this, new SoftKeySpec(null, null, new Object[] { this.resources.getString("%TXT_CANCEL%"), new Integer(ComposeResult.CANCEL_U), null, null })));
        this.getPanel(Screen.YES_CANCEL).setBinding(new CommandBinding(this, new SoftKeySpec(null, new Object[] { this.resources.getString("%TXT_YES%"), new Integer(ComposeResult.DOWNLOAD_EMOTICONS), null, null }, new Object[] { this.resources.getString("%TXT_CANCEL%"), new Integer(ComposeResult.CANCEL_EMOTICON_DOWNLOAD), null, null })));
        this.getPanel(Screen.SNAP_CANCEL).setBinding(new CommandBinding(this, new SoftKeySpec(null, new Object[] { this.resources.getString("%TXT_SNAP%"), new Integer(ComposeResult.CAPTURE_BUDDY_PICTURE), null, null }, new Object[] { this.resources.getString("%TXT_CANCEL%"), new Integer(ComposeResult.CANCEL_BUDDY_CAMERA), null, null })));
        this.getPanel(Screen.BACK_ONLY_S).setBinding(new CommandBinding(this, new SoftKeySpec(null, null, new Object[] { this.resources.getString("%TXT_BACK%"), new Integer(ComposeResult.BACK), null, null })));
        this.getPanel(Screen.SHOW_PANEL).setBinding(new ShowPanelHandler(this, this));
        this.getPanel(Screen.LOGIN_NETWORK).setBinding(new LoginNetworkScreen(this, this, new SoftKeySpec(null, null, new Object[] { this.resources.getString("%TXT_CANCEL%"), new Integer(ComposeResult.RUN_SETUP), null, null })));
        this.getPanel(Screen.AGE_PROMPT).setBinding(new AgeGenderPrompt(this, this));
        this.getPanel(Screen.SETUP).setBinding(new CommandBinding(this, new SoftKeySpec(null, null, new Object[] { this.resources.getString("%TXT_QUIT%"), new Integer(ComposeResult.EXIT), null, null })));
        // The settings content is read from the SETTINGS panel just created. The vibration check
        // item is hidden on devices without vibration.
        final ContactTree settingsTree = (ContactTree)this.getPanel(Screen.SETTINGS).getContent();
        if (!Device.getInstance().hasVibration()) {
            final CheckItem vibra = (CheckItem)settingsTree.getItem("vibra");
            vibra.setVisible(false);
        }
        final ChoiceField statusChoice = (ChoiceField)this.getSettingsPanel("settings_ea_main").getItem("status");
        // The status choice is refilled from scratch on each init. Every Presence except OFFLINE
        // is added in enumeration order, and DEFAULT is preselected by its name.
        statusChoice.getOptions().removeAll();
        final TextItem quickTextsItem = (TextItem)this.getSettingsPanel("settings_general_main").getItem("edit_quicktexts");
        quickTextsItem.setIcon(new ImageSpec("edit_acc", 1));
        final Enumeration presences = Presence.valuesFor(null);
        while (presences.hasMoreElements()) 
        {
            final Presence presence = (Presence)presences.nextElement();
            if (presence != Presence.OFFLINE) 
            {
                statusChoice.getOptions().addItem(presence.getName(), null);
                if (presence == Presence.DEFAULT) 
                {
                    statusChoice.selectText(presence.getName());
                }
            }
        }
        this.inputScreen = new ComposeBox(connectionHandler, this.app.getCanvas());
        // The provider choice in the add-account form is invalidated after the rebuild so that it
        // redraws.
        final ChoiceField providerChoice = (ChoiceField)this.getSettingsPanel("addaccount_ea").getItem("provider");
        providerChoice.invalidate();
        
        // On a repeated init this detaches the manager from the previous run before a new one is
        // made for the rebuilt accounts tab.
        this.app.removeListener(this.accountManager);
        
        final TabPanel accountsTab = (TabPanel)settingsTree.getItem("settings_accounts");
        this.accountManager = new AccountManager(this.app, accountsTab.findTabByName("settings_accounts_main"));
        
        // Lifestream settings are shown only when the preference value is exactly "1". Otherwise
        // the settings_lifestreams entry is removed from the settings tree.
        if ("1".equals(Preferences.getInstance().getValue("lifestream"))) {
            final LifestreamManager lifestreamManager = LifestreamManager.getInstance();
            lifestreamManager.populateForm(this.getSettingsPanel("settings_lifestreams_main"));
            // Sessions signed in before the screens were rebuilt get their rows again.
            for (Enumeration sessions = this.app.getSessions().elements(); sessions.hasMoreElements();) {
                // Each session already known to the app is reported as added, so that its row
                // appears in the newly built form.
                lifestreamManager.onSessionAdded((Contact) sessions.nextElement());
            }
            // The manager is registered with the app so that it hears about sessions that arrive
            // later.
            this.app.addListener(lifestreamManager);
        }
        else 
        {
            this.removeItem("settings_lifestreams");
        }
        
        // The background is recomputed because it depends on the height of the new settings tree.
        this.updateBackground();
        this.previousScreen = null;
        this.currentScreen = null;
    }
    
    
    
    /**
     * Lays out the contacts tree again while holding the session lock. buildContactsTree must have
     * run first, because contactsTree is null before that.
     */
    public final void refreshContacts() {
        synchronized (this.syncLock) {
            this.contactsTree.refreshLayout();
        }
    }
    
    
    
    /**
     * Recomputes layout after a size change: header, background and soft-key bar first, then the
     * active content, and the overlay menu last. The content fills the width and the height left
     * between header and bar. With a screen 320 high, a header 30 high and a bar 40 high, it gets
     * 250.
     */
    public final void relayout() {
        this.headerPanel.relayout();
        this.getPanel(Screen.SETTINGS);
        this.updateBackground();
        this.softKeyBar.relayout();
        if (this.activePanel != null) {
            this.activePanel.setWidth(SplashCanvas.getScreenWidth());
            this.activePanel.setHeight(SplashCanvas.getScreenHeight() - this.headerPanel.getHeight() - this.softKeyBar.getBarHeight());
            this.activePanel.layout();
        }
        this.overlayMenu.relayout();
    }

    
    /**
     * Routes a pointer event. A captured component gets it first, then the soft-key bar and
     * overlay menu, then the header over the contacts tree, and finally the current panel's
     * content in its own coordinates. The last step reads the panel for currentScreen.
     */
    public final void pointerEvent(int screenX, int screenY, int eventType) 
    {
        // drag and release events go to the component that captured the pointer
        if (pointerCapture != null && (eventType == 3 || eventType == 2)) {
     
            // The captured component converts the screen coordinates with its own methods, and no
            // other component sees the event.
            pointerCapture.pointerEvent(pointerCapture.getColumnWidth(screenX) + pointerCapture.getHeight(), pointerCapture.getRowHeight(screenY ) + pointerCapture.getWidth(), eventType);
            return;
        }
        
        if (eventType == 1) 
        {
            // Event type 1 ends any capture before routing, so a new gesture starts uncaptured.
            pointerCapture = null;
        }
        
        // If either the bar or the menu returns true, the event is consumed and nothing below sees
        // it.
        if (this.softKeyBar.handlePointer(screenX, screenY, eventType) || this.overlayMenu.handlePointer(screenX, screenY, eventType)) {
            return;
        }
        
        if (this.headerPanel.isVisible() && screenY >= this.headerPanel.getHeight() && this.headerPanel.isExpanded() && this.focusedItem == this.contactsTree && screenY < SplashCanvas.getScreenHeight() - this.softKeyBar.getBarHeight()) 
        {
	        // With the header expanded over the contacts tree, a type-1 event in the content area
	        // collapses the header and reselects the tree. It then falls through: the header
	        // checks below fail because y is below the header, so the content also gets the event.
	        // Other event types here are dropped.
	        if ((eventType != 1)) 
	        {
	            return;
	        }
	        
	        headerPanel.setExpanded(false);
	        contactsTree.setSelected(true);
	        refreshSoftKeys();
        }
        
        // Inside the expanded header only type 3 does anything, and it sends event 8 to the
        // header. Every event type stops here.
        if (this.headerPanel.isVisible() && screenY < this.headerPanel.getHeight() && this.focusedItem == this.contactsTree && this.headerPanel.isExpanded()) 
        {
        	if (eventType == 3 && this.headerPanel.isExpanded() && this.headerPanel.isVisible()) {
                this.headerPanel.handleKey(8);
            }
            return;
            
        }
        else if (headerPanel.isVisible() && screenY < headerPanel.getHeight() && focusedItem == contactsTree) 
        {
        	// Inside a collapsed header over the contacts tree, a type-3 event expands the header
        	// and deselects the tree. Other event types are dropped.
        	if (eventType == 3) {
                headerPanel.setExpanded(true);
                contactsTree.setSelected(false);
                refreshSoftKeys();
                return;
            }
        	else {
        		return;
        	}
        }
        

        // Stays true unless a soft-key-area tap is handled by the header or the focused item
        // below.
        boolean passToContent = true;
        // A type-1 event below the top of the soft-key bar is first offered as event 8 to the
        // expanded header, or else to the focused item. Their result decides whether the content
        // also gets the event.
        if (screenY > SplashCanvas.getScreenHeight() - this.softKeyBar.getBarHeight() && eventType == 1) 
        {
            if (this.headerPanel != null && this.headerPanel.isExpanded()) 
            {
                passToContent = this.headerPanel.handleKey(8);
            }
            else if (this.focusedItem != null) 
            {
                passToContent = this.focusedItem.handleKey(-1, 8);
            }
        }
        
        if (passToContent) 
        {
            final ScreenPanel panel = this.getPanel(this.currentScreen);
            // Content coordinates subtract the content's position. With the content at posY 30, a
            // tap at y 100 arrives as y 70.
            panel.getContent().pointerEvent(screenX - panel.getContent().posX, screenY - panel.getContent().posY, eventType);
        }
    }

    
    /**
     * Rebuilds the soft-key labels from scratch. An open overlay menu may claim the bar. Otherwise
     * a disconnect shows connect and cancel, and a current screen asks its panel to refresh, with
     * a visit-ad label on the center key when an ad item has focus.
     */
    public final void refreshSoftKeys() {
        this.softKeyBar.clearAllLabels();
        if (this.overlayMenu.isOpen() && this.overlayMenu.setSoftKeys(this.softKeyBar)) {
            return;
        }
        // The disconnected state overrides the labels of every screen.
        if (this.disconnected) {
            this.softKeyBar.setLabel(0, this.resources.getString("%TXT_CONNECT%"), ComposeResult.RETRY_REQUESTS, null);
            this.softKeyBar.setLabel(2, this.resources.getString("%TXT_CANCEL%"), ComposeResult.GO_OFFLINE, null);
        }
        else if (this.currentScreen != null) {
            // The panel's refresh runs only when a screen is current, so before the first switch
            // the bar stays empty.
            this.getPanel(this.currentScreen).refresh();
            if (this.focusedItem instanceof AdItem) {
                this.softKeyBar.setLabel(1, this.resources.getString("%TXT_VISITAD%"), ComposeResult.OPEN_BANNER, null);
            }
        }
    }

    
    /**
     * Renders the background at full width, with a height equal to the header height plus the
     * settings tree height, using the header, background and text colors. The settings panel must
     * exist, so init has to run first.
     */
    private void updateBackground() 
    {
        final ContactTree settingsTree = (ContactTree)this.getPanel(Screen.SETTINGS).getContent();
        synchronized (this.syncLock) {
            this.backgroundImage = Preferences.getBackgroundImage(SplashCanvas.getScreenWidth(), this.headerPanel.getHeight() + settingsTree.getHeight(), this.resources.getColor(Preferences.COLOR_HEADER), this.resources.getColor(Preferences.COLOR_BACKGROUND), this.resources.getColor(Preferences.COLOR_TEXT));
        }
    }

    
    /**
     * Hands a UI event to the overlay menu for display.
     */
    public final void dispatchUiEvent(final UiEvent event) {
        this.overlayMenu.show(event);
    }
    
    
    /**
     * Shows the contact list and builds it on first use. When every session is idle, it opens
     * settings at the accounts node with a notice instead and returns without showing contacts.
     */
    public final void showContacts() 
    {
        if (this.currentScreen == Screen.CONTACTS) 
        {
            return;
        }
        
        // When every session is idle, the contacts screen is not shown. Settings opens at its
        // accounts node, and a notice is displayed.
        if (this.app.allSessionsIdle()) 
        {
            // Settings is switched to only when it is not already showing, so the open node is
            // kept.
            if (this.currentScreen != Screen.SETTINGS) {
                this.switchScreen(Screen.SETTINGS, false, null);
            }
            final ContactTree settingsTree = (ContactTree)this.getPanel(Screen.SETTINGS).getContent();
            settingsTree.open((Conversation) settingsTree.getItem("settings_accounts"));
            final AccountsNotice notice = new AccountsNotice("all_accounts_disabled", "ALLDISABLED", 0, this.app.getCommandHandler(), null);
            this.overlayMenu.show(notice);
            return;
        }
        
        // The tree is built lazily here, after init has cleared it.
        if (this.contactsTree == null) {
            this.buildContactsTree();
        }
        
        final TabPanel tab;
        // The contacts tab is reset to its main page and opened before the switch, so the switch
        // lays out the right content.
        if ((tab = (TabPanel)((ContactTree)this.getPanel(Screen.CONTACTS).getContent()).getItem("contactstree")) != null) 
        {
            tab.selectTabByName("contactstree_main");
            ((ContactTree)this.getPanel(Screen.CONTACTS).getContent()).open(tab);
        }
        // Focus then moves to the tab's active page. This is skipped when the contacts tree has no
        // such tab.
        this.switchScreen(Screen.CONTACTS, false, null);
        if (tab != null) this.setFocus(tab.getActiveTab());
    }

    
    /**
     * Public entry to switchScreen with no cancellable.
     */
    public final void showScreen(Screen screen, boolean animation) {
        this.switchScreen(screen, animation, null);
    }

    
    /**
     * Makes a screen current. The panel being left loses its cancellable and stores the focused
     * item. Then the new panel's header, content bounds and stored focus take over. With
     * animation, the overlay menu is locked.
     */
    private void switchScreen(Screen screen, boolean animation, Cancellable cancellable) {
        if (animation) {
            this.overlayMenu.setLocked(true);
        }
        // The focused item is stored on the panel being left so that a later switch back can
        // restore it.
        if (this.currentScreen != null) {
            this.getPanel(this.currentScreen).setCancellable(null);
            if (this.focusedItem != null) {
                this.getPanel(this.currentScreen).setFocusItem(this.focusedItem);
            }
        }
        // previousScreen is updated even for INPUT, so the quick-text keys can tell where the user
        // came from.
        this.previousScreen = this.currentScreen;
        this.currentScreen = screen;
        // INPUT has no panel content. The compose box is shown through Display and the method
        // returns, leaving activePanel and the header unchanged while currentScreen is INPUT.
        if (screen == Screen.INPUT) {
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.inputScreen);
            return;
        }
        final ScreenPanel panel = this.getPanel(screen);
        panel.setCancellable(cancellable);
        this.headerPanel.setVisible(panel.isHeaderVisible());
        this.headerPanel.setText(panel.getHeaderText());
        this.activePanel = panel.getContent();
        // The scroll position is reset on every switch, so returning to a screen starts at its
        // top.
        this.activePanel.scrollPos = 0;
        this.activePanel.setX(0);
        // The content starts at the header's height, so a hidden header with zero height would let
        // the content start at the top.
        this.activePanel.setY(this.headerPanel.getHeight());
        this.activePanel.setWidth(SplashCanvas.getScreenWidth());
        this.activePanel.setHeight(SplashCanvas.getScreenHeight() - this.headerPanel.getHeight() - this.softKeyBar.getBarHeight());
        this.activePanel.layout();
        // Focus goes to the item the panel stored when it was last left. setFocus ignores it if
        // the content no longer contains it.
        this.setFocus(panel.getFocusItem());
    }

    
    /**
     * Opens the settings screen at a given page of a TabPanel item. Callers pass the name of a
     * TabPanel in the settings tree, because the last step reads that tab's active page.
     */
    public final void showSettingsPanel(final String itemName, final String tabName) {
        final TabPanel tab;
        if ((tab = (TabPanel)((ContactTree)this.getPanel(Screen.SETTINGS).getContent()).getItem(itemName)) != null) {
            tab.selectTabByName(tabName);
            ((ContactTree)this.getPanel(Screen.SETTINGS).getContent()).open(tab);
        }
        this.switchScreen(Screen.SETTINGS, true, null);
        this.setFocus(tab.getActiveTab());
    }

    
    /**
     * Selects a page of a TabPanel in the contacts tree. With show true it also opens the tab and
     * switches to CONTACTS. With show false the screen stays, and the focus call takes effect only
     * if the current content contains that page.
     */
    public final void showPanel(final String itemName, final String tabName, final boolean show) {
        final TabPanel tab;
        if ((tab = (TabPanel)((ContactTree)this.getPanel(Screen.CONTACTS).getContent()).getItem(itemName)) != null) {
            tab.selectTabByName(tabName);
            if (show) {
                ((ContactTree)this.getPanel(Screen.CONTACTS).getContent()).open(tab);
            }
        }
        if (show) {
            this.switchScreen(Screen.CONTACTS, true, null);
        }
        this.setFocus(tab.getActiveTab());
    }

    
    /**
     * Creates a session and inserts its conversation into chatForm. buildContactsTree must have
     * set chatForm first.
     */
    public final Conversation addChatSession(final String chatSessionId, final Contact contact, final String title) {
        final ChatSession session = new ChatSession(chatSessionId, contact, title);
        this.chatSessions.addElement(session);
        int selectedIndex;
        // With a chat open, the new one goes to the current index, so a chat open at index 4 puts
        // the new one at 4. Otherwise it goes to index 2.
        if (this.chatForm.getCurrentNode() instanceof ChatItem) {
            selectedIndex = this.chatForm.getCurrentIndex();
        }
        else {
            selectedIndex = 2;
        }
        this.chatForm.insert(session.getConversation(), selectedIndex);
        this.chatForm.layout();
        return session.getConversation();
    }

    
    /**
     * Fills the CONTACTS panel. It adds a lifestream tab when that feature is enabled, creates the
     * contacts tree with the saved sort and filter options, and puts it into the contacts tab as
     * the panel's focus item.
     */
    public final void buildContactsTree() 
    {
        this.chatForm = (ContactTree)this.getPanel(Screen.CONTACTS).getContent();
        final TabPanel contactsTab = (TabPanel)this.chatForm.getItem("contactstree");
        final TabPanel lifestreamTab = (TabPanel)this.chatForm.getItem("lifestream");
        this.chatForm.invalidate();
        
        if (this.app.getSettings().isLifestreamEnabled()) 
        {
            // lifestreamNode keeps the new page so that getLifestream can return it.
            lifestreamTab.replaceTab(this.lifestreamNode = new LifestreamNode("lifestream_main", lifestreamTab, this.app.getCommandHandler()));
            lifestreamTab.markDirty(true);
            // Index -1 is passed for the lifestream tab, and the contacts tab is added afterward
            // with add.
            this.chatForm.insert(lifestreamTab, -1);
        }
        
        this.contactsTree = new ContactsTree("contactstree_main", this.app.getCommandHandler());
        
        if (this.app.getSettings() != null) {
            // Sort key, grouping and the hide-offline flag come from settings. The fourth argument
            // is false here.
            this.contactsTree.applySorting(this.app.getSettings().getSortBy(), this.app.getSettings().getShowBy(), this.app.getSettings().isHideOffline(), false);
        }
        
        contactsTab.replaceTab(this.contactsTree);
        this.contactsTree.setFocusable(true);
        // The contacts tab is added after its tree is in place, so the layout below measures the
        // filled tab.
        this.chatForm.add(contactsTab);
        this.getPanel(Screen.CONTACTS).setFocusItem(this.contactsTree);
        // Focus is written directly here, without setFocus, so this step does not refresh
        // selection state or soft keys. It happens only when the contacts main page is showing.
        if (this.isInChatForm("contactstree_main")) {
            this.focusedItem = this.contactsTree;
        }
        this.chatForm.layout();
    }

    
    /**
     * Returns the first session with the same Contact object whose id, or display name when the id
     * is null, equals chatId ignoring case. Returns null when none matches. chatId must not be null.
     */
    public final Conversation findChatSession(final Contact contact, final String chatId) {
        Conversation found = null;
        // The scan stops at the first match in creation order, so with duplicate keys the oldest
        // session wins.
        for (final Enumeration elements = this.chatSessions.elements(); elements.hasMoreElements();) {
            final ChatSession session = (ChatSession)elements.nextElement();
            if (contact != session.getContact()) {
                continue;
            }
            String sessionKey;
            if (session.getId() != null) {
                sessionKey = session.getId();
            }
            else {
                sessionKey = session.getPeerId();
            }
            if (!sessionKey.toLowerCase().equals(chatId.toLowerCase())) {
                continue;
            }
            found = session.getConversation();
            break;
        }
        return found;
    }
    
    
    /**
     * Invalidates the chat form each time the screen is shown, once it has been built.
     */
    protected final void showNotify() {
        if (this.chatForm != null) {
            this.chatForm.invalidate();
        }
    }

    
    /**
     * Passes a key through the soft-key bar, the overlay menu, the current panel, the header
     * logic, the open chat and the focused item, all under the session lock. Each handler that
     * returns false ends the chain, and every path returns false.
     */
    public final boolean handleKey(int keyCode, int eventType) 
    {
        synchronized (this.syncLock) 
        {
            // The soft-key bar sees every key first. false from onKey ends handling.
            if (!this.softKeyBar.onKey(keyCode)) 
            {
                return false;
            }
            
            // An open overlay menu comes next and can consume the key in the same way.
            if (!this.overlayMenu.handleKey(keyCode, eventType)) 
            {
                return false;
            }
            
            if (this.currentScreen != null) 
            {
                final ScreenPanel panel = this.getPanel(this.currentScreen);
                // With a key-blocked panel, event 8 goes to the center soft key. The key goes on
                // only if that activation returns true.
                if (eventType == 8 && panel.isKeyBlocked() && !this.softKeyBar.activateCenter()) {
                    return false;
                }
                
                if (!panel.handleKey(keyCode, eventType)) 
                {
                    return false;
                }
            }
            
            // pressing '#' three times on the about panel toggles the connection details
            if (this.isInSettingsForm("aboutpanel") && keyCode == 35) 
            {
                // The count survives other keys and is not reset by them. Every third '#' toggles
                // the details, and the next third press restores the saved text.
                if (++this.aboutTapCount == 3) 
                {
                    this.aboutTapCount = 0;
                    final ScrollBarItem aboutText = (ScrollBarItem)this.getSettingsPanel("aboutpanel").getItem("text");
                    String text;
                    if (this.aboutBaseText != null) 
                    {
                        text = this.aboutBaseText;
                        this.aboutBaseText = null;
                    }
                    else 
                    {
                        this.aboutBaseText = aboutText.getText();
                        // Mode 2 is labeled SOCKET and any other mode HTTP, followed by the server
                        // host and port.
                        text = this.aboutBaseText + "\n\nConnection: " + ((this.app.getConnection().getMode() == 2) ? "SOCKET" : "HTTP") + "\nServer: " + this.app.getConnection().getServerHost() + ":" + this.app.getConnection().getServerPort();
                    }
                    aboutText.setText(text);
                    this.getSettingsPanel("aboutpanel").layout();
                }
            }
            
            // With the contacts tree focused, event types 1 and 6 switch the header's expanded
            // state; the header sits between the list's last and first rows. Type 1 collapses an
            // expanded header and selects the last row, or expands the header at the first row.
            // Type 6 collapses it and selects the first row, or expands it at the last row. Other
            // events go to the header while it is expanded.
            if (this.focusedItem == this.contactsTree) 
            {
                if (eventType == 1) 
                {
                    if (this.headerPanel.isExpanded()) 
                    {
                        this.headerPanel.setExpanded(false);
                        this.contactsTree.setSelected(true);
                        this.contactsTree.selectLast();
                        this.refreshSoftKeys();
                        return false;
                    }
                    if (this.contactsTree.isAtTop()) 
                    {
                        this.headerPanel.setExpanded(true);
                        this.contactsTree.setSelected(false);
                        this.refreshSoftKeys();
                        return false;
                    }
                }
                else if (eventType == 6) 
                {
                    if (this.headerPanel.isExpanded()) 
                    {
                        this.headerPanel.setExpanded(false);
                        this.contactsTree.setSelected(true);
                        this.contactsTree.selectFirst();
                        this.refreshSoftKeys();
                        return false;
                    }
                    if (this.contactsTree.isAtBottom()) 
                    {
                        this.headerPanel.setExpanded(true);
                        this.contactsTree.selectFirst();
                        this.contactsTree.setSelected(false);
                        this.refreshSoftKeys();
                        return false;
                    }
                }
                else if (this.headerPanel.isExpanded()) 
                {
                    this.headerPanel.handleKey(eventType);
                    return false;
                }
            }
            
            // An open chat item on the contacts screen gets the key before the focused item.
            if (this.currentScreen == Screen.CONTACTS && this.chatForm.getCurrentNode() instanceof ChatItem) 
            {
                if (!((ChatItem)this.chatForm.getCurrentNode()).handleKey(keyCode, eventType)) 
                {
                    return false;
                }
            }
            
            // A focused item that returns true lets this screen move focus for types 1 and 6 and
            // then pass the key on.
            if (this.focusedItem != null && this.focusedItem.handleKey(keyCode, eventType)) 
            {
                if ((eventType == 1 || eventType == 6) && this.focusedItem != null) 
                {
                    UiComponent next;
                    // Walks backward for type 1 and forward for type 6 until an item is focusable
                    // and visible, or until the walk comes back to the focused item. In that case
                    // setFocus leaves focus as it is, because the item already has it.
                    for (next = this.focusedItem; (next = ((eventType == 1) ? next.previousItem(true) : next.nextItem(true))) != this.focusedItem && (!next.isFocusable() || !next.isVisible());) {}
                    if (next != null) 
                    {
                        if (eventType == 1) 
                        {
                            this.navigatedUp = true;
                        }
                        // For type 1 the flag is set before setFocus, so moving up never expands
                        // the item being left.
                        this.setFocus(next);
                    }
                }
                
                // Outside a ContactTree content, event 8 activates the center soft key.
                if (this.currentScreen == null || !(this.getPanel(this.currentScreen).getContent() instanceof ContactTree)) 
                {
                    if (eventType == 8) {
                        this.softKeyBar.activateCenter();
                        return false;
                    }
                }
                else {
                    // Inside a ContactTree content, the content also gets the key after the focus
                    // move.
                    this.getPanel(this.currentScreen).getContent().handleKey(keyCode, eventType);
                }
            }
            return false;
        }
    }

    
    /**
     * Moves focus only when the item differs from the current one, is visible and lies inside the
     * current screen's content. Soft keys are refreshed in every case.
     */
    public final void setFocus(UiComponent item) {
        UiComponent content;
        if (this.currentScreen != null) {
            content = this.getPanel(this.currentScreen).getContent();
        }
        else {
            content = null;
        }
        // With no current screen, content is null and focus never changes.
        if (item != null && item != this.focusedItem && item.isVisible() && content != null && content.containsItem(item)) {
            if (this.focusedItem != null) {
                this.focusedItem.setSelected(false);
                this.focusedItem.invalidate();
            }
            this.previousFocus = this.focusedItem;
            this.focusedItem = item;
            this.focusedItem.setSelected(true);
            this.focusedItem.invalidate();
            // Moving down from an open expandable item expands it. navigatedUp is cleared only
            // when focus actually changes.
            if (!this.navigatedUp && this.previousFocus instanceof ExpandableItem && ((ExpandableItem)this.previousFocus).isOpen()) {
                ExpansionUtil.expand((ExpandableItem)this.previousFocus);
            }
            this.navigatedUp = false;
        }
        this.refreshSoftKeys();
    }

    
    /**
     * Walks forward from the content root to the first focusable, visible item and focuses it. The
     * walk stops if it returns to the root.
     */
    public final void focusNext() {
        if (this.currentScreen != null) {
            UiComponent next;
            // The walk starts at the root itself, so the first candidate is the root's next item.
            UiComponent content = next = this.getPanel(this.currentScreen).getContent();
            while (true) {
                next = next.nextItem(true);
                if (next == content || (next.isFocusable() && next.isVisible())) {
                    break;
                }
            }
            if (next != null) {
                this.setFocus(next);
            }
        }
    }

    
    /**
     * Appends a live message to a conversation. It picks the status from the sender, creates a
     * text or image message, moves the selection unless the user has scrolled back, trims to 30
     * messages and mirrors text to the compose ticker. Content that is neither an Image nor a
     * String is dropped before anything is added.
     */
    public final void appendMessage(final Conversation conversation, final Object content, final Object sender) {
        final ChatSession session = (ChatSession)conversation.getModel();
        int status = 0;
        Object lastSender = null;
        // 1 lets the selection follow the new message. It is cleared below when direct input is
        // off and the user is looking at an earlier message of this open chat.
        int moveSelection = 1;
        // keep the user's position when an earlier message of the open chat is selected
        if (!MessengerApp.getInstance().getSettings().isDirectTextInput() && this.currentScreen == Screen.CONTACTS && this.chatForm.getCurrentNode() == conversation && conversation.getSelected() != null && conversation.getSelected() != session.getMessages().lastElement()) 
        {
            moveSelection = 0;
        }
        // The conversation may show a list other than the session's messages, such as its
        // participants. In that case the last sender is read from the message list directly.
        if (conversation.getItems() == session.getMessages())
        {
            Object lastElement = null;
            if (!conversation.getItems().isEmpty() && (lastElement = conversation.getItems().lastElement()) instanceof Message) 
            {
                lastSender = ((Message)lastElement).getSender();
            }
        }
        else
        {
            Object lastElement = null;
            if (!session.getMessages().isEmpty() && (lastElement = session.getMessages().lastElement()) instanceof Message) 
            {
                lastSender = ((Message)lastElement).getSender();
            }
        }
        // The sender is compared by identity with the previous sender. A String or ChatEntry gets
        // 5 when it differs and keeps 0 otherwise. A Contact gets 4 when it differs and 3
        // otherwise, and any other sender gets 7. Two messages in a row from one Contact get 4,
        // then 3.
        if (sender instanceof String || sender instanceof ChatEntry) 
        {
            if (lastSender != sender) 
            {
                status = 5;
            }
        }
        else if (sender instanceof Contact) 
        {
            if (lastSender != sender) 
            {
                status = 4;
            }
            else 
            {
                status = 3;
            }
        }
        else 
        {
            status = 7;
        }
        
        Message message;
        if (content instanceof Image) 
        {
            // Live messages use -1 as the timestamp, and the image's network comes from the
            // session's contact.
            message = new ImageMessage(this.app.getCommandHandler(), session.getContact().getNetwork(), status, sender, -1L, (Image)content);
        }
        else 
        {
            if (!(content instanceof String)) 
            {
                return;
            }
            if (ImageMessage.isUrl((String)content)) 
            {
                final int urlStart = ((String)content).indexOf("http://");
                final String url = ((String)content).substring(urlStart);
                message = new ImageMessage(this.app.getCommandHandler(), session.getContact().getNetwork(), status, sender, -1L, url);
            }
            else 
            {
                message = new Message((String)content, this.app.getCommandHandler(), session.getContact().getNetwork(), status, sender, -1L);
            }
        }
        // When the conversation shows the message list, the message is added through the
        // conversation. Otherwise it goes into the list directly and only its parent is set, so it
        // appears when that list is shown.
        if (conversation.getItems() == session.getMessages()) 
        {
            conversation.add(message);
        }
        else 
        {
            session.getMessages().addElement(message);
            message.setParent(conversation);
        }
        
        // Only when moveSelection is still 1 does the selection move to the new message. Panel focus follows
        // only if this conversation is the selected chat, and setFocus runs only while the
        // contacts screen is current.
        if (moveSelection != 0) 
        {
            if (message.isFocusable()) 
            {
                // The conversation's selection moves first. The panel's stored focus follows only
                // for the selected chat.
                conversation.setSelected(message);
                if (conversation == this.chatForm.getCurrentNode()) 
                {
                    this.getPanel(Screen.CONTACTS).setFocusItem(message);
                    if (this.currentScreen == Screen.CONTACTS && conversation.getItems() == session.getMessages()) 
                    {
                        this.setFocus(message);
                    }
                }
            }
            else 
            {
                // A message that cannot take focus leaves the selection where it is, and only the
                // selected item is repainted.
                conversation.getSelected().invalidate();
            }
        }
        
        // a chat keeps at most 30 messages
        if (session.getMessages().size() > 30) 
        {
            // One message is removed per append, so 31 messages drop to 30. On the new head,
            // status 0 becomes 5 and 3 becomes 4. If the removed message was selected, the
            // selection and the panel's stored focus move to the new head.
            boolean firstSelected = conversation.getSelected() == (UiComponent)session.getMessages().firstElement();
            session.getMessages().removeElementAt(0);
            final Message first;
            if ((first = (Message)session.getMessages().elementAt(0)).getStatus() == 0) 
            {
                first.setStatus(5);
            }
            if (first.getStatus() == 3) 
            {
                first.setStatus(4);
            }
            if (firstSelected) 
            {
                conversation.setSelected((UiComponent)session.getMessages().firstElement());
                if (conversation == this.chatForm.getCurrentNode()) 
                {
                    this.getPanel(Screen.CONTACTS).setFocusItem(conversation.getSelected());
                    if (this.currentScreen == Screen.CONTACTS && conversation.getItems() == session.getMessages()) 
                    {
                        this.setFocus((UiComponent)session.getMessages().firstElement());
                    }
                }
            }
        }
        
        // Layout runs after all list changes, so the new message and any removal are placed
        // together.
        conversation.layout();
        // While the compose box, emoticon picker or quick-text list is open, incoming text for the
        // chat being written to is shown as a ticker. A conversation id is matched against the
        // session id, or against the peer id when there is no id. Without one, the compose box's
        // contact address is compared with the peer id. Non-text content never reaches the
        // ticker.
        if (this.currentScreen == Screen.INPUT || this.isInChatForm("emoselect") || this.isInChatForm("quicktexts")) 
        {
            boolean composingHere = false;
            if (this.inputScreen.getConversationId() != null) 
            {
                composingHere |= (session.getId() == null && session.getPeerId().equals(this.inputScreen.getConversationId()));
                composingHere |= (session.getId() != null && session.getId().equals(this.inputScreen.getConversationId()));
            }
            else 
            {
                // Without a conversation id, the compose box must have a contact, because its
                // address is read here.
                composingHere |= session.getPeerId().equals(this.inputScreen.getContact().getAddress());
            }
            if (composingHere && content instanceof String) 
            {
                this.inputScreen.setTickerText((String)content);
            }
        }
    }

    
    /**
     * Appends a stored offline message with its own timestamp. It adds a notice before a run of
     * such messages, sets statuses so that the newest message of the run has 2, and moves the
     * selection unless the user has scrolled back. Unlike appendMessage, it ignores direct text
     * input and does not trim to 30.
     */
    public final void appendHistoryMessage(final Conversation conversation, final Object content, final Object sender, final long timestamp) {
        final ChatSession session = (ChatSession)conversation.getModel();
        Message last = null;
        boolean moveSelection = true;
        if (this.currentScreen == Screen.CONTACTS && this.chatForm.getCurrentNode() == conversation && conversation.getSelected() != null && conversation.getSelected() != session.getMessages().lastElement()) 
        {
            moveSelection = false;
        }
        if (conversation.getItems() == session.getMessages())
        {
            Object lastElement;
            if (!conversation.getItems().isEmpty() && (lastElement = conversation.getItems().lastElement()) instanceof Message) 
            {
                ((Message)lastElement).getSender();
                last = (Message)lastElement;
            }
        }
        else
        {
            Object lastElement;
            if (!session.getMessages().isEmpty() && (lastElement = session.getMessages().lastElement()) instanceof Message) 
            {
                ((Message)lastElement).getSender();
                last = (Message)lastElement;
            }
        }

        // Starts at 0 and is set below from the sender and the previous message.
        int status = 0;
        
        // mark the start of offline messages unless one was already added
        if (last == null || last.getStatus() != 1 && last.getStatus() != 2) 
        {
            // The notice uses status 6, Network.unknown, no sender and the received-offline text.
            // It is skipped when the last message already has status 1 or 2, that is, during a run
            // of history messages.
            final Message notice = new Message(this.resources.getString("%TXT_REC_OFFL%"), this.app.getCommandHandler(), Network.unknown, 6, null, -1L);
            if (conversation.getItems() == session.getMessages()) 
            {
                conversation.add(notice);
            }
            
            else 
            {
                session.getMessages().addElement(notice);
                notice.setParent(conversation);
            }
        }
        
        // With no previous message, the new one gets 2. A previous 2 is set to 1 and the new one
        // gets 2. Any other previous status gives the new one 1, including just after a notice for
        // an earlier live message. Senders other than a String or ChatEntry get 7, Contacts
        // included.
        if (sender instanceof String || sender instanceof ChatEntry) 
        {
            if (last == null || last.getStatus() == 2) 
            {
                if (last != null) 
                {
                    last.setStatus(1);
                }
                status = 2;
            }
            else 
            {
                status = 1;
            }
        }
        else 
        {
            status = 7;
        }

        Message message;
        
        if (content instanceof Image) 
        {
        	message = new ImageMessage(this.app.getCommandHandler(), session.getContact().getNetwork(), status, sender, timestamp, (Image)content);
        }
        else 
        {
            if (!(content instanceof String)) 
            {
                return;
            }
            if (ImageMessage.isUrl((String)content)) 
            {
                final int urlStart = ((String)content).indexOf("http://");
                final String url = ((String)content).substring(urlStart);
                message = new ImageMessage(this.app.getCommandHandler(), session.getContact().getNetwork(), status, sender, timestamp, url);
            }
            else 
            {
                message = new Message((String)content, this.app.getCommandHandler(), session.getContact().getNetwork(), status, sender, timestamp);
            }
        }
        
        if (conversation.getItems() == session.getMessages()) 
        {
        	conversation.add(message);
        }
        else 
        {
        	session.getMessages().addElement(message);
        	message.setParent(conversation);
        }
        
        // Same selection handling as appendMessage, but without its check for non-focusable
        // messages.
        if (moveSelection) 
        {
        	conversation.setSelected(message);
            if (conversation == this.chatForm.getCurrentNode()) 
            {
                this.getPanel(Screen.CONTACTS).setFocusItem(message);
                if (this.currentScreen == Screen.CONTACTS && conversation.getItems() == session.getMessages()) 
                {
                    this.setFocus(message);
                }
            }
        }
        
        conversation.layout();
        if (this.currentScreen == Screen.INPUT || this.isInChatForm("emoselect") || this.isInChatForm("quicktexts")) 
        {
            boolean composingHere = false;
            if (this.inputScreen.getConversationId() != null) 
            {
                composingHere |= (session.getId() == null && session.getPeerId().equals(this.inputScreen.getConversationId()));
                composingHere |= (session.getId() != null && session.getId().equals(this.inputScreen.getConversationId()));
            }
            else 
            {
                composingHere |= session.getPeerId().equals(this.inputScreen.getContact().getAddress());
            }
            if (composingHere && content instanceof String) 
            {
                this.inputScreen.setTickerText((String)content);
            }
        }
    }

    
    /**
     * Paints either the sign-out countdown or the normal screen. In countdown mode the app exits
     * once the connection is gone or done and the fallback time has passed, or once the force time
     * has passed. After signOut at 1000 with mode 1, a connection done at 2500 exits on the first
     * paint after 4000, and one never done exits after 16000.
     */
    public final void paint(final Graphics graphics) 
    {
        if (this.exitFallbackAt != -1) 
        {
            this.signOutScreen.paint(graphics);
            final Login connection;
            if ((((connection = this.app.getConnection()) == null || connection.isDone()) && SplashCanvas.getElapsedTime() > this.exitFallbackAt) || SplashCanvas.getElapsedTime() > this.exitForceAt) 
            {
                // isExitRequested keeps settings from being saved twice when paints keep coming
                // after the request.
                if (!this.app.isExitRequested()) 
                {
                	this.app.getSettings().saveSettings();
                    this.app.requestExit();
                }
            }
        }
        else 
        {
            synchronized (this.syncLock) 
            {
            	// A queued text is appended here, inside the lock and before drawing, with the
            	// session's contact as sender.
            	if (pendingText != null) {
                    // The queue is cleared after the append, so each queued text is appended once.
                    appendMessage(pendingItem, pendingText, ((ChatSession)pendingItem.getModel()).getContact());
                    pendingItem = null;
                    pendingText = null;
                }
                
                graphics.setColor(this.resources.getColor(Preferences.COLOR_BACKGROUND));
                graphics.fillRect(0, 0, SplashCanvas.getScreenWidth(), SplashCanvas.getScreenHeight());
                
                if (this.backgroundImage != null) 
                {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. The image starts one pixel above
                    // the header's bottom edge.
                    graphics.drawImage(this.backgroundImage, 0, this.headerPanel.getHeight() - 1, 20);
                }
                
                // The soft-key bar is drawn before any clip is set, so it is not clipped to the
                // content area.
                this.softKeyBar.paint(graphics);
                
                if (this.headerPanel.isVisible() && this.headerPanel.applyClip(graphics)) 
                {
                    // When the header's applyClip returns true, the clip is narrowed to the
                    // content area between the header and the soft-key bar.
                    graphics.setClip(0, this.headerPanel.getHeight(), SplashCanvas.getScreenWidth(), SplashCanvas.getScreenHeight() - this.headerPanel.getHeight() - this.softKeyBar.getBarHeight());
                }
                
                if (this.activePanel != null) 
                {
                    // The content paints from its own top-left corner, below the header.
                    graphics.translate(this.activePanel.posX, this.activePanel.posY);
                    this.activePanel.paint(graphics);
                    // Undoing the translation keeps the overlay menu in screen coordinates.
                    graphics.translate(-this.activePanel.posX, -this.activePanel.posY);
                }
                
                // The overlay menu paints last, on top of everything else.
                this.overlayMenu.paint(graphics);
            }
        }
    }

    
    /**
     * Saves recent chats, clears focus and labels, prepares the sign-out screen, logs out and
     * stops the connection, then sets the deadlines that switch paint into countdown mode. The
     * deadlines are written last, after signOutScreen exists, because paint uses that screen as
     * soon as exitFallbackAt is set.
     */
    public final void signOut() 
    {
        final UserAccount account = this.app.getCurrentAccount();
        // Unread chats are refreshed before saving, so the saved list reflects the current state
        // for this account.
        RecentChats.getInstance().refreshUnreadChats();
        RecentChats.getInstance().saveRecentChats(account);
        this.focusedItem = null;
        this.softKeyBar.clearAllLabels();
        this.signOutScreen = new SignOutScreen();
        this.signOutScreen.setMessage(this.resources.getString("%TXT_SIGNINGOUT%"));
        // Resources are flushed after the sign-out message has been read from them.
        this.resources.flush();
        final Login connection;
        if ((connection = this.app.getConnection()) != null) 
        {
            if (account != null && account.getPassword() != null) 
            {
                // The feature log is sent only for an account that has a stored password.
                connection.featureLog(account, Tracker.getInstance().toString());
            }
            // Sessions are flushed before the master logout and the stop call.
            this.app.flushSessions();
            connection.logoutMaster();
            connection.stop(false);
        }
        // wait for the logout to finish, but not longer than the forced deadline
        this.exitFallbackAt = SplashCanvas.getElapsedTime() + 3000;
        // The fallback deadline is 3000 after now. The force deadline is 15000 for connection mode
        // 1 and 10000 otherwise, including when there is no connection.
        if (connection != null && connection.getMode() == 1) 
        {
            this.exitForceAt = SplashCanvas.getElapsedTime() + 15000;
        }
        else {
            this.exitForceAt = SplashCanvas.getElapsedTime() + 10000;
        }
    }

    
    /**
     * Drops the current screen, so the next switchScreen records null as the previous screen.
     */
    public final void clearCurrentScreen(final Screen screen) {
        this.currentScreen = null;
    }

    
    public final Screen getCurrentScreen() {
        return this.currentScreen;
    }

    
    public final ContactsTree getContactsTree() {
        return this.contactsTree;
    }

    
    public final ContactTree getContactTree() {
        return this.chatForm;
    }

    
    public final ComposeBox getComposer() {
        return this.inputScreen;
    }

    
    /**
     * Queues a text for paint to append to the conversation. A second call before the next paint
     * replaces the first. The conversation's model must be a ChatSession, because paint casts it.
     */
    public final void setPendingText(final String pendingText, final Conversation pendingItem) {
        this.pendingText = pendingText;
        this.pendingItem = pendingItem;
    }
    
    
    public final Vector getSessions() {
        return this.chatSessions;
    }

    
    public final UiComponent getFocusedItem() {
        return this.focusedItem;
    }

    
    /**
     * Clears the focus field directly, without deselecting the item or refreshing soft keys as
     * setFocus does.
     */
    public final void clearFocus(final UiComponent item) {
        this.focusedItem = null;
    }

    
    public final Screen getPreviousScreen() {
        return this.previousScreen;
    }
    
    
    public final OverlayMenu getOverlayMenu() {
        return this.overlayMenu;
    }
    
    
    /**
     * Sends key 0 with event 8 to the open overlay menu, or else to the focused item, which must
     * then be non-null.
     */
    public final void openMenu()
    {
        if (this.overlayMenu.isOpen()) 
        {
            this.overlayMenu.handleKey(0, 8);
            return;
        }
        this.focusedItem.handleKey(0, 8);
    }

    
    /**
     * Stores the flag and refreshes the soft keys, so connect and cancel appear or go away.
     */
    public final void setDisconnected(final boolean disconnected) {
        if (disconnected) 
        {
            // On disconnect, the header shows the disconnected text behind a fixed
            // backtick-delimited prefix. Reconnecting clears the header text.
            this.headerPanel.setText("`ccc0000`" + this.resources.getString("%TXT_DISCONNECTED%"));
            this.disconnected = disconnected;
        }
        else 
        {
            this.disconnected = disconnected;
            this.headerPanel.setText("");
        }
        
        this.refreshSoftKeys();
    }

    
    public final boolean isDisconnected() {
        return this.disconnected;
    }
    
    
    public final AccountManager getAccountManager() {
        return this.accountManager;
    }

    public final LifestreamNode getLifestream() {
        return this.lifestreamNode;
    }
    
    
    public final ChatListener getHeader() {
        return this.headerPanel;
    }

    
    /**
     * Resets the two password fields and the email field to state 0, and sets the newsletter check
     * to state 0.
     */
    public final void resetEditAccountForm(final int unused) {
        final FormItem form = this.getSettingsPanel("edit_ralnerex");
        ((AppContext)form.getItem("password")).setState(0);
        ((AppContext)form.getItem("password2")).setState(0);
        ((AppContext)form.getItem("email")).setState(0);
        ((CheckItem)form.getItem("newsletter")).setState(0);
    }

    
    /**
     * Searches the settings tree's top-level items. An item whose toString equals the name is
     * returned; otherwise the first TabPanel holding a tab of that name returns the tab. Items are
     * checked in order, so an earlier TabPanel's tab beats a later top-level item with the same
     * name. Returns null when nothing matches.
     */
    public final FormItem getSettingsPanel(final String name) {
        final Vector items = ((ContactTree)this.getPanel(Screen.SETTINGS).getContent()).getItems();
        for (int i = 0; i < items.size(); i++) {
            final Conversation item = (Conversation)items.elementAt(i);
            // Items are matched by toString, not by a separate name field.
            if (name.equals(item.toString())) {
                return item;
            }
            final FormItem found;
            if (item instanceof TabPanel && (found = ((TabPanel)item).findTabByName(name)) != null) {
                return found;
            }
        }
        return null;
    }

    
    /**
     * Removes each top-level settings item named name, and each TabPanel holding a tab of that
     * name.
     */
    private void removeItem(final String name) {
        final Vector items = ((ContactTree)this.getPanel(Screen.SETTINGS).getContent()).getItems();
        for (int i = 0; i < items.size(); i++) {
            final Conversation item = (Conversation)items.elementAt(i);
            if (name.equals(item.toString())) {
                items.removeElementAt(i);
            }
            else if (item instanceof TabPanel && ((TabPanel)item).findTabByName(name) != null) {
                items.removeElementAt(i);
            }
        }
    }

    
    /**
     * Same search as getSettingsPanel, run over the contacts tree's top-level items.
     */
    public final FormItem getPanel(final String name) {
        final Vector items = ((ContactTree)this.getPanel(Screen.CONTACTS).getContent()).getItems();
        for (int i = 0; i < items.size(); i++) {
            final Conversation item = (Conversation)items.elementAt(i);
            if (name.equals(item.toString())) {
                return item;
            }
            final FormItem found;
            if (item instanceof TabPanel && (found = ((TabPanel)item).findTabByName(name)) != null) {
                return found;
            }
        }
        return null;
    }

    
    /**
     * True only on the SETTINGS screen, when the open node is a TabPanel whose selected page has
     * the given name.
     */
    public final boolean isInSettingsForm(final String name) {
        if (this.currentScreen != Screen.SETTINGS) {
            return false;
        }
        final ContactTree tree;
        if ((tree = (ContactTree)this.getPanel(Screen.SETTINGS).getContent()).getCurrentNode() instanceof TabPanel) {
            // The name is the receiver of equals, so a null selected name gives false.
            return name.equals(((TabPanel)tree.getCurrentNode()).getSelectedName());
        }
        return false;
    }

    
    public final boolean isInChatForm(final String name) {
        if (this.currentScreen != Screen.CONTACTS) {
            return false;
        }
        final ContactTree tree;
        if ((tree = (ContactTree)this.getPanel(Screen.CONTACTS).getContent()).getCurrentNode() instanceof TabPanel) {
            return name.equals(((TabPanel)tree.getCurrentNode()).getSelectedName());
        }
        return false;
    }

    
    /**
     * Like isInChatForm, with the extra rule that the open node is named "lifestream". The name
     * check runs before the TabPanel test, so chatForm must be set.
     */
    public final boolean isInLifestreamForm(final String name) {
        final ContactTree tree;
        if ((this.currentScreen == Screen.CONTACTS && "lifestream".equals(this.chatForm.getCurrentNode().getName())) && (tree = (ContactTree)this.getPanel(Screen.CONTACTS).getContent()).getCurrentNode() instanceof TabPanel) {
            return name.equals(((TabPanel)tree.getCurrentNode()).getSelectedName());
        }
        return false;
    }

    
    /**
     * Copies stored settings into the general and account settings forms. Each general control is
     * filled only if it exists in the form, so hidden or removed items are skipped. A current
     * account is needed, because its away message and display name are read.
     */
    public final void loadSettingsForm() {
        final SettingsStore settings = this.app.getSettings();
        final FormItem general = this.getSettingsPanel("settings_general_main");
        final ChoiceField customColor;
        if ((customColor = (ChoiceField)general.getItem("customColor")) != null) {
            customColor.setSelectedIndex(settings.getColorScheme());
        }
        final ChoiceField sortBy;
        if ((sortBy = (ChoiceField)general.getItem("sortby")) != null) {
            sortBy.setSelectedIndex(settings.getSortBy());
        }
        final ChoiceField showBy;
        if ((showBy = (ChoiceField)general.getItem("showby")) != null) {
            showBy.setSelectedIndex(settings.getShowBy());
        }
        final CheckItem hideOffline;
        if ((hideOffline = (CheckItem)general.getItem("hideoffline")) != null) {
            hideOffline.setChecked(settings.isHideOffline());
        }
        final CheckItem directTextInput;
        if ((directTextInput = (CheckItem)general.getItem("directTextInput")) != null) {
            directTextInput.setChecked(settings.isDirectTextInput());
        }
        final SoundItem sound;
        if ((sound = (SoundItem)general.getItem("sound")) != null) {
            sound.setVolume(settings.getVolume());
        }
        final CheckItem vibra;
        if ((vibra = (CheckItem)general.getItem("vibra")) != null) {
            vibra.setChecked(settings.isVibration());
        }
        final CheckItem showDp;
        if ((showDp = (CheckItem)general.getItem("showdp")) != null) {
            showDp.setChecked(settings.isShowPictures());
        }
        final CheckItem showDyk;
        if ((showDyk = (CheckItem)general.getItem("showdyk")) != null) {
            showDyk.setChecked(settings.isShowTips());
        }
        final CheckItem showRecentChats;
        if ((showRecentChats = (CheckItem)general.getItem("showrecentchats")) != null) {
            showRecentChats.setChecked(settings.isShowRecentChats());
        }
        final CheckItem blockSpim;
        if ((blockSpim = (CheckItem)general.getItem("blockSpimMsgs")) != null) {
            blockSpim.setChecked(settings.isIgnoreUnknown());
        }
        final FormItem account = this.getSettingsPanel("settings_ea_main");
        final AppContext custom = (AppContext)account.getItem("custom");
        // The away message is requested with true.
        custom.setText(this.app.getCurrentAccount().getAwayMessage(true));
        final AppContext nick = (AppContext)account.getItem("nick");
        // The nickname field starts hidden and is shown below only if a session qualifies.
        nick.setVisible(false);
        nick.setText(this.app.getCurrentAccount().getDisplayName());
        // the nickname field is only shown when one of the accounts supports it
        final Enumeration accounts = this.app.getSessions().elements();
        // An empty nickname field takes the screen name of the first session whose network's
        // isMsn() is true. Later matches keep that value because the field is no longer empty.
        while (accounts.hasMoreElements()) {
            final Contact contact;
            if ((contact = (Contact)accounts.nextElement()).getNetwork().isMsn()) {
                nick.setVisible(true);
                if ("".equals(nick.getText())) {
                    nick.setText(contact.getScreenName());
                }
            }
        }
        // Lifestream states are refreshed only when that feature is enabled.
        if (this.app.getSettings().isLifestreamEnabled()) {
            LifestreamManager.getInstance().refreshStates();
        }
    }

    
    /**
     * A resize only redraws the background. Layout is left to relayout.
     */
    public final void onResize() {
        this.updateBackground();
    }

    
    /**
     * Sets soft-key labels for the page shown on the contacts screen. The pages are tested in a
     * fixed order and the first match wins; the final branch treats the open node as a chat
     * conversation. Menus are sized by counting options first and then filling them under the same
     * conditions in the same order. The binding is passed in so that lifestream pages can fall
     * back to its default labels.
     */
    static void buildSoftKeys(final MainScreen mainScreen, final CommandBinding commandBinding) 
    {
    	// Add-buddy entries are offered only while the app has a connecting session.
    	boolean isSignInAllowed = mainScreen.app.hasConnectingSession();
        mainScreen.headerPanel.setAccount(mainScreen.app.getCurrentAccount());
        
        if (mainScreen.isInChatForm("contactstree_main")) 
        {
            // An expanded header gets edit on the center key and quit on the left, and returns
            // before the settings key is set.
            if (mainScreen.headerPanel.isExpanded()) 
            {
                mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_EDIT%"), -1, null);
                mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_QUIT%"), ComposeResult.EXIT, null);
                return;
            }
            
            final ListItem selected = mainScreen.contactsTree.getSelectedItem();
            
            // Minimize is offered only when the resource value "minimize" is "1".
            boolean minimize = mainScreen.resources.getValue("minimize").equals("1");
            
            if (selected instanceof ItemNode || selected instanceof AdItem) 
            {
                // Starts from five options and subtracts one for each that is missing. With no
                // connecting session, SMS support and minimize off, three remain: invite by SMS,
                // help and quit.
                int optionCount = 5;
                if (!isSignInAllowed) 
                {
                    optionCount--;
                }
                if (!PhoneUtil.isSmsCapable()) 
                {
                    optionCount--;
                }
                if (!minimize) 
                {
                    optionCount--;
                }
                final ComposeResult[] options = new ComposeResult[optionCount];
                int slot = 0;
                if (isSignInAllowed) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_ADD_BUDDY, mainScreen.resources.getString("%TXT_ADD_BUDDY%"));
                }
                if (PhoneUtil.isSmsCapable()) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.INVITE_BY_SMS, mainScreen.resources.getString("%TXT_SMSAFRIEND%"));
                }
                if (minimize) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.MINIMIZE, mainScreen.resources.getString("%TXT_MINIMIZE%"));
                }
                options[slot++] = new ComposeResult(mainScreen, ComposeResult.HELP, mainScreen.resources.getString("%TXT_HELP%"));
                // Quit goes to index slot without an increment; when the count above matches the
                // fills, this is the final slot.
                options[slot] = new ComposeResult(mainScreen, ComposeResult.EXIT, mainScreen.resources.getString("%TXT_QUIT%"));
                mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_OPTIONS%"), -1, options);
                // An ad gets a visit label. A group gets expand or collapse only if it has members
                // left to show: its size, less the marked count while the tree hides marked
                // entries. A group of 3 with all 3 marked and hidden gets a blank center key.
                if (selected instanceof AdItem) 
                {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_VISITAD%"), ComposeResult.OPEN_BANNER, null);
                }
                else if (selected instanceof ItemNode && ((ItemNode)selected).size() - ((mainScreen.contactsTree.isMarkedHidden()) ? ((ItemNode)selected).getMarkedCount() : 0) != 0) 
                {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString(((ItemNode)selected).isOpen() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), ComposeResult.EXPAND_GROUP, null);
                }
                else 
                {
                    mainScreen.softKeyBar.setLabel(1, null, -1, null);
                }
            }
            else if (selected instanceof ChatEntry) 
            {
                final ChatEntry entry = (ChatEntry)selected;
                // Conferences, blocking and deleting share the same network check, and a
                // conference also needs the buddy to be online.
                final boolean canConference = entry.getContact().getNetwork().isNotFbOrHyvesAlt() && entry.getPresence() != Presence.OFFLINE;
                final boolean blockable = entry.getContact().getNetwork().isNotFbOrHyvesAlt();
                final boolean networkSignIn = entry.getContact().getNetwork().isSignInAllowed();
                final boolean smsCapable = PhoneUtil.isSmsCapable();
                // Texting is offered for an offline buddy on a network that does not allow
                // sign-in, on a phone that can send SMS.
                final boolean sendText = smsCapable && !networkSignIn && entry.getPresence() == Presence.OFFLINE;
                final boolean deletable = entry.getContact().getNetwork().isNotFbOrHyvesAlt();
                // Ten entries are possible: profile, text, conference, add, block, delete, SMS
                // invite, minimize, help and quit. Profile, help and quit are always included.
                int optionCount = 10;
                if (!isSignInAllowed) 
                {
                    optionCount--;
                }
                if (!sendText) 
                {
                    optionCount--;
                }
                if (!smsCapable) 
                {
                    optionCount--;
                }
                if (!minimize) 
                {
                    optionCount--;
                }
                if (!blockable) 
                {
                    optionCount--;
                }
                if (!canConference) 
                {
                    optionCount--;
                }
                if (!deletable) 
                {
                    optionCount--;
                }
                final ComposeResult[] options = new ComposeResult[optionCount];
                int slot = 0;
                // The profile entry always takes the first slot.
                options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_PROFILE, mainScreen.resources.getString("%TXT_VIEW_PROFILE%"), entry);
                if (sendText) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.SMS_OFFLINE_BUDDY, mainScreen.resources.getString("%TXT_SEND_TEXT_MESSAGE%"), entry);
                }
                if (canConference) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_INVITE, mainScreen.resources.getString("%TXT_STARTCONFERENCE%"));
                }
                if (isSignInAllowed) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_ADD_BUDDY, mainScreen.resources.getString("%TXT_ADD_BUDDY%"));
                }
                if (blockable) 
                {
                    // The label reflects the current block state, so the same command unblocks a
                    // blocked buddy.
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.TOGGLE_BLOCK, mainScreen.resources.getString(entry.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), entry);
                }
                if (deletable) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.DELETE_BUDDY, mainScreen.resources.getString("%TXT_DELETE%"), entry);
                }
                if (smsCapable) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.INVITE_BY_SMS, mainScreen.resources.getString("%TXT_SMSAFRIEND%"));
                }
                if (minimize) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.MINIMIZE, mainScreen.resources.getString("%TXT_MINIMIZE%"));
                }
                options[slot++] = new ComposeResult(mainScreen, ComposeResult.HELP, mainScreen.resources.getString("%TXT_HELP%"));
                // Quit takes the final slot; slot equals optionCount - 1 here as long as the count and the
                // fills agree.
                options[slot] = new ComposeResult(mainScreen, ComposeResult.EXIT, mainScreen.resources.getString("%TXT_QUIT%"));
                mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_OPTIONS%"), -1, options);
                
                boolean showChat = false;
                ComposeResult[] chatChoices = null;
                
                // An online buddy gets a plain chat label. An offline buddy on a sign-in network
                // gets a two-entry submenu when SMS works, or a plain label when it does not. An
                // offline buddy on another network without SMS gets no label. When sendText is
                // true the center key stays empty.
                if (!sendText) 
                {
                    if (entry.getPresence() == Presence.OFFLINE) 
                    {
                        if (!smsCapable || !networkSignIn) 
                        {
                            showChat = networkSignIn;
                        }
                        else 
                        {
                            chatChoices = new ComposeResult[2];
                            chatChoices[0] = new ComposeResult(mainScreen, ComposeResult.OPEN_CHAT, mainScreen.resources.getString("%TXT_SEND_OFFLINE_MESSAGE%"), entry);
                            chatChoices[1] = new ComposeResult(mainScreen, ComposeResult.SMS_OFFLINE_BUDDY, mainScreen.resources.getString("%TXT_SEND_TEXT_MESSAGE%"), entry);
                            showChat = true;
                        }
                    }
                    else 
                    {
                        showChat = true;
                    }
                }
                
                if (showChat) 
                {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_CHAT%"), -1, chatChoices);
                }
            }
            else 
            {
                // Any other selection gets only quit on the left.
                mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_QUIT%"), ComposeResult.EXIT, null);
            }
            // Every contacts-tree case that reaches here gets settings on the right key.
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_SETTINGS%"), ComposeResult.OPEN_GENERAL_SETTINGS, null);
        }
        else if (mainScreen.isInChatForm("emoselect")) 
        {
            final EmoticonSelect emoticons;
            // While emoticons download, the center key shows a download label with no command.
            if ((emoticons = (EmoticonSelect)mainScreen.getPanel("emoselect")).isDownloading()) 
            {
                mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_DOWNLOAD%"), -1, null);
            }
            else {
                // Insert is shown when the emoticon goes to the compose box, send when it goes to a chat.
                mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString((emoticons.getTarget() == null) ? "%TXT_INSERT%" : "%TXT_SEND%"), ComposeResult.INSERT_EMOTICON, null);
            }
            // Back closes the emoticon page in both states.
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_BACK%"), ComposeResult.CLOSE_EMOTICONS, null);
        }
        else if (mainScreen.isInChatForm("quicktexts")) 
        {
            // Quick texts opened from settings allow only editing. Opened from anywhere else, they
            // also allow inserting.
            if (Screen.SETTINGS.equals(mainScreen.previousScreen)) 
            {
                mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_EDIT%"), ComposeResult.EDIT_QUICKTEXT_ITEM, null);
                mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_BACK%"), ComposeResult.CLOSE_QUICKTEXTS, null);
            }
            else 
            {
                mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_EDIT%"), ComposeResult.EDIT_QUICKTEXT_ITEM, null);
                mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_INSERT%"), ComposeResult.SEND_QUICKTEXT, null);
                mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_BACK%"), ComposeResult.CLOSE_QUICKTEXTS, null);
            }
        }
        else if (mainScreen.isInChatForm("profile")) 
        {
            final ProfileForm profile = (ProfileForm)mainScreen.getPanel("profile").getItem("picture");
            final ChatEntry chatEntry = profile.getBuddy();
            final boolean profileBlockable = chatEntry.getContact().getNetwork().isNotFbOrHyvesAlt();
            final boolean profileDeletable = chatEntry.getContact().getNetwork().isNotFbOrHyvesAlt();
            // Both flags come from the same network check, so the menu has either both entries or
            // none, and the left key is set only in the first case.
            int optionCount = 2;
            if (!profileBlockable) 
            {
                optionCount--;
            }
            if (!profileDeletable) 
            {
                optionCount--;
            }
            ComposeResult[] options = null;
            if (optionCount > 0) 
            {
                options = new ComposeResult[optionCount];
                int slot = 0;
                if (profileBlockable) 
                {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.TOGGLE_BLOCK, mainScreen.resources.getString(chatEntry.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), chatEntry);
                }
                if (profileDeletable) 
                {
                    // Delete is the last entry, so the slot is not advanced.
                    options[slot] = new ComposeResult(mainScreen, ComposeResult.DELETE_BUDDY, mainScreen.resources.getString("%TXT_DELETE%"), chatEntry);
                }
            }
            if (options != null) {
                mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_OPTIONS%"), -1, options);
            }
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_BACK%"), ComposeResult.CLOSE_PROFILE, null);
        }
        else if (mainScreen.isInChatForm("add_buddy")) 
        {
            final AppContext username;
            // Add is offered only once a username has been typed.
            if ((username = (AppContext)mainScreen.getPanel("add_buddy").getItem("username")).getText().length() > 0) {
                mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_ADD%"), ComposeResult.ADD_BUDDY, null);
            }
            mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_EDIT%"), -1, null);
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_BACK%"), ComposeResult.CANCEL_ADD_BUDDY, null);
        }
        else if (mainScreen.isInChatForm("invite_buddy")) 
        {
            if (mainScreen.getPanel("invite_buddy").getItems().size() > 0) 
            {
                // Set while scanning the invite list: anyEnabled when any check item is enabled,
                // and anySelected when an enabled one is selected. Invite needs an enabled item,
                // and the center key reads unselect when any enabled item is selected.
                int anyEnabled = 0;
                int anySelected = 0;
                final Enumeration inviteItems = mainScreen.getPanel("invite_buddy").getItems().elements();
                while (inviteItems.hasMoreElements()) 
                {
                    final Object nextElement;
                    final CheckItem toggle;
                    if ((nextElement = inviteItems.nextElement()) instanceof CheckItem && (toggle = (CheckItem)nextElement).isEnabled()) 
                    {
                        anyEnabled = 1;
                        if (toggle.isSelected()) 
                        {
                            anySelected = 1;
                        }
                    }
                }
                if (anyEnabled != 0) 
                {
                    mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_INVITE%"), ComposeResult.SEND_INVITE, null);
                }
                if (mainScreen.focusedItem instanceof CheckItem) 
                {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString((anySelected != 0) ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
                }
            }
            // Back is set even for an empty invite list.
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_BACK%"), ComposeResult.CANCEL_INVITE, null);
        }
        else if (mainScreen.isInChatForm("send_sms")) 
        {
            mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_SEND%"), ComposeResult.SEND_SMS, null);
            if (mainScreen.focusedItem instanceof AppContext && ((AppContext)mainScreen.focusedItem).isEditable()) 
            {
                mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_EDIT%"), -1, null);
            }
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_BACK%"), ComposeResult.CANCEL_SMS, null);
        }
        else if (mainScreen.isInChatForm("fileexplorer")) 
        {
            FileEntry file = null;
            // Only a focused text item holding a FileEntry gets a center key: select for a
            // directory, open for a file.
            if (mainScreen.focusedItem instanceof TextItem && (file = (FileEntry)((TextItem)mainScreen.focusedItem).getData()) instanceof FileEntry && file != null) 
            {
                if (file.isDirectory()) {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_SELECT%"), ComposeResult.OPEN_FILE, null);
                }
                else {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_OPEN%"), ComposeResult.OPEN_FILE, null);
                }
            }
            // Refresh and cancel are set for every file-explorer state.
            mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_REFRESH%"), ComposeResult.REFRESH, null);
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_CANCEL%"), ComposeResult.CANCEL_FILE, null);
        }
        else if (mainScreen.isInLifestreamForm("lifestream_details")) 
        {
            // A focused feed item toggles between collapse and expand labels, and the three named
            // buttons get a select label.
            if (mainScreen.focusedItem instanceof LifestreamItem) 
            {
                mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString(((LifestreamItem)mainScreen.focusedItem).isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), -1, null);
            }
            else if (mainScreen.focusedItem instanceof TextItem && ("add_comment_button".equals(mainScreen.focusedItem.getName()) || "like_button".equals(mainScreen.focusedItem.getName()) || "load_more_comments_button".equals(mainScreen.focusedItem.getName()))) 
            {
                mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_SELECT%"), -1, null);
            }
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_BACK%"), ComposeResult.CLOSE_FEED_ENTRY, null);
        }
        else if (mainScreen.isInLifestreamForm("lifestream_main")) 
        {
            final ComposeResult[] options = new ComposeResult[1];
            options[0] = new ComposeResult(mainScreen, ComposeResult.EXIT, mainScreen.resources.getString("%TXT_QUIT%"));
            mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_OPTIONS%"), -1, options);
            // A focused feed entry puts its entry on the center key.
            if (mainScreen.focusedItem instanceof LifestreamEntry) 
            {
                mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_VIEW_LIFESTREAM_DETAILS%"), ComposeResult.SHOW_FEED_ENTRY, null, ((LifestreamEntry)mainScreen.focusedItem).getFeedEntry());
            }
            else {
                // Without a feed entry, the binding's default labels fill in.
                commandBinding.setDefaultLabels();
            }
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_SETTINGS%"), ComposeResult.OPEN_GENERAL_SETTINGS, null);
        }
        else if (mainScreen.isInLifestreamForm("lifestream_promo")) 
        {
            final ComposeResult[] options = new ComposeResult[1];
            options[0] = new ComposeResult(mainScreen, ComposeResult.EXIT, mainScreen.resources.getString("%TXT_QUIT%"));
            mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_OPTIONS%"), -1, options);
            commandBinding.setDefaultLabels();
            mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_SETTINGS%"), ComposeResult.OPEN_GENERAL_SETTINGS, null);
        }
        else 
        {
            // Chat branch. The open node's model must be a ChatSession.
            final Conversation selectedChat;
            final ChatSession session = (ChatSession)(selectedChat = mainScreen.chatForm.getCurrentNode()).getModel();
            // While the participant list is shown, only a back key is set.
            if (selectedChat.getItems() == session.getParticipantItems()) 
            {
                mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_BACK%"), ComposeResult.HIDE_PARTICIPANTS, null);
            }
            else {
                // More than one participant makes this a group chat. That choice affects nudging,
                // images, the participants entry and the invite label.
                final boolean groupChat = session.getParticipants().size() > 1;
                final boolean nudgeable = session.getContact().getNetwork().supportsStatus(groupChat);
                final boolean addable = session.getContact().getNetwork().isNotFbOrHyvesAlt();
                final boolean fileExplorerAvailable = PhotoBrowser.isFileExplorerAvailable();
                final boolean cameraSupported = Preferences.isCameraSupported();
                // Sending images needs a file explorer or camera support and is not offered in
                // group chats.
                final boolean sendImage = (fileExplorerAvailable || cameraSupported) && !groupChat;
                final boolean directTextInput = mainScreen.app.getSettings().isDirectTextInput();
                final boolean chatOption = !directTextInput;
                FeedEntry feedEntry = null;
                if (selectedChat instanceof ChatItem && mainScreen.focusedItem instanceof LifestreamEntry) {
                    feedEntry = ((LifestreamEntry)mainScreen.focusedItem).getFeedEntry();
                }
                
                // Four entries are always present: emoticons, quick texts, the participants,
                // profile or add-buddy entry, and close. With chat, add and image enabled but no
                // nudge, the menu has 7.
                final ComposeResult[] options = new ComposeResult[4 + (chatOption ? 1 : 0) + (nudgeable ? 1 : 0) + (addable ? 1 : 0) + (sendImage ? 1 : 0)];
                int slot = 0;
                if (chatOption) {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.COMPOSE_MESSAGE, mainScreen.resources.getString("%TXT_CHAT%"));
                }
                if (nudgeable) {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.SEND_NUDGE, mainScreen.resources.getString("%TXT_SEND_NUDGE%"));
                }
                if (sendImage) {
                    final ChatEntry contactEntry = session.getBuddy();
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.CHANGE_PICTURE, mainScreen.resources.getString("%TXT_SEND_IMAGE%"), contactEntry);
                }
                options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_EMOTICONS, mainScreen.resources.getString("%TXT_INSERT_EMOTICON%"));
                options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_QUICKTEXTS, mainScreen.resources.getString("%TXT_INSERT_QUICKTEXT%"));
                if (groupChat) {
                    options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_PARTICIPANTS, mainScreen.resources.getString("%TXT_VIEW_PARTICIPANTS%"));
                }
                else {
                    final ChatEntry buddyEntry;
                    // A one-to-one chat without a buddy entry offers add-buddy for the session.
                    // Otherwise it offers the buddy's profile.
                    if ((buddyEntry = session.getBuddy()) == null) {
                        options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_ADD_BUDDY, mainScreen.resources.getString("%TXT_ADD_BUDDY%"), session);
                    }
                    else {
                        options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_PROFILE, mainScreen.resources.getString("%TXT_VIEW_PROFILE%"), buddyEntry);
                    }
                }
                if (addable) 
                {
                    if (groupChat) 
                    {
                        options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_INVITE, mainScreen.resources.getString("%TXT_INVITE%"));
                    }
                    else 
                    {
                        options[slot++] = new ComposeResult(mainScreen, ComposeResult.SHOW_INVITE, mainScreen.resources.getString("%TXT_STARTCONFERENCE%"));
                    }
                }
                // Close takes the last slot without an increment.
                options[slot] = new ComposeResult(mainScreen, ComposeResult.CLOSE_CHAT, mainScreen.resources.getString("%TXT_CLOSE_CHAT%"));
                mainScreen.softKeyBar.setLabel(0, mainScreen.resources.getString("%TXT_OPTIONS%"), -1, options);
                // Center key priority: an undownloaded image first, then a focused feed entry in a
                // chat item, then send when direct input is on and the contact status is 2, and
                // otherwise the chat label.
                if (mainScreen.focusedItem instanceof ImageMessage && !((ImageMessage)mainScreen.focusedItem).isDownloaded()) 
                {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_DOWNLOAD%"), ComposeResult.DOWNLOAD_IMAGE, null);
                }
                else if (feedEntry != null) {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_VIEW_LIFESTREAM_DETAILS%"), ComposeResult.SHOW_FEED_ENTRY, null, feedEntry);
                }
                else if (directTextInput && selectedChat instanceof ChatItem && session.getContact().getStatus() == 2) 
                {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_SEND%"), ComposeResult.SEND_MESSAGE, null);
                }
                else {
                    mainScreen.softKeyBar.setLabel(1, mainScreen.resources.getString("%TXT_CHAT%"), ComposeResult.COMPOSE_MESSAGE, null);
                }
                // With direct text input and no feed entry, the right key closes the chat under a
                // delete label. Otherwise a group chat on an addable network offers invite, and
                // every other case offers close.
                if (mainScreen.app.getSettings().isDirectTextInput() && feedEntry == null) {
                    mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_DELETE%"), ComposeResult.CLOSE_CHAT, null);
                }
                else if (addable) 
                {
                    if (groupChat) 
                    {
                        mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_INVITE%"), ComposeResult.SHOW_INVITE, null);
                    }
                    else 
                    {
                        mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_CLOSE_CHAT%"), ComposeResult.CLOSE_CHAT, null);
                    }
                }
                else 
                {
                    mainScreen.softKeyBar.setLabel(2, mainScreen.resources.getString("%TXT_CLOSE_CHAT%"), ComposeResult.CLOSE_CHAT, null);
                }
            }
        }
    }

    
    /**
     * These static accessors give other code in the package read access to private fields.
     */
    static AccountManager accountManagerOf(final MainScreen mainScreen) {
        return mainScreen.accountManager;
    }

    
    static CommandBar softKeyBarOf(final MainScreen mainScreen) {
        return mainScreen.softKeyBar;
    }

    
    static UiComponent focusedItemOf(final MainScreen mainScreen) {
        return mainScreen.focusedItem;
    }

    
    static MessengerApp appOf(final MainScreen mainScreen) {
        return mainScreen.app;
    }

    
    /**
     * Resets the shared pointer capture. The static initializer runs this too.
     */
    public static void initStatics() {
        pointerCapture = null;
    }
}
