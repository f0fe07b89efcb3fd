/*
 * Keeps named values in memory under a byte budget enforced by put. Each put adjusts a running
 * size. Periodically, once the total reaches the budget, entries are reordered by ItemComparator
 * and a third of them are evicted. get stamps the access time on each hit.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MemoryCache {
   private int maxBytes;
   private Hashtable entries;
   private int putCount = 0;
   /**
    * Sum of computeSize over the stored entries; rebuilt from the survivors after eviction.
    */
   private int currentBytes;

   public MemoryCache(int maxBytes) {
      this.maxBytes = maxBytes;
      this.entries = new Hashtable();
      new Vector();
   }

   public final synchronized void put(String key, Object value) {
      CacheEntry entry = new CacheEntry(key, value);
      CacheEntry old = (CacheEntry)this.entries.put(key, entry);
      // Replacing an existing key adds only the difference between the new and old sizes.
      this.currentBytes += CacheEntry.computeSize(entry) - (old == null ? 0 : CacheEntry.computeSize(old));
      // The budget check runs on the 1st, 6th, 11th put and so on, since putCount is read before
      // it is incremented.
      if(this.putCount++ % 5 == 0 && this.currentBytes >= this.maxBytes) {
         // sort the entries and drop the first third of them
         ItemList sorted = new ItemList(new ItemComparator());
         Enumeration elements = this.entries.elements();

         while(elements.hasMoreElements()) {
            sorted.add(elements.nextElement());
         }

         Vector ordered = new Vector();
         sorted.copyInto(ordered);
         Vector evicted = new Vector();
         // With 10 entries, 3 are removed and the remaining 7 are summed again.
         int evictCount = ordered.size() / 3;
         int position = 0;
         synchronized(this.entries) {
            this.currentBytes = 0;

            for(int i = 0; i < ordered.size(); ++i) {
               CacheEntry current = (CacheEntry)ordered.elementAt(i);
               Object currentValue = CacheEntry.getValue(current);
               // Entries whose value reads as null are removed too, and they still use up one of
               // the evicted positions.
               if(currentValue == null) {
                  this.entries.remove(current.getName());
               } else if(position < evictCount) {
                  this.entries.remove(current.getName());
                  evicted.addElement(currentValue);
               } else {
                  this.currentBytes += CacheEntry.computeSize(current);
               }

               ++position;
            }
         }
      }

   }

   public final synchronized Object get(String key) {
      CacheEntry entry = (CacheEntry)this.entries.get(key);
      if(entry != null) {
         CacheEntry.setTimestamp(entry, System.currentTimeMillis());
         return CacheEntry.getValue(entry);
      } else {
         return null;
      }
   }

   public final synchronized void clear() {
      this.entries.clear();
      this.currentBytes = 0;
   }
}
