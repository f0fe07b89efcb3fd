/*
 * Keeps named values in memory and reads or writes them as one record of the record store named by
 * name. The constructor reads the record: an int count, then for each entry a UTF key, a flag, and
 * either an int, or a count and that many pairs of UTF strings. The getters return the default or
 * null when the stored value has the other type. Nothing is written until save, which writes the
 * table in that same layout.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A small key/value store kept in the record store of its name. Values are ints or tables of
 * strings; a table value is stored as its text, so a Boolean comes back as "true" or "false".
 * Changes are written by save.
 */
public final class SettingsStore {
    private final String name;
    /**
     * Each value is either an Integer or a Hashtable; the loader and the put methods store only
     * these two types.
     */
    private final Hashtable values = new Hashtable();

    public SettingsStore(final String name) {
        this.name = name;
        final byte[] record = RecordStoreUtil.loadRecords(name);
        // With no record saved yet, the store starts empty.
        if (record == null) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // The entry count comes first; zero or a negative count gives an empty store.
            for (int count = in.readInt(); count > 0; --count) {
                final String key = in.readUTF();
                // The flag tells whether a table of string pairs or a single int follows.
                if (in.readBoolean()) {
                    final Hashtable table = new Hashtable();
                    for (int n = in.readInt(); n > 0; --n) {
                        table.put(in.readUTF(), in.readUTF());
                    }
                    this.values.put(key, table);
                }
                else {
                    this.values.put(key, new Integer(in.readInt()));
                }
            }
        }
        catch (IOException ex) {
            // A short or broken record drops every entry read so far, so the store starts empty
            // rather than half filled.
            this.values.clear();
        }
    }

    public final int getInt(final String key, final int defaultValue) {
        final Object value = this.values.get(key);
        // A missing key or a table under the key gives the default; for example getInt("x", 3)
        // with no "x" gives 3.
        return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
    }

    public final void putInt(final String key, final int value) {
        this.values.put(key, new Integer(value));
    }

    /** The table stored under the key, or null. */
    public final Hashtable getTable(final String key) {
        final Object value = this.values.get(key);
        return value instanceof Hashtable ? (Hashtable) value : null;
    }

    public final void put(final String key, final Hashtable table) {
        // The table itself is kept, so later changes to it are written by the next save.
        this.values.put(key, table);
    }

    public final void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // The size is written first so the loader knows how many entries follow.
            out.writeInt(this.values.size());
            final Enumeration keys = this.values.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                final Object value = this.values.get(key);
                out.writeUTF(key);
                out.writeBoolean(value instanceof Hashtable);
                if (value instanceof Hashtable) {
                    final Hashtable table = (Hashtable) value;
                    out.writeInt(table.size());
                    final Enumeration entries = table.keys();
                    while (entries.hasMoreElements()) {
                        final Object entry = entries.nextElement();
                        // String.valueOf writes any key or value as text, so a Boolean true is
                        // written as "true" and comes back as that String.
                        out.writeUTF(String.valueOf(entry));
                        out.writeUTF(String.valueOf(table.get(entry)));
                    }
                }
                else {
                    // Any value that is not a table is cast to Integer.
                    out.writeInt(((Integer) value).intValue());
                }
            }
            // Closing flushes the data stream before the bytes are taken.
            out.close();
            RecordStoreUtil.saveRecords(this.name, bytes.toByteArray());
        }
        catch (IOException ex) {}
    }
}
