/*
 * Represents one poll stored in the jivePoll, jivePollOption and jivePollVote tables. Its scalar
 * fields and its ordered option texts live on the object, and its votes live in the shared
 * PollManagerFactory.voteCache. One constructor reads an existing row and its options; the other
 * validates its arguments, takes a new sequence ID and inserts the row. Each setter that completes
 * changes its field, stamps modificationDate, writes through saveToDb and puts the object back
 * into pollCache. Votes are cached and queued as copies on DbPollManager.insertQueue rather than
 * written here, so every vote reader rebuilds from the database plus that queue when the cache is
 * empty. Option swaps and deletions must renumber the database, the cache, the queue and other
 * cluster nodes together.
 */
package com.cytaza.base.database;

import com.cytaza.base.Log;
import com.cytaza.base.NotFoundException;
import com.cytaza.base.Poll;
import com.cytaza.base.PollException;
import com.cytaza.base.PollManagerFactory;
import com.cytaza.base.UnauthorizedException;
import com.cytaza.base.User;
import com.cytaza.base.UserManagerFactory;
import com.cytaza.base.UserNotFoundException;
import com.cytaza.base.action.util.DateUtils;
import com.cytaza.base.database.sequence.SequenceManager;
import com.cytaza.base.event.PollEvent;
import com.cytaza.base.event.PollEventDispatcher;
import com.cytaza.util.CacheFactory;
import com.cytaza.util.CacheSizes;
import com.cytaza.util.Cacheable;
import com.cytaza.util.LongList;
import com.cytaza.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database implementation of the Poll interface.
 */
public class DbPoll implements Poll, Cacheable {

    /**
     * loadFromDb reads these columns by position, so their order here fixes the indexes 1 to 11
     * used there. Each of the five date columns holds a millisecond long, not an SQL date.
     */
    private static final String LOAD_POLL =
            "SELECT objectType, objectID, userID, name, description, " +
            "pollMode, creationDate, modificationDate, startDate, endDate, " +
            "expireDate FROM jivePoll WHERE pollID=?";
    /**
     * insertIntoDb binds the twelve placeholders in this order. userID and description may be
     * bound as SQL NULL; the other columns always get a value.
     */
    private static final String INSERT_POLL =
            "INSERT INTO jivePoll (pollID, objectType, objectID, userID, " +
            "name, description, pollMode, creationDate, modificationDate, " +
            "startDate, endDate, expireDate) VALUES " +
            "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * objectType, objectID, userID and creationDate are left out, so they never change after the
     * insert. saveToDb binds the seven SET values first and the pollID last, as parameter 8.
     */
    private static final String UPDATE_POLL =
            "UPDATE jivePoll SET name=?, description=?, pollMode=?, " +
            "modificationDate=?, startDate=?, endDate=?, expireDate=? WHERE " +
            "pollID=?";
    /**
     * deleteFromDb runs this last, after the poll's votes and options have been deleted in the
     * same transaction.
     */
    private static final String DELETE_POLL =
            "DELETE FROM jivePoll WHERE pollID=?";
    /**
     * Ascending optionIndex order makes each text's position in the options list equal its stored
     * index. Every index-based method in the class relies on that match.
     */
    private static final String LOAD_POLL_OPTIONS =
            "SELECT optionText from jivePollOption WHERE pollID=? ORDER " +
            "BY optionIndex ASC";
    /**
     * deleteOption uses this to close the gap left by a removed option, lowering each later index
     * by one. Example: deleting index 1 of four options turns indexes 2 and 3 into 1 and 2.
     */
    private static final String UPDATE_POLL_OPTION_INDEXES =
            "UPDATE jivePollOption SET optionIndex=optionIndex - 1 WHERE " +
            "pollID=? AND optionIndex > ?";
    /**
     * Used only when an option is appended, so optionIndex always equals the list size before the
     * add.
     */
    private static final String INSERT_POLL_OPTION =
            "INSERT INTO jivePollOption (pollID, optionIndex, optionText) " +
            "VALUES (?, ?, ?)";
    /**
     * Changes text only and never creates a row. saveOptionsToDb runs it once for each list
     * position, so every position must already have a stored row.
     */
    private static final String UPDATE_POLL_OPTION =
            "UPDATE jivePollOption SET optionText=? WHERE pollID=? AND " +
            "optionIndex=?";
    /**
     * Deletes one option row. deleteOption removes that option's votes first, with DELETE_VOTES in
     * the same transaction.
     */
    private static final String DELETE_POLL_OPTION =
            "DELETE FROM jivePollOption WHERE pollID=? AND optionIndex=?";
    /**
     * deleteFromDb runs this after the poll's votes are gone and before the poll row itself.
     */
    private static final String DELETE_ALL_POLL_OPTIONS =
            "DELETE FROM jivePollOption WHERE pollID=?";
    /**
     * loadVotes reads these columns by position: user, guest identifier, option index, and vote
     * date in milliseconds.
     */
    private static final String LOAD_VOTES =
            "SELECT userID, guestID, optionIndex, voteDate FROM jivePollVote " +
            "where pollID=?";
    /**
     * Runs with UPDATE_POLL_OPTION_INDEXES, so votes for options after the deleted one move down
     * with their option.
     */
    private static final String UPDATE_VOTE_INDEXES_AFTER =
            "UPDATE jivePollVote SET optionIndex=optionIndex - 1 WHERE " +
            "pollID=? AND optionIndex > ?";
    /**
     * Removes every vote, user or guest, cast for a single option index of one poll.
     */
    private static final String DELETE_VOTES =
            "DELETE FROM jivePollVote WHERE pollID=? AND optionIndex=?";
    private static final String DELETE_ALL_VOTES =
            "DELETE FROM jivePollVote WHERE pollID=?";
    /**
     * Moves all votes from one option index to another. setOptionIndex runs it three times,
     * through a parking index, to swap two indexes.
     */
    private static final String UPDATE_VOTE_INDEXES =
            "UPDATE jivePollVOTE set optionIndex=? WHERE pollID=? AND " +
            "optionIndex=?";
    /**
     * Matches a single vote by user, guest identifier and option. removeVoteFromDb rewrites the
     * first two conditions to IS NULL when the vote has no value for them.
     */
    private static final String DELETE_VOTE =
            "DELETE FROM jivePollVote where pollID=? AND userID=? AND " +
            "guestID=? AND optionIndex=?";

    // Private Poll member variables:
    private long id = -1L;
    /**
     * -1 means no associated object. The creating constructor requires this value for object type
     * 17.
     */
    private long objectID = -1L;
    private int objectType = -1;
    /**
     * -1L marks a poll without a creating user. It is written as SQL NULL and read back as -1L
     * when the column is null.
     */
    private long userID = -1L;
    private String name = null;
    private String description = null;
    /**
     * Each of the five dates is stored as a millisecond long and rebuilt into a Date on load.
     */
    private Date creationDate;
    private Date modificationDate;
    private Date startDate;
    private Date endDate;
    private Date expireDate;
    /**
     * Bit set of poll modes. The bits tested in this class are 0x10, 0x20 and 0x100, each named in
     * a comment where it is checked.
     */
    private long mode = 0L;
    /**
     * Option texts in index order; a list position is the optionIndex used in both the option and
     * vote tables. setOption and setOptionIndex synchronize on this list while changing it.
     */
    private List options = new ArrayList();

