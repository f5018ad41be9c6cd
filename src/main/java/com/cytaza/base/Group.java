package com.cytaza.base;

/**
 * A group of users.
 */
public interface Group {

    /**
     * isMember takes a User; GroupManager.getUserGroups gives the reverse lookup.
     */
    public long getID();

    /**
     * Returns true if the user belongs to this group.
     */
    public boolean isMember(User user);
}
