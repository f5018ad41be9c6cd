package com.cytaza.base;

/**
 * A user of the system.
 */
public interface User {

    public long getID();

    public String getUsername();

    public String getName();

    public boolean isNameVisible();
}
