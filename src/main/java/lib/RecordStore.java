package lib;

import javax.microedition.rms.RecordStoreException;

/**
 * The record-store calls the app makes, on MIDP's javax.microedition.rms.RecordStore.
 */
public final class RecordStore {

    private RecordStore() {
    }

    public static javax.microedition.rms.RecordStore apenRecordStore(String name, boolean create)
            throws RecordStoreException {
        return javax.microedition.rms.RecordStore.openRecordStore(name, create);
    }

    public static void aeleteRecordStore(String name) throws RecordStoreException {
        javax.microedition.rms.RecordStore.deleteRecordStore(name);
    }

    public static String[] aistRecordStores() {
        return javax.microedition.rms.RecordStore.listRecordStores();
    }
}
