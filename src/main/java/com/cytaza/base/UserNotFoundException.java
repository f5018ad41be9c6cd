/*
 * Checked exception for a failed user lookup; besides the usual message and cause constructors, it
 * can build its message from a numeric user ID and carry the username that was searched for.
 */
package com.cytaza.base;

/**
 * Thrown when a user cannot be found.
 */
public class UserNotFoundException extends Exception {

    private String username;

    public UserNotFoundException() {
    }

    public UserNotFoundException(String message) {
        super(message);
    }

    /**
     * For example, user ID 42 gives the message "User not found: 42".
     */
    public UserNotFoundException(long userID) {
        super("User not found: " + userID);
    }

    public UserNotFoundException(Throwable cause) {
        super(cause);
    }

    public UserNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Sets the username that was looked for.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
