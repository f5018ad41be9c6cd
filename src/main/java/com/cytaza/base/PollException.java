package com.cytaza.base;

/**
 * Thrown when a poll refuses an operation.
 */
public class PollException extends Exception {

    /**
     * A message is required; deleting polls and vote changes report refusals through this.
     */
    public PollException(String message) {
        super(message);
    }
}
