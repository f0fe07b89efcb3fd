/*
 * Persists byte payloads in a named MIDP record store; each record holds the key, a timestamp and
 * the data. save adds a record only when none exists for its key. Every tenth such write, it trims
 * a tenth of the records in EvictionComparator order if the store exceeds its byte limit. load
 * returns a payload and restamps its record. Each operation opens the store, creating it if
 * absent, and closes it in a finally block; store errors are swallowed, so failures show as false,
 * null or no effect.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreCache {
   private final String storageName;
   /**
    * Compared with the store's getSize, which measures the whole store in bytes rather than just
    * the payloads.
    */
   private int maxSizeBytes;
   /**
    * Counts the saves that pass the entry checks; the size check runs on the 1st, 11th, 21st such
    * save and so on.
    */
   private int writeCount = 0;

   public RecordStoreCache(int maxSizeBytes, String storageName) {
      this.maxSizeBytes = maxSizeBytes;
      this.storageName = storageName;
   }

   /**
    * Returns false for a key that KeyUtil maps to null, for null data, or for a key already
    * stored, so existing records are never overwritten. Otherwise it returns true, even when the
    * write itself failed.
    */
   public final boolean save(String key, byte[] data) {
      String storageKey;
      if((storageKey = KeyUtil.toKey(key)) != null && data != null && !this.exists(storageKey)) {
         // every tenth write, drop a tenth of the records once the store is over its size limit
         if(this.writeCount++ % 10 == 0 && this.getStoreSize() > this.maxSizeBytes) {
            RecordStore store = null;
            try {
               store = RecordStore.openRecordStore(this.storageName, true);
               // Records are visited in EvictionComparator order, and the earliest ones in that
               // order are deleted.
               RecordEnumeration enumeration = store.enumerateRecords(null, new EvictionComparator(), false);
               // Deletes numRecords * 10 / 100, rounded down: 25 records lose 2, and fewer than 10
               // records lose none.
               for(int remaining = enumeration.numRecords() * 10 / 100; enumeration.hasNextElement() && remaining > 0; --remaining) {
                  store.deleteRecord(enumeration.nextRecordId());
               }
            } catch (RecordStoreException e) {
               ;
            } finally {
               if(store != null) {
                  try {
                     store.closeRecordStore();
                  } catch (RecordStoreException e) {
                     ;
                  }
               }

            }
         }

         try {
            RecordStore store = null;
            try {
               store = RecordStore.openRecordStore(this.storageName, true);
               // Each new record is stamped with the current time.
               byte[] record = encodeRecord(storageKey, data, System.currentTimeMillis());
               store.addRecord(record, 0, record.length);
            } catch (RecordStoreException e) {
               ;
            } finally {
               if(store != null) {
                  try {
                     store.closeRecordStore();
                  } catch (RecordStoreException e) {
                     ;
                  }
               }

            }
         } catch (IOException e) {
            this.deleteByKey(storageKey);
         }

         return true;
      }

      return false;
   }

   /**
    * Returns null when the key maps to null, no record matches, or the store cannot be read; a
    * read that throws IOException also deletes the key's records.
    */
   public final byte[] load(String key) {
      String storageKey = KeyUtil.toKey(key);
      byte[] data = null;
      if(storageKey != null) {
         try {
            data = this.readRecord(storageKey);
         } catch (IOException e) {
            this.deleteByKey(storageKey);
         }
      }

      return data;
   }

   /**
    * True only if at least one record matches the key; a store error reads as absent.
    */
   private boolean exists(String key) {
      boolean found = false;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         RecordEnumeration enumeration = store.enumerateRecords(new KeyRecordFilter(key), null, false);
         found = enumeration.numRecords() > 0;
      } catch (RecordStoreException e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }

      }

      return found;
   }

   /**
    * Returns 0 when the store cannot be opened, which keeps save from evicting.
    */
   private long getStoreSize() {
      RecordStore store = null;
      long size = 0L;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         size = store.getSize();
      } catch (RecordStoreException e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }

      }

      return size;
   }

   /**
    * Deletes every record but leaves the store itself in place.
    */
   public final void clear() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

         while(enumeration.hasNextElement()) {
            store.deleteRecord(enumeration.nextRecordId());
         }
      } catch (RecordStoreException e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }

      }

   }

   public final void remove(String key) {
      this.deleteByKey(KeyUtil.toKey(key));
   }

   /**
    * Removes every matching record, not only the first.
    */
   private void deleteByKey(String key) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         RecordEnumeration enumeration = store.enumerateRecords(new KeyRecordFilter(key), null, false);

         while(enumeration.hasNextElement()) {
            store.deleteRecord(enumeration.nextRecordId());
         }
      } catch (RecordStoreException e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }

      }

   }

   // Reads the payload stored under the key and refreshes the record's timestamp.
   private byte[] readRecord(String key) throws IOException {
      RecordStore store = null;
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore(this.storageName, true);
         RecordEnumeration enumeration = store.enumerateRecords(new KeyRecordFilter(key), null, false);
         // Only the first matching record is read and restamped.
         if(enumeration.hasNextElement()) {
            int recordId = enumeration.nextRecordId();
            data = decodeRecord(store.getRecord(recordId));

            // The restamped record keeps its id through setRecord; if rewriting fails, the payload
            // is still returned.
            try {
               byte[] record = encodeRecord(key, data, System.currentTimeMillis());
               store.setRecord(recordId, record, 0, record.length);
            } catch (Exception e) {
               ;
            }
         }
      } catch (RecordStoreException e) {
         ;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               ;
            }
         }

      }

      return data;
   }

   // Record layout: key, timestamp, payload length, payload.
   private static byte[] encodeRecord(String key, byte[] data, long timestamp) throws IOException {
      ByteArrayOutputStream byteStream = null;
      DataOutputStream dataStream = null;

      byte[] record;
      try {
         byteStream = new ByteArrayOutputStream();
         dataStream = new DataOutputStream(byteStream);
         // writeUTF prefixes the key with a two-byte length, so a 2-character ASCII key with a
         // 5-byte payload gives 4 + 8 + 4 + 5 = 21 bytes; a key over 65535 encoded bytes throws
         // UTFDataFormatException.
         dataStream.writeUTF(key);
         dataStream.writeLong(timestamp);
         dataStream.writeInt(data.length);
         dataStream.write(data, 0, data.length);
         record = byteStream.toByteArray();
      } finally {
         if(dataStream != null) {
            try {
               dataStream.close();
            } catch (IOException e) {
               ;
            }
         }

         if(byteStream != null) {
            try {
               byteStream.close();
            } catch (IOException e) {
               ;
            }
         }

      }

      return record;
   }

   /**
    * Skips the key and timestamp and returns only the payload; a record too short to hold the key,
    * timestamp and length fields yields null.
    */
   private static byte[] decodeRecord(byte[] record) {
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      byte[] data = null;

      try {
         byteStream = new ByteArrayInputStream(record);
         dataStream = new DataInputStream(byteStream);
         dataStream.readUTF();
         dataStream.readLong();
         int length = dataStream.readInt();
         data = new byte[length];
         dataStream.read(data, 0, data.length);
      } catch (IOException e) {
         ;
      } finally {
         if(dataStream != null) {
            try {
               dataStream.close();
            } catch (IOException e) {
               ;
            }
         }

         if(byteStream != null) {
            try {
               byteStream.close();
            } catch (IOException e) {
               ;
            }
         }

      }

      return data;
   }
}
