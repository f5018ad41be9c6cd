/*
 * Stand-in for the clustered cache library, which no registry serves. It is a one-member,
 * in-process cluster: enough for the code that calls it to run. Clustering itself only starts
 * with a licence, and none exists here.
 */
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A ConcurrentMap over a plain map; every call is synchronized on the wrapped map.
 */
public class WrapperConcurrentMap extends AbstractMap implements ConcurrentMap {

    private final Map map;

    public WrapperConcurrentMap(Map map) {
        this.map = map;
    }

    public Object get(Object key) {
        synchronized (map) {
            return map.get(key);
        }
    }

    public Object put(Object key, Object value) {
        synchronized (map) {
            return map.put(key, value);
        }
    }

    public Object remove(Object key) {
        synchronized (map) {
            return map.remove(key);
        }
    }

    public Set entrySet() {
        return map.entrySet();
    }
}
