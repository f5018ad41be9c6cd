/*
 * Checks that a UserManager class name that cannot be loaded leaves the factory with no instance.
 */
package com.cytaza.base;

import org.junit.Test;

import static org.junit.Assert.assertNull;

public class UnknownUserManagerTest {

    @Test
    public void aUserManagerClassThatCannotBeLoadedLeavesNoManager() {
        // The property is set before doInitialize because initialization reads the class name from
        // it.
        JiveGlobals.setJiveProperty("UserManager.className", "com.example.MissingUserManager");
        UserManagerFactory.doInitialize();
        assertNull(UserManagerFactory.getInstance());
    }
}
