/*
 * Declares how polls are created for an object, counted, listed, looked up by ID and deleted.
 * Listing and counting work across all polls or for one objectType and objectID pair, and each has
 * an active-only form; movePolls reattaches polls from one object to another.
 */
package com.cytaza.base;

import java.util.Iterator;

/**
 * Creates, finds and deletes polls.
 */
public interface PollManager {

    public Poll createPoll(int objectType, long objectID, User creator, String question);

    public void deletePoll(Poll poll) throws PollException;

    public void deletePolls(int objectType, long objectID);

    public int getPollCount();

    public Iterator getPolls();

    public int getPollCount(int objectType, long objectID);

    public Iterator getPolls(int objectType, long objectID);

    public Iterator getActivePolls();

    public int getActivePollCount();

    public Iterator getActivePolls(int objectType, long objectID);

    public int getActivePollCount(int objectType, long objectID);

    public Poll getPoll(long pollID) throws NotFoundException;

    public void movePolls(int sourceObjectType, long sourceObjectID, int targetObjectType, long targetObjectID);
}
