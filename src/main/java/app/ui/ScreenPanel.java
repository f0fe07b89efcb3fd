/*
 * Builds the item tree of one screen from its name and keeps that screen's focus, key-blocking and
 * header state. The constructor runs build, which picks a builder by name and falls back to a form
 * with one scrolling text, sizes the result to the whole screen and fixes the header text. The
 * small helpers (label, button, field, check, choice, info, tabs) pass the shared listener to each
 * item they make, and they look up each text once, through Preferences, when the item is made.
 * getFocusItem and isKeyBlocked both rely on firstFocusable, which walks the content's items in a
 * ring. handleKey decides from the running operation set by setCancellable.
 */
package app.ui;

import app.ComposeForm;

import com.ralnerex.messenger.Preferences;

import javax.microedition.lcdui.TextField;

/**
 * One screen of MainScreen: its content, built here from the screen's name with the named items
 * the commands look up, the binding that sets its soft keys, and the item that had the focus when
 * the screen was left.
 */
public final class ScreenPanel {

    /**
     * Screens that only tell something, with the text each shows; build gives any other screen
     * it does not know the notice text.
     */
    private static final String[][] INFO_SCREENS = {
        { "welcome", "%TXT_KEY%" },
        { "rightkey", "%TXT_KEY%" },
        { "main", "%TXT_WELCOME%" },
        { "connecting", "%TXT_CONNECTING%" },
        { "accounts", "%TXT_WR_CRED%" },
        { "connectiontest", "%TXT_CONNECTION_TEST%" },
        { "about", "%TXT_ABOUT_TEXT%" },
        { "help", "%TXT_HELP_TEXT%" },
        { "info", "%TXT_INFO_TEXT%" }
    };

    /**
     * Passed to every item built here, so each item's events go to the one listener given to the
     * constructor.
     */
    private final ComposeListener listener;
    private final FormItem content;
    private final String headerText;
    /**
     * Null until setBinding is called; until then refresh does nothing.
     */
    private CommandBinding binding;
    /**
     * Only remembered; getFocusItem checks that it is still inside the content before using it.
     */
    private UiComponent focusItem;
    /**
     * Null means no operation; a cancelled one counts as finished, as isRunning shows.
     */
    private Cancellable cancellable;
    private boolean rootScreen;

    public ScreenPanel(String name, ComposeListener listener) {
        // Must be set before build runs, because every helper that build calls reads
        // this.listener.
        this.listener = listener;
        // build always returns a FormItem (a form, a tree, a photo or compose item), so content is
        // never null and can be sized on the next lines.
        this.content = this.build(name);
        this.content.setWidth(SplashCanvas.getScreenWidth());
        this.content.setHeight(SplashCanvas.getScreenHeight());
        // Names without their own title get an empty header text.
        this.headerText = this.titleOf(name);
    }

    public final FormItem getContent() {
        return this.content;
    }

    public final void setBinding(CommandBinding binding) {
        this.binding = binding;
    }

    /**
     * Puts this screen's labels on the soft key bar.
     */
    public final void refresh() {
        // The binding puts the labels itself through handleSelect; with no binding set the bar is
        // left as it was.
        if (this.binding != null) {
            this.binding.handleSelect();
        }
    }

    /**
     * The item to focus when the screen is shown: the one focused when it was left, else the
     * first focusable item, else the content itself, so that no item of another screen keeps the
     * focus.
     */
    public final UiComponent getFocusItem() {
        // An item that was remembered but then removed from the content fails containsItem and is
        // not restored.
        if (this.focusItem != null && this.content.containsItem(this.focusItem)) {
            return this.focusItem;
        }
        // If the content has no visible focusable item, the content itself is returned.
        UiComponent first = this.firstFocusable();
        return first != null ? first : this.content;
    }

    public final void setFocusItem(UiComponent item) {
        this.focusItem = item;
    }

