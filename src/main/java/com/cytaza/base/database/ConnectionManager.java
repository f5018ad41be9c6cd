/*
 * Opens a new JDBC connection through DriverManager on every getConnection call, using the
 * database.url, database.username and database.password local properties read through JiveGlobals.
 * SQL errors while closing are logged, not thrown. Transactions follow a fixed order:
 * getTransactionConnection turns auto-commit off, the work runs on that connection, and
 * closeTransactionConnection commits or rolls back, turns auto-commit back on and closes it.
 * Batch-update support is asked of the database once and then remembered.
 */
package com.cytaza.base.database;

import com.cytaza.base.JiveGlobals;
import com.cytaza.base.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Hands out database connections. The JDBC settings are the local properties database.url,
 * database.username and database.password in jive_config.xml.
 */
public class ConnectionManager {

    /**
     * Null until isBatchUpdatesSupported first succeeds; after that it holds the driver's answer.
     */
    private static Boolean batchUpdatesSupported;

    private ConnectionManager() {
    }

    public static Connection getConnection() throws SQLException {
        String url = JiveGlobals.getLocalProperty("database.url");
        // Without a URL no connection can be made, so this fails early with a message naming the
        // missing property.
        if (url == null) {
            throw new SQLException("The local property database.url is not set.");
        }
        String username = JiveGlobals.getLocalProperty("database.username");
        String password = JiveGlobals.getLocalProperty("database.password");
        // A missing username or password is sent as an empty string.
        return DriverManager.getConnection(url, username == null ? "" : username,
                password == null ? "" : password);
    }

    /**
     * Returns a connection with auto-commit off; close it with closeTransactionConnection.
     */
    public static Connection getTransactionConnection() throws SQLException {
        Connection con = getConnection();
        con.setAutoCommit(false);
        return con;
    }

    /**
     * Rolls the transaction back when abort is true, else commits it, then closes the
     * statement and the connection.
     */
    public static void closeTransactionConnection(PreparedStatement pstmt, Connection con,
            boolean abortTransaction)
    {
        // The statement is closed before the connection ends the transaction.
        closePreparedStatement(pstmt);
        closeTransactionConnection(con, abortTransaction);
    }

    public static void closeTransactionConnection(Connection con, boolean abortTransaction) {
        // A null connection is ignored, so callers can call this from a finally block even when
        // getting the connection failed.
        if (con == null) {
            return;
        }
        try {
            if (abortTransaction) {
                con.rollback();
            }
            else {
                con.commit();
            }
        }
        catch (SQLException sqle) {
            // A failed commit or rollback is only logged; the connection is still reset and closed
            // below.
            Log.error(sqle);
        }
        try {
            // Auto-commit is turned back on before closing, so the connection does not stay in
            // transaction mode.
            con.setAutoCommit(true);
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        closeConnection(con);
    }

    public static void closePreparedStatement(PreparedStatement pstmt) {
        try {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
    }

    /**
     * Closes the statement, then the connection; if closing the statement fails, that is logged
     * and the connection is still closed.
     */
    public static void closeConnection(Statement stmt, Connection con) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        closeConnection(con);
    }

    public static void closeConnection(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
    }

    public static void setMaxRows(Statement stmt, int maxRows) throws SQLException {
        stmt.setMaxRows(maxRows);
    }

    /**
     * Sets the fetch size; a driver that refuses it is only logged.
     */
    public static void setFetchSize(ResultSet rs, int fetchSize) {
        try {
            rs.setFetchSize(fetchSize);
        }
        catch (SQLException sqle) {
            Log.debug("Fetch size " + fetchSize + " refused: " + sqle.getMessage());
        }
    }

    /**
     * Returns true if the database supports batch updates.
     */
    public static synchronized boolean isBatchUpdatesSupported() {
        // The first call opens a connection only to read the metadata; later calls return the
        // stored answer without touching the database.
        if (batchUpdatesSupported == null) {
            Connection con = null;
            try {
                con = getConnection();
                batchUpdatesSupported = Boolean.valueOf(con.getMetaData().supportsBatchUpdates());
            }
            catch (SQLException sqle) {
                Log.error(sqle);
                // On failure nothing is stored, so the next call asks again; the finally block
                // still closes the connection.
                return false;
            }
            finally {
                closeConnection(con);
            }
        }
        return batchUpdatesSupported.booleanValue();
    }
}
