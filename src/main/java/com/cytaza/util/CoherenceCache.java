/*
 * Keeps entries in memory with an estimated byte total and hit and miss counts. Each entry stores
 * its value, its size from CacheSizes and the time it was put. put adds that size and then culls
 * least recently used entries while the total is over the maximum. Each removal path subtracts the
 * size again, so cacheSize stays the sum over live entries. Expired entries are dropped by get on
 * their key or by the sweep in containsKey, size and entrySet.
 */
package com.cytaza.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The local cache. Entries past the maximum size are dropped least recently used first, and
 * entries older than the maximum lifetime are dropped when they are next looked at.
 */
public class CoherenceCache extends AbstractMap implements Cache {

    private final String name;
    private int maxCacheSize;
    private long maxLifetime;
    private int cacheSize = 0;
    private long cacheHits = 0;
    private long cacheMisses = 0;
    // Kept in access order, so the first entry is the least recently used.
    private final LinkedHashMap entries = new LinkedHashMap(16, 0.75f, true);

    public CoherenceCache(String name, int maxCacheSize, long maxLifetime) {
        this.name = name;
        this.maxCacheSize = maxCacheSize;
        this.maxLifetime = maxLifetime;
    }

    public String getName() {
        return name;
    }

    public synchronized Object get(Object key) {
        // A lookup through entries.get also moves the key to the most recently used end.
        Entry entry = (Entry)entries.get(key);
        // An expired entry is removed and counted as a miss, the same as a missing key.
        if (entry != null && isExpired(entry)) {
            removeEntry(key);
            entry = null;
        }
        if (entry == null) {
            cacheMisses++;
            return null;
        }
        cacheHits++;
        return entry.value;
    }

    public synchronized Object put(Object key, Object value) {
        // Removing first subtracts the old entry's size, so a replaced key is not counted twice.
        // The new entry also gets a fresh creation time.
        Object old = remove(key);
        // The key's estimate counts too: a String key "ab" (8) with a Long value (12) adds 20.
        int size = CacheSizes.sizeOf(key) + CacheSizes.sizeOf(value);
        entries.put(key, new Entry(value, size, System.currentTimeMillis()));
        cacheSize += size;
        // The new entry is last in access order, so culling reaches it only after every older
        // entry. If it alone exceeds the maximum, it is dropped as well.
        cullCache();
        return old;
    }

    public synchronized Object remove(Object key) {
        Entry entry = removeEntry(key);
        return entry == null ? null : entry.value;
    }

    public synchronized boolean containsKey(Object key) {
        deleteExpiredEntries();
        return entries.containsKey(key);
    }

    public synchronized int size() {
        deleteExpiredEntries();
        return entries.size();
    }

    public synchronized void clear() {
        entries.clear();
        cacheSize = 0;
    }

    /**
     * Returns a copy of the live entries.
     */
    public synchronized Set entrySet() {
        deleteExpiredEntries();
        Map copy = new HashMap();
        for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            copy.put(entry.getKey(), ((Entry)entry.getValue()).value);
        }
        return copy.entrySet();
    }

    public synchronized int getCacheSize() {
        return cacheSize;
    }

    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    public synchronized void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
        cullCache();
    }

    public long getMaxLifetime() {
        return maxLifetime;
    }

    public synchronized void setMaxLifetime(long maxLifetime) {
        this.maxLifetime = maxLifetime;
    }

    public synchronized long getCacheHits() {
        return cacheHits;
    }

    public synchronized long getCacheMisses() {
        return cacheMisses;
    }

    private Entry removeEntry(Object key) {
        Entry entry = (Entry)entries.remove(key);
        if (entry != null) {
            cacheSize -= entry.size;
        }
        return entry;
    }

    private boolean isExpired(Entry entry) {
        // A lifetime of 0 or less never expires entries. With 60000, an entry expires once more
        // than a minute has passed since it was put.
        return maxLifetime > 0 && System.currentTimeMillis() - entry.created > maxLifetime;
    }

    private void deleteExpiredEntries() {
        for (Iterator i = entries.values().iterator(); i.hasNext();) {
            Entry entry = (Entry)i.next();
            if (isExpired(entry)) {
                i.remove();
                cacheSize -= entry.size;
            }
        }
    }

    /**
     * Drops the least recently used entries until the size is within the maximum.
     */
    private void cullCache() {
        // A negative maximum turns culling off, and a maximum of 0 drops every entry with a
        // positive size.
        if (maxCacheSize < 0) {
            return;
        }
        Iterator i = entries.values().iterator();
        // Iterating values walks the LinkedHashMap from least to most recently accessed.
        while (cacheSize > maxCacheSize && i.hasNext()) {
            Entry entry = (Entry)i.next();
            i.remove();
            cacheSize -= entry.size;
        }
    }

    private static class Entry {
        final Object value;
        final int size;
        final long created;

        Entry(Object value, int size, long created) {
            this.value = value;
            this.size = size;
            this.created = created;
        }
    }
}
