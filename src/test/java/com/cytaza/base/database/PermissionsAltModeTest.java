/*
 * Checks that the permissions manager, set up with the alternate group mode and with the object
 * permission check turned off, still resolves a user's negative permissions through group
 * membership. Both properties are set before the manager is initialised, dave joins one of two
 * groups, and each group gets a different bit.
 */
package com.cytaza.base.database;

import com.cytaza.base.GroupManagerFactory;
import com.cytaza.base.JiveGlobals;
import com.cytaza.base.PermissionType;
import com.cytaza.base.TestDb;
import com.cytaza.base.UserManagerFactory;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PermissionsAltModeTest {

    @Test
    public void altGroupModeGivesTheSameAnswerAndTheObjectCheckCanBeOff() throws Exception {
        // Read once, when the manager is created.
        JiveGlobals.setJiveProperty("PermissionsManager.useAltGroupMode", "true");
        JiveGlobals.setJiveProperty("PermissionsManager.enableObjectPermCheck", "false");
        UserManagerFactory.doInitialize();
        DbPermissionsManager manager = DbPermissionsManager.getInstance();
        manager.initialize();
        TestDb.addUser(20, "dave", "Dave", "pw");
        TestDb.update("INSERT INTO jiveGroup VALUES (60, 'writers', NULL, 0, 0)");
        TestDb.update("INSERT INTO jiveGroup VALUES (61, 'others', NULL, 0, 0)");
        TestDb.update("INSERT INTO jiveGroupUser VALUES (60, 20, 0)");

        manager.addGroupPermission(0, 1, GroupManagerFactory.getInstance().getGroup(60),
                PermissionType.NEGATIVE, 1L << 4);
        manager.addGroupPermission(0, 1, GroupManagerFactory.getInstance().getGroup(61),
                PermissionType.NEGATIVE, 1L << 6);
        // Dave is in group 60 only, so its bit 4 applies to him and group 61's bit 6 does not.
        assertTrue(manager.getFinalUserPerms(0, 1, 20, PermissionType.NEGATIVE).hasPermission(1L << 4));
        assertFalse(manager.getFinalUserPerms(0, 1, 20, PermissionType.NEGATIVE).hasPermission(1L << 6));
        // Object 12345 was given no permission here, yet the check answers true.
        assertTrue(manager.hasPermissionsSet(0, 12345));
    }
}
