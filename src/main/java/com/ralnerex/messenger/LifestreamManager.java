/*
 * Builds the Lifestream settings form and keeps it in step with per-contact settings. populateForm
 * adds a header and a limit choice. onSessionAdded inserts one checkbox above that choice for each
 * contact whose network requires auth, and records the contact's settings table. refreshStates
 * copies the remembered flags and stored limit onto the form, and saveChanges reads the form back,
 * persists it and tells the connection what changed.
 */
package com.ralnerex.messenger;

import app.ui.ChoiceField;
import app.ui.CheckItem;
import app.ui.ComposeListener;
import app.ui.ComposeResult;
import app.ui.Contact;
import app.ui.FormItem;
import app.ui.ImageSpec;
import app.ui.SettingsStore;
import app.ui.Static;
import app.ui.TextItem;
import app.ui.UiComponent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Holds selected and entered
 * values for session's Lifestream settings.
 */
public final class LifestreamManager implements MessageListener, ContactHandler, ComposeListener {

    /**
     * Single shared instance; initStatics resets it to null, so the next getInstance builds a new
     * one.
     */
    public static LifestreamManager instance;

    /**
     * Limit values offered in the choice, in order; a choice index equal to limits.length stands
     * for unlimited, which is stored as -1.
     */
    private static int[] limits;

    // form that receives the Lifestream settings items
    private FormItem form;

    /**
     * Maps each added Contact to its settings Hashtable, whose "enabled" entry is read through
     * isEnabledSetting; isEnabled, refreshStates and saveChanges expect the contact to be present
     * here.
     */
    private final Hashtable sessionSettings = new Hashtable();

    /**
     * Holds each contact's table under settingsKey(contact) and the limit under
     * "lifestream_limit"; writes are committed by the save call at the end of saveChanges.
     */
    private final SettingsStore settingsStore = new SettingsStore("lifestream_settings");

    static {
        Static.regClass(13);
        initStatics();
    }

    private LifestreamManager() {
    }

    public static synchronized LifestreamManager getInstance() {
        if (instance == null) instance = new LifestreamManager();

        return instance;
    }

    /**
     * Must run before onSessionAdded, onSessionRemoved, refreshStates, saveChanges and onContact, which all use
     * form without a null check.
     */
    public final void populateForm(final FormItem form) {
        this.form = form;

        // header
        String headerTitle = Preferences.getInstance().getString("%TXT_SEE_UPD_FRM%");

        TextItem header = new TextItem("header", headerTitle, this);
        header.setBackgroundColor(0x666666);
        header.setPadding(7);
        header.setStyle(1);
        header.setColor(0xffffff);
        header.setFocusable(false);
        header.setFullWidth(true);

        this.form.add(header);
        this.form.invalidate();

        String append = Preferences.getInstance().getString("%TXT_LIFESTREAM_AMOUNT%");

        // combobox values, the last one stands for no limit
        String[] items = new String[limits.length + 1];

        // With limits {10, 20, 30} the entries become "10", "20", "30" and the unlimited text at
        // index 3, the index saveChanges maps to -1.
        for (int i = 0; i < items.length; i++) {
            if (i == items.length - 1) {
                items[i] = Preferences.getInstance().getString("%TXT_UNLIMITED%");
            } else {
                items[i] = String.valueOf(limits[i]);
            }
        }

        // Added last; onSessionAdded inserts checkboxes just before the last item, so this choice stays at
        // the bottom.
        ChoiceField choice = new ChoiceField("header", append, items, this);

        this.form.add(choice);
        this.form.invalidate();
    }

    /**
     * Precondition: onSessionAdded has registered the contact; otherwise the lookup is null and
     * isEnabledSetting throws NullPointerException.
     */
    public final boolean isEnabled(final Contact contact) {
        // check if account support lifestream
        if (contact.getNetwork().isAuthRequired()) {
            return isEnabledSetting((Hashtable) this.sessionSettings.get(contact));
        }

        return false;
    }

