package com.cytaza.base.event;

/**
 * Told of user events by UserManagerFactory.
 */
public interface UserListener {

    /**
     * The methods match UserEvent types 10, 11 and 12, in that order.
     */
    public void userCreated(UserEvent event);

    public void userDeleted(UserEvent event);

    public void userModified(UserEvent event);
}
