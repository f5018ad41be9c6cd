/*
 * Declares a poll attached to an object by objectType and objectID, with ordered options addressed
 * by index and votes cast by registered users or by anonymous voters identified by a uniqueID
 * string. Vote counts and iterators come overall, split into user and anonymous votes, and per
 * option index. Adding, changing and removing votes throw PollException when the poll refuses the
 * change.
 */
package com.cytaza.base;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A poll: a question with options that users and guests vote on.
 */
public interface Poll {

    public User getUser();

    public int getObjectType();

    public long getObjectID();

    public long getID();

    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    /**
     * isModeEnabled and setMode take a long mode value that setMode switches on or off.
     */
    public boolean isModeEnabled(long mode);

    public void setMode(long mode, boolean enabled);

    public Date getCreationDate();

    public Date getModificationDate();

    public Date getStartDate();

    public void setStartDate(Date startDate);

    public Date getEndDate();

    public void setEndDate(Date endDate);

    public Date getExpirationDate();

    public void setExpirationDate(Date expireDate) throws UnauthorizedException;

    public int getOptionCount();

    public String getOption(int index);

    public void setOption(int index, String value);

    /**
     * Moves the option at currentIndex to newIndex, which can change the index of other options;
     * it can throw UnauthorizedException.
     */
    public void setOptionIndex(int currentIndex, int newIndex) throws UnauthorizedException;

    public void addOption(String value);

    public void deleteOption(int index);

    public int getVoteCount();

    public int getVoteCount(int optionIndex);

    public int getUserVoteCount();

    public int getUserVoteCount(int optionIndex);

    public int getAnonymousVoteCount();

    public int getAnonymousVoteCount(int optionIndex);

    public Iterator getUserVotes();

    public Iterator getVotes();

    public Iterator getUserVotes(int optionIndex);

    public Iterator getAnonymousVotes();

    public Iterator getAnonymousVotes(int optionIndex);

    public boolean hasUserVoted(User user);

    /**
     * Anonymous voters are matched only by this uniqueID string, so the same string counts as the
     * same voter.
     */
    public boolean hasAnonymousVoted(String uniqueID);

    public void addUserVote(int optionIndex, User user) throws PollException;

    public void addUserVote(int optionIndex, User user, Date voteDate) throws PollException;

    public void addAnonymousVote(int optionIndex, String uniqueID) throws PollException;

    public void addAnonymousVote(int optionIndex, String uniqueID, Date voteDate) throws PollException;

    /**
     * The caller passes the option it voted for before as well as the new one.
     */
    public void changeUserVote(int prevOptionIndex, int newOptionIndex, User user) throws PollException;

    public void changeAnonymousVote(int prevOptionIndex, int newOptionIndex, String uniqueID) throws PollException;

    public void removeUserVote(int prevOptionIndex, User user) throws PollException;

    public void removeAnonymousVote(int prevOptionIndex, String uniqueID) throws PollException;

    /**
     * Returns the given user's own votes as a List, unlike the Iterator-returning vote methods
     * above.
     */
    public List getUserVotes(User user);

    public List getAnonymousVotes(String uniqueID);

    public boolean isAuthorized(long permissionType);
}