    private static boolean isEnabledSetting(final Hashtable mySessionSettings) {
        // String.valueOf reads both the "true" string put by onSessionAdded and the Boolean put by
        // saveChanges; a missing entry becomes "null" and counts as disabled, but a null table
        // throws NullPointerException.
        return "true".equals(String.valueOf(mySessionSettings.get("enabled")));
    }

    public final int getLimit() {
        return this.settingsStore.getInt("lifestream_limit", -1);
    }

    public final void onSessionAdded(final Contact contact) {
        // lifestream is only offered on supporting networks
        if (contact.getNetwork().isAuthRequired()) {
            // subscribe for listen of the events of the Contact
            contact.addListener(this);

            // settings
            Hashtable mySessionSettings = this.settingsStore.getTable(settingsKey(contact));

            // With no stored table the contact starts enabled, and this default reaches the store
            // only when saveChanges runs.
            if (mySessionSettings == null) {
                mySessionSettings = new Hashtable();
                mySessionSettings.put("enabled", "true");
            }

            boolean enabled = isEnabledSetting(mySessionSettings);

            // add line of checkbox with contact title accordingly
            CheckItem item = new CheckItem("session", contact.getDisplayName(), 0,
                    new ImageSpec(contact.getNetwork().getProtocol(), 1),
                    new ImageSpec(contact.getNetwork().getProtocol() + "_grey", 1),
                    this
            );

            // The checkbox can be toggled only while the contact's status is 2; onContact updates
            // this when the contact changes.
            item.setEnabled(contact.getStatus() == 2);
            item.setData(contact);
            item.setChecked(enabled);

            // Inserting at size - 1 keeps the limit choice last: with only header and choice
            // present, size is 2 and the checkbox goes to index 1.
            this.form.insert(item, this.form.getItems().size() - 1);
            this.form.invalidate();

            // Registering the table lets isEnabled, refreshStates and saveChanges find this
            // contact later.
            this.sessionSettings.put(contact, mySessionSettings);
        }
    }

    public final void onSessionRemoved(final Contact contact) {
        if (contact.getNetwork().isAuthRequired()) {
            // remove check box with contact title
            Vector vector = this.form.getItems();

            for (int i = 0; i < vector.size(); i++) {
                UiComponent o = (UiComponent) vector.elementAt(i);

                if (o instanceof CheckItem) {
                    CheckItem item = (CheckItem) o;

                    if (contact.equals(item.getData())) {
                        this.form.remove(item);
                        this.form.invalidate();

                        // more than one session is tracked
                        if (this.sessionSettings.size() > 1) {
                            // refresh screen
                            MessengerApp.getInstance().getScreenManager().refreshSoftKeys();
                        }
                    }
                }
            }
        }
    }

    public final void updateSessionTitle(final Contact contact) {
        CheckItem found = null;

        // Unlike the other form methods this one tolerates a form that was never populated, and
        // then changes nothing.
        if (this.form != null) {
            Vector vector = this.form.getItems();

            for (int i = 0; i < vector.size(); i++) {
                Object o = vector.elementAt(i);

                if (o instanceof CheckItem) {
                    if (contact.equals(((CheckItem) o).getData())) {
                        found = (CheckItem) o;
                        break;
                    }
                }
            }
        }

        if (found != null) {
            found.setText(contact.getDisplayName());
        }
    }

    public final void refreshStates() {
        Vector vector = this.form.getItems();

        for (int i = 0; i < vector.size(); i++) {
            UiComponent o = (UiComponent) vector.elementAt(i);

            if (o instanceof CheckItem) {
                CheckItem item = (CheckItem) o;

                if (item.getData() instanceof Contact) {
                    Contact contact = (Contact) item.getData();
                    // Shows the remembered flag, discarding any unsaved checkbox change.
                    boolean enabled = isEnabledSetting((Hashtable) this.sessionSettings.get(contact));

                    item.setChecked(enabled);
                }
            } else if (o instanceof ChoiceField) {
                ChoiceField choice = (ChoiceField) o;

                int limit = getLimit();
                // Turns the stored value into a choice index: a stored 20 matches j = 1 and
                // selects index 1; -1 matches nothing and stays -1, so the next line selects index
                // 3, the unlimited entry.
                for (int j = 0; j < limits.length; j++) if (limits[j] == limit) { limit = j; break; }

                if (limit == -1) limit = limits.length;

                choice.setSelectedIndex(limit);
            }
        }
    }

