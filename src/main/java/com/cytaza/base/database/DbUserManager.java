/*
 * Resolves users by ID or by username, checking the shared caches of UserManagerFactory before the
 * database. A username lookup first asks userIDCache for the ID and queries the user table on a
 * miss. Either way it finishes through getUser(long), so both paths fill and read the same
 * userCache.
 */
package com.cytaza.base.database;

import com.cytaza.base.Log;
import com.cytaza.base.User;
import com.cytaza.base.UserManager;
import com.cytaza.base.UserManagerFactory;
import com.cytaza.base.UserNotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads users from the jiveUser table, through the user caches of UserManagerFactory.
 */
public class DbUserManager implements UserManager {

    private static final String LOAD_USER_ID = "SELECT userID FROM jiveUser WHERE username=?";

    /**
     * On a cache miss the DbUser constructor either loads the row or throws UserNotFoundException.
     * When it throws, nothing is put in the cache.
     */
    public User getUser(long userID) throws UserNotFoundException {
        Long key = new Long(userID);
        User user = (User)UserManagerFactory.userCache.get(key);
        if (user == null) {
            user = new DbUser(userID);
            UserManagerFactory.userCache.put(key, user);
        }
        return user;
    }

    public User getUser(String username) throws UserNotFoundException {
        if (username == null) {
            throw new UserNotFoundException("Username is null");
        }
        // userIDCache maps a username to its Long ID; a hit here skips the query entirely.
        Long userID = (Long)UserManagerFactory.userIDCache.get(username);
        if (userID == null) {
            Connection con = null;
            PreparedStatement pstmt = null;
            try {
                con = ConnectionManager.getConnection();
                pstmt = con.prepareStatement(LOAD_USER_ID);
                pstmt.setString(1, username);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    userID = new Long(rs.getLong(1));
                }
                rs.close();
            }
            catch (SQLException sqle) {
                Log.error(sqle);
            }
            finally {
                ConnectionManager.closeConnection(pstmt, con);
            }
            // Reached both when no row matched and when the query failed, since a SQLException is
            // only logged and leaves userID null.
            if (userID == null) {
                throw new UserNotFoundException("User not found: " + username);
            }
            // The mapping is stored only after a successful lookup, so an unknown username is
            // queried again on every call.
            UserManagerFactory.userIDCache.put(username, userID);
        }
        return getUser(userID.longValue());
    }
}
