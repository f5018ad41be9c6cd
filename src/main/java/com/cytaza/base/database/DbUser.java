/*
 * Loads one user's username, name and name visibility from the user table when constructed, then
 * serves them from fields. A DbUser is therefore a snapshot that later database changes do not
 * reach. As a Cacheable, it reports its memory size through getCachedSize. equals and hashCode go
 * by ID alone, so separate copies of the same user match.
 */
package com.cytaza.base.database;

import com.cytaza.base.Log;
import com.cytaza.base.User;
import com.cytaza.base.UserNotFoundException;
import com.cytaza.util.CacheSizes;
import com.cytaza.util.Cacheable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A user read from the jiveUser table.
 */
public class DbUser implements User, Cacheable {

    private static final String LOAD_USER =
            "SELECT username, name, nameVisible FROM jiveUser WHERE userID=?";

    private long id;
    private String username;
    private String name;
    private boolean nameVisible;

    DbUser(long id) throws UserNotFoundException {
        this.id = id;
        boolean found = false;
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(LOAD_USER);
            pstmt.setLong(1, id);
            ResultSet rs = pstmt.executeQuery();
            // Only the first row is read. nameVisible is true only when the column holds exactly
            // 1, so 0 or any other value hides the name.
            if (rs.next()) {
                found = true;
                username = rs.getString(1);
                name = rs.getString(2);
                nameVisible = rs.getInt(3) == 1;
            }
            rs.close();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
        // A SQLException leaves found false, so a database failure also surfaces as
        // UserNotFoundException.
        if (!found) {
            throw new UserNotFoundException(id);
        }
    }

    public long getID() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public boolean isNameVisible() {
        return nameVisible;
    }

    /**
     * Adds the estimated sizes of the object header, the long ID, both strings and the boolean
     * flag, which are the fields each DbUser holds.
     */
    public int getCachedSize() {
        return CacheSizes.sizeOfObject() + CacheSizes.sizeOfLong() + CacheSizes.sizeOfString(username)
                + CacheSizes.sizeOfString(name) + CacheSizes.sizeOfBoolean();
    }

    public boolean equals(Object object) {
        return object instanceof DbUser && ((DbUser)object).id == id;
    }

    /**
     * Keeps only the low 32 bits of the ID, so IDs that differ only above those bits share a hash
     * code; equals still tells them apart.
     */
    public int hashCode() {
        return (int)id;
    }
}
