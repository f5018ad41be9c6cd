/*
 * Buffers read statistics and their visitor sessions in memory and writes them to the database
 * from two periodic tasks. Callers only append to shared collections, each under that collection's
 * own lock: new sessions and stats through the add methods, and changed sessions through
 * saveReadStatSession. PersistenceTask takes the pending sessions, gives each new one an ID and
 * inserts its row, then the HTTP detail rows, then the read stats, so every stat row can carry its
 * session's ID. BytesTask drains the changed-session map and rewrites the bytes-sent count of
 * sessions that already have an ID. clearReadStats deletes rows created before a given date.
 */
package com.cytaza.base.stats;

import com.cytaza.base.JiveGlobals;
import com.cytaza.base.Log;
import com.cytaza.base.database.ConnectionManager;
import com.cytaza.base.database.sequence.SequenceManager;
import com.cytaza.util.TaskEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages recording of user read statistics. Statistics are sent to the database in a batch manner.
 * The flow for how this happens is:
 *
 * <ol>
 *      <li>A stat is added to an internal queue.</li>
 *      <li>Every 10 seconds, the internal queue is sent to the database.</li>
 * </ol>
 */
public class ReadStatsManager {

    /**
     * SQL to insert a ReadStat
     */
    private static final String INSERT_READ_STAT =
        "INSERT INTO jiveReadStat(readStatID, objectType, objectID, creationDate, userID, sessionID) VALUES(?,?,?,?,?,?)";

    /**
     * SQL to insert a ReadStatSession
     */
    private static final String INSERT_READ_STAT_SESSION =
        "INSERT INTO jiveReadStatSession(sessionID, visitorID, creationDate) VALUES(?,?,?)";

    /**
     * SQL to insert a HTTPReadStatSession;
     */
    private static final String INSERT_HTTP_READ_STAT_SESSION =
        "INSERT INTO jiveHTTPReadStatSession(referrer, userAgent, IP, country, bytesSent, sessionID) VALUES(?,?,?,?,?,?)";

    /**
     * SQL to update the number of bytes sent in a session.
     */
    private static final String UPDATE_HTTP_BYTES_SENT =
        "UPDATE jiveHTTPReadStatSession SET bytesSent=? WHERE sessionID=?";

    /**
     * SQL to get old ReadStatSessions.
     */
    private static final String GET_OLD_READ_STAT_SESSIONS =
        "SELECT sessionID FROM jiveReadStatSession WHERE creationDate < ?";

    /**
     * SQL to delete old read stats. Used to clean up the stats tables.
     */
    private static final String DELETE_READ_STAT =
        "DELETE FROM jiveReadStat WHERE creationDate < ?";

    /**
     * SQL to delete old HTTPReadStatSessions. This is used to clean up the stats tables.
     */
    private static final String DELETE_HTTP_READ_STAT_SESSION =
        "DELETE FROM jiveHTTPReadStatSession WHERE sessionID IN ";

    /**
     * SQL to delete old NNTPReadStatSessions. This is used to clean up the stats tables.
     */
    private static final String DELETE_NNTP_READ_STAT_SESSION =
        "DELETE FROM jiveNNTPReadStatSession WHERE sessionID IN ";

    /**
     * SQL to delete old ReadStatSessions. This is used to clean up the stats tables.
     */
    private static final String DELETE_READ_STAT_SESSION =
        "DELETE FROM jiveReadStatSession WHERE creationDate < ?";

    /**
     * Whether read stats are recorded, read from the "readStats.enabled" property.
     */
    private static final boolean READ_STATS_ENABLED =
        JiveGlobals.getJiveBooleanProperty("readStats.enabled", true);

    /**
     * Sessions waiting for their first insert. The same list object is handed to PersistenceTask,
     * which copies and clears it while holding the list's monitor, so each access in this class
     * synchronizes on it.
     */
    protected List sessions;