    public final void handleEvent(final ComposeResult result) {
    }

    public final boolean saveChanges() {
        boolean changed = false;
        Vector vector = this.form.getItems();

        for (int i = 0; i < vector.size(); i++) {
            UiComponent o = (UiComponent) vector.elementAt(i);

            if (o instanceof CheckItem) {
                CheckItem item = (CheckItem) o;

                if (item.getData() instanceof Contact) {
                    Contact contact = (Contact) item.getData();
                    Hashtable mySessionSettings = (Hashtable) this.sessionSettings.get(contact);
                    // Read before the put below, so it holds the flag as last saved.
                    boolean wasEnabled = isEnabledSetting(mySessionSettings);
                    boolean enabled = item.isChecked();

                    // From here the flag is a Boolean; isEnabledSetting still reads it through
                    // String.valueOf.
                    mySessionSettings.put("enabled", new Boolean(enabled));

                    this.settingsStore.put(settingsKey(contact), mySessionSettings);
                    this.sessionSettings.put(contact, mySessionSettings);

                    if (enabled != wasEnabled) {
                        if (!changed) changed = true;

                        // Only a flipped flag is sent, and only for a contact with status 2 and a
                        // non-null hash. In the form built by populateForm the checkboxes precede
                        // the choice, so this sends the limit still stored, not one newly picked
                        // in this save.
                        if (contact.getStatus() == 2 && contact.getHash() != null) {
                            MessengerApp.getInstance().getConnection().enableLifestream(contact, enabled, this.getLimit());
                        }
                    }
                }
            } else if (o instanceof ChoiceField) {
                ChoiceField choice = (ChoiceField) o;
                // The limit as stored before this save, read before putInt below replaces it.
                int wasLimit = this.settingsStore.getInt("lifestream_limit", -1);

                int selectedIndex = choice.getSelectedIndex();
                int limit = 0;
                // Index 1 gives 20, and index 3, equal to limits.length, gives -1 for unlimited.
                limit = selectedIndex == limits.length ? -1 : limits[selectedIndex];
                if (wasLimit != limit) {
                    if (!changed) changed = true;

                    this.settingsStore.putInt("lifestream_limit", limit);

                    // A new limit is resent with enabled true to every session that isEnabled
                    // accepts and that has status 2 and a hash; isEnabled already sees the flags
                    // updated above.
                    Enumeration sessions = MessengerApp.getInstance().getSessions().elements();

                    while (sessions.hasMoreElements()) {
                        Contact contact = (Contact) sessions.nextElement();

                        if (this.isEnabled(contact) && contact.getStatus() == 2 && contact.getHash() != null) {
                            MessengerApp.getInstance().getConnection().enableLifestream(contact, true, limit);
                        }
                    }
                }
            }
        }

        // One save after the loop commits all tables and the limit together.
        this.settingsStore.save();

        return changed;
    }

    public final void onContact(final Contact contact) {
        Vector vector = this.form.getItems();

        for (int i = 0; i < vector.size(); i++) {
            UiComponent o = (UiComponent) vector.elementAt(i);

            if (o instanceof CheckItem) {
                CheckItem item = (CheckItem) o;

                // lifestream availability depends on connected contact or not
                if (contact.equals(item.getData())) {
                    // Follows the contact's status so the checkbox is toggleable only at status 2;
                    // the loop stops at the first matching checkbox.
                    item.setEnabled(contact.getStatus() == 2);

                    break;
                }
            }
        }
    }

    private static String settingsKey(final Contact contact) {
        // Replaces each '.' in the contact's string form, so "a.b" is stored under "a!b".
        return contact.toString().replace('.', '!');
    }

    // (re)initialises the static state
    public static void initStatics() {
        instance = null;
        // Three limit values; populateForm adds a fourth, unlimited, entry after them.
        limits = new int[]{10, 20, 30};
    }
}
