package app.ui;

import com.ralnerex.messenger.Presence;

/**
 * Orders contact entries by presence, in the order Presence lists them (online first, offline
 * near the end), then by display name ignoring case.
 */
public final class GroupOrder implements ItemOrder {
    public final int compare(Object a, Object b) {
        ChatEntry entryA = (ChatEntry)a;
        ChatEntry entryB = (ChatEntry)b;
        int result = rank(entryA.getPresence()) - rank(entryB.getPresence());
        if (result != 0) {
            return result;
        }
        return entryA.getDisplayName().toLowerCase().compareTo(entryB.getDisplayName().toLowerCase());
    }

    private static int rank(Presence presence) {
        Presence[] all = Presence.getGroups()[0];
        for (int i = 0; i < all.length; i++) {
            if (all[i] == presence) {
                return i;
            }
        }
        return all.length;
    }
}
