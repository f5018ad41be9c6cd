/*
 * Checks, by one-row lookups against the group tables, whether a group ID exists and whether a
 * user belongs to that group. The constructor runs the group lookup and refuses an ID with no row,
 * so each DbGroup built holds an ID that existed when it was made. isMember runs the membership
 * lookup again on every call, with no caching. Both go through exists, which opens and closes its
 * own connection.
 */
package com.cytaza.base.database;

import com.cytaza.base.Group;
import com.cytaza.base.GroupNotFoundException;
import com.cytaza.base.Log;
import com.cytaza.base.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A group read from the jiveGroup table; its members are in jiveGroupUser.
 */
public class DbGroup implements Group {

    private static final String LOAD_GROUP = "SELECT groupID FROM jiveGroup WHERE groupID=?";
    private static final String IS_MEMBER =
            "SELECT userID FROM jiveGroupUser WHERE groupID=? AND userID=?";

    private long id;

    DbGroup(long id) throws GroupNotFoundException {
        this.id = id;
        // Passing -1 tells exists to bind only the group ID, because LOAD_GROUP has a single
        // parameter.
        if (!exists(LOAD_GROUP, id, -1)) {
            throw new GroupNotFoundException("Group not found: " + id);
        }
    }

    public long getID() {
        return id;
    }

    public boolean isMember(User user) {
        return user != null && exists(IS_MEMBER, id, user.getID());
    }

    /**
     * Returns whether the query yields any row. A SQLException is logged and reported as false, so
     * a database failure reads the same as no match.
     */
    private static boolean exists(String sql, long groupID, long userID) {
        boolean found = false;
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            pstmt.setLong(1, groupID);
            if (userID != -1) {
                pstmt.setLong(2, userID);
            }
            ResultSet rs = pstmt.executeQuery();
            found = rs.next();
            rs.close();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
        return found;
    }
}
