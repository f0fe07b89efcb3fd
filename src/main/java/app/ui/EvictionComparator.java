package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

/**
 * Orders RecordStoreCache records by last access, oldest first, so eviction drops those first.
 * A record whose header cannot be read counts as the oldest.
 */
public final class EvictionComparator implements RecordComparator {
    public final int compare(final byte[] first, final byte[] second) {
        final long a = timestamp(first);
        final long b = timestamp(second);
        return a < b ? PRECEDES : a > b ? FOLLOWS : EQUIVALENT;
    }

    // The record layout is key (UTF), timestamp (long), length, payload.
    private static long timestamp(final byte[] record) {
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            in.readUTF();
            return in.readLong();
        }
        catch (IOException ex) {
            return 0L;
        }
    }
}