    /**
     * Sessions whose byte counts changed, keyed by session ID. Repeated saves of one session
     * between runs collapse into one entry holding the latest object.
     */
    protected Map updatedSessions;

    /**
     * Read stats waiting to be inserted. PersistenceTask may put a stat back here when that stat's
     * session is still pending.
     */
    protected List readStats;

    protected PersistenceTask persistenceTask;

    protected BytesTask bytesTask;

    /**
     * When stats are disabled, nothing is created: the collections and tasks stay null, and the
     * add methods return before they touch them.
     */
    public ReadStatsManager() {
        if (isReadStatsEnabled()) {
            // This runs before any storage or task exists, so if it throws, construction fails
            // with nothing scheduled.
            validateLicense();
            // Create an internal storage for read stats.
            sessions = new LinkedList();
            readStats = new LinkedList();
            updatedSessions = new HashMap();

            // The tasks are created after the collections because each task keeps references to
            // these same objects. Persistence gets the shorter first wait (30 * 1000 versus 45 *
            // 1000). Sessions therefore tend to get their IDs before the first byte update, which
            // skips sessions whose ID is still -1.
            persistenceTask = createPersistenceTask();
            TaskEngine.scheduleTask(persistenceTask, 30 * 1000, 10 * 1000);

            bytesTask = createBytesTask();
            TaskEngine.scheduleTask(bytesTask, 45 * 1000, 10 * 1000);
        }
    }

    /**
     * Empty here; a subclass can override it to refuse construction by throwing.
     */
    protected void validateLicense() {
    }

    /**
     * This is overridable so a subclass can return its own BytesTask, for example one that
     * implements storeExtraSessions. It must receive the map this manager fills, or saved sessions
     * are never written.
     */
    protected BytesTask createBytesTask() {
        return new BytesTask(updatedSessions);
    }

    /**
     * This is overridable so a subclass can return a PersistenceTask that implements
     * insertExtraSessions. It must wrap the same two lists the add methods fill.
     */
    protected PersistenceTask createPersistenceTask() {
        return new PersistenceTask(sessions, readStats);
    }

    /**
     * The value is read once when the class loads, so changing the property afterwards does not
     * alter this result.
     */
    public static boolean isReadStatsEnabled() {
        return READ_STATS_ENABLED;
    }

    public PersistenceTask getPersistenceTask() {
        return persistenceTask;
    }

    public BytesTask getBytesTask() {
        return bytesTask;
    }

    /**
     * PersistenceTask inserts only sessions whose ID is -1. A session that already holds an ID is
     * removed from the queue on the next run without any row being written.
     */
    public void addReadStatSession(ReadStatSession session) {
        if (!isReadStatsEnabled()) {
            return;
        }
        synchronized (sessions) {
            // Store the read stat in the list of pending read stats.
            sessions.add(session);
        }
    }

    /**
     * Queues a session for a bytes-sent update. If a session with the same ID is saved twice
     * before the next run, the second replaces the first, so only the latest count is written.
     */
    public void saveReadStatSession(ReadStatSession session) {
        if (!isReadStatsEnabled()) {
            return;
        }
        // BytesTask drains the map under the same lock.
        synchronized (updatedSessions) {
            // The boxed Long key compares by value, so two session objects that share an ID occupy
            // one entry.
            updatedSessions.put(new Long(session.getSessionID()), session);
        }
    }

    /**
     * The stat's session must be queued or already stored, because the inserted row takes its
     * sessionID from that session.
     */
    public void addReadStat(ReadStat readStat) {
        if (!isReadStatsEnabled()) {
            return;
        }
        synchronized (readStats) {
            // Store the read stat in the list of pending read stats.
            readStats.add(readStat);
        }
    }

