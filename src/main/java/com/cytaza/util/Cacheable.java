package com.cytaza.util;

import java.io.Serializable;

/**
 * An object that can tell the cache how many bytes it takes.
 */
public interface Cacheable extends Serializable {

    /**
     * Returns the estimated size of this object in bytes.
     */
    public int getCachedSize();
}
