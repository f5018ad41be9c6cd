package com.cytaza.base.database.sequence;

import com.cytaza.base.Log;
import com.cytaza.base.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Hands out unique IDs per object type from the jiveID table, which holds the next ID of each
 * type.
 */
public class SequenceManager {

    private static final String LOAD_ID = "SELECT id FROM jiveID WHERE idType=?";
    private static final String CREATE_ID = "INSERT INTO jiveID (idType, id) VALUES (?, 1)";
    private static final String UPDATE_ID = "UPDATE jiveID SET id=? WHERE idType=? AND id=?";

    private SequenceManager() {
    }

    /**
     * Returns the next ID of the given type; the first is 1.
     */
    public static synchronized long nextID(int type) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            while (true) {
                // Each statement is closed right after use because pstmt is reassigned; finally
                // closes only the last one.
                pstmt = con.prepareStatement(LOAD_ID);
                pstmt.setInt(1, type);
                ResultSet rs = pstmt.executeQuery();
                boolean found = rs.next();
                // A type with no row starts at 1. The row is created holding 1, then moved to 2
                // below.
                long id = found ? rs.getLong(1) : 1;
                rs.close();
                pstmt.close();
                if (!found) {
                    pstmt = con.prepareStatement(CREATE_ID);
                    pstmt.setInt(1, type);
                    pstmt.executeUpdate();
                    pstmt.close();
                }
                // Another server may take the same ID first; then the update matches no row
                // and the next ID is read again.
                pstmt = con.prepareStatement(UPDATE_ID);
                // Conditional update: after reading 41 it writes 42 only where id is still 41, and
                // then returns 41.
                pstmt.setLong(1, id + 1);
                pstmt.setInt(2, type);
                pstmt.setLong(3, id);
                int updated = pstmt.executeUpdate();
                pstmt.close();
                if (updated == 1) {
                    return id;
                }
            }
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            throw new IllegalStateException("Could not get a new ID of type " + type);
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
    }
}
