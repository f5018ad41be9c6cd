/*
 * Walks the polls a query returns, starting at startIndex. Poll IDs come in blocks of
 * DbPollManager.BLOCK_SIZE. The first block is passed in; later ones are fetched from
 * DbPollManager by query and index each time index crosses a block boundary. hasNext loads one
 * poll ahead into nextElement, and next hands it over.
 */
package com.cytaza.base.database;

import com.cytaza.base.Log;
import com.cytaza.base.NotFoundException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the polls of a query, loading the poll IDs a block at a time.
 */
public class PollBlockIterator implements Iterator {

    private long[] block;
    private final String query;
    private final int startIndex;
    private final int count;
    // Index of the next poll among all results of the query.
    private int index;
    private Object nextElement = null;

    /**
     * The given block must be the one holding startIndex, because it is read as is until the next
     * block boundary.
     */
    public PollBlockIterator(long[] block, String query, int startIndex, int count) {
        this.block = block;
        this.query = query;
        this.startIndex = startIndex;
        this.count = count;
        this.index = startIndex;
    }

    public boolean hasNext() {
        if (nextElement == null) {
            nextElement = getNextElement();
        }
        return nextElement != null;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object element = nextElement;
        nextElement = null;
        return element;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    private Object getNextElement() {
        // count is compared with the absolute index, not with the number of polls returned. A
        // negative count sets no limit, leaving the end of the results to stop the walk.
        while (count < 0 || index < count) {
            // position is the offset inside the current block. For example, with a block size of
            // 10, index 23 reads element 3 of the block covering 20 to 29.
            int position = index % DbPollManager.BLOCK_SIZE;
            // Entering a new block: load it.
            if (position == 0 && index != startIndex) {
                block = DbPollManager.getInstance().getBlock(query, index);
            }
            // A block shorter than position means the results have ended, so iteration stops even
            // if count has not been reached.
            if (position >= block.length) {
                return null;
            }
            long pollID = block[position];
            index++;
            // A poll ID that no longer loads is logged and skipped, and the loop moves on to the
            // next index.
            try {
                return DbPollManager.getInstance().getPoll(pollID);
            }
            catch (NotFoundException nfe) {
                Log.error(nfe);
            }
        }
        return null;
    }
}
