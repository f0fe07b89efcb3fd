package com.ralnerex.messenger;

import app.ui.Contact;
import app.ui.QuickText;
import app.ui.RecordStoreUtil;
import app.ui.SplashCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The user's settings, kept in the "settings" record store. Besides the options it holds the
 * stored login: the master account and the network accounts that were signed in when it was
 * saved.
 */
public final class SettingsStore {
    private static final String STORE = "settings";

    private final MessengerApp app;
    private int colorScheme;
    private int sortBy;
    private int showBy;
    private boolean hideOffline;
    private boolean directTextInput;
    private int volume;
    private boolean vibration;
    private boolean showPictures;
    private boolean ignoreUnknown;
    private boolean showRecentChats;
    private boolean showTips;
    private int leftKey;
    private int rightKey;
    private String language;
    private boolean languageSent;
    private int buildNumber;
    private String phoneUuid;
    private String photoDirectory;
    private Vector quickTexts;
    private long surveyTime;
    private byte surveyCount;
    private int targetAge;
    private String targetGender;
    private int rating;
    private byte syncMode;
    private long lastLoginTime;
    private boolean loginStored;
    private String username;
    private String password;
    private Vector savedAccounts;
    private Vector resourceFiles;

    public SettingsStore(final MessengerApp app) {
        this.app = app;
        this.setDefaults();
    }

    private void setDefaults() {
        this.colorScheme = 0;
        this.sortBy = 0;
        this.showBy = 1;
        this.hideOffline = false;
        this.directTextInput = true;
        this.volume = 5;
        this.vibration = true;
        this.showPictures = true;
        this.ignoreUnknown = false;
        this.showRecentChats = true;
        this.showTips = true;
        this.leftKey = 0;
        this.rightKey = 0;
        this.language = null;
        this.languageSent = false;
        this.buildNumber = 0;
        this.phoneUuid = null;
        this.photoDirectory = null;
        this.quickTexts = new Vector();
        for (int i = 1; i <= 5; ++i) {
            this.quickTexts.addElement(Preferences.getInstance().getString("%TXT_QUICKTEXT" + i + "%"));
        }
        // The survey is first offered two days after this.
        this.surveyTime = System.currentTimeMillis();
        this.surveyCount = 0;
        this.targetAge = 0;
        this.targetGender = null;
        this.rating = 0;
        this.syncMode = -1;
        this.lastLoginTime = 0L;
        this.loginStored = false;
        this.username = null;
        this.password = null;
        this.savedAccounts = new Vector();
        this.resourceFiles = new Vector();
    }

    /**
     * Reads the stored settings, or keeps the defaults when there are none or they cannot be
     * read. A login stored by the running build becomes the app's current account when there is none
     * yet (a signed-in account keeps its session hash). The colour
     * scheme is applied.
     */
    public final void load() {
        final byte[] record = RecordStoreUtil.loadRecords(STORE);
        if (record != null) {
            try {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                this.colorScheme = in.readInt();
                this.sortBy = in.readInt();
                this.showBy = in.readInt();
                this.hideOffline = in.readBoolean();
                this.directTextInput = in.readBoolean();
                this.volume = in.readInt();
                this.vibration = in.readBoolean();
                this.showPictures = in.readBoolean();
                this.ignoreUnknown = in.readBoolean();
                this.showRecentChats = in.readBoolean();
                this.showTips = in.readBoolean();
                this.leftKey = in.readInt();
                this.rightKey = in.readInt();
                this.language = readString(in);
                this.languageSent = in.readBoolean();
                this.buildNumber = in.readInt();
                this.phoneUuid = readString(in);
                this.photoDirectory = readString(in);
                this.quickTexts = new Vector();
                for (int n = in.readInt(); n > 0; --n) {
                    this.quickTexts.addElement(in.readUTF());
                }
                this.surveyTime = in.readLong();
                this.surveyCount = in.readByte();
                this.targetAge = in.readInt();
                this.targetGender = readString(in);
                this.rating = in.readInt();
                this.syncMode = in.readByte();
                this.lastLoginTime = in.readLong();
                this.loginStored = in.readBoolean();
                this.username = readString(in);
                this.password = readString(in);
                this.savedAccounts = new Vector();
                for (int n = in.readInt(); n > 0; --n) {
                    final Network network = Network.findNetwork(in.readUTF(), true);
                    this.savedAccounts.addElement(new Contact(network, in.readUTF()));
                }
                this.resourceFiles = new Vector();
                for (int n = in.readInt(); n > 0; --n) {
                    this.resourceFiles.addElement(in.readUTF());
                }
            }
            catch (IOException ex) {
                this.setDefaults();
            }
        }
        if (this.loginStored && String.valueOf(this.buildNumber).equals(Preferences.getInstance().getValue("build"))
                && this.app.getCurrentAccount() == null) {
            this.app.setCurrentAccount(new UserAccount(this.username, this.password));
        }
        Preferences.getInstance().setColorScheme(this.colorScheme);
        QuickText.fill(this.app.getScreenManager().getPanel("quicktexts"), this.quickTexts, this.app.getCommandHandler());
    }

