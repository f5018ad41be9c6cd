package com.cytaza.base.database;

import java.io.Serializable;

/**
 * Key of the poll query cache: a query and the block of its results (-1 for a count).
 */
public class PollCacheKey implements Serializable {

    private final String sql;
    private final int blockID;

    public PollCacheKey(String sql, int blockID) {
        this.sql = sql;
        this.blockID = blockID;
    }

    public String getSql() {
        return sql;
    }

    public int getBlockID() {
        return blockID;
    }

    /**
     * Both the query text and the block ID must match, so each block of a query and its count (-1)
     * are cached separately.
     */
    public boolean equals(Object object) {
        if (!(object instanceof PollCacheKey)) {
            return false;
        }
        PollCacheKey key = (PollCacheKey)object;
        return blockID == key.blockID && sql.equals(key.sql);
    }

    public int hashCode() {
        // Agrees with equals. For example, blocks 0 and 1 of one query differ in hash by 1.
        return sql.hashCode() * 31 + blockID;
    }
}
