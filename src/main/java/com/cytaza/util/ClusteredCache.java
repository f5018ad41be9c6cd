package com.cytaza.util;

/**
 * A cache over the map that the distributed cache service holds for its name, shared by the
 * members of the cluster.
 */
public class ClusteredCache extends CacheWrapper {

    public ClusteredCache(String name, int maxCacheSize, long maxLifetime) {
        // The service's map must implement Cache, or the cast throws ClassCastException.
        super((Cache)CacheFactory.getDistributedCacheService().ensureCache(name,
                ClusteredCache.class.getClassLoader()));
        // The limits are passed to the map the service returned, not kept here.
        setMaxCacheSize(maxCacheSize);
        setMaxLifetime(maxLifetime);
    }
}