    /**
     * Writes the settings. The app's current account, once it is signed in, is stored as the
     * login, with the network accounts it has now.
     */
    public final void saveSettings() {
        final UserAccount account = this.app.getCurrentAccount();
        if (account != null && account.isOnline()) {
            this.loginStored = true;
            this.username = account.getUsername();
            this.password = account.getPassword();
            this.savedAccounts = new Vector();
            final Vector sessions = this.app.getSessions();
            for (int i = 0; i < sessions.size(); ++i) {
                this.savedAccounts.addElement(sessions.elementAt(i));
            }
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.colorScheme);
            out.writeInt(this.sortBy);
            out.writeInt(this.showBy);
            out.writeBoolean(this.hideOffline);
            out.writeBoolean(this.directTextInput);
            out.writeInt(this.volume);
            out.writeBoolean(this.vibration);
            out.writeBoolean(this.showPictures);
            out.writeBoolean(this.ignoreUnknown);
            out.writeBoolean(this.showRecentChats);
            out.writeBoolean(this.showTips);
            out.writeInt(this.leftKey);
            out.writeInt(this.rightKey);
            writeString(out, this.language);
            out.writeBoolean(this.languageSent);
            out.writeInt(this.buildNumber);
            writeString(out, this.phoneUuid);
            writeString(out, this.photoDirectory);
            out.writeInt(this.quickTexts.size());
            for (int i = 0; i < this.quickTexts.size(); ++i) {
                out.writeUTF((String) this.quickTexts.elementAt(i));
            }
            out.writeLong(this.surveyTime);
            out.writeByte(this.surveyCount);
            out.writeInt(this.targetAge);
            writeString(out, this.targetGender);
            out.writeInt(this.rating);
            out.writeByte(this.syncMode);
            out.writeLong(this.lastLoginTime);
            out.writeBoolean(this.loginStored);
            writeString(out, this.loginStored ? this.username : null);
            writeString(out, this.loginStored ? this.password : null);
            out.writeInt(this.savedAccounts.size());
            for (int i = 0; i < this.savedAccounts.size(); ++i) {
                final Contact session = (Contact) this.savedAccounts.elementAt(i);
                out.writeUTF(session.getNetwork().toString());
                out.writeUTF(session.getUsername());
            }
            out.writeInt(this.resourceFiles.size());
            for (int i = 0; i < this.resourceFiles.size(); ++i) {
                out.writeUTF((String) this.resourceFiles.elementAt(i));
            }
            out.close();
            RecordStoreUtil.saveRecords(STORE, bytes.toByteArray());
        }
        catch (IOException ex) {}
    }

    /**
     * Back to the defaults, then what the store still holds (nothing after the stores were
     * deleted; the language just downloaded before a restart), made by the running build, stored
     * at once.
     */
    public final void reset() {
        this.setDefaults();
        this.load();
        this.buildNumber = Integer.parseInt(Preferences.getInstance().getValue("build"));
        this.saveSettings();
    }

    // A string that may be null: a presence flag, then the text.
    private static String readString(final DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(final DataOutputStream out, final String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    /** Display pictures need heap room for the avatar caches, about 1 MB. */
    public static boolean isPictureSupported() {
        return Runtime.getRuntime().totalMemory() >= 1024 * 1024;
    }

    /** The app extension and its session logger run when the preferences say "extension=1". */
    public final boolean isAppExtensionEnabled() {
        return "1".equals(Preferences.getInstance().getValue("extension"));
    }

    /** Lifestream is a build option: "lifestream=1" in the preferences. */
    public final boolean isLifestreamEnabled() {
        return "1".equals(Preferences.getInstance().getValue("lifestream"));
    }

    public final int getColorScheme() {
        return this.colorScheme;
    }

    public final void setColorScheme(final int colorScheme) {
        this.colorScheme = colorScheme;
    }

    public final int getSortBy() {
        return this.sortBy;
    }

    public final int getShowBy() {
        return this.showBy;
    }

    /** Whether offline contacts are hidden. */
    public final boolean isHideOffline() {
        return this.hideOffline;
    }

    /** Offline contacts can be written to unless the user hides them from the list. */
    public final boolean allowsOfflineMessages() {
        return !this.hideOffline;
    }

    public final void setContactOrder(final int sortBy, final int showBy, final boolean hideOffline) {
        this.sortBy = sortBy;
        this.showBy = showBy;
        this.hideOffline = hideOffline;
    }

    public final boolean isDirectTextInput() {
        return this.directTextInput;
    }

    public final void setDirectTextInput(final boolean directTextInput) {
        this.directTextInput = directTextInput;
    }

    /** The sound volume from 0 to 10. */
    public final int getVolume() {
        return this.volume;
    }

    public final void setVolume(final int volume) {
        this.volume = volume;
    }

    public final boolean isVibration() {
        return this.vibration;
    }

    public final void setVibration(final boolean vibration) {
        this.vibration = vibration;
    }

    public final boolean isShowPictures() {
        return this.showPictures;
    }

    public final void setShowPictures(final boolean showPictures) {
        this.showPictures = showPictures;
    }

    /** Whether messages from people outside the contact list are dropped. */
    public final boolean isIgnoreUnknown() {
        return this.ignoreUnknown;
    }

    public final void setIgnoreUnknown(final boolean ignoreUnknown) {
        this.ignoreUnknown = ignoreUnknown;
    }

    public final boolean isShowRecentChats() {
        return this.showRecentChats;
    }

    public final void setShowRecentChats(final boolean showRecentChats) {
        this.showRecentChats = showRecentChats;
    }

    public final boolean isShowTips() {
        return this.showTips;
    }

    public final void setShowTips(final boolean showTips) {
        this.showTips = showTips;
    }

    /** The learned soft-key codes; 0 until learned. */
    public final int getLeftKey() {
        return this.leftKey;
    }

    public final void setLeftKey(final int leftKey) {
        this.leftKey = leftKey;
    }

    public final int getRightKey() {
        return this.rightKey;
    }

    public final void setRightKey(final int rightKey) {
        this.rightKey = rightKey;
    }

    /** The downloaded language, e.g. "de_DE", or null when none was downloaded. */
    public final String getLanguage() {
        return this.language;
    }

    /** The downloaded language, or else the phone's. */
    public final String getLocale() {
        return this.language != null ? this.language : Preferences.getLocale();
    }

    /** A new language has not been sent to the server yet. */
    public final void setLanguage(final String language) {
        this.language = language;
        this.languageSent = false;
    }

    public final boolean isLanguageSent() {
        return this.languageSent;
    }

    public final void setLanguageSent(final boolean languageSent) {
        this.languageSent = languageSent;
    }

    /** The build the settings were saved by. */
    public final int getBuildNumber() {
        return this.buildNumber;
    }

    public final void setBuildNumber(final int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public final String getPhoneUuid() {
        return this.phoneUuid;
    }

    public final void setPhoneUuid(final String phoneUuid) {
        this.phoneUuid = phoneUuid;
    }

    /** The folder the photo browser opened last, or null. */
    public final String getPhotoDirectory() {
        return this.photoDirectory;
    }

    public final void setPhotoDirectory(final String photoDirectory) {
        this.photoDirectory = photoDirectory;
    }

    public final void setQuickText(final int index, final String text) {
        while (this.quickTexts.size() <= index) {
            this.quickTexts.addElement("");
        }
        this.quickTexts.setElementAt(text, index);
    }

    /** When the survey was last offered (or the settings were made). */
    public final long getSurveyTime() {
        return this.surveyTime;
    }

    public final void setSurveyTime(final long surveyTime) {
        this.surveyTime = surveyTime;
    }

    public final int getSurveyCount() {
        return this.surveyCount;
    }

    public final void setSurveyCount(final byte surveyCount) {
        this.surveyCount = surveyCount;
    }

    /** 1 once the age is known, which ends the survey offers; 0 before. */
    public final int getSurveyState() {
        return this.targetAge > 0 ? 1 : 0;
    }

    public final int getTargetAge() {
        return this.targetAge;
    }

    public final void setTargetAge(final int targetAge) {
        this.targetAge = targetAge;
    }

    public final String getTargetGender() {
        return this.targetGender;
    }

    public final void setTargetGender(final String targetGender) {
        this.targetGender = targetGender;
    }

    /** The app rating given in the survey. */
    public final int getRating() {
        return this.rating;
    }

    public final void setRating(final int rating) {
        this.rating = rating;
    }

    /** 0 while the targeting data is still to be sent to the server, -1 once the server has it. */
    public final int getSyncMode() {
        return this.syncMode;
    }

    public final void setSyncMode(final byte syncMode) {
        this.syncMode = syncMode;
    }

    /** 0 before the first master login, -1 after the targeting data changed. */
    public final long getLastLoginTime() {
        return this.lastLoginTime;
    }

    public final void setLastLoginTime(final long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public final boolean hasStoredLogin() {
        return this.loginStored;
    }

    /** false forgets the stored login until a save while signed in stores one again. */
    public final void setLoginStored(final boolean loginStored) {
        this.loginStored = loginStored;
    }

    /** The network accounts (Contact) stored with the login. */
    public final Vector getSavedAccounts() {
        return this.savedAccounts;
    }

    /** The downloaded packs in the record store, loaded after /standard.eep. */
    public final Vector getResourceFiles() {
        return this.resourceFiles;
    }

    public final int getScreenWidth() {
        return SplashCanvas.getScreenWidth();
    }

    public final int getScreenHeight() {
        return SplashCanvas.getScreenHeight();
    }
}
