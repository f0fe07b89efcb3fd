package app.ui;

/**
 * Orders newest first, then by display name and by address, both ignoring case, then by account id.
 */
public final class ChatItemComparator implements ItemOrder {
    public final int compare(Object a, Object b) {
        ChatEntry entryA = (ChatEntry)a;
        ChatEntry entryB = (ChatEntry)b;
        // Only the sign of the long difference is used, so no int overflow can occur.
        long delta = entryB.getTime() - entryA.getTime();
        if (delta > 0L) return 1;
        if (delta < 0L) return -1;
        int result;
        if ((result = entryA.getDisplayName().toLowerCase().compareTo(entryB.getDisplayName().toLowerCase())) != 0)
            return result;
        if ((result = entryA.getAddress().toLowerCase().compareTo(entryB.getAddress().toLowerCase())) != 0)
            return result;
        return entryA.getContact().getId().compareTo(entryB.getContact().getId());
    }
}
