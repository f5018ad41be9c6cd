/*
 * Tests the read statistics manager: sessions and stats are queued in memory and written by the
 * tasks it hands out, old rows are cleared by date, and the web context picks a visitor ID.
 * Session IDs are assigned when a persistence task writes the session, and each stat row must
 * carry its session's ID, including for a session queued while a run is underway. The visitor ID
 * test stands in for the servlet session, request and response with dynamic proxies backed by a
 * map, a cookie value and a list.
 */
package com.cytaza.base.stats;

import com.cytaza.base.TestDb;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ReadStatsManagerTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void sessionsAndStatsAreWrittenByTheTasks() throws Exception {
        ReadStatsManager manager = new ReadStatsManager();
        // The referrer has 300 characters past the prefix, so it must be cut to 255 when stored.
        String referrer = "http://example.com/" + "x".repeat(300);
        HTTPReadStatSession http = new HTTPReadStatSession("visitor-a", new Date(), referrer,
                "agent", "127.0.0.1", "nz");
        ReadStatSession plain = new ReadStatSession("visitor-b", new Date());
        manager.addReadStatSession(http);
        manager.addReadStatSession(plain);
        manager.addReadStat(new ReadStat(1, 42, new Date(), null, http));
        manager.addReadStat(new ReadStat(1, 43, new Date(), null, plain));
        // One run writes both sessions, giving each a session ID, and the two stats with those
        // IDs.
        manager.getPersistenceTask().run();

        assertNotEquals(-1, http.getSessionID());
        assertEquals(2, TestDb.queryLong("SELECT count(*) FROM jiveReadStatSession WHERE visitorID LIKE ?", "visitor-%"));
        assertEquals(255, TestDb.queryLong("SELECT length(referrer) FROM jiveHTTPReadStatSession "
                + "WHERE sessionID=?", http.getSessionID()));
        assertEquals(http.getSessionID(), TestDb.queryLong(
                "SELECT sessionID FROM jiveReadStat WHERE objectID=42"));
        assertEquals(plain.getSessionID(), TestDb.queryLong(
                "SELECT sessionID FROM jiveReadStat WHERE objectID=43"));

        http.setBytesSent(1234);
        // The changed byte count reaches the HTTP session row once the bytes task runs.
        manager.saveReadStatSession(http);
        manager.getBytesTask().run();
        assertEquals(1234, TestDb.queryLong("SELECT bytesSent FROM jiveHTTPReadStatSession "
                + "WHERE sessionID=?", http.getSessionID()));
    }

    @Test
    public void aStatWhoseSessionCameDuringARunKeepsItsSession() throws Exception {
        ReadStatsManager manager = new ReadStatsManager();
        ReadStatSession late = new ReadStatSession("late", new Date());
        // Built over the manager's own queues, with insertExtraSessions overridden to add a late
        // session and its stat during a run; the -1 check stops it adding them again once late has
        // an ID.
        ReadStatsManager.PersistenceTask task = new ReadStatsManager.PersistenceTask(manager.sessions,
                manager.readStats) {
            protected void insertExtraSessions(ReadStatSession[] rsSessions, boolean canBatch) {
                // Between the sessions and the stats being taken.
                if (late.getSessionID() == -1) {
                    manager.addReadStatSession(late);
                    manager.addReadStat(new ReadStat(1, 44, new Date(), null, late));
                }
            }
        };
        manager.addReadStatSession(new ReadStatSession("early", new Date()));
        // Over two runs, the stat queued by the hook must end up stored with late's assigned
        // session ID, whichever run writes it.
        task.run();
        task.run();
        assertEquals(late.getSessionID(), TestDb.queryLong("SELECT sessionID FROM jiveReadStat WHERE objectID=44"));
    }

    @Test
    public void clearingRemovesOnlyOlderStats() throws Exception {
        long old = System.currentTimeMillis() - 10 * DAY;
        long recent = System.currentTimeMillis();
        // Session 9001 is ten days old, with rows in the HTTP and NNTP session tables and one
        // stat; session 9002 is from now, with an HTTP row and a stat.
        TestDb.update("INSERT INTO jiveReadStatSession VALUES (9001, 'v', ?)", old);
        TestDb.update("INSERT INTO jiveHTTPReadStatSession VALUES (9001, NULL, NULL, NULL, NULL, 0)");
        TestDb.update("INSERT INTO jiveNNTPReadStatSession VALUES (9001, 0)");
        TestDb.update("INSERT INTO jiveReadStat VALUES (9001, 1, 1, ?, NULL, 9001)", old);
        TestDb.update("INSERT INTO jiveReadStatSession VALUES (9002, 'v', ?)", recent);
        TestDb.update("INSERT INTO jiveHTTPReadStatSession VALUES (9002, NULL, NULL, NULL, NULL, 0)");
        TestDb.update("INSERT INTO jiveReadStat VALUES (9002, 1, 1, ?, NULL, 9002)", recent);

        // The cutoff of one day before now falls between the two sessions: every 9001 row must go
        // and the 9002 rows must stay.
        new ReadStatsManager().clearReadStats(new Date(recent - DAY));

        String[] tables = { "jiveReadStatSession", "jiveHTTPReadStatSession", "jiveNNTPReadStatSession" };
        for (int i = 0; i < tables.length; i++) {
            assertEquals(0, TestDb.queryLong("SELECT count(*) FROM " + tables[i] + " WHERE sessionID=9001"));
        }
        assertEquals(0, TestDb.queryLong("SELECT count(*) FROM jiveReadStat WHERE readStatID=9001"));
        assertEquals(1, TestDb.queryLong("SELECT count(*) FROM jiveHTTPReadStatSession WHERE sessionID=9002"));
        assertEquals(1, TestDb.queryLong("SELECT count(*) FROM jiveReadStat WHERE readStatID=9002"));
    }

    @Test
    public void visitorIDsComeFromSessionThenCookieElseAreCreated() {
        Map session = new HashMap();
        List setCookies = new ArrayList();
        // A visitor ID already in the servlet session is returned as it is.
        session.put(WebContext.VISITOR_SESSION_KEY, "s".repeat(16));
        assertEquals("s".repeat(16), visitorID(session, null, setCookies));

        session.clear();
        // With no session value, a 16-character cookie value is taken and no cookie is sent back.
        assertEquals("c".repeat(16), visitorID(session, "c".repeat(16), setCookies));
        assertTrue(setCookies.isEmpty());

        // A cookie value that is not accepted, here 9 characters, is replaced by a new
        // 16-character ID that is stored in the session and sent as a cookie.
        String created = visitorID(session, "too-short", setCookies);
        assertEquals(16, created.length());
        assertEquals(created, session.get(WebContext.VISITOR_SESSION_KEY));
        assertEquals(created, ((Cookie)setCookies.get(0)).getValue());
    }

    private static String visitorID(Map session, String cookieValue, List setCookies) {
        // The session proxy answers getAttribute from the map and treats any other call as a put
        // of its first two arguments, so it serves only getting and setting attributes.
        HttpSession httpSession = (HttpSession)Proxy.newProxyInstance(
                ReadStatsManagerTest.class.getClassLoader(), new Class[] { HttpSession.class },
                (proxy, method, args) -> method.getName().equals("getAttribute")
                        ? session.get(args[0]) : session.put(args[0], args[1]));
        // The request proxy returns the session for getSession and answers every other call with
        // the cookie array, or null when no cookie value is given, so it serves only getCookies.
        HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(
                ReadStatsManagerTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
                (proxy, method, args) -> method.getName().equals("getSession") ? httpSession
                        : cookieValue == null ? null
                        : new Cookie[] { new Cookie(WebContext.VISITOR_COOKIE_KEY, cookieValue) });
        // Every response call adds its first argument to setCookies, which is how the addCookie
        // calls are captured.
        HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(
                ReadStatsManagerTest.class.getClassLoader(), new Class[] { HttpServletResponse.class },
                (proxy, method, args) -> setCookies.add(args[0]));
        return new WebContext(request, response).getVisitorID();
    }
}
