/*
 * Gives rough byte estimates for cache accounting: fixed costs for references, primitives and
 * dates, a per-character cost for strings, and recursive sums for lists, maps and long arrays.
 * sizeOf chooses the estimate by the value's type and lets Cacheable objects report their own
 * size.
 */
package com.cytaza.util;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Estimates of the bytes that objects take, for cache accounting.
 */
public class CacheSizes {

    private CacheSizes() {
    }

    public static int sizeOfObject() {
        return 4;
    }

    public static int sizeOfLong() {
        return 8;
    }

    public static int sizeOfInt() {
        return 4;
    }

    public static int sizeOfBoolean() {
        return 1;
    }

    public static int sizeOfDate() {
        return 12;
    }

    public static int sizeOfString(String string) {
        if (string == null) {
            return 0;
        }
        // Two bytes per char plus 4 for the reference, so "abc" is 4 + 3 * 2 = 10.
        return 4 + string.length() * 2;
    }

    public static int sizeOfList(List list) {
        if (list == null) {
            return 0;
        }
        // 36 is the fixed cost of the list itself, and each element's estimate is added to it. A
        // list of two Longs is 36 + 12 + 12 = 60.
        int size = 36;
        for (int i = 0; i < list.size(); i++) {
            size += sizeOf(list.get(i));
        }
        return size;
    }

    public static int sizeOfMap(Map map) {
        if (map == null) {
            return 0;
        }
        int size = 36;
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            size += sizeOf(entry.getKey()) + sizeOf(entry.getValue());
        }
        return size;
    }

    /**
     * Returns the estimated size of any value a cache holds.
     */
    static int sizeOf(Object object) {
        if (object == null) {
            return 0;
        }
        // Checked first, so a Cacheable that is also a List or a Map uses its own figure.
        if (object instanceof Cacheable) {
            return ((Cacheable)object).getCachedSize();
        }
        if (object instanceof String) {
            return sizeOfString((String)object);
        }
        if (object instanceof Long) {
            return sizeOfObject() + sizeOfLong();
        }
        if (object instanceof Integer) {
            return sizeOfObject() + sizeOfInt();
        }
        if (object instanceof Boolean) {
            return sizeOfObject() + sizeOfBoolean();
        }
        if (object instanceof Date) {
            return sizeOfDate();
        }
        if (object instanceof long[]) {
            return sizeOfObject() + ((long[])object).length * sizeOfLong();
        }
        if (object instanceof List) {
            return sizeOfList((List)object);
        }
        if (object instanceof Map) {
            return sizeOfMap((Map)object);
        }
        // Any other type counts only as a reference, 4 bytes, whatever it holds.
        return sizeOfObject();
    }
}
