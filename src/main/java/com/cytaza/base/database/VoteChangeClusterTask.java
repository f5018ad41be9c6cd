package com.cytaza.base.database;

import com.cytaza.base.PollManagerFactory;

import java.io.Serializable;
import java.util.List;

/**
 * Sent to the other cluster members when a vote is changed or removed: drops the old vote from
 * their vote cache and insert queue.
 */
public class VoteChangeClusterTask implements Runnable, Serializable {

    private Vote oldVote;

    public void setOldVote(Vote oldVote) {
        this.oldVote = oldVote;
    }

    public void run() {
        // The poll's votes are loaded again when next asked for, with the change in them.
        List votes = (List)PollManagerFactory.voteCache.get(new Long(oldVote.getPollID()));
        // List.remove drops the first vote that equals oldVote by poll, user, guest ID and option.
        if (votes != null) {
            votes.remove(oldVote);
            // The changed list is put back, so the cache holds the entry as it is now.
            PollManagerFactory.voteCache.put(new Long(oldVote.getPollID()), votes);
        }
        synchronized (DbPollManager.insertQueue) {
            DbPollManager.insertQueue.remove(oldVote);
        }
    }
}
