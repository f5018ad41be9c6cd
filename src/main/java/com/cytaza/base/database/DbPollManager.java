/*
 * Stores polls in the database and keeps the shared caches in PollManagerFactory in step with it:
 * poll objects by ID, votes by poll ID, and query results. Listing methods build SQL text, get the
 * total from getCount and the first block of up to 50 poll IDs from getBlock, then pass both, with
 * the query text, to a PollBlockIterator. getBlock and getCount check pollQueryCache first and
 * read the database only on a miss. They lock on an interned string built from the query and block
 * ID. Poll writes clear pollQueryCache, so cached ID blocks and counts are read again. Votes left
 * on the static insertQueue are written in one transaction by batchInserts, which a task scheduled
 * by the singleton's constructor runs every minute.
 */
package com.cytaza.base.database;

import com.cytaza.base.Log;
import com.cytaza.base.NotFoundException;
import com.cytaza.base.Poll;
import com.cytaza.base.PollException;
import com.cytaza.base.PollManager;
import com.cytaza.base.PollManagerFactory;
import com.cytaza.base.User;
import com.cytaza.base.action.util.DateUtils;
import com.cytaza.base.event.PollEvent;
import com.cytaza.base.event.PollEventDispatcher;
import com.cytaza.util.LongList;
import com.cytaza.util.StringUtils;
import com.cytaza.util.TaskEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DbPollManager implements PollManager {

    /**
     * Number of poll IDs held in one cached block; block n covers result positions n*50 to
     * n*50+49.
     */
    public static final int BLOCK_SIZE = 50;
    /**
     * Shared zero-length result, returned when the requested start index lies past the rows a
     * block holds or when loading a block fails.
     */
    private static final long[] EMPTY_BLOCK = new long[0];


    // Votes waiting to be written to the database in batches.
    protected static LinkedList insertQueue = new LinkedList();


    private static final String COUNT_ALL_POLLS =
            "SELECT count(pollID) FROM jivePoll";
    /**
     * pollID breaks ties between equal creation dates, so every block load sees rows in the same
     * order and blocks neither overlap nor skip rows.
     */
    private static final String SELECT_ALL_POLLS =
            "SELECT pollID FROM jivePoll ORDER BY creationDate DESC, pollID DESC";
    /**
     * Moves every poll of one object to another in one statement; the target values are bound
     * first and the source values last.
     */
    private static final String MOVE_POLL =
            "UPDATE jivePoll SET objectType=?, objectID=? WHERE objectType=? AND objectID=?";

    //votes
    private static final String INSERT_VOTE =
            "INSERT INTO jivePollVote (pollID, userID, guestID, optionIndex, voteDate) " +
                    "VALUES (?, ?, ?, ?, ?)";

    // All polls:
    private static final String ALL_POLLS_BY_OBJECT =
            "SELECT pollID FROM jivePoll WHERE objectType=? AND objectID=? " +
                    "ORDER BY creationDate DESC, pollID DESC";
    /**
     * In the object and active queries, the "?" marks are replaced with literal text rather than
     * bound, because getBlock and getCount run plain Statements and use the finished SQL text as
     * the cache key.
     */
    private static final String ALL_POLLS_COUNT_BY_OBJECT =
            "SELECT count(pollID) FROM jivePoll WHERE objectType=? AND objectID=?";

    // Active:
    private static final String ACTIVE_POLLS =
            "SELECT pollID FROM jivePoll WHERE startDate <= ? AND endDate > ? " +
                    "ORDER BY creationDate DESC, pollID DESC";
    /**
     * A poll is active when it started at or before the rounded time and ends after it; both marks
     * receive the same value.
     */
    private static final String ACTIVE_POLL_COUNT =
            "SELECT count(pollID) FROM jivePoll WHERE startDate <= ? AND endDate > ?";


    // Active by object:
    private static final String ACTIVE_POLLS_BY_OBJECT =
            "SELECT pollID FROM jivePoll WHERE objectType=? AND objectID=? AND " +
                    "startDate <= ? AND endDate > ? ORDER BY creationDate DESC, pollID DESC";

    private static final String ACTIVE_POLL_COUNT_BY_OBJECT =
            "SELECT count(pollID) FROM jivePoll WHERE objectType=? AND objectID=? AND " +
                    "startDate <= ? AND endDate > ?";


    /**
     * Created when the class loads, so the vote batch task is scheduled once, before any caller
     * gets the instance.
     */
    private static DbPollManager instance = new DbPollManager();

    public static DbPollManager getInstance() {
        return instance;
    }

    /**
     * The delays are in milliseconds: the first run is one minute after construction, and later
     * runs follow every minute.
     */
    private DbPollManager() {
        // Write queued votes to the database once a minute.
        TaskEngine.scheduleTask(new Runnable() {
            public void run() {
                batchInserts();
            }
        }, 60 * 1000L, 60 * 1000L);
    }

    /**
     * The query cache is cleared because cached counts and ID blocks would leave out the new poll.
     * The event is sent after the poll is cached, so a listener calling getPoll with its ID gets
     * this same instance.
     */
    public Poll createPoll(int objectType, long objectID, User creator, String question) {
        Poll poll = new DbPoll(objectType, objectID, creator, question);
        // Add the new poll to cache
        PollManagerFactory.pollCache.put(new Long(poll.getID()), poll);
        // Clear the query cache
        PollManagerFactory.pollQueryCache.clear();

        // Dispatch the event
        PollEvent event = new PollEvent(30, poll, Collections.EMPTY_MAP);
        PollEventDispatcher.getInstance().dispatchEvent(event);

        return poll;
    }

    /**
     * Any Poll implementation may be passed in, but only DbPoll has deleteFromDb, so the cached
     * DbPoll is used, or one is loaded by ID. An unknown ID becomes a PollException before any
     * event is sent.
     */
    public void deletePoll(Poll poll) throws PollException {
        if (poll == null) {
            throw new IllegalArgumentException("Cannot delete null poll");
        }

        // We cast to DbPoll to get access to deleteFromDb().
        DbPoll dbPoll =
                (DbPoll)PollManagerFactory.pollCache.get(new Long(poll.getID()));
        if (dbPoll == null) {
            // The poll that we were passed isn't in cache so we should create a
            // DbPoll from the poll that was passed.
            try {
                dbPoll = new DbPoll(poll.getID());
            }
            catch (NotFoundException nfe) {
                throw new PollException("The given poll was not found.");
            }
        }

        // Dispatch the event
        PollEvent event = new PollEvent(31, dbPoll, Collections.EMPTY_MAP);
        // The event goes out before the rows are deleted, so listeners can still read the poll's
        // data.
        PollEventDispatcher.getInstance().dispatchEvent(event);

        // Now, delete poll and votes from the db and the cache.
        dbPoll.deleteFromDb();
        // Cache entries are dropped only after the rows are gone, so a later getPoll for this ID
        // goes to the database instead of returning the deleted object.
        PollManagerFactory.voteCache.remove(new Long(poll.getID()));
        PollManagerFactory.pollCache.remove(new Long(poll.getID()));
        // Clear the query cache
        PollManagerFactory.pollQueryCache.clear();
    }

    /**
     * Each poll goes through the same steps as deletePoll. The query cache is cleared once, after
     * all of them.
     */
    public void deletePolls(int objectType, long objectID) {
        // The polls are read before any is deleted: the iterator loads its later blocks from
        // the database, where deleted rows would shift them.
        List pollList = new ArrayList();
        for (Iterator i = getPolls(objectType, objectID); i.hasNext();) {
            pollList.add(i.next());
        }
        Iterator polls = pollList.iterator();
        while (polls.hasNext()) {
            DbPoll poll = (DbPoll)polls.next();
            // Dispatch the event
            PollEvent event = new PollEvent(31, poll, Collections.EMPTY_MAP);
            PollEventDispatcher.getInstance().dispatchEvent(event);
            // Now, delete the poll and votes from the db and the cache.
            poll.deleteFromDb();
            PollManagerFactory.voteCache.remove(new Long(poll.getID()));
            PollManagerFactory.pollCache.remove(new Long(poll.getID()));
        }
        // Clear the query cache
        PollManagerFactory.pollQueryCache.clear();
    }

    /**
     * Block ID -1 marks a count entry. It cannot collide with an ID block key, whose block IDs
     * start at 0.
     */
    public int getPollCount() {
        PollCacheKey key = new PollCacheKey(COUNT_ALL_POLLS, -1);
        return getCount(key);
    }

    /**
     * The iterator starts from block 0, the newest 50 polls, and receives the total so it knows
     * where the results end.
     */
    public Iterator getPolls() {
        long[] pollBlock = getBlock(SELECT_ALL_POLLS, 0);
        return new PollBlockIterator(pollBlock, SELECT_ALL_POLLS, 0,
                getPollCount());
    }

    /**
     * For objectType 2 and objectID 15 the key text ends "WHERE objectType=2 AND objectID=15", so
     * each object gets its own cached count.
     */
    public int getPollCount(int objectType, long objectID) {
        String sql = StringUtils.replace(ALL_POLLS_COUNT_BY_OBJECT,
                "objectType=?", "objectType=" + objectType);
        sql = StringUtils.replace(sql,
                "objectID=?", "objectID=" + objectID);

        PollCacheKey key = new PollCacheKey(sql, -1);
        return getCount(key);
    }

    public Iterator getPolls(int objectType, long objectID) {
        String sql =
                StringUtils.replace(ALL_POLLS_BY_OBJECT, "objectType=?",
                        "objectType=" + objectType);
        sql = StringUtils.replace(sql, "objectID=?",
                "objectID=" + objectID);

        long[] pollBlock = getBlock(sql, 0);
        return new PollBlockIterator(pollBlock, sql, 0,
                getPollCount(objectType, objectID));
    }

    /**
     * The current time is rounded with DateUtils.roundDate, so calls made within the same rounding
     * period produce identical SQL text and share cache entries.
     */
    public Iterator getActivePolls() {
        long now = System.currentTimeMillis();
        // Round the date so that the generated queries can be cached.
        now = DateUtils.roundDate(now, 1800);
        // Every "?" gets the same timestamp, so startDate and endDate are both compared against
        // one instant.
        String sql = StringUtils.replace(ACTIVE_POLLS, "?", Long.toString(now));
        String countSql = StringUtils.replace(ACTIVE_POLL_COUNT, "?", Long.toString(now));

        // The count and the ID blocks use different SQL text, so they are cached under separate
        // keys.
        PollCacheKey key = new PollCacheKey(countSql, -1);
        long[] pollBlock = getBlock(sql, 0);
        return new PollBlockIterator(pollBlock, sql, 0, getCount(key));
    }

    public int getActivePollCount() {
        long now = System.currentTimeMillis();
        now = DateUtils.roundDate(now, 1800);
        String countSql = StringUtils.replace(ACTIVE_POLL_COUNT, "?", Long.toString(now));

        PollCacheKey key = new PollCacheKey(countSql, -1);
        return getCount(key);
    }

    /**
     * The named placeholders are replaced before the bare "?" pass. If the order were reversed,
     * the timestamp would also fill objectType and objectID.
     */
    public Iterator getActivePolls(int objectType, long objectID) {
        long now = System.currentTimeMillis();
        now = DateUtils.roundDate(now, 1800);
        String sql = StringUtils.replace(ACTIVE_POLLS_BY_OBJECT,
                "objectType=?", "objectType=" + objectType);
        sql = StringUtils.replace(sql, "objectID=?", "objectID=" + objectID);
        sql = StringUtils.replace(sql, "?", Long.toString(now));

        String countSql = StringUtils.replace(ACTIVE_POLL_COUNT_BY_OBJECT,
                "objectType=?", "objectType=" + objectType);
        countSql = StringUtils.replace(countSql, "objectID=?", "objectID=" + objectID);
        countSql = StringUtils.replace(countSql, "?", Long.toString(now));

        PollCacheKey key = new PollCacheKey(countSql, -1);
        long[] pollBlock = getBlock(sql, 0);
        return new PollBlockIterator(pollBlock, sql, 0, getCount(key));
    }

    public int getActivePollCount(int objectType, long objectID) {
        long now = System.currentTimeMillis();
        now = DateUtils.roundDate(now, 1800);
        String countSql = StringUtils.replace(ACTIVE_POLL_COUNT_BY_OBJECT,
                "objectType=?", "objectType=" + objectType);
        countSql = StringUtils.replace(countSql, "objectID=?", "objectID=" + objectID);
        countSql = StringUtils.replace(countSql, "?", Long.toString(now));

        PollCacheKey key = new PollCacheKey(countSql, -1);
        return getCount(key);
    }

    /**
     * On a miss a NotFoundException from the DbPoll constructor propagates before anything is
     * cached, so an unknown ID is looked up again on each call.
     */
    public Poll getPoll(long pollID) throws NotFoundException {
        Poll poll = (Poll)PollManagerFactory.pollCache.get(new Long(pollID));
        if (poll == null) {
            poll = new DbPoll(pollID);
            PollManagerFactory.pollCache.put(new Long(pollID), poll);
        }
        return poll;
    }

    /**
     * A failed update is logged, not thrown, and the caches are left as they were.
     */
    public void movePolls(int sourceObjectType, long sourceObjectID,
                          int targetObjectType, long targetObjectID)
    {
        Connection con = null;
        PreparedStatement pstmt = null;

        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(MOVE_POLL);
            pstmt.setInt(1, targetObjectType);
            pstmt.setLong(2, targetObjectID);
            pstmt.setInt(3, sourceObjectType);
            pstmt.setLong(4, sourceObjectID);

            pstmt.execute();

            // Now, clean up the caches
            PollManagerFactory.pollCache.clear();
            PollManagerFactory.voteCache.clear();
            PollManagerFactory.pollQueryCache.clear();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * For startIndex 120, blockID is 2 and blockStart is 100. The query is capped at 150 rows, 100
     * rows are skipped and up to 50 IDs are kept. The whole block array is returned, not a slice.
     * If block 2 held only 12 IDs, 120 >= 112 and EMPTY_BLOCK is returned.
     */
    protected long[] getBlock(String query, int startIndex) {
        int blockID = startIndex / BLOCK_SIZE;
        int blockStart = blockID * BLOCK_SIZE;

        PollCacheKey key = new PollCacheKey(query, blockID);
        // intern() gives every thread the same String object for the same query and block, so only
        // one thread loads a given block. The others wait and then find it in the cache.
        StringBuffer internKey = new StringBuffer(query.length() + 4)
                .append(query).append(blockID);

        synchronized (internKey.toString().intern()) {
            long[] objectIDs = (long[])PollManagerFactory.pollQueryCache.get(key);
            if (objectIDs != null) {
                if (startIndex >= blockStart + objectIDs.length) {
                    return EMPTY_BLOCK;
                }
                else {
                    return objectIDs;
                }
            }

            LongList objectList = new LongList(BLOCK_SIZE);

            // Load the block from the database.
            Connection con = null;
            Statement stmt = null;
            try {
                con = ConnectionManager.getConnection();
                stmt = con.createStatement();

                // Set the max number of rows we want returned.
                ConnectionManager.setMaxRows(stmt, BLOCK_SIZE * (blockID + 1));
                ResultSet rs = stmt.executeQuery(query);
                ConnectionManager.setFetchSize(rs, BLOCK_SIZE);

                // Scroll to the correct place in the resultset.
                for (int i =0; i<blockStart; i++) {
                    rs.next();
                }

                for (int count = 0; rs.next() && count < BLOCK_SIZE; count++) {
                    objectList.add(rs.getLong(1));
                }
                rs.close();
            }
            catch (SQLException e) {
                // Nothing is cached on this path, so the next call reads the block again.
                Log.error(e);
                // Nothing is cached, so the next call reads the block again.
                return EMPTY_BLOCK;
            }
            finally {
                ConnectionManager.closeConnection(stmt, con);
            }
            // An empty block is cached too, so repeated requests past the end of the results do
            // not query the database again.
            objectIDs = objectList.toArray();
            PollManagerFactory.pollQueryCache.put(key, objectIDs);

            if (startIndex >= blockStart + objectIDs.length) {
                return EMPTY_BLOCK;
            }
            else {
                return objectIDs;
            }
        }
    }

    /**
     * Returns -1 when the query fails or returns no row. Only counts of zero or more are cached,
     * so a failed count is tried again on the next call. The lock string ends in "-1", like the
     * cache key.
     */
    private int getCount(PollCacheKey key) {
        int count = -1;

        StringBuffer internKey = new StringBuffer(key.getSql().length() + 4);
        internKey.append(key.getSql()).append(key.getBlockID());

        synchronized (internKey.toString().intern()) {

            Integer cachedCount = (Integer)PollManagerFactory.pollQueryCache.get(key);

            if (cachedCount != null) {
                count = cachedCount.intValue();
            }
            else {
                Connection con = null;
                Statement stmt = null;
                try {
                    con = ConnectionManager.getConnection();
                    stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery(key.getSql());
                    if (rs.next()) {
                        count = rs.getInt(1);
                    }
                    rs.close();
                }
                catch (SQLException sqle) {
                    Log.error(sqle);
                }
                finally {
                    ConnectionManager.closeConnection(stmt, con);
                }

                // Add the object to the cache.
                if (count > -1) {
                    PollManagerFactory.pollQueryCache.put(key, new Integer(count));
                }
            }
        }

        return count;
    }

    /**
     * Drains the queue from its tail. A userID of -1 becomes a NULL userID, and a null unique ID
     * becomes a NULL guestID. Vote dates are stored as milliseconds. With 1200 queued votes and
     * batch support, executeBatch runs at i=0 (1 row), i=500 (500 rows) and i=1000 (500 rows), and
     * the final call sends the last 199.
     */
    private static void batchInserts() {
        // The size check outside the lock only avoids opening a connection when the queue is
        // empty. A vote added after the check is written on the next run.
        if (insertQueue.size() > 0) {
            Connection con = null;
            PreparedStatement pstmt = null;
            boolean abortTransaction = false;
            List drainedVotes = new ArrayList();
            try {
                con = ConnectionManager.getTransactionConnection();
                pstmt = con.prepareStatement(INSERT_VOTE);
                // queueSize is read once under the lock, so only the votes present at that point
                // are drained. Code that synchronizes on insertQueue waits until binding ends.
                synchronized (insertQueue) {
                    int queueSize = insertQueue.size();
                    for (int i=0; i<queueSize; i++) {
                        Vote vote = (Vote)insertQueue.removeLast();
                        drainedVotes.add(vote);

                        pstmt.setLong(1, vote.getPollID());
                        if (vote.getUserID() == -1) {
                            pstmt.setNull(2, Types.INTEGER);
                        }
                        else {
                            pstmt.setLong(2, vote.getUserID());
                        }
                        if (vote.getUniqueID() == null) {
                            pstmt.setNull(3, Types.VARCHAR);
                        }
                        else {
                            pstmt.setString(3, vote.getUniqueID());
                        }
                        pstmt.setInt(4, vote.getOptionIndex());
                        pstmt.setLong(5, vote.getVoteDate().getTime());

                        // Some drivers don't support batch updates. Check to make sure
                        // we can do the update in batch mode or just as a regular
                        // update.
                        if (ConnectionManager.isBatchUpdatesSupported()) {
                            pstmt.addBatch();
                        }
                        else {
                            pstmt.execute();
                        }

                        // Send the current batch every 500 records.
                        if (i % 500 == 0 && ConnectionManager.isBatchUpdatesSupported()) {
                            pstmt.executeBatch();
                        }

                    }
                }

                // Finish the final batch.
                if (ConnectionManager.isBatchUpdatesSupported()) {
                    pstmt.executeBatch();
                }
            }
            catch (SQLException sqle) {
                Log.error(sqle);
                abortTransaction = true;
                // The transaction is rolled back, so the drained votes go back on the queue for
                // the next run.
                synchronized (insertQueue) {
                    // Votes drained before the failure are appended back. If the connection could
                    // not be obtained, nothing was drained and nothing is re-added.
                    insertQueue.addAll(drainedVotes);
                }
            }
            finally {
                // The abort flag tells the connection manager the batch failed.
                ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction);
            }
        }
    }


}
