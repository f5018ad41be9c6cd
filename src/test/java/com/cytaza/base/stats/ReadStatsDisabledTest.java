/*
 * Checks that with read statistics turned off the manager accepts sessions and stats yet creates
 * no persistence task, and that running a task by hand writes no session rows.
 */
package com.cytaza.base.stats;

import com.cytaza.base.JiveGlobals;
import com.cytaza.base.TestDb;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ReadStatsDisabledTest {

    @Test
    public void nothingIsQueuedWhenReadStatsAreOff() throws Exception {
        // Read once, when the manager class loads.
        JiveGlobals.setJiveProperty("readStats.enabled", "false");
        ReadStatsManager manager = new ReadStatsManager();
        ReadStatSession session = new ReadStatSession("v", new Date());
        manager.addReadStatSession(session);
        manager.addReadStat(new ReadStat(1, 1, new Date(), null, session));
        assertNull(manager.getPersistenceTask());
        // Even when handed a session directly, the task writes nothing to jiveReadStatSession.
        new ReadStatsManager.PersistenceTask(java.util.List.of(session), java.util.List.of()).run();
        assertEquals(0, TestDb.queryLong("SELECT count(*) FROM jiveReadStatSession"));
    }
}
