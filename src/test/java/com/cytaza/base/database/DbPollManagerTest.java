/*
 * Exercises the database poll manager end to end against the test database: creating polls,
 * queuing and writing votes, moving and deleting options and polls, date and mode rules, and the
 * events the manager dispatches. All tests share one manager instance, two users added once, and
 * one static event list filled by a listener registered in setUp. Votes are first held in a queue
 * and later written by a batch insert task. Most tests run that task at once through
 * insertQueuedVotes and then clear the caches, so the next getPoll reads the database.
 */
package com.cytaza.base.database;

import com.cytaza.base.NotFoundException;
import com.cytaza.base.Poll;
import com.cytaza.base.PollException;
import com.cytaza.base.TestDb;
import com.cytaza.base.User;
import com.cytaza.base.UserManagerFactory;
import com.cytaza.base.event.PollEvent;
import com.cytaza.base.event.PollEventDispatcher;
import com.cytaza.base.event.PollListener;
import com.cytaza.util.CacheFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DbPollManagerTest {

    /**
     * Milliseconds in one day, used to place start, end and expiry dates relative to now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The singleton manager shared by every test; its insert queue and caches persist from one
     * test to the next.
     */
    private static DbPollManager manager = DbPollManager.getInstance();
    private static User alice;
    private static User bob;
    /**
     * Event types recorded by RecordingListener, in dispatch order; it spans all tests, so a test
     * clears it right before the calls whose events it checks.
     */
    private static List events = new ArrayList();

    @BeforeClass
    public static void setUp() throws Exception {
        UserManagerFactory.doInitialize();
        // Users 1 and 2 are added once for the whole class; bob's ID 2 reappears in the SQL checks
        // below as userID=2.
        TestDb.addUser(1, "alice", "Alice", "pw");
        TestDb.addUser(2, "bob", "Bob", "pw");
        alice = UserManagerFactory.getInstance().getUser(1);
        bob = UserManagerFactory.getInstance().getUser(2);
        // Registered once per class run; registering it before each test would record every event
        // several times.
        PollEventDispatcher.getInstance().addListener(new RecordingListener());
    }

    /**
     * Creates a poll owned by alice named "Question" and appends the options in order, so
     * options[i] ends up at index i; with no options the poll has none.
     */
    private static Poll newPoll(int objectType, long objectID, String... options) {
        Poll poll = manager.createPoll(objectType, objectID, alice, "Question");
        for (int i = 0; i < options.length; i++) {
            poll.addOption(options[i]);
        }
        return poll;
    }

    @Test
    public void createdPollIsReadBackFromTheDatabase() throws Exception {
        // A poll may be created with no owning user; the last assertion checks that null survives
        // the round trip.
        Poll poll = manager.createPoll(0, 7, null, "Lunch?");
        poll.addOption("Pizza");
        poll.addOption("Soup");
        // Clearing every cache makes getPoll below load the poll from the database instead of
        // returning the cached object.
        CacheFactory.clearCaches();

        Poll loaded = manager.getPoll(poll.getID());
        assertEquals("Lunch?", loaded.getName());
        assertEquals(2, loaded.getOptionCount());
        assertEquals("Soup", loaded.getOption(1));
        assertEquals(7, loaded.getObjectID());
        assertNull(loaded.getUser());
    }

    @Test
    public void votesAreQueuedAndWrittenByTheInsertTask() throws Exception {
        Poll poll = newPoll(1, 8, "Yes", "No");
        assertEquals(alice, poll.getUser());
        // Cleared here so the list holds exactly the two event types recorded for the two votes
        // below, in the order they were added.
        events.clear();
        poll.addUserVote(0, bob);
        poll.addAnonymousVote(1, "guest-1");
        // These counts and lookups are answered before the insert task has run, so they come from
        // the votes held in memory.
        assertEquals(2, poll.getVoteCount());
        assertEquals(1, poll.getUserVoteCount(0));
        assertEquals(1, poll.getAnonymousVoteCount(1));
        assertTrue(poll.hasUserVoted(bob));
        assertTrue(poll.hasAnonymousVoted("guest-1"));
        assertEquals(bob, poll.getUserVotes().next());
        assertEquals("guest-1", poll.getAnonymousVotes().next());
        // getUserVotes with a user returns the option indexes that user voted for, here only
        // option 0.
        assertEquals(List.of(new Integer(0)), poll.getUserVotes(bob));
        assertEquals(List.of(new Integer(32), new Integer(33)), events);

        // The insert task runs every 60 seconds.
        long deadline = System.currentTimeMillis() + 90 * 1000L;
        // Checks every 500 ms until both rows are there or 90 seconds pass, one full 60-second
        // cycle plus margin; on timeout the loop just ends and the row checks below fail.
        while (TestDb.queryLong("SELECT count(*) FROM jivePollVote WHERE pollID=?", poll.getID()) < 2
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        // User votes are stored with userID set and guestID NULL, anonymous votes the other way
        // round, each with its option index.
        assertEquals(1, TestDb.queryLong("SELECT count(*) FROM jivePollVote WHERE pollID=? AND "
                + "userID=2 AND guestID IS NULL AND optionIndex=0", poll.getID()));
        assertEquals(1, TestDb.queryLong("SELECT count(*) FROM jivePollVote WHERE pollID=? AND "
                + "userID IS NULL AND guestID='guest-1' AND optionIndex=1", poll.getID()));
        // Reloaded from the database, the poll must count the written rows: one user vote and one
        // anonymous vote.
        CacheFactory.clearCaches();
        Poll loaded = manager.getPoll(poll.getID());
        assertEquals(1, loaded.getUserVoteCount());
        assertEquals(1, loaded.getAnonymousVoteCount());
    }

    /** Runs the insert task now, as DbPollManager schedules it every minute. */
    private static void insertQueuedVotes() throws Exception {
        // Looked up by name and made accessible because the method is not public; invoke(null)
        // works only because it is static, and any exception it throws reaches the caller wrapped
        // in InvocationTargetException.
        Method batchInserts = DbPollManager.class.getDeclaredMethod("batchInserts");
        batchInserts.setAccessible(true);
        batchInserts.invoke(null);
    }

    @Test
    public void writtenVotesThatAreChangedOrRemovedStayGone() throws Exception {
        Poll poll = newPoll(0, 15, "A", "B");
        // With mode 0x30 set, both the change of bob's vote and the removal of the guest vote
        // below are allowed.
        poll.setMode(0x30, true);
        poll.addUserVote(0, bob);
        poll.addAnonymousVote(0, "g");
        // The first run writes both votes, so the change and removal that follow act on rows
        // already in the database, not on queued ones.
        insertQueuedVotes();
        poll.changeUserVote(0, 1, bob);
        poll.removeAnonymousVote(0, "g");
        insertQueuedVotes();
        // Only bob's changed vote may remain as a row.
        assertEquals(1, TestDb.queryLong("SELECT count(*) FROM jivePollVote WHERE pollID=?", poll.getID()));

        CacheFactory.clearCaches();
        poll = manager.getPoll(poll.getID());
        assertEquals(List.of(new Integer(1)), poll.getUserVotes(bob));
        assertFalse(poll.hasAnonymousVoted("g"));
    }

    @Test
    public void votesOfAFailedInsertAreWrittenByTheNextRun() throws Exception {
        Poll poll = newPoll(0, 18, "A");
        poll.addUserVote(0, bob);
        // The check rejects the queued row, whose option index is 0; NOCHECK skips validating rows
        // already in the table, so the constraint can be added.
        TestDb.update("ALTER TABLE jivePollVote ADD CONSTRAINT noVotes CHECK (optionIndex < 0) NOCHECK");
        try {
            // There is no catch here: the run must absorb the failed insert itself, or the test
            // fails at this call.
            insertQueuedVotes();
        }
        finally {
            // Dropped in finally so a failure cannot leave the constraint blocking vote inserts in
            // later tests.
            TestDb.update("ALTER TABLE jivePollVote DROP CONSTRAINT noVotes");
        }
        // The second run must write the vote kept from the failed batch, giving exactly one row.
        insertQueuedVotes();
        assertEquals(1, TestDb.queryLong("SELECT count(*) FROM jivePollVote WHERE pollID=?", poll.getID()));
    }

    @Test
    public void queuedVotesFollowMovedAndDeletedOptionsOnce() throws Exception {
        Poll poll = newPoll(0, 16, "One", "Two", "Three");
        poll.addUserVote(0, alice);
        poll.addAnonymousVote(1, "g");
        poll.addUserVote(2, bob);
        // Alice votes One (0), the guest Two (1), bob Three (2). Swapping 0 and 2 gives Three,
        // Two, One, moving alice to 2 and bob to 0; deleting option 0 drops Three with bob's vote
        // and shifts the rest down, leaving the guest on 0 and alice on 1.
        poll.setOptionIndex(0, 2);
        poll.deleteOption(0);
        // Two, with the guest's vote, and One, with alice's, are left.
        for (int pass = 0; pass < 2; pass++) {
            // The first pass checks the queued votes in memory, then writes and reloads; the
            // second checks the reloaded rows, so remapping the indexes again on write would make
            // it fail.
            assertEquals(List.of(new Integer(1)), poll.getUserVotes(alice));
            assertEquals(List.of(new Integer(0)), poll.getAnonymousVotes("g"));
            assertFalse(poll.hasUserVoted(bob));
            insertQueuedVotes();
            CacheFactory.clearCaches();
            poll = manager.getPoll(poll.getID());
        }
    }

    @Test
    public void queuedVotesOutliveAnEmptiedVoteCache() throws Exception {
        Poll poll = newPoll(0, 17, "A", "B");
        poll.addUserVote(0, bob);
        poll.addAnonymousVote(1, "g");
        // Moving the polls of another object ID must leave this poll's queued votes in place: both
        // still count after getPoll.
        manager.movePolls(0, 999, 0, 998);
        poll = manager.getPoll(poll.getID());
        assertEquals(2, poll.getVoteCount());
        try {
            // Bob already holds a queued vote and no mode was set on this poll, so his second vote
            // is refused.
            poll.addUserVote(1, bob);
            fail();
        }
        catch (PollException expected) {
        }
        // After the write and a cache clear the count is still 2, matching the two queued votes.
        insertQueuedVotes();
        CacheFactory.clearCaches();
        assertEquals(2, manager.getPoll(poll.getID()).getVoteCount());
    }

    @Test
    public void onlyKnownObjectTypesAreAccepted() {
        // Type 100 with object ID 1 and type 17 with ID -1 are accepted; type 5 with ID 1 and type
        // 17 with ID 3 throw IllegalArgumentException, so the check depends on the pair, not on
        // the type alone.
        newPoll(100, 1);
        newPoll(17, -1);
        try {
            newPoll(5, 1);
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
        try {
            newPoll(17, 3);
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void datesFollowTheirRules() throws Exception {
        Poll poll = newPoll(0, 9, "A");
        Date end = new Date(System.currentTimeMillis() + DAY);
        poll.setEndDate(end);
        // An open expiry follows the end date.
        assertEquals(end, poll.getExpirationDate());
        // A start date 1 ms after the end and an expiry 1 ms before it are both refused with
        // IllegalArgumentException.
        try {
            poll.setStartDate(new Date(end.getTime() + 1));
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
        try {
            poll.setExpirationDate(new Date(end.getTime() - 1));
            fail();
        }
        catch (IllegalArgumentException expected) {
        }
        // An expiry one day past the end is accepted and must come back unchanged from the
        // database after the caches are cleared.
        poll.setExpirationDate(new Date(end.getTime() + DAY));
        CacheFactory.clearCaches();
        assertEquals(end.getTime() + DAY, manager.getPoll(poll.getID()).getExpirationDate().getTime());
    }

    @Test
    public void votesOutsideTheActiveWindowAreRefused() throws Exception {
        Poll poll = newPoll(0, 10, "A");
        // The start is a day ahead, so both a user and an anonymous vote are refused and nothing
        // is counted.
        poll.setStartDate(new Date(System.currentTimeMillis() + DAY));
        try {
            poll.addUserVote(0, bob);
            fail();
        }
        catch (PollException expected) {
        }
        try {
            poll.addAnonymousVote(0, "g");
            fail();
        }
        catch (PollException expected) {
        }
        assertEquals(0, poll.getVoteCount());
    }

    @Test
    public void aSecondVoteNeedsMultipleSelectionsWithinTwoSeconds() throws Exception {
        Poll poll = newPoll(0, 11, "A", "B");
        // With no mode set, bob's second vote on another option is refused.
        poll.addUserVote(0, bob);
        try {
            poll.addUserVote(1, bob);
            fail();
        }
        catch (PollException expected) {
        }
        // With mode 0x100 set, bob's second vote is accepted, giving two user votes.
        poll.setMode(0x100, true);
        poll.addUserVote(1, bob);
        assertEquals(2, poll.getUserVoteCount());

        // Alice's first vote is backdated 5 seconds through the date argument; her second vote is
        // still refused with mode 0x100 set, and the date of the earlier vote is what differs from
        // bob's case.
        poll.addUserVote(0, alice, new Date(System.currentTimeMillis() - 5000));
        try {
            poll.addUserVote(1, alice);
            fail();
        }
        catch (PollException expected) {
        }
    }

    @Test
    public void changingAndRemovingVotesNeedsTheModeAndAnExistingVote() throws Exception {
        Poll poll = newPoll(0, 12, "A", "B");
        poll.addUserVote(0, bob);
        poll.addAnonymousVote(0, "g");
        try {
            // With no mode set, changing a vote is refused.
            poll.changeUserVote(0, 1, bob);
            fail();
        }
        catch (PollException expected) {
        }
        // Mode 0x10 allows a change only from an option the user voted for; bob has no vote on
        // option 1.
        poll.setMode(0x10, true);
        try {
            poll.changeUserVote(1, 0, bob);
            fail();
        }
        catch (PollException expected) {
        }
        poll.changeUserVote(0, 1, bob);
        assertEquals(1, poll.getUserVoteCount(1));
        assertEquals(0, poll.getUserVoteCount(0));
        // Mode 0x10 alone does not allow removing the guest's vote.
        try {
            poll.removeAnonymousVote(0, "g");
            fail();
        }
        catch (PollException expected) {
        }
        poll.removeUserVote(1, bob);
        assertFalse(poll.hasUserVoted(bob));
        // The removed vote had only been queued, so it must also leave insertQueue or a later
        // batch run would still write it; the Vote arguments mirror the row: poll, user 2, no
        // guest, option 1.
        assertFalse(manager.insertQueue.contains(new Vote(poll.getID(), 2, null, 1)));
    }

    @Test
    public void movedAndDeletedOptionsKeepTheirVotes() throws Exception {
        Poll poll = newPoll(0, 13, "A", "B", "C");
        // Votes already in the database.
        TestDb.update("INSERT INTO jivePollVote VALUES (?, 2, NULL, 0, 0)", poll.getID());
        TestDb.update("INSERT INTO jivePollVote VALUES (?, NULL, 'g', 2, 0)", poll.getID());
        TestDb.update("INSERT INTO jivePollVote VALUES (?, NULL, 'h', 2, 0)", poll.getID());

        // User 2 holds option 0 (A), guests g and h hold option 2 (C); swapping 0 and 2 gives C,
        // B, A, so option 0 now has the two guest votes and option 2 the user vote.
        poll.setOptionIndex(0, 2);
        CacheFactory.clearCaches();
        poll = manager.getPoll(poll.getID());
        assertEquals("C", poll.getOption(0));
        assertEquals("A", poll.getOption(2));
        assertEquals(2, poll.getVoteCount(0));
        assertEquals(1, poll.getVoteCount(2));

        // Deleting B shifts A down to index 1 with its one vote, while C keeps index 0 and its
        // two.
        poll.deleteOption(1);
        CacheFactory.clearCaches();
        poll = manager.getPoll(poll.getID());
        assertEquals(2, poll.getOptionCount());
        assertEquals("A", poll.getOption(1));
        assertEquals(1, poll.getVoteCount(1));
        assertEquals(2, poll.getVoteCount(0));
    }

    @Test
    public void pollsAreListedPastOneBlockMovedAndDeleted() throws Exception {
        // 55 polls without options for type 2 and object 500; the count, the full listing and the
        // active listing must each reach all of them.
        for (int i = 0; i < 55; i++) {
            newPoll(2, 500);
        }
        assertEquals(55, manager.getPollCount(2, 500));
        assertEquals(55, count(manager.getPolls(2, 500)));
        assertEquals(55, count(manager.getActivePolls(2, 500)));

        manager.movePolls(2, 500, 2, 501);
        assertEquals(0, manager.getPollCount(2, 500));
        assertEquals(55, manager.getPollCount(2, 501));

        // Deleting the moved polls must also remove their jivePoll rows.
        manager.deletePolls(2, 501);
        assertEquals(0, manager.getPollCount(2, 501));
        assertEquals(0, TestDb.queryLong("SELECT count(*) FROM jivePoll WHERE objectID=501"));
    }

    @Test
    public void endedPollsAreNotActive() throws Exception {
        Poll poll = newPoll(3, 600);
        // The window ran from three days ago to two days ago, so the poll still counts in the
        // total but not among active polls.
        poll.setStartDate(new Date(System.currentTimeMillis() - 3 * DAY));
        poll.setEndDate(new Date(System.currentTimeMillis() - 2 * DAY));
        assertEquals(1, manager.getPollCount(3, 600));
        assertEquals(0, manager.getActivePollCount(3, 600));
    }

    @Test
    public void deletingAPollClearsItsRowsCacheAndQueuedVotes() throws Exception {
        Poll poll = newPoll(0, 14, "A");
        poll.addUserVote(0, bob);
        // Cleared so the list holds only the single event type recorded for the deletion.
        events.clear();
        manager.deletePoll(poll);
        assertEquals(List.of(new Integer(31)), events);
        // No queued vote, bob's unwritten one included, may still belong to the deleted poll.
        for (Iterator i = manager.insertQueue.iterator(); i.hasNext();) {
            assertTrue(((Vote)i.next()).getPollID() != poll.getID());
        }
        assertEquals(0, TestDb.queryLong("SELECT count(*) FROM jivePollOption WHERE pollID=?", poll.getID()));
        try {
            // Once the rows and cache entry are gone, the lookup must throw NotFoundException.
            manager.getPoll(poll.getID());
            fail();
        }
        catch (NotFoundException expected) {
        }
    }

    /**
     * Counts the elements by draining the iterator, which cannot be reused afterwards.
     */
    private static int count(Iterator iterator) {
        int count = 0;
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        return count;
    }

    /**
     * Records the type of each event it receives except pollCreated, so the polls made by newPoll
     * leave the list untouched.
     */
    private static class RecordingListener implements PollListener {
        private void record(PollEvent event) {
            events.add(new Integer(event.getEventType()));
        }

        public void pollCreated(PollEvent event) {
        }

        public void pollDeleted(PollEvent event) {
            record(event);
        }

        public void userVoteAdded(PollEvent event) {
            record(event);
        }

        public void anonymousVoteAdded(PollEvent event) {
            record(event);
        }

        public void userVoteChanged(PollEvent event) {
            record(event);
        }

        public void anonymousVoteChanged(PollEvent event) {
            record(event);
        }

        public void userVoteRemoved(PollEvent event) {
            record(event);
        }

        public void anonymousVoteRemoved(PollEvent event) {
            record(event);
        }
    }
}
