/*
 * Persists a byte array across a chain of RMS record stores named name, name_1, name_2 and so on,
 * one record in each, when the array is larger than one store can hold. saveRecords writes the
 * chain, loadRecords joins its records in chain order, and deleteStore removes it, with
 * recordStoreExists finding where the chain ends.
 */
package app.ui;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreUtil {
    
        private RecordStoreUtil() {}
    
	public static boolean saveRecords(String name, byte[] data) {
		RecordStore store = null;
		boolean success = false;
		// Removes any older chain first, so extra stores left by a longer earlier save are not
		// joined onto this data by loadRecords.
		deleteStore(name);
		
		try {
			int num = 1;
			int offset = 0;
			int spaceAvail;
			// Fills each store up to its free space and moves on: 10,000 bytes with 4,000 free per
			// store put 4,000 in name, 4,000 in name_1 and 2,000 in name_2.
			for (store = RecordStore.openRecordStore(name, true); data.length - offset > store.getSizeAvailable(); store = RecordStore.openRecordStore(name + "_" + (num++), true)) {
				if ((spaceAvail = store.getSizeAvailable()) < 8) {
					// A store with fewer than 8 bytes free stops the save, and the method returns
					// false.
					throw new RecordStoreException("Size < 8");
				}
				store.addRecord(data, offset, spaceAvail);
				offset += spaceAvail;
				store.closeRecordStore();
			}
			store.addRecord(data, offset, data.length - offset);
			success = true;
		} catch (RecordStoreException e) {
			success = false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		}
		
		return success;
	}
	
	private static boolean recordStoreExists(String name) {
		boolean success = true;
		RecordStore store = null;
		
		try {
			// Opening without create fails for a missing store, which yields false.
			store = RecordStore.openRecordStore(name, false);
			return true;
		} catch (RecordStoreException e) {
			success = false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		}
		
		return success;
	}
	
	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
			// If the base store is missing, its exception also skips the numbered stores.
			int num = 1;
			
			while (recordStoreExists(name + "_" + num)) {
				RecordStore.deleteRecordStore(name + "_" + (num++));
			}
		} catch (RecordStoreException e) {
			
		}
	}
	
	public static byte[] loadRecords(String name) {
		RecordStore store = null;
		int bytesRead = 0;
		byte[][] results = new byte[10][];
		int resultNum = 0;
		
		try {
			int storeNum = 1;
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			
			// each store holds a single chunk
			if (enumeration.hasNextElement()) {
				results[resultNum] = store.getRecord(enumeration.nextRecordId());
				++resultNum;
				bytesRead += results[resultNum - 1].length;
			}
			
			while (recordStoreExists(name + "_" + storeNum)) {
				store.closeRecordStore();
				store = RecordStore.openRecordStore(name + "_" + (storeNum++), false);
				enumeration = store.enumerateRecords(null, null, false);
				
				if (enumeration.hasNextElement()) {
					// Doubles the chunk array when it is full, so an eleventh chunk grows it from
					// 10 to 20 slots.
					if (resultNum == results.length) {
						byte[][] grown = new byte[resultNum * 2][];
						System.arraycopy(results, 0, grown, 0, resultNum);
						results = grown;
					}
					results[resultNum] = store.getRecord(enumeration.nextRecordId());
					++resultNum;
					bytesRead += results[resultNum - 1].length;
				}
			}
		} catch (RecordStoreException e) {
			// keep the chunks read before the failure
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		}
		
		// Returns null when no chunk was read, and returns a single chunk as it is without
		// copying.
		if (resultNum < 2) {
			return results[0];
		} else {
			byte[] combined = new byte[bytesRead];
			int pos = 0;
			
			for (int i = 0; i < resultNum; ++i) {
				System.arraycopy(results[i], 0, combined, pos, results[i].length);
				pos += results[i].length;
			}
			
			return combined;
		}
	}
	
	public static int probeFreeSpace() {
		try {
			RecordStore store = RecordStore.openRecordStore("temp_test", true);
			int available = store.getSizeAvailable();
			store.closeRecordStore();
			// A store already named temp_test is opened and deleted as well; any failure returns
			// -1.
			RecordStore.deleteRecordStore("temp_test");
			return available;
		} catch (RecordStoreException e) {
			return -1;
		}
	}
	
	public static void deleteAllStores() {
		// listRecordStores returns null when the suite owns no stores; a failed deletion is
		// skipped, so the remaining stores are still tried.
		String[] storeNames = RecordStore.listRecordStores();
		
		if (storeNames != null) {
			for (int i = 0; i < storeNames.length; ++i) {
				try {
					RecordStore.deleteRecordStore(storeNames[i]);
				} catch (RecordStoreException e) {}
			}
		}
	}
}
