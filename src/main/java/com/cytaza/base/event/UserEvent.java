/*
 * Holds a user event's type code, the user concerned and a map of extra parameters, all fixed at
 * construction. The map is kept exactly as passed in, not copied.
 */
package com.cytaza.base.event;

import com.cytaza.base.JiveEvent;
import com.cytaza.base.User;

import java.util.Map;

/**
 * An event about a user: 10 created, 11 deleted, 12 modified.
 */
public class UserEvent implements JiveEvent {

    private final int eventType;
    private final User user;
    private final Map params;

    public UserEvent(int eventType, User user, Map params) {
        this.eventType = eventType;
        this.user = user;
        this.params = params;
    }

    public int getEventType() {
        return eventType;
    }

    public User getUser() {
        return user;
    }

    public Map getParams() {
        return params;
    }
}
