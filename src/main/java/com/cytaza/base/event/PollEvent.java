/*
 * Holds an event type code, the poll it concerns and a map of extra parameters, all fixed at
 * construction; PollEventDispatcher picks the listener method from the code.
 */
package com.cytaza.base.event;

import com.cytaza.base.JiveEvent;
import com.cytaza.base.Poll;

import java.util.Map;

/**
 * An event about a poll: 30 created, 31 deleted, 32/33 user/guest vote added, 34/35 changed,
 * 36/37 removed.
 */
public class PollEvent implements JiveEvent {

    private final int eventType;
    private final Poll poll;
    private final Map params;

    /**
     * params is stored as passed, not copied, so later changes to that map show through getParams.
     */
    public PollEvent(int eventType, Poll poll, Map params) {
        this.eventType = eventType;
        this.poll = poll;
        this.params = params;
    }

    public int getEventType() {
        return eventType;
    }

    public Poll getPoll() {
        return poll;
    }

    public Map getParams() {
        return params;
    }
}
