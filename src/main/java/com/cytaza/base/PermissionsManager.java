/*
 * Declares how permission bits are granted, revoked and queried for single users, anonymous users,
 * registered users and groups. Most operations come in two forms: one without an object, and one
 * scoped to an object by an objectType and objectID pair. The permission argument is a bit mask
 * like those tested by Permissions.hasPermission, and PermissionType says whether a stored entry
 * is additive or negative.
 */
package com.cytaza.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Grants, revokes and computes the permissions of users and groups on objects.
 */
public interface PermissionsManager {

    public void addUserPermission(User user, PermissionType permissionType, long permission);

    public void addAnonymousUserPermission(PermissionType permissionType, long permission);

    public void addRegisteredUserPermission(PermissionType permissionType, long permission);

    public void removeUserPermission(User user, PermissionType permissionType, long permission);

    public void removeAnonymousUserPermission(PermissionType permissionType, long permission);

    public void removeRegisteredUserPermission(PermissionType permissionType, long permission);

    /**
     * Takes only a PermissionType, so it applies to every user entry of that type rather than to
     * one permission bit.
     */
    public void removeAllUserPermissions(PermissionType permissionType);

    public boolean anonymousUserHasPermission(PermissionType permissionType, long permission);

    public boolean registeredUserHasPermission(PermissionType permissionType, long permission);

    /**
     * Returns an Iterator, with no element type declared, over the users holding the permission;
     * the matching count method gives the size without iterating.
     */
    public Iterator usersWithPermission(PermissionType permissionType, long permission);

    public int usersWithPermissionCount(PermissionType permissionType, long permission);

    public void addGroupPermission(Group group, PermissionType permissionType, long permission);

    public void removeGroupPermission(Group group, PermissionType permissionType, long permission);

    public void removeAllGroupPermissions(PermissionType permissionType);

    public Iterator groupsWithPermission(PermissionType permissionType, long permission);

    public int groupsWithPermissionCount(PermissionType permissionType, long permission);

    /**
     * Same operation as the unscoped addUserPermission, but the grant holds only for the object
     * named by objectType and objectID.
     */
    public void addUserPermission(int objectType, long objectID, User user, PermissionType permissionType, long permission);

    public void addAnonymousUserPermission(int objectType, long objectID, PermissionType permissionType, long permission);

    public void addRegisteredUserPermission(int objectType, long objectID, PermissionType permissionType, long permission);

    public void removeUserPermission(int objectType, long objectID, User user, PermissionType permissionType, long permission);

    public void removeAnonymousUserPermission(int objectType, long objectID, PermissionType permissionType, long permission);

    public void removeRegisteredUserPermission(int objectType, long objectID, PermissionType permissionType, long permission);

    public void removeAllUserPermissions(int objectType, long objectID, PermissionType permissionType);

    /**
     * Clears every kind of entry, for users and groups, additive and negative, on the one object.
     */
    public void removeAllPermissions(int objectType, long objectID);

    /**
     * Works on the caller's connection, so the removal can share a transaction opened with
     * ConnectionManager.getTransactionConnection; because SQLException is declared, the caller can
     * abort that transaction on failure.
     */
    public void removeAllPermissions(Connection con, int objectType, long objectID) throws SQLException;

    public boolean anonymousUserHasPermission(int objectType, long objectID, PermissionType permissionType, long permission);

    public boolean registeredUserHasPermission(int objectType, long objectID, PermissionType permissionType, long permission);

    public Iterator usersWithPermission(int objectType, long objectID, PermissionType permissionType, long permission);

    public int usersWithPermissionCount(int objectType, long objectID, PermissionType permissionType, long permission);

    public void addGroupPermission(int objectType, long objectID, Group group, PermissionType permissionType, long permission);

    public void removeGroupPermission(int objectType, long objectID, Group group, PermissionType permissionType, long permission);

    public void removeAllGroupPermissions(int objectType, long objectID, PermissionType permissionType);

    public Iterator groupsWithPermission(int objectType, long objectID, PermissionType permissionType, long permission);

    public int groupsWithPermissionCount(int objectType, long objectID, PermissionType permissionType, long permission);

    /**
     * Tells whether the object has any permission entries of its own.
     */
    public boolean hasPermissionsSet(int objectType, long objectID);

    /**
     * The result is a Permissions bit set; for example, if it holds 0b101, hasPermission(0b100) is
     * true and hasPermission(0b010) is false, because a test passes when any of its bits is set.
     */
    public Permissions getFinalUserPerms(int objectType, long objectID, long userID, PermissionType permissionType);
}
