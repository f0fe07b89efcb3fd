package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/** Matches the RecordStoreCache records whose key, their leading UTF string, is the given one. */
public final class KeyRecordFilter implements RecordFilter {
    private final String key;

    public KeyRecordFilter(final String key) {
        this.key = key;
    }

    public final boolean matches(final byte[] record) {
        try {
            return new DataInputStream(new ByteArrayInputStream(record)).readUTF().equals(this.key);
        }
        catch (IOException ex) {
            return false;
        }
    }
}
