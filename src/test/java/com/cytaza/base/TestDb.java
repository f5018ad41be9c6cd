package com.cytaza.base;

import com.cytaza.base.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Runs SQL against the test database, as an administrator would.
 */
public class TestDb {

    /**
     * Returns the number of rows affected.
     */
    public static int update(String sql, Object... params) throws Exception {
        Connection con = ConnectionManager.getConnection();
        try {
            return prepare(con, sql, params).executeUpdate();
        }
        finally {
            con.close();
        }
    }

    /**
     * Returns the first column of the first row as a long, or -1 when there is no row.
     */
    public static long queryLong(String sql, Object... params) throws Exception {
        Connection con = ConnectionManager.getConnection();
        try {
            ResultSet rs = prepare(con, sql, params).executeQuery();
            // -1 stands for no row, so a query whose real answer is -1 reads the same.
            return rs.next() ? rs.getLong(1) : -1;
        }
        finally {
            con.close();
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... params)
            throws Exception
    {
        PreparedStatement pstmt = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1.
            pstmt.setObject(i + 1, params[i]);
        }
        return pstmt;
    }

    /**
     * Adds a user that can log in with the given password.
     */
    public static void addUser(long id, String username, String name, String password)
            throws Exception
    {
        update("INSERT INTO jiveUser (userID, username, passwordHash, name, nameVisible, email, "
                + "emailVisible, creationDate, modificationDate) VALUES (?,?,?,?,1,?,0,0,0)",
                id, username, com.cytaza.util.StringUtils.hash(password), name, username + "@example.com");
    }
}
