package com.cytaza.base;

import java.util.Iterator;

/**
 * Loads groups.
 */
public interface GroupManager {

    /**
     * Returns an Iterator of the Groups the user belongs to.
     */
    public Iterator getUserGroups(User user);

    /**
     * An unknown ID is reported through GroupNotFoundException.
     */
    public Group getGroup(long groupID) throws GroupNotFoundException;
}
