/*
 * Forwards every Map and Cache call unchanged to a target cache and adds no behaviour of its own.
 * The target is read from one field on each call, so setWrappedCache sends all later calls to the
 * new cache. That includes reads of size, hits and limits.
 */
package com.cytaza.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Cache that passes every call to another cache, which can be switched at runtime.
 */
public class CacheWrapper implements Cache {

    private Cache cache;

    public CacheWrapper(Cache cache) {
        this.cache = cache;
    }

    /**
     * Replaces the target without copying its entries or settings, so limits set earlier stay on
     * the old cache unless they are set again.
     */
    public void setWrappedCache(Cache cache) {
        this.cache = cache;
    }

    public int getCacheSize() {
        return cache.getCacheSize();
    }

    public int getMaxCacheSize() {
        return cache.getMaxCacheSize();
    }

    public void setMaxCacheSize(int maxCacheSize) {
        cache.setMaxCacheSize(maxCacheSize);
    }

    public long getMaxLifetime() {
        return cache.getMaxLifetime();
    }

    public void setMaxLifetime(long maxLifetime) {
        cache.setMaxLifetime(maxLifetime);
    }

    public long getCacheHits() {
        return cache.getCacheHits();
    }

    public long getCacheMisses() {
        return cache.getCacheMisses();
    }

    public int size() {
        return cache.size();
    }

    public boolean isEmpty() {
        return cache.isEmpty();
    }

    public boolean containsKey(Object key) {
        return cache.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return cache.containsValue(value);
    }

    public Object get(Object key) {
        return cache.get(key);
    }

    public Object put(Object key, Object value) {
        return cache.put(key, value);
    }

    public Object remove(Object key) {
        return cache.remove(key);
    }

    public void putAll(Map map) {
        cache.putAll(map);
    }

    public void clear() {
        cache.clear();
    }

    public Set keySet() {
        return cache.keySet();
    }

    public Collection values() {
        return cache.values();
    }

    public Set entrySet() {
        return cache.entrySet();
    }
}
