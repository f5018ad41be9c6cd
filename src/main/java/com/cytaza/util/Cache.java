package com.cytaza.util;

import java.util.Map;

/**
 * A Map that limits the memory its entries take and how long they stay, and counts its hits
 * and misses. Sizes are in bytes, lifetimes in milliseconds (-1 for no limit).
 */
public interface Cache extends Map {

    /**
     * Returns the estimated size of the entries, in bytes.
     */
    public int getCacheSize();

    public int getMaxCacheSize();

    /**
     * In CoherenceCache, lowering the maximum below the current size drops entries at once.
     */
    public void setMaxCacheSize(int maxCacheSize);

    public long getMaxLifetime();

    public void setMaxLifetime(long maxLifetime);

    public long getCacheHits();

    public long getCacheMisses();
}
