package com.cytaza.base;

/**
 * Thrown when a group cannot be found.
 */
public class GroupNotFoundException extends Exception {

    /**
     * GroupManager.getGroup throws this; this form carries no message.
     */
    public GroupNotFoundException() {
    }

    public GroupNotFoundException(String message) {
        super(message);
    }
}
