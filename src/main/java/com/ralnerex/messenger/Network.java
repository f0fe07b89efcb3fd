/*
 * Describes the supported chat networks as a fixed set of shared instances built in initStatics,
 * each with a name, display name, protocol key, ordinal in creation order and capability flags.
 * The constructor adds every instance except those named "Unknown" and "Facebook" to the all list.
 * selectNetworks copies the networks named in a text list into the enabled list, which elements,
 * getEnabled, getEnabledNames and findNetwork read. Lookups that match nothing return unknown.
 * Most other methods are identity checks against the shared instances, and equality goes by name.
 */
package com.ralnerex.messenger;

import app.ui.ChatEntry;
import app.ui.Contact;
import app.ui.ExpansionUtil;
import app.ui.Static;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class Network {
    /**
     * Incremented by each constructor call, so it reaches 10 after initStatics, with Unknown and
     * Facebook included even though neither is in the all list.
     */
    public static int count;
    /**
     * Every selectable network in creation order: the eight from msn to hyves.
     */
    private static Vector all;
    /**
     * The subset of all chosen by selectNetworks, rebuilt on each call.
     */
    private static Vector enabled;
    public static Network msn;
    public static Network yahoo;
    public static Network aim;
    public static Network gtalk;
    public static Network myspace;
    public static Network icq;
    public static Network fbConnect;
    public static Network hyves;
    public static Network facebook;
    public static Network unknown;
    private final String name;
    private final String protocol;
    private final String displayName;
    private final int ordinal;
    private final boolean signInAllowed;
    private final boolean fileTransferAllowed;
    private final boolean voiceAllowed;
    private final boolean videoAllowed;
    private final boolean hiddenStatus;
    private final boolean authRequired;
    /**
     * Set through setHandler from within this package; null until then.
     */
    private RecordCache handler;
    /**
     * One per instance, used only by getDisplayId for AIM and ICQ ids.
     */
    private final Random random;

    private Network(final String name, final String displayName, final String protocol, final boolean signInAllowed, final boolean fileTransferAllowed, final boolean voiceAllowed, final boolean videoAllowed, final boolean hiddenStatus, final boolean authRequired) {
        // Ordinals follow creation order, msn 0 through unknown 9, so compareTo sorts by the order
        // in initStatics.
        this.ordinal = Network.count++;
        this.name = name;
        this.protocol = protocol;
        this.displayName = displayName;
        this.signInAllowed = signInAllowed;
        this.fileTransferAllowed = fileTransferAllowed;
        this.voiceAllowed = voiceAllowed;
        this.videoAllowed = videoAllowed;
        this.hiddenStatus = hiddenStatus;
        this.authRequired = authRequired;
        this.random = new Random();
        // Compared by name, so fbConnect, named FBCONNECT, is listed and facebook is not.
        if (!name.equals("Unknown") && !name.equals("Facebook")) {
            Network.all.addElement(this);
        }
    }

    public static Enumeration elements() {
        return Network.enabled.elements();
    }

    /**
     * Each name, upper-cased, is searched for as a substring of the upper-cased list, so any
     * separator works. Example: "icq,FBCONNECT,msn" gives [FBCONNECT, MSN, ICQ], because the order
     * follows all and fbConnect moves to the front. A null list selects all eight.
     */
    public static void selectNetworks(String networkList) {
        if (networkList == null) {
            networkList = "MSN,YAHOO,AIM,GTALK,ICQ,FBCONNECT,MYSPACE,HYVES";
        }
        networkList = networkList.toUpperCase();
        Network.enabled.removeAllElements();
        final Enumeration elements = Network.all.elements();
        while (elements.hasMoreElements()) {
            final Network network;
            if (networkList.indexOf((network = (Network) elements.nextElement()).toString().toUpperCase()) != -1) {
                // Facebook networks are listed first.
                if (Network.fbConnect.equals(network) || Network.facebook.equals(network)) {
                    Network.enabled.insertElementAt(network, 0);
                }
                else {
                    Network.enabled.addElement(network);
                }
            }
        }
    }

    public static boolean hasEnabled() {
        return !Network.enabled.isEmpty();
    }

    public final int getTimeout() {
        if (this == Network.yahoo) {
            return 3000;
        }
        return 1000;
    }

    public static String getEnabledNames() {
        final Preferences preferences = Preferences.getInstance();
        // Needs at least one enabled network, because firstElement throws NoSuchElementException
        // on an empty list. Each name is looked up as a text key, such as "MSN", and the results
        // are joined with ", ".
        String s = preferences.getText(Network.enabled.firstElement().toString().toUpperCase());
        for (int i = 1; i < Network.enabled.size(); ++i) {
            s = s + ", " + preferences.getText(Network.enabled.elementAt(i).toString().toUpperCase());
        }
        return s;
    }

    /**
     * Returns the first network, in list order, whose lower-cased name occurs anywhere in s, and
     * unknown otherwise; s must not be null. Example: "yahoo contact" gives yahoo. A string that
     * holds only "facebook" gives unknown, because the Facebook entry is in neither list and
     * fbConnect is named FBCONNECT.
     */
    public static Network findNetwork(final String s, final boolean searchAll) {
        final Enumeration enumeration = searchAll ? Network.all.elements() : Network.enabled.elements();
        while (enumeration.hasMoreElements()) {
            final Network network = (Network) enumeration.nextElement();
            if (s.toLowerCase().indexOf(network.toString().toLowerCase()) != -1) {
                return network;
            }
        }
        return Network.unknown;
    }

    public static Network findNetwork(final String s) {
        return findNetwork(s, false);
    }

    public static Network getEnabled(final int n) {
        // Throws ArrayIndexOutOfBoundsException when n is outside the enabled list.
        return (Network)Network.enabled.elementAt(n);
    }

    public static int getCount() {
        // Counts every instance created, unknown and facebook included, so it exceeds the size of
        // both lists.
        return Network.count;
    }

    public final boolean supportsStatus(final boolean b) {
        // MSN and Hyves always; Yahoo and MySpace only when b is false; any other network never.
        return this == Network.msn || this == Network.hyves || (this == Network.yahoo && !b) || (this == Network.myspace && !b);
    }

    public final boolean isFileTransferAllowed() {
        return this.fileTransferAllowed;
    }

    public final boolean isVoiceAllowed() {
        return this.voiceAllowed;
    }

    public final boolean isVideoAllowed() {
        return this.videoAllowed;
    }

    public final boolean isHiddenStatus() {
        return this.hiddenStatus;
    }

    public final boolean isAuthRequired() {
        return this.authRequired;
    }

    public final boolean isPrimaryChannel() {
        return this == Network.yahoo || this == Network.msn;
    }

    public final boolean isValidId(final String s) {
        // null is never valid. MSN and GTalk ids must also pass the email check, and other
        // networks take any string.
        return s != null && ((this != Network.msn && this != Network.gtalk) || ExpansionUtil.isValidEmail(s));
    }

    public final boolean hasStandardFeatures() {
        return this == Network.msn || this == Network.gtalk || this == Network.fbConnect || this == Network.facebook;
    }

    public final String getPackFileName() {
        if (this == Network.unknown) {
            return null;
        }
        // Example: msn gives "msnxtrapack.eep", and fbConnect gives "fbconnectxtrapack.eep".
        return this.name.toLowerCase() + "xtrapack.eep";
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getProtocol() {
        return this.protocol;
    }

    public final int getOrdinal() {
        return this.ordinal;
    }

    public final String getTag() {
        // Example: "`imsn`". fbConnect and facebook share the protocol "facebook" and so get the
        // same tag.
        return "`i" + this.protocol + "`";
    }

    public final String getLabel() {
        // The text key is built from the protocol, such as "%TXT_MSN%" for msn.
        return this.getTag() + " " + Preferences.getInstance().getText("%TXT_" + this.protocol.toUpperCase() + "%");
    }

    public final int compareTo(final Object o) {
        final Network network = (Network)o;
        // Negative, zero or positive by creation order; o must be a Network, or the cast throws
        // ClassCastException.
        return this.ordinal - network.ordinal;
    }

    public final boolean isSignInAllowed() {
        return this.signInAllowed;
    }

    public final RecordCache getHandler() {
        return this.handler;
    }

    final void setHandler(final RecordCache handler) {
        this.handler = handler;
    }

    public final String getDisplayId(final ChatEntry entry) {
        String s = "";
        // For Yahoo, the id is the username up to its first '@' (cut only when '@' is not the
        // first character), then "-" and the last ten digits of the current time. Yahoo with a
        // null entry reaches none of the branches and returns an empty string.
        if (this == Network.yahoo && entry != null) {
            String username;
            if ((username = entry.getContact().getUsername()).indexOf(64) > 0) {
                username = username.substring(0, username.indexOf(64));
            }
            final String value = String.valueOf(System.currentTimeMillis());
            s = username + "-" + value.substring(value.length() - 10);
        }
        else if (this == Network.aim || this == Network.icq) {
            s = "Chat ";
            // Writes eleven digits of a random int, lowest digit first. abs handles negative
            // values, and once the number reaches 0 the remaining digits are zeros. Example: 123
            // gives "Chat 32100000000".
            int number = this.random.nextInt();
            for (int i = 0; i < 11; ++i) {
                s += Math.abs(number % 10);
                number /= 10;
            }
        }
        else if (entry != null) {
            // Other networks reuse the entry's address, or "" when entry is null.
            s = entry.getAddress();
        }
        return s;
    }

    /**
     * Yahoo conferences take the whole list of invitees in one request; other networks get one
     * invite per contact.
     */
    public final boolean supportsMultiInvite() {
        return this == Network.yahoo;
    }

    /**
     * The networks for which getDisplayId makes up a new room id open the conference as soon as
     * they invite; the others invite into the chat that already exists.
     */
    public final boolean opensConferenceOnInvite() {
        return this == Network.yahoo || this == Network.aim || this == Network.icq;
    }

    public final boolean isNotMsn() {
        return this != Network.msn;
    }

    public final boolean isMsn() {
        return this == Network.msn;
    }

    public final boolean isMsnAccount() {
        return this == Network.msn;
    }

    public final boolean isMsnProtocol() {
        return this == Network.msn;
    }

    public final boolean isNotMsnProtocol() {
        return this != Network.msn;
    }

    public final boolean isFbConnect() {
        return this == Network.fbConnect;
    }

    final boolean isFbConnectLocal() {
        return this == Network.fbConnect;
    }

    final boolean isNotFbOrHyves() {
        return this != Network.fbConnect && this != Network.hyves;
    }

    public final boolean isFbConnectAlt() {
        return this == Network.fbConnect;
    }

    public final boolean isNotFbOrHyvesAlt() {
        return this != Network.fbConnect && this != Network.hyves;
    }

    public final boolean isGTalk() {
        return this == Network.gtalk;
    }

    public final boolean acceptsRole(final Presence presence) {
        // MSN accepts no presence, AIM only AWAY, Yahoo any presence but ONLINE, and every other
        // network any presence.
        return this != Network.msn && (this != Network.aim || presence == Presence.AWAY) && (this != Network.yahoo || presence != Presence.ONLINE);
    }

    public final String formatMessage(final Presence presence, final int n, final String s) {
        String result = null;
        // Returns "[presence name] s" or null. Yahoo is prefixed when n == 2, s is non-empty and
        // the presence is not ONLINE. Otherwise BUSY applies only to AIM, AWAY only to GTalk, and
        // BE_RIGHT_BACK or ON_THE_PHONE to GTalk, AIM or MySpace, each only when n == 2.
        if (s != null && !s.equals("") && presence != Presence.ONLINE && this == Network.yahoo && n == 2) {
            result = "[" + presence.getName() + "] " + s;
        }
        else if (presence == Presence.BUSY) {
            if (this == Network.aim && n == 2) {
                result = "[" + presence.getName() + "] " + s;
            }
        }
        else if (presence == Presence.AWAY) {
            if (this == Network.gtalk && n == 2) {
                result = "[" + presence.getName() + "] " + s;
            }
        }
        else if ((presence == Presence.BE_RIGHT_BACK || presence == Presence.ON_THE_PHONE) && (this == Network.gtalk || this == Network.aim || this == Network.myspace) && n == 2) {
            result = "[" + presence.getName() + "] " + s;
        }
        return result;
    }

    public static String formatMessageTag(final Contact contact) {
        final String nickname = contact.getScreenName();
        // Uses the same tag format as getTag, taken from the contact's network, followed by the
        // screen name.
        return "`i" + contact.getNetwork().protocol + "` " + nickname;
    }

    public final boolean isGTalkAccount() {
        return this == Network.gtalk;
    }

    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        final Network network = (Network)o;
        // Names are compared by value, so instances with the same name are equal even across
        // initStatics calls.
        return this.name == network.name || (this.name != null && this.name.equals(network.name));
    }

    public final int hashCode() {
        // Hashes the name only, matching equals.
        return 415 + ((this.name != null) ? this.name.hashCode() : 0);
    }

    public final String toString() {
        // The name is what selectNetworks and findNetwork match against.
        return this.name;
    }

    public static void initStatics() {
        // The counter and lists are reset before any construction, because the constructor appends
        // to all. A repeat call restarts ordinals at 0 and replaces every instance.
        Network.count = 0;
        Network.all = new Vector();
        Network.enabled = new Vector();
        // Arguments are name, display name, protocol, then sign-in, file transfer, voice, video,
        // hidden status and auth required. Only msn has hidden status, and only fbConnect requires
        // auth.
        Network.msn = new Network("MSN", "MSN", "msn", true, true, true, true, true, false);
        Network.yahoo = new Network("Yahoo", "Yahoo", "yahoo", true, false, false, true, false, false);
        Network.aim = new Network("AIM", "AIM", "aim", true, true, true, true, false, false);
        Network.gtalk = new Network("GTalk", "GTalk", "gtalk", true, true, false, true, false, false);
        Network.myspace = new Network("MySpace", "MySpace", "myspace", true, true, false, true, false, false);
        Network.icq = new Network("ICQ", "ICQ", "icq", true, true, true, true, false, false);
        Network.fbConnect = new Network("FBCONNECT", "Facebook", "facebook", false, false, false, false, false, true);
        Network.hyves = new Network("Hyves", "Hyves", "hyves", false, false, false, false, false, false);
        Network.facebook = new Network("Facebook", "Facebook", "facebook", false, false, false, false, false, false);
        Network.unknown = new Network("Unknown", "Unsupported", "unsupported_network", true, false, false, true, false, false);
    }

    static {
        // Runs initStatics on class load, so the shared instances and lists exist before any
        // static method is used.
        Static.regClass(17);
        initStatics();
    }
}