    /**
     * Compares the millisecond value of date with the stored creation dates. It first gathers the
     * IDs of old sessions; if there are none, every delete is skipped, including the one for old
     * read stats. The deletes then run in order: read stats, HTTP detail rows, NNTP detail rows,
     * and finally the session rows. A SQLException is logged and stops the deletes that remain.
     */
    public void clearReadStats(Date date) {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuffer sessionBuffer = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(GET_OLD_READ_STAT_SESSIONS);
            pstmt.setLong(1, date.getTime());
            rs = pstmt.executeQuery();
            sessionBuffer = new StringBuffer();
            while (rs.next()) {
                // The first ID opens the list with "( " and each later ID is preceded by ", ". For
                // rows 4, 9 and 12 this gives "( 4, 9, 12", and the closing parenthesis is added
                // below.
                if (sessionBuffer.length() == 0) {
                    sessionBuffer.append("( ");
                } else {
                    sessionBuffer.append(", ");
                }
                sessionBuffer.append(rs.getString("sessionID"));
            }
            rs.close();
            pstmt.close();
            // An empty buffer means no session is older than date.
            if (sessionBuffer.length() > 0) {
                sessionBuffer.append(")");

                pstmt = con.prepareStatement(DELETE_READ_STAT);
                pstmt.setLong(1, date.getTime());
                pstmt.executeUpdate();
                pstmt.close();

                // The IDs are concatenated into the SQL text because a single prepared parameter
                // cannot hold a list of variable length.
                pstmt = con.prepareStatement(DELETE_HTTP_READ_STAT_SESSION +
                        sessionBuffer.toString());
                pstmt.executeUpdate();
                pstmt.close();

                pstmt = con.prepareStatement(DELETE_NNTP_READ_STAT_SESSION +
                        sessionBuffer.toString());
                pstmt.executeUpdate();
                pstmt.close();

                pstmt = con.prepareStatement(DELETE_READ_STAT_SESSION);
                pstmt.setLong(1, date.getTime());
                pstmt.executeUpdate();
                pstmt.close();
            }
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
                Log.error(e);
            }
            // Runs on both success and failure, so the connection is released even when a delete
            // fails part way through.
            ConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Inserts the queued sessions and read stats. It holds each shared collection's lock only
     * while copying and clearing it, so callers can keep adding while the database work runs.
     */
    public static class PersistenceTask implements Runnable {

        /**
         * Static, so this flag is shared by every PersistenceTask instance. While one run is in
         * progress, a run started from any instance returns at once.
         */
        private static boolean isRunning = false;

        private static final Object runningLock = new Object();

        private List sessions;
        private List readStats;

        public PersistenceTask(List sessions, List readStats) {
            this.sessions = sessions;
            this.readStats = readStats;
        }

