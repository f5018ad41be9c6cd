/*
 * Checks the cache layer: caches made by name are shared, count hits, misses and bytes, and are
 * emptied by clearCaches; local properties override the size and lifetime passed in; least
 * recently used entries are evicted first; old entries expire; and asking for clustering without a
 * licence leaves caching local. Named caches live for the whole process, so a later createCache
 * call with the same name returns the first instance.
 */
package com.cytaza.util;

import com.cytaza.base.JiveGlobals;
import com.cytaza.base.database.Vote;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CacheFactoryTest {

    @Test
    public void namedCachesAreSharedCountedAndCleared() {
        Cache cache = CacheFactory.createCache("Things", "thingCache", 4096, -1);
        // Once a name exists, the size and lifetime of a later call are ignored and the same
        // object comes back.
        assertSame(cache, CacheFactory.createCache("Things", "thingCache", 1, 1));
        cache.put(new Long(1), "one");
        cache.put("ids", new long[] { 1, 2, 3 });
        cache.put("votes", List.of(new Vote(1, 2, null, 0)));
        assertEquals("one", cache.get(new Long(1)));
        assertNull(cache.get(new Long(2)));
        // Key 1 was found once and key 2 missed once, so each counter is 1.
        assertEquals(1, cache.getCacheHits());
        assertEquals(1, cache.getCacheMisses());
        assertTrue(cache.getCacheSize() > 0);

        CacheFactory.clearCaches();
        // Clearing must reset both the entry count and the byte size.
        assertEquals(0, cache.size());
        assertEquals(0, cache.getCacheSize());
    }

    @Test
    public void localPropertiesOverrideSizeAndLifetime() {
        JiveGlobals.setLocalProperty("cache.tinyCache.size", "100");
        JiveGlobals.setLocalProperty("cache.tinyCache.maxLifetime", "5000");
        Cache cache = CacheFactory.createCache("Tiny", "tinyCache", 1024 * 1024, -1);
        // The property value of 100 wins over the requested 1024 * 1024.
        assertEquals(100, cache.getMaxCacheSize());
        assertEquals(5000, cache.getMaxLifetime());
    }

    @Test
    public void leastRecentlyUsedEntriesGoFirst() {
        // The limit fits exactly three entries of a two-character key and the value "vv", and
        // every key here has two characters.
        Cache cache = new CoherenceCache("lru", 3 * CacheSizes.sizeOf("k1") + 3 * CacheSizes.sizeOf("vv"), -1);
        cache.put("k1", "vv");
        cache.put("k2", "vv");
        cache.put("k3", "vv");
        cache.get("k1");
        // k1 was just read, so k2 is now least recently used and is the one evicted to make room;
        // three entries remain.
        cache.put("k4", "vv");
        assertTrue(cache.containsKey("k1"));
        assertFalse(cache.containsKey("k2"));
        assertEquals(3, cache.size());
    }

    @Test
    public void oldEntriesExpire() throws Exception {
        Cache cache = new CoherenceCache("short", 4096, 50);
        cache.put("k", "v");
        // Sleeps well past the 50 ms lifetime so the entry has surely expired.
        Thread.sleep(120);
        assertNull(cache.get("k"));
        // The expired entry's bytes must no longer be counted.
        assertEquals(0, cache.getCacheSize());
    }

    @Test
    public void clusteringIsRefusedWithoutALicence() throws Exception {
        Cache cache = CacheFactory.createCache("Kept", "keptCache", 4096, -1);
        cache.put("k", "v");
        try {
            CacheFactory.setClusteringEnabled(true);
            // Without a licence the switch stays off and the cache keeps its contents, though the
            // config file still records the request.
            assertFalse(CacheFactory.isClusteringEnabled());
            assertEquals("v", cache.get("k"));
            assertTrue(new String(Files.readAllBytes(new File(JiveGlobals.getJiveHome(),
                    "jive_config.xml").toPath())).contains("<enabled>true</enabled>"));
            // A synchronous task of null must give null rather than throw.
            assertNull(CacheFactory.doSynchronousClusterTask(null, true));
            // An exception thrown by the task must not reach the caller.
            CacheFactory.doClusterTask(() -> { throw new IllegalStateException(); });
            assertTrue(CacheFactory.isSeniorClusterMember());
        }
        finally {
            // Resets the stored flag so the enabled setting written above does not carry into
            // later tests.
            JiveGlobals.setLocalProperty(CacheFactory.CLUSTER_PROPERTY_NAME, "false");
        }
    }
}
