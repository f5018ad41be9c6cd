package com.cytaza.base;

/**
 * Thrown when an object cannot be found.
 */
public class NotFoundException extends Exception {

    /**
     * There is only a message constructor, so every thrower must describe what was missing.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
