package com.cytaza.base.stats;

import com.cytaza.base.User;

import java.util.Date;

/**
 * One read of an object, by a user or a guest (null user), in a visit. Its ID is -1 until it
 * is saved.
 */
public class ReadStat {

    /**
     * Stays -1 until setID gives it the ID it was saved under.
     */
    private long id = -1;
    private final int objectType;
    private final long objectID;
    private final Date creationDate;
    private final User user;
    private final ReadStatSession readStatSession;

    /**
     * The user may be null for a guest; all values are stored as passed, without checks.
     */
    public ReadStat(int objectType, long objectID, Date creationDate, User user,
            ReadStatSession readStatSession)
    {
        this.objectType = objectType;
        this.objectID = objectID;
        this.creationDate = creationDate;
        this.user = user;
        this.readStatSession = readStatSession;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public int getObjectType() {
        return objectType;
    }

    public long getObjectID() {
        return objectID;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public User getUser() {
        return user;
    }

    public ReadStatSession getReadStatSession() {
        return readStatSession;
    }
}
