package com.cytaza.base.database;

import com.cytaza.base.PollManagerFactory;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Sent to the other cluster members when a poll is deleted: drops the poll, its votes and its
 * queued votes there.
 */
public class PollDeleteClusterTask implements Runnable, Serializable {

    private long pollID;

    public void setPollID(long pollID) {
        this.pollID = pollID;
    }

    public void run() {
        PollManagerFactory.pollCache.remove(new Long(pollID));
        PollManagerFactory.voteCache.remove(new Long(pollID));
        // All cached query results are dropped, since any block or count may include the deleted
        // poll.
        PollManagerFactory.pollQueryCache.clear();
        // The queue is walked under its own lock, the same one the other cluster tasks take.
        synchronized (DbPollManager.insertQueue) {
            for (Iterator i = DbPollManager.insertQueue.iterator(); i.hasNext();) {
                if (((Vote)i.next()).getPollID() == pollID) {
                    i.remove();
                }
            }
        }
    }
}
