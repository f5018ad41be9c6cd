/*
 * Finds the groups a user belongs to by reading their group IDs from the membership table into a
 * LongList. The resulting array goes to a GroupIterator, which turns each ID into a Group only as
 * it is walked. getGroup builds a DbGroup directly, and that constructor checks that the ID
 * exists.
 */
package com.cytaza.base.database;

import com.cytaza.base.Group;
import com.cytaza.base.GroupManager;
import com.cytaza.base.GroupNotFoundException;
import com.cytaza.base.Log;
import com.cytaza.base.User;
import com.cytaza.util.LongList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Loads groups from the jiveGroup and jiveGroupUser tables.
 */
public class DbGroupManager implements GroupManager {

    private static final String USER_GROUPS =
            "SELECT DISTINCT groupID FROM jiveGroupUser WHERE userID=?";

    /**
     * On a SQLException the error is logged and the iterator covers only the IDs read so far,
     * possibly none, instead of failing.
     */
    public Iterator getUserGroups(User user) {
        LongList groupIDs = new LongList();
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(USER_GROUPS);
            pstmt.setLong(1, user.getID());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                groupIDs.add(rs.getLong(1));
            }
            rs.close();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
        return new GroupIterator(groupIDs.toArray());
    }

    public Group getGroup(long groupID) throws GroupNotFoundException {
        return new DbGroup(groupID);
    }
}
