package com.cytaza.base;

/**
 * An event dispatched to listeners.
 */
public interface JiveEvent {

    /**
     * Returns the type of the event.
     */
    public int getEventType();
}