        public void run() {
            if (!isReadStatsEnabled()) {
                Log.debug("Read stats disabled, persistence task not running.");
                return;
            }

            Log.debug("Beginning run of persistence task of ReadStatsManager.");
            synchronized (runningLock) {
                if (isRunning) {
                    return;
                }
                isRunning = true;
            }
            try {
                ReadStatSession[] rsSessions = new ReadStatSession[0];
                synchronized (sessions) {
                    Log.debug("Num read stat sessions to persist: " + sessions.size());
                    // Get all the unsaved sessions
                    rsSessions = (ReadStatSession[])sessions.toArray(new ReadStatSession[0]);

                    // Now clear list so that new data can just be appended.
                    sessions.clear();
                }

                Connection con = null;
                PreparedStatement pstmt = null;
                // Checked once per run. Each insert loop below either adds rows to a batch and
                // flushes it at the end, or executes every row at once.
                boolean canBatch = ConnectionManager.isBatchUpdatesSupported();
                // Records the sessions given an ID during this run. The HTTP loop uses it so that
                // only those sessions get a detail row.
                List newSessions = new ArrayList();

                // Save all read stat sessions (normal ones)
                if (rsSessions.length > 0) {
                    try {
                        for (int i = 0; i < rsSessions.length; i++) {
                            ReadStatSession rsSession = rsSessions[i];
                            // -1 marks a session not yet stored. Other sessions are skipped here,
                            // and because the queue was already cleared they are not revisited.
                            if (rsSession.getSessionID() == -1) {
                                // Open connection and prepared statement if neccessary
                                if (con == null && pstmt == null) {
                                    con = ConnectionManager.getConnection();
                                    pstmt = con.prepareStatement(INSERT_READ_STAT_SESSION);
                                }

                                // Session IDs come from SequenceManager under key 201, a different
                                // key from the 202 used for read stats. The ID is set on the
                                // shared object before the insert, so stats that point at this
                                // session can read it later in the same run.
                                long id = SequenceManager.nextID(201);

                                // Set the id of the new read stat on the read stat object.
                                rsSession.setSessionID(id);
                                newSessions.add(rsSession);

                                pstmt.setLong(1, id);
                                pstmt.setString(2, rsSession.getVisitorID());
                                pstmt.setLong(3, rsSession.getCreationDate().getTime());

                                if (canBatch) {
                                    pstmt.addBatch();
                                }
                                else {
                                    pstmt.executeUpdate();
                                }

                            }
                        }

                        // Flush any batch updates
                        if (canBatch && pstmt != null) {
                            pstmt.executeBatch();
                        }
                    }
                    catch (SQLException sqle) {
                        // The error is logged and the run goes on to the HTTP rows and the read
                        // stats.
                        Log.error(sqle);
                    }
                    finally {
                        ConnectionManager.closeConnection(pstmt, con);
                    }
                }

                // Save all HttpReadStatSessions (normal ones)
                if (rsSessions.length > 0) {
                    try {
                        // Both are reset because the finally above closed them. Without the reset,
                        // the lazy-open check would see non-null, closed objects.
                        con = null;
                        pstmt = null;
                        for (int i = 0; i < rsSessions.length; i++) {
                            ReadStatSession rsSession = rsSessions[i];
                            // Only the sessions inserted above get their HTTP row.
                            if (rsSession instanceof HTTPReadStatSession
                                    && newSessions.contains(rsSession)) {
                                // Open connection and prepared statement if neccessary
                                if (con == null && pstmt == null) {
                                    con = ConnectionManager.getConnection();
                                    pstmt = con.prepareStatement(INSERT_HTTP_READ_STAT_SESSION);
                                }

                                HTTPReadStatSession httpRS = (HTTPReadStatSession)rsSession;
                                // Referrer
                                if (httpRS.getReferrer() != null) {
                                    String ref = httpRS.getReferrer();
                                    // Referrer and user agent are cut to their first 255
                                    // characters. For example, a 300-character referrer is stored
                                    // as characters 0 to 254.
                                    if (ref.length() <= 255) {
                                        pstmt.setString(1, ref);
                                    }
                                    else {
                                        pstmt.setString(1, ref.substring(0, 255));
                                    }
                                }
                                else {
                                    pstmt.setNull(1, Types.VARCHAR);
                                }

                                // User agent
                                if (httpRS.getUserAgent() != null) {
                                    String ua = httpRS.getUserAgent();
                                    if (ua.length() <= 255) {
                                        pstmt.setString(2, ua);
                                    }
                                    else {
                                        pstmt.setString(2, ua.substring(0, 255));
                                    }
                                }
                                else {
                                    pstmt.setNull(2, Types.VARCHAR);
                                }

                                // IP address
                                if (httpRS.getIP() != null) {
                                    // IP and country are stored as given, without the
                                    // 255-character cut.
                                    pstmt.setString(3, httpRS.getIP());
                                }
                                else {
                                    pstmt.setNull(3, Types.VARCHAR);
                                }

                                // Country
                                if (httpRS.getCountry() != null) {
                                    pstmt.setString(4, httpRS.getCountry());
                                }
                                else {
                                    pstmt.setNull(4, Types.VARCHAR);
                                }

                                // Bytes sent
                                if (httpRS.getBytesSent() > 0) {
                                    pstmt.setLong(5, httpRS.getBytesSent());
                                }
                                else {
                                    pstmt.setLong(5, 0);
                                }

                                // SessionID
                                pstmt.setLong(6, rsSession.getSessionID());

                                if (canBatch) {
                                    pstmt.addBatch();
                                }
                                else {
                                    pstmt.executeUpdate();
                                }

                            }
                        }

                        // Flush any batch updates
                        if (canBatch && pstmt != null) {
                            pstmt.executeBatch();
                        }
                    }
                    catch (SQLException sqle) {
                        Log.error(sqle);
                    }
                    finally {
                        ConnectionManager.closeConnection(pstmt, con);
                    }
                }

                // Save any other sessions (like NNTPReadStatSessions, etc.)
                if (rsSessions.length > 0) {
                    // By this point the new sessions already carry their IDs, so the hook cannot
                    // use -1 to tell them apart. It receives the whole snapshot and this run's
                    // batching decision.
                    insertExtraSessions(rsSessions, canBatch);
                }

                // Save read stats
                ReadStat[] stats = new ReadStat[0];
                // The stats are taken after the sessions were persisted. A stat in this snapshot
                // can therefore belong to a session that was queued after the session snapshot.
                synchronized (readStats) {
                    Log.debug("Num read stats to persist: " + readStats.size());
                    // Get all the unsaved read stats
                    stats = (ReadStat[])readStats.toArray(new ReadStat[0]);

                    // Now clear list so that new data can just be appended.
                    readStats.clear();
                }

                if (stats.length > 0) {
                    try {
                        con = ConnectionManager.getConnection();
                        pstmt = con.prepareStatement(INSERT_READ_STAT);
                        for (int i = 0; i < stats.length; i++) {
                            ReadStat stat = stats[i];
                            // A stat whose session came in after the sessions were taken waits
                            // for the next run, when that session has its ID.
                            synchronized (sessions) {
                                // A requeued stat goes back into the live list that was cleared
                                // above, so the next run retries it. The readStats lock is taken
                                // briefly while the sessions lock is still held.
                                if (sessions.contains(stat.getReadStatSession())) {
                                    synchronized (readStats) {
                                        readStats.add(stat);
                                    }
                                    continue;
                                }
                            }
                            // Only stats without an ID are inserted. The new ID is set on the
                            // object, so the same object seen again is not inserted twice.
                            if (stat.getID() == -1) {
                                long id = SequenceManager.nextID(202);

                                // Set the id of the new read stat on the read stat object.
                                stat.setID(id);

                                pstmt.setLong(1, id);
                                pstmt.setInt(2, stat.getObjectType());
                                pstmt.setLong(3, stat.getObjectID());
                                pstmt.setLong(4, stat.getCreationDate().getTime());
                                // A stat with no user is stored with a NULL userID.
                                if (stat.getUser() != null) {
                                    pstmt.setLong(5, stat.getUser().getID());
                                }
                                else {
                                    pstmt.setNull(5, Types.BIGINT);
                                }
                                // The session ID is read now. A session inserted earlier in this
                                // run already holds its new ID.
                                pstmt.setLong(6, stat.getReadStatSession().getSessionID());

                                if (canBatch) {
                                    pstmt.addBatch();
                                }
                                else {
                                    pstmt.executeUpdate();
                                }
                            }
                        }

                        // If we could batch, flush the updates to database
                        if (canBatch) {
                            pstmt.executeBatch();
                        }
                    }
                    catch (SQLException sqle) {
                        Log.error(sqle);
                    }
                    finally {
                        ConnectionManager.closeConnection(pstmt, con);
                    }
                }
            }
            finally {
                // Reset in finally so that a run which throws does not block later runs.
                isRunning = false;
                Log.debug("Ending run of persistence task of ReadStatsManager.");
            }
        }

