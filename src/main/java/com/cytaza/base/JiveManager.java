package com.cytaza.base;

/**
 * A manager that must be initialized before it is used.
 */
public interface JiveManager {

    /**
     * JiveContextListener runs initialize on the permissions manager at application start.
     */
    public void initialize();
}