    /**
     * Loads an existing poll. A negative ID is rejected before any database access, and loadFromDb
     * throws NotFoundException when no row exists or the query fails.
     */
    protected DbPoll(long id) throws NotFoundException {
        if (id < 0) {
            throw new NotFoundException("Invalid poll ID: " + id);
        }
        this.id = id;
        loadFromDb();
    }

    /**
     * Constructor for creating a new poll.
     *
     * @param objectType the object type to associate the poll with.
     * @param objectID the object ID to associate the poll with.
     * @param user the user who created the poll or null for no user.
     * @param name the name of the poll.
     */
    protected DbPoll(int objectType, long objectID, User user, String name) {
        // All validation runs before a sequence ID is taken, so a rejected call uses up no ID and
        // inserts nothing.
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        // Only the listed object types are accepted and any other value throws. Type 17 also
        // requires objectID to be -1.
        switch (objectType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 14:
            case 100:
                break;
            // SYSTEM object type
            case 17:
                if (objectID != -1) {
                    throw new IllegalArgumentException(
                            "objectID must be -1 for SYSTEM object type");
                }
                break;
            default:
                throw new IllegalArgumentException("ObjectType is unknown");
        }
        // Set a nice round date by default
        Date now = DateUtils.roundDate(new Date(), 1800);
        // The ID is taken before the insert so insertIntoDb can bind it as the first column.
        this.id = SequenceManager.nextID(18);
        this.objectID = objectID;
        this.objectType = objectType;
        // A null user becomes -1L, which insertIntoDb writes as SQL NULL.
        this.userID = (user == null ? -1L : user.getID());
        this.name = name;
        this.creationDate = now;
        this.modificationDate = now;
        // Start equals the rounded creation time. End is DateUtils.getMaxDate(), and expiry copies
        // it; setEndDate later treats an expiry still at that maximum as one to replace.
        this.startDate = now;
        this.endDate = DateUtils.getMaxDate();
        this.expireDate = this.endDate;
        // insertIntoDb logs SQL errors rather than throwing them, so construction completes either
        // way with the fields already set.
        insertIntoDb();
    }

    /**
     * Looks up the stored userID through the user manager on each call instead of keeping a User.
     * Returns null for a poll without a user, and also when the lookup throws
     * UserNotFoundException, which is logged.
     */
    public User getUser() {
        if (userID == -1L) {
            return null;
        }
        else {
            User user = null;
            try {
                user = UserManagerFactory.getInstance().getUser(userID);
            }
            catch (UserNotFoundException unfe) { Log.error(unfe); }
            return user;
        }
    }

    public int getObjectType() {
        return objectType;
    }

    public long getObjectID() {
        return objectID;
    }

    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Rejects null. The new name is written at once by saveToDb together with every other
     * updatable column, and then the same object is put back into pollCache under its ID.
     */
    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        this.name = name;
        // modificationDate takes the exact current time, unlike the rounded time the constructor
        // gives new polls.
        this.modificationDate = new Date();
        saveToDb();

        // Update the cache.
        PollManagerFactory.pollCache.put(new Long(id), this);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Follows the same write-through steps as setName. The insert path can store a NULL
     * description, but this setter refuses null.
     */
    public void setDescription(String description) {
        if (description == null) {
            throw new IllegalArgumentException("Description cannot be null");
        }
        this.description = description;
        this.modificationDate = new Date();
        saveToDb();

        // Update the cache.
        PollManagerFactory.pollCache.put(new Long(id), this);
    }

    /**
     * True when any of the given bits is set. Example: with mode 0x110, isModeEnabled(0x100) is
     * true and so is isModeEnabled(0x120), because 0x110 & 0x120 is 0x100.
     */
    public boolean isModeEnabled(long mode) {
        return ((this.mode & mode) != 0);
    }

    /**
     * Sets or clears only the given bits and leaves the others as they were, then persists.
     * Example: mode 0x20 with setMode(0x100, true) becomes 0x120.
     */
    public void setMode(long mode, boolean enabled) {
        if (enabled) {
            this.mode |= mode;
        }
        else {
            // The AND with the complement clears exactly the given bits. Example: mode 0x130 with
            // 0x10 cleared gives 0x130 & ~0x10 = 0x120.
            this.mode &= ~mode;
        }
        this.modificationDate = new Date();
        saveToDb();
        // Update the cache.
        PollManagerFactory.pollCache.put(new Long(id), this);
    }

    /**
     * Like the other date getters, this returns a new Date, so a caller changing the result does
     * not change the poll.
     */
    public Date getCreationDate() {
        return new Date(creationDate.getTime());
    }

    public Date getModificationDate() {
        return new Date(modificationDate.getTime());
    }

    public Date getStartDate() {
        return new Date(startDate.getTime());
    }

    /**
     * Start must be strictly before the current endDate, so a start equal to it throws as well.
     * Example: with the end at 12:00, a start of 12:00 throws and a start of 11:59 is accepted.
     */
    public void setStartDate(Date startDate) {
        if (startDate == null || (endDate != null &&
                startDate.compareTo(endDate) >= 0))
        {
            throw new IllegalArgumentException("Start date cannot be null " +
                    "or greater than endDate");
        }
        // Copying the argument keeps a caller's later changes to its Date object from reaching the
        // poll.
        this.startDate = new Date(startDate.getTime());
        this.modificationDate = new Date();
        saveToDb();
        // Update the cache.
        PollManagerFactory.pollCache.put(new Long(id), this);
        // Since the start date changed, we must clear the poll query cache.
        PollManagerFactory.pollQueryCache.clear();
    }

    public Date getEndDate() {
        return new Date(endDate.getTime());
    }

    /**
     * End must be strictly after startDate, which is the mirror of the check in setStartDate.
     */
    public void setEndDate(Date endDate) {
        if (endDate == null || (startDate != null &&
                startDate.compareTo(endDate) >= 0))
        {
            throw new IllegalArgumentException(
                    "End date cannot be null or less than start date");
        }
        this.endDate = new Date(endDate.getTime());
        // Set the expire date to the end date if needed.
        if (expireDate.compareTo(endDate) < 0 ||
                expireDate.compareTo(DateUtils.getMaxDate()) == 0)
        {
            // Expiry moves to the new end when it would otherwise fall before it, or when it still
            // holds the maximum date set at creation. An expiry already later than the new end is
            // kept. Example: moving the end to day 10 with expiry on day 5 sets expiry to day 10;
            // with expiry on day 20 it stays on day 20.
            this.expireDate = new Date(endDate.getTime());
        }
        this.modificationDate = new Date();
        saveToDb();
        // Update the cache.
        PollManagerFactory.pollCache.put(new Long(id), this);
        // Since the end date changed, we must clear the poll query cache.
        PollManagerFactory.pollQueryCache.clear();
    }

    public Date getExpirationDate() {
        return new Date(expireDate.getTime());
    }

    /**
     * Expiry may equal endDate but not come before it. Unlike the start and end setters, this one
     * leaves pollQueryCache alone.
     */
    public void setExpirationDate(Date expireDate) throws UnauthorizedException {
        if (expireDate == null || (endDate != null &&
                endDate.compareTo(expireDate) > 0))
        {
            throw new IllegalArgumentException(
                    "Expire date cannot be null or less than end date");
        }

        this.expireDate = new Date(expireDate.getTime());
        this.modificationDate = new Date();
        saveToDb();
        // Update the cache.
        PollManagerFactory.pollCache.put(new Long(id), this);
    }

    public int getOptionCount() {
        return options.size();
    }

