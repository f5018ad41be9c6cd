package com.cytaza.base;

/**
 * Loads users.
 */
public interface UserManager {

    /**
     * Returns the user with the given ID.
     */
    public User getUser(long userID) throws UserNotFoundException;

    /**
     * Returns the user with the given username.
     */
    public User getUser(String username) throws UserNotFoundException;
}
