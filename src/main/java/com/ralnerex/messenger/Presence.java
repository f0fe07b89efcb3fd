package com.ralnerex.messenger;

/**
 * An availability state: of the own account, of a network session or of a buddy. One instance
 * per state, so presences are compared by identity. The code is the one the server uses.
 */
public final class Presence {
    public static final Presence ONLINE = new Presence("NLN", "%TXT_ONLINE%", "status_online");
    public static final Presence BUSY = new Presence("BSY", "%TXT_BUSY%", "status_busy");
    public static final Presence AWAY = new Presence("AWY", "%TXT_AWAY%", "status_away");
    public static final Presence BE_RIGHT_BACK = new Presence("BRB", "%TXT_BRB%", "status_brb");
    public static final Presence ON_THE_PHONE = new Presence("PHN", "%TXT_PHONE%", "status_phone");
    public static final Presence OFFLINE = new Presence("FLN", "%TXT_OFFLINE%", "status_offline");
    public static final Presence PENDING = new Presence("PND", "%TXT_PENDING%", "status_pending");
    public static final Presence BLOCKED = new Presence("BLK", "%TXT_BLOCKED%", "status_blocked");

    /**
     * The presence a new account starts with and the one preset in the status choice.
     */
    public static final Presence DEFAULT = ONLINE;

    /**
     * The states a user can choose. OFFLINE comes last, so a choice list that leaves it out keeps
     * the same indexes.
     */
    private static final Presence[] CHOICES = {ONLINE, BUSY, AWAY, BE_RIGHT_BACK, ON_THE_PHONE, OFFLINE};

    private static Presence[][] groups;

    private final String code;
    private final String textKey;
    private final String styleName;

    private Presence(String code, String textKey, String styleName) {
        this.code = code;
        this.textKey = textKey;
        this.styleName = styleName;
    }

    /**
     * Group 0 holds every presence, group ordinal + 1 the choices of that network and the last
     * group the choices of the own account.
     */
    public static synchronized Presence[][] getGroups() {
        if (groups == null) {
            int count = Network.getCount();
            groups = new Presence[count + 2][];
            groups[0] = new Presence[]{ONLINE, BUSY, AWAY, BE_RIGHT_BACK, ON_THE_PHONE, OFFLINE, PENDING, BLOCKED};
            for (int i = 1; i < groups.length; ++i) {
                groups[i] = CHOICES;
            }
        }
        return groups;
    }

    /**
     * The choices of the network, or of the own account for null.
     */
    public static SessionEnumerator valuesFor(Network network) {
        return new SessionEnumerator(network);
    }

    /**
     * The index-th choice of the network, or of the own account for null.
     */
    public static Presence fromIndex(int index, Network network) {
        Presence[][] all = getGroups();
        return all[network != null ? network.getOrdinal() + 1 : all.length - 1][index];
    }

    /**
     * Codes are matched without case. An unknown or missing code counts as OFFLINE.
     */
    public static Presence parse(String code) {
        Presence[] all = getGroups()[0];
        if (code != null) {
            for (int i = 0; i < all.length; ++i) {
                if (all[i].code.equalsIgnoreCase(code)) {
                    return all[i];
                }
            }
        }
        return OFFLINE;
    }

    public final String getCode() {
        return this.code;
    }

    /**
     * The translated name, e.g. "Online".
     */
    public final String getName() {
        return Preferences.getInstance().getString(this.textKey);
    }

    /**
     * The icon name; a list icon joins it with the network protocol, e.g. "status_busy_msn".
     */
    public final String getStyleName() {
        return this.styleName;
    }
}
