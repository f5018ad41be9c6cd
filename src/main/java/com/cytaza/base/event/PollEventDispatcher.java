/*
 * Keeps one shared list of PollListeners and calls each of them for every dispatched event,
 * choosing the method by the event's type code. Adding and removing lock the dispatcher.
 * Dispatching copies the list under that lock, then calls the listeners outside it. A listener may
 * therefore add or remove listeners during delivery without changing that delivery.
 */
package com.cytaza.base.event;

import java.util.ArrayList;

/**
 * Delivers poll events to the listeners added to it, in the order they were added.
 */
public class PollEventDispatcher {

    private static final PollEventDispatcher instance = new PollEventDispatcher();

    private ArrayList listeners = new ArrayList();

    private PollEventDispatcher() {
    }

    public static PollEventDispatcher getInstance() {
        return instance;
    }

    /**
     * Null is refused so dispatchEvent never meets a null entry. Adding the same listener twice
     * makes it receive each event twice.
     */
    public synchronized void addListener(PollListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first equal entry, so a listener added twice remains once.
     */
    public synchronized void removeListener(PollListener listener) {
        listeners.remove(listener);
    }

    public void dispatchEvent(PollEvent event) {
        Object[] current;
        // Because of this snapshot, a listener added during dispatch first hears the next event.
        synchronized (this) {
            current = listeners.toArray();
        }
        for (int i = 0; i < current.length; i++) {
            PollListener listener = (PollListener)current[i];
            // Codes 30 to 37 map to the listener methods in order. Any other code reaches the
            // empty default, so no method is called, although the loop still runs over every
            // listener.
            switch (event.getEventType()) {
                case 30:
                    listener.pollCreated(event);
                    break;
                case 31:
                    listener.pollDeleted(event);
                    break;
                case 32:
                    listener.userVoteAdded(event);
                    break;
                case 33:
                    listener.anonymousVoteAdded(event);
                    break;
                case 34:
                    listener.userVoteChanged(event);
                    break;
                case 35:
                    listener.anonymousVoteChanged(event);
                    break;
                case 36:
                    listener.userVoteRemoved(event);
                    break;
                case 37:
                    listener.anonymousVoteRemoved(event);
                    break;
                default: // not a poll event
            }
        }
    }
}
