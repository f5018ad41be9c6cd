/*
 * Records a visitor's visit and when it was created; the session ID is the only field that can
 * change.
 */
package com.cytaza.base.stats;

import java.io.Serializable;
import java.util.Date;

/**
 * A visit of a visitor. Its session ID is -1 until it is saved.
 */
public class ReadStatSession implements Serializable {

    /**
     * -1 marks a session that has not yet been given a saved ID through setSessionID.
     */
    private long sessionID = -1;
    private final String visitorID;
    private final Date creationDate;

    public ReadStatSession(String visitorID, Date creationDate) {
        this.visitorID = visitorID;
        this.creationDate = creationDate;
    }

    public long getSessionID() {
        return sessionID;
    }

    public void setSessionID(long sessionID) {
        this.sessionID = sessionID;
    }

    public String getVisitorID() {
        return visitorID;
    }

    public Date getCreationDate() {
        return creationDate;
    }
}