    private UiComponent firstFocusable() {
        UiComponent item = this.content;
        // nextItem(true) steps through the items and comes back to the content after the last one,
        // which ends the loop; the loop relies on that return.
        while ((item = item.nextItem(true)) != this.content) {
            // Hidden items are skipped even when focusable, such as the add-account fields made by
            // hidden.
            if (item.isFocusable() && item.isVisible()) {
                return item;
            }
        }
        return null;
    }

    public final void setCancellable(Cancellable cancellable) {
        this.cancellable = cancellable;
    }

    /**
     * Keys do not reach the content while an operation of the screen runs, or when nothing in it
     * can take the focus: FIRE then means the centre soft key.
     */
    public final boolean isKeyBlocked() {
        // Mirrors handleKey: a running operation takes every key, and with nothing focusable the
        // key goes to the content instead of to an item.
        return this.isRunning() || this.firstFocusable() == null;
    }

    /**
     * Returns true when the key was not used. A running operation takes every key; content with
     * nothing to focus scrolls with up and down.
     */
    public final boolean handleKey(int keyCode, int action) {
        if (this.isRunning()) {
            // False means used, so keys are swallowed while the operation runs.
            return false;
        }
        if (this.firstFocusable() == null) {
            // With no focusable item, the content's own handler decides whether the key is used.
            return this.content.handleKey(keyCode, action);
        }
        // True leaves the key unused here.
        return true;
    }

    /**
     * Whether an operation of the screen runs: one was set and is not cancelled.
     */
    private boolean isRunning() {
        // Setting null or cancelling the operation both make the screen take keys again.
        return this.cancellable != null && !this.cancellable.isCancelled();
    }

    /**
     * A root screen is a start screen and shows no header.
     */
    public final void setRootScreen(boolean rootScreen) {
        this.rootScreen = rootScreen;
    }

    public final boolean isHeaderVisible() {
        // Screens not marked as root show the header, even when its text is empty.
        return !this.rootScreen;
    }

    public final String getHeaderText() {
        return this.headerText;
    }

    /**
     * networklogin and connecting share the sign-in title; for example "help" gives the text of
     * %TXT_HELP% and "contacts" gives "".
     */
    private String titleOf(String name) {
        if (name.equals("settings")) {
            return this.text("%TXT_SETTINGS%");
        }
        if (name.equals("about")) {
            return this.text("%TXT_ABOUT%");
        }
        if (name.equals("help")) {
            return this.text("%TXT_HELP%");
        }
        if (name.equals("networklogin") || name.equals("connecting")) {
            return this.text("%TXT_SIGNIN%");
        }
        if (name.equals("setup")) {
            return this.text("%TXT_ACCOUNT%");
        }
        return "";
    }

    private String text(String key) {
        // Each text is resolved when the item is built, so items keep the text of that moment.
        return Preferences.getInstance().getString(key);
    }

    private FormItem form(String name, UiComponent[] items) {
        FormItem form = new FormItem(name, this.listener);
        // Every form built here uses FILL; items are added in the order of the array.
        form.setLayoutMode(FormItem.FILL);
        for (int i = 0; i < items.length; i++) {
            form.add(items[i]);
        }
        return form;
    }

    private TextItem label(String name, String key) {
        // A null key gives an empty text without a lookup, for items whose text is set later with
        // setText.
        return new TextItem(name, key == null ? "" : this.text(key), this.listener);
    }

    private TextItem button(String name, String key) {
        TextItem button = this.label(name, key);
        // Being focusable turns the text item into a button: FIRE or a tap reports event 1 with
        // its data, as TextItem does.
        button.setFocusable(true);
        return button;
    }

    private AppContext field(String name, String key, int constraints) {
        // The constraints are the javax TextField input modes, such as ANY, PASSWORD, NUMERIC or
        // EMAILADDR.
        return new AppContext(name, this.text(key), constraints, this.listener);
    }

    private CheckItem check(String name, String key) {
        CheckItem check = new CheckItem(name, this.text(key), this.listener);
        // Check items are made focusable here so they take the focus in the form.
        check.setFocusable(true);
        return check;
    }

