/*
 * Creates one ReadStatsManager on first use and returns that same object on every later call. The
 * first caller loads the forum subclass by reflection and falls back to the knowledge-base
 * subclass if that fails. If both fail, it throws a RuntimeException wrapping the second failure.
 */
package com.cytaza.base.stats;

import com.cytaza.util.ClassUtils;

/**
 * Manages the instance of ReadStatsManager that this instance is using.
 */
public class ReadStatsManagerFactory {

    private static final Object initLock = new Object();
    /**
     * volatile so that a thread reading it outside the lock sees a fully built manager.
     */
    private static volatile ReadStatsManager instance = null;

    public static ReadStatsManager getInstance() {
        if (instance == null) {
            synchronized(initLock) {
                // Double check condition
                if (instance == null) {
                    // First, instantiate this with reflection
                    try {
                        Class clazz = ClassUtils.forName("com.cytaza.forum.stats.ForumsReadStatsManager");
                        instance = (ReadStatsManager)clazz.newInstance();
                    }
                    catch (Exception e) {
                        try {
                            Class clazz = ClassUtils.forName("com.cytaza.kb.stats.KbReadStatsManager");
                            instance = (ReadStatsManager)clazz.newInstance();
                        }
                        catch (Exception e1) {
                            // The first exception is dropped; only the fallback's failure is
                            // wrapped.
                            throw new RuntimeException(e1);
                        }
                    }
                }
            }
        }
        return instance;
    }

    private ReadStatsManagerFactory() {

    }
}
