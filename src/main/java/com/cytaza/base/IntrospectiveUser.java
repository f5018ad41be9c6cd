package com.cytaza.base;

/**
 * A user that tells which of its values can be changed.
 */
public interface IntrospectiveUser extends User {

    /**
     * Each flag tells whether the matching change is allowed on this user; check it before trying
     * the change.
     */
    public boolean isSetPasswordSupported();

    public boolean isGetPasswordHashSupported();

    public boolean isSetPasswordHashSupported();

    public boolean isSetNameSupported();

    public boolean isSetEmailSupported();

    public boolean isSetNameVisibleSupported();

    public boolean isSetEmailVisibleSupported();

    public boolean isPropertyEditSupported();

    public boolean isReadOnly();
}
