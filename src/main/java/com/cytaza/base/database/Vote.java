package com.cytaza.base.database;

import com.cytaza.util.CacheSizes;
import com.cytaza.util.Cacheable;

import java.util.Date;

/**
 * A vote on an option of a poll, by a user (userID) or a guest (userID -1 and a uniqueID).
 * Two votes are equal when poll, user, guest and option match; the date is not compared.
 */
public class Vote implements Cacheable {

    private long pollID;
    private long userID;
    private String uniqueID;
    private int optionIndex;
    private Date voteDate;

    public Vote(long pollID, long userID, String uniqueID, int optionIndex, Date voteDate) {
        this.pollID = pollID;
        this.userID = userID;
        this.uniqueID = uniqueID;
        this.optionIndex = optionIndex;
        this.voteDate = voteDate;
    }

    /**
     * Creates a vote to look for an equal one.
     */
    public Vote(long pollID, long userID, String uniqueID, int optionIndex) {
        // The date is null. Since equals ignores the date, this vote matches a stored vote with
        // any date.
        this(pollID, userID, uniqueID, optionIndex, null);
    }

    /**
     * Creates a copy, so that the insert queue and the vote cache never move the same vote twice.
     */
    public Vote(Vote vote) {
        this(vote.pollID, vote.userID, vote.uniqueID, vote.optionIndex, vote.voteDate);
    }

    public long getPollID() {
        return pollID;
    }

    public long getUserID() {
        return userID;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public int getOptionIndex() {
        return optionIndex;
    }

    /**
     * The option index is part of equals and hashCode. A vote held in a hash-based set, or used as
     * a map key, must not be changed while it is there.
     */
    public void setOptionIndex(int optionIndex) {
        this.optionIndex = optionIndex;
    }

    public Date getVoteDate() {
        return voteDate;
    }

    /**
     * Size estimate for the cache: two longs for poll and user, an int for the option, the guest
     * ID string and the date.
     */
    public int getCachedSize() {
        return CacheSizes.sizeOfObject() + CacheSizes.sizeOfLong() * 2 + CacheSizes.sizeOfInt()
                + CacheSizes.sizeOfString(uniqueID) + CacheSizes.sizeOfDate();
    }

    public boolean equals(Object object) {
        if (!(object instanceof Vote)) {
            return false;
        }
        Vote vote = (Vote)object;
        // uniqueID is compared null-safely, so two user votes, both with a null uniqueID, can be
        // equal.
        return pollID == vote.pollID && userID == vote.userID && optionIndex == vote.optionIndex
                && (uniqueID == null ? vote.uniqueID == null : uniqueID.equals(vote.uniqueID));
    }

    public int hashCode() {
        // Uses the same fields as equals and leaves out the date, so votes that are equal always
        // hash alike.
        return (int)(pollID ^ (userID * 31)) + optionIndex * 17
                + (uniqueID == null ? 0 : uniqueID.hashCode());
    }
}
