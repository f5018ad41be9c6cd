package com.cytaza.base;

import com.cytaza.util.Cache;
import com.cytaza.util.CacheFactory;

/**
 * Holds the caches of the poll system.
 */
public class PollManagerFactory {

    /**
     * Polls by poll ID.
     */
    public static Cache pollCache =
            CacheFactory.createCache("Poll", "pollCache", 256 * 1024, 21600000L);

    /**
     * Blocks of poll IDs and poll counts, by PollCacheKey.
     */
    public static Cache pollQueryCache =
            CacheFactory.createCache("Poll Query", "pollQueryCache", 128 * 1024, 21600000L);

    /**
     * Lists of votes, by poll ID.
     */
    public static Cache voteCache =
            CacheFactory.createCache("Poll Vote", "voteCache", 512 * 1024, 21600000L);

    /**
     * The class only holds the three caches, which are created when it is first loaded.
     */
    private PollManagerFactory() {
    }
}
