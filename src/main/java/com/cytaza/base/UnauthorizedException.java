package com.cytaza.base;

/**
 * Thrown when the caller is not allowed to do what it asked.
 */
public class UnauthorizedException extends Exception {

    /**
     * It carries no message, so a catcher cannot tell missing credentials from wrong ones.
     */
    public UnauthorizedException() {
    }
}
