package com.cytaza.base.database;

import com.cytaza.base.PollManagerFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Sent to the other cluster members when two options of a poll swap places: the poll is
 * reloaded there and its cached and queued votes follow their options.
 */
public class PollOptionMoveClusterTask implements Runnable, Serializable {

    private long pollID;
    private int oldIndex;
    private int newIndex;

    public void setPollID(long pollID) {
        this.pollID = pollID;
    }

    public void setOldIndex(int oldIndex) {
        this.oldIndex = oldIndex;
    }

    public void setNewIndex(int newIndex) {
        this.newIndex = newIndex;
    }

    /**
     * Dropping the poll from pollCache makes it load again with the new option order. The cached
     * vote list is changed in place and not put back.
     */
    public void run() {
        PollManagerFactory.pollCache.remove(new Long(pollID));
        List votes = (List)PollManagerFactory.voteCache.get(new Long(pollID));
        if (votes != null) {
            swap(votes.iterator());
        }
        // Votes not yet inserted must follow their option too, or they would be stored under the
        // old index.
        synchronized (DbPollManager.insertQueue) {
            swap(DbPollManager.insertQueue.iterator());
        }
    }

    /**
     * Swaps the options of votes on this poll only. With oldIndex 1 and newIndex 3, a vote on 1
     * moves to 3 and a vote on 3 moves to 1. The else stops a vote that was just moved from being
     * moved back.
     */
    private void swap(Iterator votes) {
        while (votes.hasNext()) {
            Vote vote = (Vote)votes.next();
            if (vote.getPollID() != pollID) {
                continue;
            }
            if (vote.getOptionIndex() == oldIndex) {
                vote.setOptionIndex(newIndex);
            }
            else if (vote.getOptionIndex() == newIndex) {
                vote.setOptionIndex(oldIndex);
            }
        }
    }
}
