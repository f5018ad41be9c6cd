/*
 * Records a start time per name in a map owned by the calling thread; end removes that entry and
 * logs the elapsed milliseconds.
 */
package com.cytaza.util.profile;

import com.cytaza.base.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Times named sections of the current thread and logs their length at debug level.
 */
public class Profiler {

    /**
     * Each thread gets its own HashMap, so the same name timed in two threads never collides and
     * no locking is needed.
     */
    private static final ThreadLocal starts = new ThreadLocal() {
        protected Object initialValue() {
            return new HashMap();
        }
    };

    private Profiler() {
    }

    public static void begin(String name) {
        ((Map)starts.get()).put(name, new Long(System.currentTimeMillis()));
    }

    public static void end(String name) {
        // Removing the entry means a second end without a begin logs nothing; calling begin twice
        // keeps only the later start.
        Long start = (Long)((Map)starts.get()).remove(name);
        // When debug logging is off, the measured time is thrown away.
        if (start != null && Log.isDebugEnabled()) {
            Log.debug(name + " took " + (System.currentTimeMillis() - start.longValue()) + " ms");
        }
    }
}