    private ChoiceField choice(String name, String key, String[] options) {
        return new ChoiceField(name, this.text(key), options, this.listener);
    }

    /**
     * A scrolling text named "text", for screens that only tell something.
     */
    private ScrollBarItem info(String key) {
        return new ScrollBarItem("text", this.text(key), this.listener);
    }

    private String[] texts(String[] keys) {
        // The result keeps the order of the keys, so option index i shows the text of keys[i].
        String[] texts = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            texts[i] = this.text(keys[i]);
        }
        return texts;
    }

    private TabPanel tabs(String name, UiComponent[] tabs) {
        // Tabs are added in the order given.
        TabPanel panel = new TabPanel(name, this.listener);
        for (int i = 0; i < tabs.length; i++) {
            panel.addTab(tabs[i]);
        }
        return panel;
    }

    private FormItem build(String name) {
        // Names are tested in order, and a name handled here never reaches the info table below.
        if (name.equals("contacts")) {
            return this.buildContacts();
        }
        if (name.equals("settings")) {
            return this.buildSettings();
        }
        if (name.equals("login")) {
            // The SyncContext already holds its list and progress bar; the name and the check are
            // added after them.
            SyncContext login = new SyncContext(name, this.listener);
            // the name takes the focus and leaves FIRE to the centre Sign in; Down goes on to Remember me
            TextItem displayName = new TextItem("displayname", "", null);
            displayName.setFocusable(true);
            login.add(displayName);
            login.add(this.check("remember", "%TXT_REMEMBER%"));
            return login;
        }
        if (name.equals("loading")) {
            // The logo starts with no image, and SnapshotImage lays out at height 0 until setImage
            // gives it one.
            SyncContext loading = new SyncContext(name, this.listener);
            loading.add(this.form("innerPanel", new UiComponent[] { new SnapshotImage("networks_logo", null, this.listener) }));
            return loading;
        }
        if (name.equals("camera") || name.equals("buddycamera")) {
            // Both camera screens share the same item type and differ only in name.
            return new PhotoItem(name, this.listener);
        }
        if (name.equals("compose")) {
            return new ComposeForm(name, this.listener);
        }
        if (name.equals("language")) {
            // The language list starts empty.
            return this.form(name, new UiComponent[] { this.choice("language", "%TXT_LANGUAGE%", new String[0]) });
        }
        if (name.equals("networklogin")) {
            // The null key leaves the label empty until its text is set.
            return this.form(name, new UiComponent[] {
                this.label("lgn_ntwk_label", null),
                this.field("username", "%TXT_IDNAME_DEFAULT%", TextField.ANY),
                this.field("password", "%TXT_PASSWORD%", TextField.PASSWORD),
                this.button("lgn_ntwk_btn", "%TXT_SIGNIN%")
            });
        }
        if (name.equals("survey")) {
            return this.form(name, new UiComponent[] {
                new GenderField("gender", this.text("%TXT_GENDER%"), this.text("%TXT_MALE%"), this.text("%TXT_FEMALE%"), this.listener),
                this.field("age", "%TXT_AGE%", TextField.NUMERIC),
                new StarRatingItem("ratings", this.text("%TXT_RATING%"), 5, this.listener, 0)
            });
        }
        if (name.equals("setup")) {
            // setup starts with no items at all.
            return this.form(name, new UiComponent[0]);
        }
        if (name.equals("emoticondownload")) {
            return this.form(name, new UiComponent[] { new ScrollBarItem("scroll", this.text("%TXT_SURE_TO_DL%"), this.listener) });
        }
        // Fallback when the name is not in INFO_SCREENS.
        String key = "%TXT_NOTICE_TEXT%";
        for (int i = 0; i < INFO_SCREENS.length; i++) {
            // The loop does not break, so with a repeated name the last entry would win; for
            // example "about" gives %TXT_ABOUT_TEXT% and "foo" keeps the notice key.
            if (name.equals(INFO_SCREENS[i][0])) {
                key = INFO_SCREENS[i][1];
            }
        }
        // Each screen that reaches this point gets the same shape: one form holding one scrolling
        // text named "text".
        return this.form(name, new UiComponent[] { this.info(key) });
    }

    /**
     * The contacts screen: the "contactstree" node, whose first tab takes the contact list and
     * whose other tabs are the forms opened from the list and the chats, and with the lifestream
     * feature the "lifestream" node before it.
     */
    private FormItem buildContacts() {
        ContactTree tree = new ContactTree("contacts", this.listener);
        // The node is added only when the preference is exactly "1"; "1".equals also copes with a
        // null value.
        if ("1".equals(Preferences.getInstance().getValue("lifestream"))) {
            tree.add(this.tabs("lifestream", new UiComponent[] {
                this.form("lifestream_main", new UiComponent[0]),
                this.form("lifestream_details", new UiComponent[0]),
                this.form("lifestream_promo", new UiComponent[] {
                    this.info("%TXT_LIFESTREAM_PROMO%"),
                    this.promoButton("%TXT_ADD_ACCOUNT%", 1),
                    this.promoButton("%TXT_SETTINGS%", 2)
                })
            }));
        }
        // The SMS form is built apart because it takes three items added one by one before it
        // becomes a tab.
        FormScreen sms = new FormScreen("send_sms", "", this.listener);
        sms.add(this.field("phonenumber", "%TXT_PHONE_NUMBER%", TextField.PHONENUMBER));
        sms.add(this.field("textmessage", "%TXT_MESSAGE%", TextField.ANY));
        sms.add(this.label("sms_warning", "%TXT_SMS_WARNING%"));
        // Tab order follows the array: contactstree_main first, then the emoticons, quick texts,
        // profile, add and invite, SMS and file explorer.
        tree.add(this.tabs("contactstree", new UiComponent[] {
            this.form("contactstree_main", new UiComponent[0]),
            new EmoticonSelect("emoselect", this.listener),
            this.form("quicktexts", new UiComponent[0]),
            this.form("profile", new UiComponent[] {
                new ProfileForm("picture", this.listener),
                this.label("displayname", null),
                this.label("passport", null),
                this.label("profilestatus", null),
                this.label("pmsg_title", "%TXT_MESSAGE%"),
                this.label("pmsg", null)
            }),
            this.form("add_buddy", new UiComponent[] {
                this.choice("buddysession", "%TXT_ACCOUNT%", new String[0]),
                this.field("username", "%TXT_IDNAME_DEFAULT%", TextField.ANY),
                this.choice("buddygroup", "%TXT_GROUP%", new String[0])
            }),
            this.form("invite_buddy", new UiComponent[0]),
            sms,
            new FormScreen("fileexplorer", "", this.listener)
        }));
        return tree;
    }

    private TextItem promoButton(String key, int promo) {
        TextItem button = this.button("promo_btn", key);
        // Both promo buttons share the name "promo_btn", so the Integer is what tells them apart:
        // FIRE on the settings button reports event 1 with data 2.
        button.setData(new Integer(promo));
        return button;
    }

    /**
     * The settings screen: general settings and about, the accounts with their forms, the own
     * account's status and picture, and the lifestream settings.
     */
    private FormItem buildSettings() {
        // Built as a tree of four tab nodes, added in this order.
        ContactTree tree = new ContactTree("settings", this.listener);
        TextItem quickTexts = this.button("edit_quicktexts", "%TXT_EDIT_QUICKTEXTS%");
        tree.add(this.tabs("settings_general", new UiComponent[] {
            this.form("settings_general_main", new UiComponent[] {
                this.choice("customColor", "%TXT_COLOR%", new String[] { "1", "2", "3", "4" }),
                this.choice("sortby", "%TXT_SORTBY%", this.texts(new String[] { "%TXT_SORT_NAME%", "%TXT_SORT_STATUS%" })),
                this.choice("showby", "%TXT_SHOWBY%", this.texts(new String[] { "%TXT_SHOW_LIST%", "%TXT_SHOW_GROUPS%", "%TXT_SHOW_DETAILS%" })),
                this.check("hideoffline", "%TXT_HIDE_OFFLINE%"),
                this.check("directTextInput", "%TXT_DIRECT_INPUT%"),
                new SoundItem("sound", this.text("%TXT_SOUND%"), this.listener),
                this.check("vibra", "%TXT_VIBRA%"),
                this.check("showdp", "%TXT_SHOW_DP%"),
                this.check("showdyk", "%TXT_SHOW_DYK%"),
                this.check("showrecentchats", "%TXT_MOST_RECENT_CHATS%"),
                this.check("blockSpimMsgs", "%TXT_BLOCK_SPIM%"),
                quickTexts,
                this.button("about", "%TXT_ABOUT%")
            }),
            this.form("aboutpanel", new UiComponent[] { this.info("%TXT_ABOUT_TEXT%") })
        }));
        // Names such as username and password repeat across these forms; each form holds its own
        // item of that name.
        tree.add(this.tabs("settings_accounts", new UiComponent[] {
            this.form("settings_accounts_main", new UiComponent[0]),
            this.form("addaccount_ea", new UiComponent[] {
                this.choice("provider", "%TXT_ACCOUNT%", new String[0]),
                this.hidden(this.field("username", "%TXT_IDNAME_DEFAULT%", TextField.ANY)),
                this.hidden(this.field("password", "%TXT_PASSWORD%", TextField.PASSWORD))
            }),
            this.form("addaccount_ea_result", new UiComponent[] {
                this.label("progress_text", "%TXT_CONNECTING%"),
                this.label("success_account_info", null)
            }),
            this.form("edit_ralnerex", new UiComponent[] {
                this.label("username", null),
                this.field("email", "%TXT_EMAIL%", TextField.EMAILADDR),
                this.field("password", "%TXT_PASSWORD%", TextField.PASSWORD),
                this.field("password2", "%TXT_PASSWORD%", TextField.PASSWORD),
                this.check("newsletter", "%TXT_NEWSLETTER%")
            }),
            this.form("edit_presence", new UiComponent[] {
                this.label("username", null),
                this.field("password", "%TXT_PASSWORD%", TextField.PASSWORD),
                this.check("autosignin", "%TXT_AUTOSIGNIN%"),
                this.button("signbutton_pres", "%TXT_SIGNIN%"),
                this.button("deletebutton_pres", "%TXT_DELETE%")
            }),
            this.form("edit_network", new UiComponent[] {
                this.choice("provider", "%TXT_ACCOUNT%", new String[0]),
                this.field("username", "%TXT_IDNAME_DEFAULT%", TextField.ANY),
                this.field("password", "%TXT_PASSWORD%", TextField.PASSWORD),
                this.check("autosignin", "%TXT_AUTOSIGNIN%"),
                this.button("signbutton_net", "%TXT_SIGNIN%")
            }),
            this.form("nw_not_sup", new UiComponent[] {
                this.label("username", null),
                new ScrollBarItem("scroll", "", this.listener)
            })
        }));
        // The own account's picture, status, custom message and nickname share one form.
        tree.add(this.tabs("settings_ea", new UiComponent[] {
            this.form("settings_ea_main", new UiComponent[] {
                new ProfileForm("picture", this.listener),
                this.choice("status", "%TXT_STATUS%", new String[0]),
                this.field("custom", "%TXT_CLICKHERE_PM%", TextField.ANY),
                this.field("nick", "%TXT_NICKNAME%", TextField.ANY)
            })
        }));
        tree.add(this.tabs("settings_lifestreams", new UiComponent[] {
            this.form("settings_lifestreams_main", new UiComponent[0])
        }));
        return tree;
    }

    /**
     * The add-account fields show once a provider is chosen.
     */
    private UiComponent hidden(UiComponent item) {
        // Hidden items are skipped when the screen looks for an item to focus.
        item.setVisible(false);
        return item;
    }
}
