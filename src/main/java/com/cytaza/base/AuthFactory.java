package com.cytaza.base;

import com.cytaza.base.database.ConnectionManager;
import com.cytaza.util.CookieUtils;
import com.cytaza.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Logs users in and out. The AuthToken of a logged-in user is kept in the HTTP session and,
 * with auto-login, in a cookie holding the username and the password hash.
 */
public class AuthFactory {

    /**
     * Session attribute that holds the AuthToken.
     */
    public static final String SESSION_AUTHORIZATION = "jive.authToken";

    /**
     * Name of the auto-login cookie.
     */
    public static final String COOKIE_AUTOLOGIN = "jive.autologin";

    /**
     * Only the username selects the row and the hash is compared in Java, so an unknown user and a
     * wrong password fail the same way.
     */
    private static final String LOAD_PASSWORD =
            "SELECT userID, passwordHash FROM jiveUser WHERE username=?";

    /**
     * One token with user ID -1 is shared by all guests; AuthToken has no setters, so one instance
     * serves every caller.
     */
    private static final AuthToken anonymousAuthToken = new AuthToken(-1);

    private AuthFactory() {
    }

    public static AuthToken getAnonymousAuthToken() {
        return anonymousAuthToken;
    }

    /**
     * Checks the password against the user's stored hash and keeps the token in the session.
     *
     * @throws UnauthorizedException if the username or password is missing or wrong.
     */
    public static AuthToken loginUser(String username, String password, boolean autoLogin,
            HttpServletRequest request, HttpServletResponse response)
            throws UnauthorizedException
    {
        if (username == null || password == null) {
            throw new UnauthorizedException();
        }
        String passwordHash = StringUtils.hash(password);
        // -1 means no match; it stays -1 when the row is missing, the hash differs or the query
        // fails.
        long userID = -1;
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(LOAD_PASSWORD);
            pstmt.setString(1, username);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next() && passwordHash.equals(rs.getString(2))) {
                userID = rs.getLong(1);
            }
            rs.close();
        }
        catch (SQLException sqle) {
            // A database error is only logged, and the login then fails below as unauthorized.
            Log.error(sqle);
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
        if (userID == -1) {
            throw new UnauthorizedException();
        }
        AuthToken authToken = new AuthToken(userID);
        // getSession() creates a session when none exists yet.
        request.getSession().setAttribute(SESSION_AUTHORIZATION, authToken);
        if (autoLogin) {
            CookieUtils.setCookie(request, response, COOKIE_AUTOLOGIN, username + ":" + passwordHash);
        }
        return authToken;
    }

    /**
     * Removes the token from the session and drops the auto-login cookie.
     */
    public static void logoutUser(HttpServletRequest request, HttpServletResponse response) {
        // getSession(false) avoids creating a session just to log out.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(SESSION_AUTHORIZATION);
        }
        Cookie cookie = CookieUtils.getCookie(request, COOKIE_AUTOLOGIN);
        if (cookie != null) {
            CookieUtils.deleteCookie(request, response, COOKIE_AUTOLOGIN);
        }
    }
}