    /**
     * An out-of-range index throws IndexOutOfBoundsException from the list itself.
     */
    public String getOption(int index) {
        return (String)options.get(index);
    }

    /**
     * An index inside the list replaces that text and rewrites every option row. An index equal to
     * the size appends a text and inserts one row at that index. Any other index throws. Example:
     * with three options, setOption(3, text) appends and setOption(4, text) throws.
     */
    public synchronized void setOption(int index, String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
        synchronized (options) {
            if (0 <= index && index < options.size()) {
                // Update option at given index
                options.set(index, value);
                // saveOptionsToDb rewrites every option row in one transaction, not only the one
                // that changed.
                saveOptionsToDb();
            }
            else if (index == options.size()) {
                // Add a new option to the end
                options.add(value);
                addOptionToDb(index, value);
            }
            else {
                throw new IndexOutOfBoundsException();
            }
        }
        // The poll row is saved after the option write, so its modificationDate covers the option
        // change.
        this.modificationDate = new Date();
        saveToDb();
        // Update the cache.
        PollManagerFactory.pollCache.put(new Long(id), this);
    }

    /**
     * Swaps the two options rather than shifting the others: with options A, B, C,
     * setOptionIndex(0, 2) gives C, B, A. Texts are swapped and saved first, then the votes are
     * renumbered in the database. The cached votes, queued votes, cluster nodes and poll row are
     * updated only after the database step succeeds.
     */
    public void setOptionIndex(int currentIndex, int newIndex) throws UnauthorizedException {
        if (currentIndex < 0 || currentIndex >= options.size() ||
                newIndex < 0 || newIndex >= options.size())
        {
            throw new IndexOutOfBoundsException();
        }
        // Update the option.
        synchronized (options) {
            String oldValue = (String)options.get(currentIndex);
            String newValue = (String)options.get(newIndex);
            options.set(currentIndex, newValue);
            options.set(newIndex, oldValue);
            saveOptionsToDb();
        }

        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;
        try {
            // The three vote updates share one transaction connection, which the finally block
            // closes with the abort flag.
            con = ConnectionManager.getTransactionConnection();
            // Change existing indexes to some high, randomish number
            pstmt = con.prepareStatement(UPDATE_VOTE_INDEXES);
            // Votes for currentIndex are parked first, so the next step, which moves newIndex
            // votes onto currentIndex, cannot merge the two groups. The parking value must not
            // equal any real option index. Example with 0 and 2: votes 0 go to 999999, votes 2 go
            // to 0, and votes 999999 go to 2.
            pstmt.setInt(1, 999999);
            pstmt.setLong(2, id);
            pstmt.setInt(3, currentIndex);
            pstmt.executeUpdate();
            pstmt.close();
            // Change the index of the old value
            pstmt = con.prepareStatement(UPDATE_VOTE_INDEXES);
            pstmt.setInt(1, currentIndex);
            pstmt.setLong(2, id);
            pstmt.setInt(3, newIndex);
            pstmt.executeUpdate();
            pstmt.close();
            // Change the index of the new value
            pstmt = con.prepareStatement(UPDATE_VOTE_INDEXES);
            pstmt.setInt(1, newIndex);
            pstmt.setLong(2, id);
            pstmt.setInt(3, 999999);
            pstmt.executeUpdate();
        }
        catch (Exception e) {
            Log.error(e);
            abortTransaction = true;
            // On a database failure the error is logged and the method returns here. The votes
            // stay where they were, so the option texts are swapped back to match them.
            synchronized (options) {
                // Swapping the same two positions a second time restores the original order
                // exactly.
                Collections.swap(options, currentIndex, newIndex);
                saveOptionsToDb();
            }
            return;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con,
                    abortTransaction);
        }

        // Update vote cache to reflect new indexes by putting a new list
        // into the cache.
        List votes = (List)PollManagerFactory.voteCache.get(id);
        // If the votes are null, it means that they haven't been loaded yet.
        // No need to load them here---they will be loaded when someone
        // attempts to view or vote on the poll.
        if (votes != null) {
            // Each cached vote on one of the two indexes takes the other index, and votes on other
            // options stay as they are. The Vote objects change in place and are collected into a
            // new list.
            List updatedVotes = new ArrayList();
            for (int j = 0; j < votes.size(); j++) {
                Vote vote = (Vote)votes.get(j);
                if (vote.getOptionIndex() == currentIndex) {
                    vote.setOptionIndex(newIndex);
                }
                else if (vote.getOptionIndex() == newIndex) {
                    vote.setOptionIndex(currentIndex);
                }
                updatedVotes.add(vote);
            }
            PollManagerFactory.voteCache.put(id, updatedVotes);
        }

        // Also have to update the index of any votes in the vote queue if
        // need-be.
        synchronized (DbPollManager.insertQueue) {
            // Queued votes for this poll are changed in place while the queue's lock is held, so
            // they follow their option text to its new position.
            for (int i=0; i<DbPollManager.insertQueue.size(); i++) {
                Vote vote = (Vote)DbPollManager.insertQueue.get(i);
                if (vote.getPollID() == id &&
                        vote.getOptionIndex() == currentIndex)
                {
                    vote.setOptionIndex(newIndex);
                }
                else if (vote.getPollID() == id &&
                        vote.getOptionIndex() == newIndex)
                {
                    vote.setOptionIndex(currentIndex);
                }
            }
        }

        // Lastly, propagate the option move to all servers in a cluster.
        PollOptionMoveClusterTask task = new PollOptionMoveClusterTask();
        // This is reached only when the database transaction did not fail, because the failure
        // path returns earlier.
        task.setPollID(id);
        task.setOldIndex(currentIndex);
        task.setNewIndex(newIndex);
        CacheFactory.doClusterTask(task);

