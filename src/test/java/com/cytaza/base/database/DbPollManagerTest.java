package com.cytaza.base.database;

import com.cytaza.base.Poll;
import com.cytaza.util.CacheFactory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DbPollManagerTest {

    @Test
    public void createdPollIsReadBackFromTheDatabase() throws Exception {
        Poll poll = DbPollManager.getInstance().createPoll(0, 7, null, "Lunch?");
        poll.addOption("Pizza");
        poll.addOption("Soup");
        CacheFactory.clearCaches();

        Poll loaded = DbPollManager.getInstance().getPoll(poll.getID());
        assertEquals("Lunch?", loaded.getName());
        assertEquals(2, loaded.getOptionCount());
        assertEquals("Soup", loaded.getOption(1));
        assertEquals(0, loaded.getObjectType());
        assertEquals(7, loaded.getObjectID());
    }
}