        /*
         * You can override this method to insert extra stats (like NNTP read stats).
         */
        protected void insertExtraSessions(ReadStatSession[] rsSessions, boolean canBatch) {

        }
    }

    /**
     * Writes the latest bytes-sent values of changed HTTP sessions. Like PersistenceTask, it
     * copies and clears the shared map under its lock and does the updates outside it.
     */
    public static class BytesTask implements Runnable {

        /**
         * Static, so it is shared by all BytesTask instances: a run that starts while another is
         * active returns at once.
         */
        private static boolean isRunning = false;

        private static final Object runningLock = new Object();

        /**
         * Must be the same map object the manager writes to in saveReadStatSession.
         */
        Map updatedSessions;

        public BytesTask(Map updatedSessions) {
            this.updatedSessions = updatedSessions;
        }

        public void run() {
            if (!isReadStatsEnabled()) {
                Log.debug("Read stats disabled, persistence task not running.");
                return;
            }

            Log.debug("Beginning run of byte update task of ReadStatsManager.");
            synchronized (runningLock) {
                if (isRunning) {
                    return;
                }
                isRunning = true;
            }
            try {
                ReadStatSession[] rsSessions = new ReadStatSession[0];
                synchronized (updatedSessions) {
                    Log.debug("Num read stat sessions to update: " + updatedSessions.size());
                    // Get all the unsaved sessions
                    rsSessions = new ReadStatSession[updatedSessions.size()];
                    int idx = 0;
                    Iterator iter = updatedSessions.values().iterator();
                    while (iter.hasNext()) {
                        rsSessions[idx++] = (ReadStatSession)iter.next();
                    }

                    // Now clear map so that new updates can be added.
                    updatedSessions.clear();
                }

                Connection con = null;
                PreparedStatement pstmt = null;
                boolean canBatch = ConnectionManager.isBatchUpdatesSupported();

                // Save all read stat sessions (normal ones)
                if (rsSessions.length > 0) {
                    try {
                        for (int i = 0; i < rsSessions.length; i++) {
                            // Only HTTP sessions have a bytesSent column in this update. Other
                            // session types are left for storeExtraSessions.
                            if (rsSessions[i] instanceof HTTPReadStatSession) {
                                // Open connection and prepared statement if neccessary
                                if (con == null && pstmt == null) {
                                    con = ConnectionManager.getConnection();
                                    pstmt = con.prepareStatement(UPDATE_HTTP_BYTES_SENT);
                                }

                                HTTPReadStatSession rsSession = (HTTPReadStatSession)rsSessions[i];
                                // A session whose ID is still -1 has no row yet. It is dropped
                                // from this run and not requeued; its byte count is written when
                                // PersistenceTask inserts it, or by a later save.
                                if (rsSession.getSessionID() != -1) {
                                    pstmt.setLong(1, rsSession.getBytesSent());
                                    pstmt.setLong(2, rsSession.getSessionID());

                                    if (canBatch) {
                                        pstmt.addBatch();
                                    }
                                    else {
                                        pstmt.executeUpdate();
                                    }
                                }
                            }
                        }

                        // Flush any batch updates
                        if (canBatch && pstmt != null) {
                            pstmt.executeBatch();
                        }
                    }
                    catch (SQLException sqle) {
                        Log.error(sqle);
                    }
                    finally {
                        ConnectionManager.closeConnection(pstmt, con);
                    }
                }

                // Store any other sessions (like NNTPReadStatSessions, etc.)
                if (rsSessions.length > 0) {
                    // By now con and pstmt are either null or have already been passed to
                    // closeConnection above, so a hook that writes needs a connection of its own.
                    storeExtraSessions(rsSessions, con, pstmt, canBatch);
                }
            }
            finally {
                // Reset in finally so that an exception does not block later runs.
                isRunning = false;
                Log.debug("Ending run of byte update task of ReadStatsManager.");
            }

        }

        /*
         * You can override this method to store extra stats (like NNTP read stats).
         */
        protected void storeExtraSessions(ReadStatSession[] rsSessions, Connection con,
                                          PreparedStatement pstmt, boolean canBatch) {
        }
    }
}
