/*
 * Hands out a single DbGroupManager, created when the class loads, so every getInstance caller
 * shares one group manager.
 */
package com.cytaza.base;

import com.cytaza.base.database.DbGroupManager;

/**
 * Provides the GroupManager used at runtime.
 */
public class GroupManagerFactory {

    private static final GroupManager groupManager = new DbGroupManager();

    private GroupManagerFactory() {
    }

    public static GroupManager getInstance() {
        return groupManager;
    }
}
