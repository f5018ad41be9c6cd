package com.cytaza.base.database;

import com.cytaza.base.PollManagerFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Sent to the other cluster members when an option of a poll is deleted: the poll is reloaded
 * there, votes on the option are dropped and votes on later options move down one place.
 */
public class PollOptionRemoveClusterTask implements Runnable, Serializable {

    private long pollID;
    private int optionIndex;

    public void setPollID(long pollID) {
        this.pollID = pollID;
    }

    public void setOptionIndex(int optionIndex) {
        this.optionIndex = optionIndex;
    }

    public void run() {
        PollManagerFactory.pollCache.remove(new Long(pollID));
        List votes = (List)PollManagerFactory.voteCache.get(new Long(pollID));
        if (votes != null) {
            removeOption(votes.iterator());
        }
        // Queued votes are changed under the queue's lock, so they are saved with the new
        // numbering.
        synchronized (DbPollManager.insertQueue) {
            removeOption(DbPollManager.insertQueue.iterator());
        }
    }

    /**
     * Votes on the removed option are dropped through the iterator, so the walk can go on. Later
     * options move down one place; removing option 2 turns a vote on 4 into 3 and leaves 0 and 1
     * as they are.
     */
    private void removeOption(Iterator votes) {
        while (votes.hasNext()) {
            Vote vote = (Vote)votes.next();
            if (vote.getPollID() != pollID) {
                continue;
            }
            if (vote.getOptionIndex() == optionIndex) {
                votes.remove();
            }
            else if (vote.getOptionIndex() > optionIndex) {
                vote.setOptionIndex(vote.getOptionIndex() - 1);
            }
        }
    }
}
