package com.cytaza.base;

import java.io.Serializable;

/**
 * Proof that a user logged in. The anonymous token has the user ID -1.
 */
public class AuthToken implements Serializable {

    /**
     * Final and set only here, so a token never changes user.
     */
    private final long userID;

    public AuthToken(long userID) {
        this.userID = userID;
    }

    public long getUserID() {
        return userID;
    }
}