        this.modificationDate = new Date();
        saveToDb();
        // Update the cache.
        PollManagerFactory.pollCache.put(new Long(id), this);
    }

    /**
     * Passes the current size as the index, which setOption treats as an append. Holding this
     * object's lock keeps other synchronized methods, such as deleteOption, from changing the size
     * in between.
     */
    public synchronized void addOption(String value) {
        setOption(options.size(), value);
    }

    /**
     * Negative indexes throw here. An index at or beyond the size throws IndexOutOfBoundsException
     * from the list's remove before any database work. The removed text is kept so it can be put
     * back if the database work fails.
     */
    public synchronized void deleteOption(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("Illegal index: " + index);
        }

        // Update the option list.
        String removedOption = (String)options.remove(index);

        // Remove votes for the option, and then remove the option.
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;
        try {
            con = ConnectionManager.getTransactionConnection();
            // Delete all votes for the option
            pstmt = con.prepareStatement(DELETE_VOTES);
            pstmt.setLong(1, id);
            pstmt.setInt(2, index);
            pstmt.executeUpdate();
            pstmt.close();
            // Delete the option
            pstmt = con.prepareStatement(DELETE_POLL_OPTION);
            pstmt.setLong(1, id);
            pstmt.setInt(2, index);
            pstmt.executeUpdate();
            pstmt.close();
            // Update the indexes for the remaining options
            pstmt = con.prepareStatement(UPDATE_POLL_OPTION_INDEXES);
            pstmt.setLong(1, id);
            pstmt.setInt(2, index);
            pstmt.executeUpdate();
            pstmt.close();
            // Votes on the later options move down with them.
            pstmt = con.prepareStatement(UPDATE_VOTE_INDEXES_AFTER);
            pstmt.setLong(1, id);
            pstmt.setInt(2, index);
            pstmt.executeUpdate();
        }
        catch (Exception e) {
            Log.error(e);
            abortTransaction = true;
            // The database keeps the option, so the list does too.
            options.add(index, removedOption);
            return;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con,
                    abortTransaction);
        }

        // Update vote cache to reflect changes by putting a new list into
        // the cache. Also, do updates for any votes still in the insertQueue.
        List votes = (List)PollManagerFactory.voteCache.get(id);
        // If the votes are null, it means that they haven't been loaded yet.
        // No need to load them here---they will be loaded when someone
        // attempts to view or vote on the poll.
        if (votes != null) {
            // Votes for the removed index are dropped and votes above it move down one, matching
            // the renumbering in the database. Example: with index 1 removed, votes on 0 stay,
            // votes on 1 go, and votes on 3 become 2.
            List updatedVotes = new ArrayList();
            for (int j = 0; j < votes.size(); j++) {
                Vote vote = (Vote)votes.get(j);
                // Only add values to the vote list that are not of the index
                // that has been removed
                if (vote.getOptionIndex() != index) {
                    // Decrement the index value if needed
                    if (vote.getOptionIndex() > index) {
                        vote.setOptionIndex(vote.getOptionIndex()-1);
                    }
                    updatedVotes.add(vote);
                }
            }
            PollManagerFactory.voteCache.put(id, updatedVotes);
        }

        // Also have to update the index of any votes in the vote queue if
        // need-be.
        synchronized (DbPollManager.insertQueue) {
            for (int i=0; i<DbPollManager.insertQueue.size(); i++) {
                Vote vote = (Vote)DbPollManager.insertQueue.get(i);
                // If we find a vote in the insert queue that was voted for
                // the deleted option, remove it.
                if (vote.getPollID() == id && vote.getOptionIndex() == index) {
                    DbPollManager.insertQueue.remove(i);
                    // Stepping i back makes the loop examine the vote that slid into position i
                    // after the removal instead of skipping it.
                    i--;
                }
                // If we find a vote in the insert queue that was voted for
                // an option whose index is being shifted down, shift down
                // the index as well.
                else if (vote.getPollID() == id &&
                        vote.getOptionIndex() > index)
                {
                    vote.setOptionIndex(vote.getOptionIndex() - 1);
                }
            }
        }

        // Lastly, remove the old option from all servers in a cluster.
        PollOptionRemoveClusterTask task = new PollOptionRemoveClusterTask();
        // As in setOptionIndex, the cluster task is sent only when the database transaction did
        // not fail.
        task.setPollID(id);
        task.setOptionIndex(index);
        CacheFactory.doClusterTask(task);

        this.modificationDate = new Date();
        saveToDb();
        // Update the cache.
        PollManagerFactory.pollCache.put(new Long(id), this);
    }

    /**
     * Counts user and guest votes together, including queued votes that loadVotes merges in when
     * the cache is empty.
     */
    public int getVoteCount() {
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        return votes.size();
    }

    /**
     * Only indexes of existing options are accepted, and they are checked before any votes load.
     * The count is a linear scan of the cached list.
     */
    public int getVoteCount(int optionIndex) {
        if (0 <= optionIndex && optionIndex < options.size()) {
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }
            int count = 0;
            for (int i=0; i<votes.size(); i++) {
                Vote vote = (Vote)votes.get(i);
                if (vote.getOptionIndex() == optionIndex) {
                    count++;
                }
            }
            return count;
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * A vote counts as a user vote when its userID is not -1L. loadVotes turns a stored 0 into
     * -1L, so such rows count as anonymous.
     */
    public int getUserVoteCount() {
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        int count = 0;
        for (int i=0; i<votes.size(); i++) {
            Vote vote = (Vote)votes.get(i);
            if (vote.getUserID() != -1L) {
                count++;
            }
        }
        return count;
    }

    /**
     * Combines the user test with an option match. An out-of-range index throws before the votes
     * are loaded.
     */
    public int getUserVoteCount(int optionIndex) {
        if (0 <= optionIndex && optionIndex < options.size()) {
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }
            int count = 0;
            for (int i=0; i<votes.size(); i++) {
                Vote vote = (Vote)votes.get(i);
                if (vote.getUserID() != -1L &&
                            vote.getOptionIndex() == optionIndex)
                {
                    count++;
                }
            }
            return count;
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Complement of getUserVoteCount: over the same vote list the two counts add up to
     * getVoteCount.
     */
    public int getAnonymousVoteCount() {
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        int count = 0;
        for (int i=0; i<votes.size(); i++) {
            Vote vote = (Vote)votes.get(i);
            if (vote.getUserID() == -1L) {
                count++;
            }
        }
        return count;
    }

    public int getAnonymousVoteCount(int optionIndex) {
        if (0 <= optionIndex && optionIndex < options.size()) {
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }
            int count = 0;
            for (int i=0; i<votes.size(); i++) {
                Vote vote = (Vote)votes.get(i);
                if (vote.getUserID() == -1L &&
                            vote.getOptionIndex() == optionIndex)
                {
                    count++;
                }
            }
            return count;
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Collects the user IDs of user votes into a LongList and wraps its array in a UserIterator. A
     * user who voted for several options appears once per vote.
     */
    public Iterator getUserVotes() {
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        LongList userVotes = new LongList();
        for (int i=0; i<votes.size(); i++) {
            Vote vote = (Vote)votes.get(i);
            if (vote.getUserID() != -1L) {
                userVotes.add(vote.getUserID());
            }
        }
        return new UserIterator(userVotes.toArray());
    }

    /**
     * Yields the Vote objects themselves, user and guest alike, while getUserVotes yields users
     * and getAnonymousVotes yields identifiers.
     */
    public Iterator getVotes() {
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        return votes.iterator();
    }

    public Iterator getUserVotes(int optionIndex) {
        if (0 <= optionIndex && optionIndex < options.size()) {
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }
            LongList userVotes = new LongList();
            for (int i=0; i<votes.size(); i++) {
                Vote vote = (Vote)votes.get(i);
                if (vote.getUserID() != -1L &&
                            vote.getOptionIndex() == optionIndex)
                {
                    userVotes.add(vote.getUserID());
                }
            }
            return new UserIterator(userVotes.toArray());
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Reports guest votes by their uniqueID strings. The read-only wrapper makes the iterator's
     * remove throw UnsupportedOperationException.
     */
    public Iterator getAnonymousVotes() {
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        List guestVotes = new ArrayList();
        for (int i=0; i<votes.size(); i++) {
            Vote vote = (Vote)votes.get(i);
            if (vote.getUserID() == -1L) {
                guestVotes.add(vote.getUniqueID());
            }
        }
        return Collections.unmodifiableList(guestVotes).iterator();
    }

    public Iterator getAnonymousVotes(int optionIndex) {
        if (0 <= optionIndex && optionIndex < options.size()) {
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }
            List guestVotes = new ArrayList();
            for (int i=0; i<votes.size(); i++) {
                Vote vote = (Vote)votes.get(i);
                if (vote.getUserID() == -1L &&
                            vote.getOptionIndex() == optionIndex)
                {
                    guestVotes.add(vote.getUniqueID());
                }
            }
            return Collections.unmodifiableList(guestVotes).iterator();
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Matches by user ID across all options and returns true at the first match.
     */
    public boolean hasUserVoted(User user) {
        if (user == null) {
            throw new IllegalArgumentException("User cannot be null");
        }
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        for (int i=0; i<votes.size(); i++) {
            Vote vote = (Vote)votes.get(i);
            if (vote.getUserID() == user.getID()) {
                return true;
            }
        }
        return false;
    }

    /**
     * uniqueID is the receiver of equals, so votes with a null uniqueID, such as user votes, never
     * match.
     */
    public boolean hasAnonymousVoted(String uniqueID) {
        if (uniqueID == null) {
            throw new IllegalArgumentException("uniqueID cannot be null.");
        }
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        for (int i=0; i<votes.size(); i++) {
            Vote vote = (Vote)votes.get(i);
            if (uniqueID.equals(vote.getUniqueID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in this order: option index, non-null user, active window, then earlier votes.
     * The window includes both ends, so a vote at exactly startDate or endDate is accepted.
     */
    public synchronized void addUserVote(int optionIndex, User user) throws PollException {
        if (0 <= optionIndex && optionIndex < options.size()) {
            if (user == null) {
                throw new IllegalArgumentException("User cannot be null");
            }
            Date now = new Date();
            if (startDate.compareTo(now) > 0 || endDate.compareTo(now) < 0) {
                throw new PollException("Cannot add vote: Poll is not active");
            }
            // The vote date comes from a second new Date(), taken a moment after the one used for
            // the window check.
            Vote vote = new Vote(id, user.getID(), null, optionIndex,
                    new Date());

            //  Checking for existing user votes to make sure we aren't
            // allowing multiple votes.
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }

            // 0x100 is the MULTIPLE_SELECTIONS_ALLOWED mode
            if ((mode & 0x100L) == 0L) {
                // Without multiple selections, any earlier vote by the same user, on any option,
                // blocks the new one.
                for (int i=0; i<votes.size(); i++) {
                    Vote v = (Vote)votes.get(i);
                    // If the user already voted, don't allow another vote
                    if (v.getUserID() == user.getID()) {
                        throw new PollException("Cannot add another vote: "
                                + "MULTIPLE_SELECTIONS_ALLOWED is not enabled");
                    }
                }
            }
            else if ((mode & 0x100L) != 0L) {
                // With multiple selections, a further vote is refused when any earlier vote by
                // this user is more than 2000 ms older than now. Example: votes at t and t+1500 ms
                // pass, but a third at t+2500 ms fails because the first is then 2500 ms old.
                for (int i=0; i<votes.size(); i++) {
                    Vote v = (Vote)votes.get(i);
                    // Further votes are only allowed within 2 seconds of
                    // the user's earlier votes.
                    if (v.getUserID() == user.getID() &&
                            now.getTime() - v.getVoteDate().getTime() > 2000)
                    {
                        throw new PollException("Cannot add another vote: "
                                + "Existing votes are older than 2 seconds");
                    }
                }
            }
            // The vote goes only into the cache list and, as a copy of its own, onto
            // DbPollManager.insertQueue; nothing is written to the database in this method.
            // The list is put back into voteCache even when it came from there.
            votes.add(vote);
            PollManagerFactory.voteCache.put(id, votes);

            // finally, add the vote to the queue of votes
            DbPollManager.insertQueue.add(new Vote(vote));

            // Listeners are told only after the vote is cached and queued. The payload carries the
            // voter under the key "user".
            Map eventParams = new HashMap();
            eventParams.put("user", user);
            PollEvent event = new PollEvent(32, this, eventParams);
            PollEventDispatcher.getInstance().dispatchEvent(event);
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Works like the two-argument form, except the stored vote carries the caller's voteDate. The
     * active window is still checked against the current time, not against voteDate. When multiple
     * selections are enabled, this form adds the vote without checking how old earlier votes are.
     */
    public synchronized void addUserVote(int optionIndex, User user, Date voteDate) throws PollException {
        if (0 <= optionIndex && optionIndex < options.size()) {
            if (user == null) {
                throw new IllegalArgumentException("User cannot be null");
            }
            Date now = new Date();
            if (startDate.compareTo(now) > 0 || endDate.compareTo(now) < 0) {
                throw new PollException("Cannot add vote: Poll is not active");
            }
            Vote vote = new Vote(id, user.getID(), null, optionIndex, voteDate);

            //  Checking for existing user votes to make sure we aren't
            // allowing multiple votes.
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }

            if ((mode & 0x100L) == 0L) {
                for (int i=0; i<votes.size(); i++) {
                    Vote v = (Vote)votes.get(i);
                    // If the user already voted, don't allow another vote
                    if (v.getUserID() == user.getID()) {
                        throw new PollException("Cannot add another vote: "
                                + "MULTIPLE_SELECTIONS_ALLOWED is not enabled");
                    }
                }
            }
            votes.add(vote);
            PollManagerFactory.voteCache.put(id, votes);

            // finally, add the vote to the queue of votes
            DbPollManager.insertQueue.add(new Vote(vote));

            Map eventParams = new HashMap();
            eventParams.put("user", user);
            PollEvent event = new PollEvent(32, this, eventParams);
            PollEventDispatcher.getInstance().dispatchEvent(event);
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Guest form of addUserVote. The vote has userID -1L and is identified by uniqueID, and
     * earlier votes are found by comparing uniqueID strings.
     */
    public synchronized void addAnonymousVote(int optionIndex, String uniqueID) throws PollException {
        if (0 <= optionIndex && optionIndex < options.size()) {
            if (uniqueID == null) {
                throw new IllegalArgumentException("uniqueID cannot be null");
            }
            Date now = new Date();
            if (startDate.compareTo(now) > 0 || endDate.compareTo(now) < 0) {
                throw new PollException("Cannot add vote: Poll is not active");
            }
            Vote vote = new Vote(id, -1L, uniqueID, optionIndex, new Date());

            //  Checking for existing user votes to make sure we aren't
            // allowing multiple votes.
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }

            if ((mode & 0x100L) == 0L) {
                for (int i=0; i<votes.size(); i++) {
                    Vote v = (Vote)votes.get(i);
                    // If the guest already voted, don't allow another vote
                    if (uniqueID.equals(v.getUniqueID())) {
                        throw new PollException("Cannot add another vote: "
                                + "MULTIPLE_SELECTIONS_ALLOWED is not enabled");
                    }
                }
            }
            else if ((mode & 0x100L) != 0L) {
                for (int i=0; i<votes.size(); i++) {
                    Vote v = (Vote)votes.get(i);
                    // Further votes are only allowed within 2 seconds of
                    // the guest's earlier votes.
                    if (uniqueID.equals(v.getUniqueID()) &&
                            now.getTime() - v.getVoteDate().getTime() > 2000)
                    {
                        throw new PollException("Cannot add another vote: "
                                + "Existing votes are older than 2 seconds");
                    }
                }
            }
            votes.add(vote);
            PollManagerFactory.voteCache.put(id, votes);

            // finally, add the vote to the queue of votes
            DbPollManager.insertQueue.add(new Vote(vote));

            // The event carries an empty map, since there is no User to pass for a guest.
            PollEvent event = new PollEvent(33, this, Collections.EMPTY_MAP);
            PollEventDispatcher.getInstance().dispatchEvent(event);
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Same as the two-argument guest form, but with the caller's voteDate. When multiple
     * selections are enabled, it adds the vote without checking how old earlier votes are.
     */
    public synchronized void addAnonymousVote(int optionIndex, String uniqueID, Date voteDate) throws PollException {
        if (0 <= optionIndex && optionIndex < options.size()) {
            if (uniqueID == null) {
                throw new IllegalArgumentException("uniqueID cannot be null");
            }
            Date now = new Date();
            if (startDate.compareTo(now) > 0 || endDate.compareTo(now) < 0) {
                throw new PollException("Cannot add vote: Poll is not active");
            }
            Vote vote = new Vote(id, -1L, uniqueID, optionIndex, voteDate);

            //  Checking for existing user votes to make sure we aren't
            // allowing multiple votes.
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }

            if ((mode & 0x100L) == 0L) {
                for (int i=0; i<votes.size(); i++) {
                    Vote v = (Vote)votes.get(i);
                    // If the guest already voted, don't allow another vote
                    if (uniqueID.equals(v.getUniqueID())) {
                        throw new PollException("Cannot add another vote: "
                                + "MULTIPLE_SELECTIONS_ALLOWED is not enabled");
                    }
                }
            }
            votes.add(vote);
            PollManagerFactory.voteCache.put(id, votes);

            // finally, add the vote to the queue of votes
            DbPollManager.insertQueue.add(new Vote(vote));

            PollEvent event = new PollEvent(33, this, Collections.EMPTY_MAP);
            PollEventDispatcher.getInstance().dispatchEvent(event);
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Replaces one existing vote with a new one. The old vote is removed from the cache list, the
     * insert queue, other cluster nodes and the database, and then a new vote is cached and
     * queued. Needs mode bit 0x10 and an active poll. The earlier-vote checks of addUserVote are
     * not applied to the new vote.
     */
    public synchronized void changeUserVote(int prevOptionIndex, int newOptionIndex, User user) throws PollException {
        if (0 <= prevOptionIndex && prevOptionIndex < options.size() &&
                    0 <= newOptionIndex && newOptionIndex < options.size())
        {
            if (user == null) {
                throw new IllegalArgumentException("User cannot be null");
            }
            // 0x10 is the ALLOW_USER_VOTE_MODIFICATION mode
            if ((mode & 0x10L) == 0L) {
                throw new PollException(
                        "ALLOW_USER_VOTE_MODIFICATION is not enabled");
            }
            Date now = new Date();
            if (startDate.compareTo(now) > 0 || endDate.compareTo(now) < 0) {
                throw new PollException("Cannot add vote: Poll is not active");
            }
            // Figure out the Votes to update.
            Vote oldVote = new Vote(id, user.getID(), null, prevOptionIndex);
            // Remove the vote from the cache.
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }
            // The lookup vote has no date, so removal relies on Vote.equals matching it to the
            // stored vote. When nothing matches, the throw happens before the queue, cluster or
            // database are touched.
            if (!votes.remove(oldVote)) {
                throw new PollException("Cannot change vote: user did not " +
                        "vote for option at previous index");
            }

            // Remove from insert cache.
            synchronized (DbPollManager.insertQueue) {
                for (int i=0; i<DbPollManager.insertQueue.size(); i++) {
                    Vote vote = (Vote)DbPollManager.insertQueue.get(i);
                    if (vote.equals(oldVote)) {
                        DbPollManager.insertQueue.remove(i);
                    }
                }
            }
            // Remove from all other nodes in the cluster.
            VoteChangeClusterTask task = new VoteChangeClusterTask();
            task.setOldVote(oldVote);
            CacheFactory.doClusterTask(task);
            // Remove from our database
            removeVoteFromDb(oldVote);

            // Now we can apply the new vote to objects.
            Vote newVote = new Vote(id, user.getID(), null, newOptionIndex,
                    new Date());
            // The replacement vote gets the current time, and the same list object is put back
            // under the poll ID.
            votes.add(newVote);
            PollManagerFactory.voteCache.put(id, votes);
            // Finally, add the vote to the queue of votes.
            DbPollManager.insertQueue.add(new Vote(newVote));

            Map eventParams = new HashMap();
            eventParams.put("user", user);
            // oldValue holds the previous index as an Integer, next to the user, in the event
            // payload.
            eventParams.put("oldValue", new Integer(prevOptionIndex));
            PollEvent event = new PollEvent(34, this, eventParams);
            PollEventDispatcher.getInstance().dispatchEvent(event);
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Guest form of changeUserVote, allowed only with mode bit 0x20 and matched by uniqueID. Its
     * event carries only oldValue.
     */
    public synchronized void changeAnonymousVote(int prevOptionIndex, int newOptionIndex,
            String uniqueID) throws PollException
    {
        if (0 <= prevOptionIndex && prevOptionIndex < options.size() &&
                    0 <= newOptionIndex && newOptionIndex < options.size())
        {
            if (uniqueID == null) {
                throw new IllegalArgumentException("uniqueID cannot be null");
            }
            // 0x20 is the ALLOW_ANONYMOUS_VOTE_MODIFICATION mode
            if ((mode & 0x20L) == 0L) {
                throw new PollException(
                        "ALLOW_ANONYMOUS_VOTE_MODIFICATION is not enabled");
            }
            Date now = new Date();
            if (startDate.compareTo(now) > 0 || endDate.compareTo(now) < 0) {
                throw new PollException("Cannot add vote: Poll is not active");
            }
            // Figure out the Votes to update.
            Vote oldVote = new Vote(id, -1L, uniqueID, prevOptionIndex);
            // Remove the vote from the cache.
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }
            if (!votes.remove(oldVote)) {
                throw new PollException("Cannot change vote: user did not " +
                        "vote for option at previous index");
            }

            // Remove from insert cache.
            synchronized (DbPollManager.insertQueue) {
                for (int i=0; i<DbPollManager.insertQueue.size(); i++) {
                    Vote vote = (Vote)DbPollManager.insertQueue.get(i);
                    if (vote.equals(oldVote)) {
                        DbPollManager.insertQueue.remove(i);
                    }
                }
            }
            // Remove from all other nodes in the cluster.
            VoteChangeClusterTask task = new VoteChangeClusterTask();
            task.setOldVote(oldVote);
            CacheFactory.doClusterTask(task);
            // Remove from our database
            removeVoteFromDb(oldVote);

            // Now we can apply the new vote to objects.
            Vote newVote = new Vote(id, -1L, uniqueID, newOptionIndex,
                    new Date());
            votes.add(newVote);
            PollManagerFactory.voteCache.put(id, votes);
            // Finally, add the vote to the queue of votes.
            DbPollManager.insertQueue.add(new Vote(newVote));

            Map eventParams = new HashMap();
            eventParams.put("oldValue", new Integer(prevOptionIndex));
            PollEvent event = new PollEvent(35, this, eventParams);
            PollEventDispatcher.getInstance().dispatchEvent(event);
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Takes the same removal path as changeUserVote without adding a replacement. It needs bit
     * 0x10 and an active poll, and throws PollException when no matching vote is cached.
     */
    public synchronized void removeUserVote(int prevOptionIndex, User user) throws PollException {
        if (0 <= prevOptionIndex && prevOptionIndex < options.size()) {
            if (user == null) {
                throw new IllegalArgumentException("User cannot be null");
            }
            if ((mode & 0x10L) == 0L) {
                throw new PollException(
                        "ALLOW_USER_VOTE_MODIFICATION is not enabled");
            }
            Date now = new Date();
            if (startDate.compareTo(now) > 0 || endDate.compareTo(now) < 0) {
                throw new PollException("Cannot remove vote: Poll is not active");
            }
            // Figure out the Votes to update.
            Vote oldVote = new Vote(id, user.getID(), null, prevOptionIndex);
            // Remove the vote from the cache.
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }
            if (!votes.remove(oldVote)) {
                throw new PollException("Cannot remove vote: user did not " +
                        "vote for option at previous index");
            }

            // Remove from insert cache.
            synchronized (DbPollManager.insertQueue) {
                for (int i=0; i<DbPollManager.insertQueue.size(); i++) {
                    Vote vote = (Vote)DbPollManager.insertQueue.get(i);
                    if (vote.equals(oldVote)) {
                        DbPollManager.insertQueue.remove(i);
                    }
                }
            }
            // Remove from all other nodes in the cluster.
            VoteChangeClusterTask task = new VoteChangeClusterTask();
            task.setOldVote(oldVote);
            CacheFactory.doClusterTask(task);
            // Remove from our database
            removeVoteFromDb(oldVote);

            Map eventParams = new HashMap();
            eventParams.put("user", user);
            PollEvent event = new PollEvent(36, this, eventParams);
            PollEventDispatcher.getInstance().dispatchEvent(event);
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Guest form of removeUserVote, allowed only with mode bit 0x20. Its event has an empty
     * payload.
     */
    public synchronized void removeAnonymousVote(int prevOptionIndex, String uniqueID)
            throws PollException
    {
        if (0 <= prevOptionIndex && prevOptionIndex < options.size()) {
            if (uniqueID == null) {
                throw new IllegalArgumentException("uniqueID cannot be null");
            }
            if ((mode & 0x20L) == 0L) {
                throw new PollException(
                        "ALLOW_ANONYMOUS_VOTE_MODIFICATION is not enabled");
            }
            Date now = new Date();
            if (startDate.compareTo(now) > 0 || endDate.compareTo(now) < 0) {
                throw new PollException("Cannot remove vote: Poll is not active");
            }
            // Figure out the Votes to update.
            Vote oldVote = new Vote(id, -1L, uniqueID, prevOptionIndex);
            // Remove the vote from the cache.
            List votes = (List)PollManagerFactory.voteCache.get(id);
            if (votes == null) {
                votes = loadVotes();
            }
            if (!votes.remove(oldVote)) {
                throw new PollException("Cannot remove vote: user did not " +
                        "vote for option at previous index");
            }

            // Remove from insert cache.
            synchronized (DbPollManager.insertQueue) {
                for (int i=0; i<DbPollManager.insertQueue.size(); i++) {
                    Vote vote = (Vote)DbPollManager.insertQueue.get(i);
                    if (vote.equals(oldVote)) {
                        DbPollManager.insertQueue.remove(i);
                    }
                }
            }
            // Remove from all other nodes in the cluster.
            VoteChangeClusterTask task = new VoteChangeClusterTask();
            task.setOldVote(oldVote);
            CacheFactory.doClusterTask(task);
            // Remove from our database
            removeVoteFromDb(oldVote);

            PollEvent event = new PollEvent(37, this, Collections.EMPTY_MAP);
            PollEventDispatcher.getInstance().dispatchEvent(event);
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Returns a new list with one Integer option index per vote, in the order of the cached list.
     * The list is empty when the user has not voted.
     */
    public List getUserVotes(User user) {
        if (user == null) {
            throw new IllegalArgumentException("User cannot be null");
        }
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        // Holds, as Integers, the option indexes this user voted for.
        List optionIndexes = new ArrayList();
        for (int i=0; i<votes.size(); i++) {
            Vote vote = (Vote)votes.get(i);
            if (vote.getUserID() == user.getID()) {
                optionIndexes.add(new Integer(vote.getOptionIndex()));
            }
        }
        return optionIndexes;
    }

    /**
     * Same as getUserVotes(User) but matched by uniqueID, so it finds only guest votes.
     */
    public List getAnonymousVotes(String uniqueID) {
        if (uniqueID == null) {
            throw new IllegalArgumentException("uniqueID cannot be null.");
        }
        List votes = (List)PollManagerFactory.voteCache.get(id);
        if (votes == null) {
            votes = loadVotes();
        }
        List optionIndexes = new ArrayList();
        for (int i=0; i<votes.size(); i++) {
            Vote vote = (Vote)votes.get(i);
            if (uniqueID.equals(vote.getUniqueID())) {
                optionIndexes.add(new Integer(vote.getOptionIndex()));
            }
        }
        return optionIndexes;
    }

    /**
     * Returns true for every permission type.
     */
    public boolean isAuthorized(long permissionType) {
        return true;
    }

    /**
     * Estimates this object's size for the cache: the fixed fields, the two strings when present,
     * five dates, the mode and the option list. The votes sit in voteCache and are not part of
     * this total.
     */
    public int getCachedSize() {
        int size = CacheSizes.sizeOfObject();
        size += CacheSizes.sizeOfLong();    // id
        size += CacheSizes.sizeOfLong();    // objectID
        size += CacheSizes.sizeOfInt();     // objectType
        if (name != null) {
            size += CacheSizes.sizeOfString(name);
        }
        if (description != null) {
            size += CacheSizes.sizeOfString(description);
        }
        // date objects
        size += CacheSizes.sizeOfDate()*5;
        // long mode
        size += CacheSizes.sizeOfLong();
        // options list
        size += CacheSizes.sizeOfList(options);
        return size;
    }

    /**
     * Produces "id (objectType,objectID)", for example "42 (0,7)".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // list poll ID and object type for tracking purposes.
        buf.append(id).append(" (").append(objectType).append(",").append(
                objectID).append(")");
        return buf.toString();
    }

    /**
     * Deletes the single matching row on a plain connection, outside any transaction. SQL errors
     * are logged and not thrown, so callers carry on either way.
     */
    private void removeVoteFromDb(Vote vote) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            // A missing userID or uniqueID is stored as NULL, which "=?" never matches, so the
            // statement asks for NULL there instead.
            String sql = DELETE_VOTE;
            // The userID test here must match the one used for binding below, or the placeholders
            // and their bound values would fall out of step.
            if (vote.getUserID() == -1L) {
                sql = StringUtils.replace(sql, "userID=?", "userID IS NULL");
            }
            if (vote.getUniqueID() == null) {
                sql = StringUtils.replace(sql, "guestID=?", "guestID IS NULL");
            }
            pstmt = con.prepareStatement(sql);
            pstmt.setLong(1, id);
            // Parameters are bound with a running index because the number of placeholders shrinks
            // for each condition rewritten to IS NULL. Example: a guest vote binds pollID at 1,
            // guestID at 2 and optionIndex at 3.
            int index = 2;
            if (vote.getUserID() != -1L) {
                pstmt.setLong(index++, vote.getUserID());
            }
            if (vote.getUniqueID() != null) {
                pstmt.setString(index++, vote.getUniqueID());
            }
            pstmt.setInt(index, vote.getOptionIndex());
            pstmt.executeUpdate();
        }
        catch (SQLException sqle) { Log.error(sqle); }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Builds a new list from the poll's stored votes plus copies of its queued votes, puts it in
     * voteCache and returns it. If the query fails, the error is logged and the list holds only
     * the queued votes.
     */
    private synchronized List loadVotes() {
        List votes = new ArrayList();

        // Load votes from the database
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(LOAD_VOTES);
            pstmt.setLong(1, id);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                long userID = rs.getLong(1);
                // getLong returns 0 for SQL NULL, and that 0 becomes -1L, the marker the rest of
                // the class uses for guest votes.
                if (userID == 0) {
                    userID = -1L;
                }
                String uniqueID = rs.getString(2);
                int optionIndex = rs.getInt(3);
                // The vote date is stored as milliseconds since the epoch.
                Date voteDate = new Date(rs.getLong(4));
                Vote vote = new Vote(id, userID, uniqueID, optionIndex, voteDate);
                votes.add(vote);
            }
            rs.close();
        }
        catch (SQLException sqle) { Log.error(sqle); }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
        // Votes still waiting in the insert queue count as well, each as a copy of its own.
        synchronized (DbPollManager.insertQueue) {
            for (Iterator i = DbPollManager.insertQueue.iterator(); i.hasNext();) {
                Vote vote = (Vote)i.next();
                if (vote.getPollID() == id) {
                    // Copies are added so the cache list and the queue never hold the same Vote
                    // object, which is why option moves update both.
                    votes.add(new Vote(vote));
                }
            }
        }

        // Update the cache.
        PollManagerFactory.voteCache.put(id, votes);

        return votes;
    }

    /**
     * Fills every field from the poll row, then appends the option texts to options in index
     * order. A failure while reading options is only logged and leaves the list empty or partly
     * filled.
     */
    private synchronized void loadFromDb() throws NotFoundException {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(LOAD_POLL);
            pstmt.setLong(1, id);
            ResultSet rs = pstmt.executeQuery();
            // A missing row is reported as NotFoundException, and so is a poll that could not
            // be read.
            if (!rs.next()) {
                throw new NotFoundException("No poll found with id: " + id);
            }
            objectType = rs.getInt(1);
            objectID = rs.getLong(2);
            userID = rs.getLong(3);
            // wasNull tells a NULL userID, stored for polls without a user, apart from a real
            // value; NULL becomes -1L.
            if (rs.wasNull()) {
                userID = -1L;
            }
            // description may come back null when stored as NULL; saveToDb and getCachedSize both
            // allow for that.
            name = rs.getString(4);
            description = rs.getString(5);
            mode = rs.getLong(6);
            creationDate = new Date(rs.getLong(7));
            modificationDate = new Date(rs.getLong(8));
            startDate = new Date(rs.getLong(9));
            endDate = new Date(rs.getLong(10));
            expireDate = new Date(rs.getLong(11));
            rs.close();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            throw new NotFoundException("Poll " + id + " could not be loaded: " + sqle.getMessage());
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }

        // Load the options in the poll.
        try {
            // con and pstmt are reused for a second connection here; the first connection was
            // already closed by the previous finally block.
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(LOAD_POLL_OPTIONS);
            pstmt.setLong(1, id);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                options.add(rs.getString(1));
            }
            rs.close();
        }
        catch (SQLException sqle) { Log.error(sqle); }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Writes all twelve columns, binding NULL for a missing user or description. Only the creating
     * constructor calls it. Errors are logged, not thrown.
     */
    private synchronized void insertIntoDb() {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(INSERT_POLL);
            pstmt.setLong(1, id);
            pstmt.setInt(2, objectType);
            pstmt.setLong(3, objectID);
            if (userID == -1L) {
                pstmt.setNull(4, Types.NUMERIC);
            }
            else {
                pstmt.setLong(4, userID);
            }
            pstmt.setString(5, name);
            if (description == null) {
                pstmt.setNull(6, Types.VARCHAR);
            }
            else {
                pstmt.setString(6, description);
            }
            pstmt.setLong(7, mode);
            pstmt.setLong(8, creationDate.getTime());
            pstmt.setLong(9, modificationDate.getTime());
            pstmt.setLong(10, startDate.getTime());
            pstmt.setLong(11, endDate.getTime());
            pstmt.setLong(12, expireDate.getTime());
            pstmt.executeUpdate();

        }
        catch (SQLException sqle) { Log.error(sqle); }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Rewrites all seven updatable columns from the current fields on each call, so every setter
     * saves the whole changeable state, not only the field it changed.
     */
    private synchronized void saveToDb() {
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;
        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(UPDATE_POLL);
            pstmt.setString(1, name);
            if (description == null) {
                pstmt.setNull(2, Types.VARCHAR);
            }
            else {
                pstmt.setString(2, description);
            }
            pstmt.setLong(3, mode);
            pstmt.setLong(4, modificationDate.getTime());
            pstmt.setLong(5, startDate.getTime());
            pstmt.setLong(6, endDate.getTime());
            pstmt.setLong(7, expireDate.getTime());
            pstmt.setLong(8, id);
            pstmt.executeUpdate();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con,
                    abortTransaction);
        }
    }

    /**
     * Votes go first, then options, then the poll row, all in one transaction. After that, queued
     * votes for the poll are dropped and other cluster nodes get the poll ID.
     */
    protected synchronized void deleteFromDb() {
        // Delete the poll and any options and votes associated
        // with the poll.
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;
        try {
            con = ConnectionManager.getTransactionConnection();
            // Delete all votes for the poll.
            pstmt = con.prepareStatement(DELETE_ALL_VOTES);
            pstmt.setLong(1, id);
            pstmt.executeUpdate();
            pstmt.close();
            // Delete all options for the poll.
            pstmt = con.prepareStatement(DELETE_ALL_POLL_OPTIONS);
            pstmt.setLong(1, id);
            pstmt.executeUpdate();
            pstmt.close();
            // Delete the poll.
            pstmt = con.prepareStatement(DELETE_POLL);
            pstmt.setLong(1, id);
            pstmt.executeUpdate();
        }
        catch (SQLException e) {
            Log.error(e);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con,
                    abortTransaction);
        }

        // Also have to remove any votes for the poll in the vote queue if
        // any exist.
        synchronized (DbPollManager.insertQueue) {
            // Queued votes for this poll are removed while the queue's lock is held.
            for (int i=0; i<DbPollManager.insertQueue.size(); i++) {
                Vote vote = (Vote)DbPollManager.insertQueue.get(i);
                // If we find a vote in the insert queue that is
                // for the deleted poll, remove it.
                if (vote.getPollID() == id) {
                    DbPollManager.insertQueue.remove(i);
                    // Stepping i back re-checks the slot that the next queued vote slid into.
                    i--;
                }
            }
        }

        // Lastly, remove the poll from all other eventual cache objects in
        // our cluster.
        PollDeleteClusterTask task = new PollDeleteClusterTask();
        task.setPollID(id);
        CacheFactory.doClusterTask(task);
    }

    /**
     * Updates the text at every index from 0 to size-1 with one prepared statement reused per row,
     * inside one transaction. Example: after swapping options 0 and 2 of three, rows 0, 1 and 2
     * are all rewritten.
     */
    private synchronized void saveOptionsToDb() {
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;
        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(UPDATE_POLL_OPTION);
            for (int i=0; i<options.size(); i++) {
                String option = (String)options.get(i);
                pstmt.setString(1, option);
                pstmt.setLong(2, id);
                pstmt.setInt(3, i);
                pstmt.executeUpdate();
            }
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con,
                    abortTransaction);
        }
    }

    /**
     * Inserts one option row on a plain connection. SQL errors are logged, and the in-memory list
     * keeps the text that setOption already appended.
     */
    private synchronized void addOptionToDb(int optionIndex, String value) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(INSERT_POLL_OPTION);
            pstmt.setLong(1, id);
            pstmt.setInt(2, optionIndex);
            pstmt.setString(3, value);
            pstmt.executeUpdate();
        }
        catch (SQLException sqle) { Log.error(sqle); }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
    }
}
