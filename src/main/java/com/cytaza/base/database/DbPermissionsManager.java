package com.cytaza.base.database;

import com.cytaza.base.Group;
import com.cytaza.base.GroupManager;
import com.cytaza.base.GroupManagerFactory;
import com.cytaza.base.GroupNotFoundException;
import com.cytaza.base.JiveGlobals;
import com.cytaza.base.JiveManager;
import com.cytaza.base.Log;
import com.cytaza.base.PermissionType;
import com.cytaza.base.Permissions;
import com.cytaza.base.PermissionsManager;
import com.cytaza.base.User;
import com.cytaza.base.UserManagerFactory;
import com.cytaza.base.UserNotFoundException;
import com.cytaza.util.Cache;
import com.cytaza.util.CacheFactory;
import com.cytaza.util.CacheSizes;
import com.cytaza.util.Cacheable;
import com.cytaza.util.ExternalizableLiteUtil;
import com.cytaza.util.LongList;
import com.tangosol.io.ExternalizableLite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of PermissionsManager for a relational database. Permissions
 * are kept per object type and object ID; the methods that take no object type
 * and object ID are unsupported.<p>
 *
 * The supported methods are:<ul>
 *      <li>{@link #addUserPermission(int objectType, long objectID, User user, PermissionType type, long permission)} --
 *          used when you want to add a permission to an object.</li>
 *      <li>{@link #removeUserPermission(int objectType, long objectID, User user, PermissionType type, long permission)} --
 *          used when you want to remove a permission from an object.</li>
 *      <li>{@link #removeAllUserPermissions(int objectType, long objectID, PermissionType type)} --
 *          used when you want to remove all user permissions of a type from an object.</li>
 *      <li>{@link #removeAllPermissions(int objectType, long objectID)} --
 *          used when you want to remove all user permissions from an object.</li>
 *      <li>{@link #addGroupPermission(int objectType, long objectID, Group group, PermissionType type, long permission)} --
 *          used when you want to add a group permission to an object.</li>
 *      <li>{@link #removeGroupPermission(int objectType, long objectID, Group group, PermissionType type, long permission)} --
 *          used when you want to remove a group permission from an object.</li>
 *      <li>{@link #removeAllGroupPermissions(int objectType, long objectID, PermissionType type)} --
 *          used when you want to remove all group permissions of a type from an object.</li>
 *      <li>{@link #hasPermissionsSet(int objectType, long objectID)} -- test to see if an object has any
 *          permissions set.</li>
 *      <li>{@link #getFinalUserPerms(int objectType, long objectID, long userID, PermissionType type)} --
 *          use this method when you need to determine if a particular user has
 *          a permission for an object. This method checks anonymous,
 *          registered, user and group permissions. If the user is a member of several
 *          groups, then the union of those groups perms will be computed.</li>
 * </ul>
 *
 * By default, {@link #hasPermissionsSet(int, long)} checks which objects of a type
 * have permissions stored in the database. Setting the property
 * PermissionsManager.enableObjectPermCheck to false turns this check off, so that
 * every object is treated as having permissions set.
 */
public class DbPermissionsManager implements PermissionsManager, JiveManager {

    /**
     * Values are PermissionsBundle objects keyed by "objectType,objectID".
     */
    public static Cache userPermsCache = null;
    /**
     * Keys are Integer object types, and values are sorted long[] arrays of object IDs. Request
     * threads read and change it at once, so it is synchronized.
     */
    private static Map objectsWithPermissions = Collections.synchronizedMap(new HashMap());

    private static final String ADD_USER_PERM =
        "INSERT INTO jiveUserPerm (objectType, objectID, userID, permissionType, permission) "
            + "VALUES (?, ?, ?, ?, ?)";
    private static final String ADD_GROUP_PERM =
        "INSERT INTO jiveGroupPerm (objectType, objectID, groupID, permissionType, permission) "
            + "VALUES (?, ?, ?, ?, ?)";
    private static final String REMOVE_USER_PERM =
        "DELETE FROM jiveUserPerm WHERE objectType=? AND objectID=? "
            + "AND userID=? AND permissionType=? AND permission=?";
    private static final String REMOVE_ALL_USER_PERMS =
        "DELETE FROM jiveUserPerm WHERE objectType=? AND objectID=? AND permissionType=?";
    private static final String REMOVE_GROUP_PERM =
        "DELETE FROM jiveGroupPerm WHERE objectType=? AND objectID=? "
            + "AND groupID=? AND permissionType=? AND permission=?";
    private static final String REMOVE_ALL_GROUP_PERMS =
        "DELETE FROM jiveGroupPerm WHERE objectType=? AND objectID=? AND permissionType=?";

    private static final String LOAD_USER_PERMS =
        "SELECT userID, permissionType, permission FROM jiveUserPerm "
            + "WHERE objectType=? AND objectID=?";
    private static final String LOAD_GROUP_PERMS =
        "SELECT groupID, permissionType, permission FROM jiveGroupPerm "
            + "WHERE objectType=? AND objectID=?";

    private static final String REMOVE_ALL_PERMS =
        "DELETE FROM jiveUserPerm WHERE objectType=? AND objectID=?";

    private static final String LOAD_OBJECTS_WITH_USER_PERMISSION_COUNT =
        "SELECT count(distinct(objectID)) FROM jiveUserPerm WHERE objectType=?";
    private static final String LOAD_OBJECTS_WITH_USER_PERMISSION =
        "SELECT distinct(objectID) FROM jiveUserPerm WHERE objectType=?";

    private static final String LOAD_OBJECTS_WITH_GROUP_PERMISSION_COUNT =
        "SELECT count(distinct(objectID)) FROM jiveGroupPerm WHERE objectType=?";
    private static final String LOAD_OBJECTS_WITH_GROUP_PERMISSION =
        "SELECT distinct(objectID) FROM jiveGroupPerm WHERE objectType=?";

    private static final DbPermissionsManager instance = new DbPermissionsManager();

    private boolean useAltGroupMode = false;
    private boolean enableObjectPermCheck = true;

    private static boolean initialized = false;

    /**
     * The properties are read once, when the singleton is built. Later changes to them take effect
     * only after a restart.
     */
    private DbPermissionsManager() {
        // Get the property that specifies if users alt group perms mode or not.
        useAltGroupMode = JiveGlobals.getJiveBooleanProperty("PermissionsManager.useAltGroupMode");

        // Check to see if we should enable the checking for object perms
        enableObjectPermCheck = JiveGlobals.getJiveBooleanProperty("PermissionsManager.enableObjectPermCheck",
                true);
    }

    /**
     * Returns an instance of this class.
     *
     * @return an instance of this class.
     */
    public static DbPermissionsManager getInstance() {
        return instance;
    }

    public synchronized void initialize() {
        // initialize() is guarded, so calling it more than once creates the cache only once.
        // userPermsCache stays null until it runs, and every permission method uses it.
        if (!initialized) {
            // Create the cache for permissions bundles.
            userPermsCache = CacheFactory.createCache("User Permissions", "userPermsCache",
                    262144, 21600000L);
            // Permissions now initialized
            initialized = true;
        }
    }

    public void addUserPermission(User user, PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "addUserPermission(int objectType, long objectID, User user, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public void addAnonymousUserPermission(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "addAnonymousUserPermission(int objectType, long objectID, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public void addRegisteredUserPermission(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "addRegisteredUserPermission(int objectType, long objectID, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public void removeUserPermission(User user, PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "removeUserPermission(int objectType, long objectID, User " +
                "user, PermissionType permissionType, long permission) " +
                "method instead.");
    }

    public void removeAnonymousUserPermission(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "removeAnonymousUserPermission(int objectType, long objectID, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public void removeRegisteredUserPermission(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "removeRegisteredUserPermission(int objectType, long objectID, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public void removeAllUserPermissions(PermissionType permissionType) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "removeAllUserPermissions(int objectType, long objectID, " +
                "PermissionType permissionType) method " +
                "instead.");
    }

    public boolean anonymousUserHasPermission(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "anonymousUserHasPermission(int objectType, long objectID, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public boolean registeredUserHasPermission(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "registeredUserHasPermission(int objectType, long objectID, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public Iterator usersWithPermission(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "usersWithPermission(int objectType, long objectID, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public int usersWithPermissionCount(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "usersWithPermissionCount(int objectType, long objectID, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public void addGroupPermission(Group group, PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "addGroupPermission(int objectType, long objectID, Group group, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public void removeGroupPermission(Group group, PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "removeGroupPermission(int objectType, long objectID, Group group, " +
                "PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public void removeAllGroupPermissions(PermissionType permissionType) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "removeAllGroupPermissions(int objectType, long objectID, " +
                "Group group, PermissionType permissionType) method " +
                "instead.");
    }

    public Iterator groupsWithPermission(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "groupsWithPermission(int objectType, long objectID, " +
                "Group group, PermissionType permissionType, " +
                "long permission) method instead.");
    }

    public int groupsWithPermissionCount(PermissionType permissionType, long permission) {
        throw new UnsupportedOperationException("This method is " +
                "unsupported in this implementation. Rather, use the " +
                "groupsWithPermissionCount(int objectType, long objectID, " +
                "Group group, PermissionType permissionType, long permission) method " +
                "instead.");
    }

    public void addUserPermission(int objectType, long objectID, User user,
            PermissionType permissionType, long permission)
    {
        PermissionsBundle bundle = getPermissionsBundle(objectType, objectID);
        // Only add the permission if the user doesn't already have it.
        if ((bundle.getUserPerms(user.getID(), permissionType) & permission) == 0) {
            addUserPermission(objectType, objectID, user.getID(), permissionType,
                    permission);
        }
    }

    public void addAnonymousUserPermission(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        PermissionsBundle bundle = getPermissionsBundle(objectType, objectID);
        // Only add the permission if the anonymous user doesn't already have it.
        if ((bundle.getAnonymousPerms(permissionType) & permission) == 0) {
            // The user ID -1 is the row key for anonymous users.
            addUserPermission(objectType, objectID, -1, permissionType, permission);
        }
    }

    public void addRegisteredUserPermission(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        PermissionsBundle bundle = getPermissionsBundle(objectType, objectID);
        // Only add the permission if the registered user group doesn't already
        // have it.
        if ((bundle.getRegisteredPerms(permissionType) & permission) == 0) {
            // The user ID 0 is the row key for registered users.
            addUserPermission(objectType, objectID, 0, permissionType, permission);
        }
    }

    public void removeUserPermission(int objectType, long objectID,
            User user, PermissionType permissionType, long permission)
    {
        removeUserPermission(objectType, objectID, user.getID(), permissionType, permission);
    }

    public void removeAnonymousUserPermission(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        removeUserPermission(objectType, objectID, -1, permissionType, permission);
    }

    public void removeRegisteredUserPermission(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        removeUserPermission(objectType, objectID, 0L, permissionType, permission);
    }

    public void removeAllUserPermissions(int objectType, long objectID,
            PermissionType permissionType)
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;

        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(REMOVE_ALL_USER_PERMS);
            pstmt.setInt(1, objectType);
            pstmt.setLong(2, objectID);
            pstmt.setInt(3, permissionType.getID());
            pstmt.execute();
            // Clear any caches that we have
            String bundleKey = objectType + "," + objectID;
            userPermsCache.remove(bundleKey);
            // The whole per-type ID list is dropped, because this change may affect whether the
            // object still has any rows.
            objectsWithPermissions.remove(new Integer(objectType));
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            // The flag makes closeTransactionConnection roll back instead of commit. The error is
            // only logged and is not rethrown to the caller.
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction );
        }
    }

    public void removeAllPermissions(int objectType, long objectID) {
        Connection con = null;
        boolean abortTransaction = false;

        try {
            con = ConnectionManager.getTransactionConnection();
            // This overload runs inside the caller's transaction. The caller owns the connection
            // and decides whether to commit.
            removeAllPermissions( con, objectType, objectID );
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(con, abortTransaction);
        }
    }

    /**
     * The connection is neither committed nor closed here. SQLException is passed on, so the
     * caller can abort its transaction.
     */
    public void removeAllPermissions(Connection con, int objectType, long objectID)
            throws SQLException
    {
        PreparedStatement pstmt = null;
        try {
            pstmt = con.prepareStatement(REMOVE_ALL_PERMS);
            pstmt.setInt(1, objectType);
            pstmt.setLong(2, objectID);
            pstmt.execute();
            // Clear any caches that we have
            String bundleKey = objectType + "," + objectID;
            userPermsCache.remove(bundleKey);
            objectsWithPermissions.remove(new Integer(objectType));
        }
        finally {
            ConnectionManager.closePreparedStatement(pstmt);
        }
    }

    public boolean anonymousUserHasPermission(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        return ((getPermissionsBundle(objectType, objectID).getAnonymousPerms(permissionType)
                & permission) != 0);
    }

    public boolean registeredUserHasPermission(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        return ((getPermissionsBundle(objectType, objectID).getRegisteredPerms(permissionType)
                & permission) != 0);
    }

    public Iterator usersWithPermission(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        long [] users = getPermissionsBundle(objectType, objectID).
                getUsersWithPerm(permissionType, permission);
        // The IDs come from a fresh array, so later cache changes do not alter this iterator.
        return new UserIterator(users);
    }

    public int usersWithPermissionCount(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        return getPermissionsBundle(objectType, objectID).
                getUsersWithPerm(permissionType, permission).length;
    }

    public void addGroupPermission(int objectType, long objectID,
            Group group, PermissionType permissionType, long permission)
    {
        // Conversion happens before the connection opens, so an invalid value, such as 0 or a non
        // power of 2, throws IllegalArgumentException without touching the database.
        int dbPermission = toDbFormat(permission);
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;

        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(ADD_GROUP_PERM);
            pstmt.setInt(1, objectType);
            pstmt.setLong(2, objectID);
            pstmt.setLong(3, group.getID());
            pstmt.setInt(4, permissionType.getID());
            pstmt.setInt(5, dbPermission);
            pstmt.execute();
            // Clear any caches that we have
            String bundleKey = objectType + "," + objectID;
            userPermsCache.remove(bundleKey);
            objectsWithPermissions.remove(new Integer(objectType));
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction );
        }
    }

    public void removeGroupPermission(int objectType, long objectID,
            Group group, PermissionType permissionType, long permission)
    {
        int dbPermission = toDbFormat(permission);
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;

        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(REMOVE_GROUP_PERM);
            pstmt.setInt(1, objectType);
            pstmt.setLong(2, objectID);
            pstmt.setLong(3, group.getID());
            pstmt.setInt(4, permissionType.getID());
            pstmt.setInt(5, dbPermission);
            pstmt.execute();
            // Clear any caches that we have
            String bundleKey = objectType + "," + objectID;
            userPermsCache.remove(bundleKey);
            objectsWithPermissions.remove(new Integer(objectType));
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction );
        }
    }

    public void removeAllGroupPermissions(int objectType, long objectID, PermissionType permissionType) {
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;

        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(REMOVE_ALL_GROUP_PERMS);
            pstmt.setInt(1, objectType);
            pstmt.setLong(2, objectID);
            pstmt.setInt(3, permissionType.getID());
            pstmt.execute();
            // Clear any caches that we have
            String bundleKey = objectType + "," + objectID;
            userPermsCache.remove(bundleKey);
            objectsWithPermissions.remove(new Integer(objectType));
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction );
        }
    }

    public Iterator groupsWithPermission(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        long [] groups = getPermissionsBundle(objectType, objectID).
                getGroupsWithPerm(permissionType, permission);
        // Group IDs are matched by any shared permission bit, the same way as users.
        return new GroupIterator(groups);
    }

    public int groupsWithPermissionCount(int objectType, long objectID,
            PermissionType permissionType, long permission)
    {
        return getPermissionsBundle(objectType, objectID).
                getGroupsWithPerm(permissionType, permission).length;
    }

    public boolean hasPermissionsSet(int objectType, long objectID) {
        // If the object category check is not enabled then simply return true.
        if (!enableObjectPermCheck) {
            return true;
        }

        // The cache is keyed by object type, and each value is a sorted array of the object IDs
        // that have any user or group rows.
        long[] objectIDs = (long[])objectsWithPermissions.get(new Integer(objectType));
        // If permissions haven't been loaded for objects in this category, load
        // them
        if (objectIDs == null) {
            // Grab a lock based on the specified object type
            synchronized ((objectType + "").intern()) {
                Connection con = null;
                PreparedStatement pstmt = null;
                try {
                    // Get count of unique objects with user permissions
                    int size = 0;
                    con = ConnectionManager.getConnection();
                    pstmt = con.prepareStatement(LOAD_OBJECTS_WITH_USER_PERMISSION_COUNT);
                    pstmt.setInt(1, objectType);
                    ResultSet rs = pstmt.executeQuery();
                    if (rs.next()) {
                        size = rs.getInt(1);
                    }
                    rs.close();
                    pstmt.close();
                    // Get count of unique objects with group  permissions
                    pstmt = con.prepareStatement(LOAD_OBJECTS_WITH_GROUP_PERMISSION_COUNT);
                    pstmt.setInt(1, objectType);
                    rs = pstmt.executeQuery();
                    if (rs.next()) {
                        // The array is sized as the user count plus the group count. An object
                        // with both user and group rows appears twice, and binary search still
                        // finds it.
                        objectIDs = new long[size + rs.getInt(1)];
                    }
                    else {
                        objectIDs = new long[size];
                    }
                    rs.close();
                    pstmt.close();

                    // Load unique object ids with user permissions
                    pstmt = con.prepareStatement(LOAD_OBJECTS_WITH_USER_PERMISSION);
                    pstmt.setInt(1, objectType);
                    rs = pstmt.executeQuery();
                    int i = 0;
                    while (rs.next()) {
                        objectIDs[i++] = rs.getLong(1);
                    }
                    rs.close();
                    pstmt.close();

                    // Load unique object ids with group permissions
                    pstmt = con.prepareStatement(LOAD_OBJECTS_WITH_GROUP_PERMISSION);
                    pstmt.setInt(1, objectType);
                    rs = pstmt.executeQuery();
                    while (rs.next()) {
                        objectIDs[i++] = rs.getLong(1);
                    }
                    rs.close();

                    // Sort the array so that we can use binary search
                    Arrays.sort(objectIDs);
                    // Add the entire set of  objects with permissions to the master array
                    objectsWithPermissions.put(new Integer(objectType), objectIDs);
                }
                catch (SQLException sqle) {
                    Log.error(sqle);
                }
                finally {
                    ConnectionManager.closeConnection(pstmt, con);
                }
            }
        }

        // Now, do a binary search on the objectIDs array for the value
        return Arrays.binarySearch(objectIDs, objectID) >= 0;
    }

    public Permissions getFinalUserPerms(int objectType, long objectID, long userID,
            PermissionType permissionType)
    {
        // Negative and additive perms are never mixed. Every lookup below uses the same
        // permissionType, so the caller asks once for each type.
        PermissionsBundle bundle = getPermissionsBundle(objectType, objectID);
        // To start, get anonymous permissions
        long permissions = bundle.getAnonymousPerms(permissionType);
        // Anonymous (-1) and registered (0) callers get only the anonymous perms. Real users also
        // get the registered, individual and group perms, all OR'd together.
        boolean isUser = !(userID == -1 || (userID == 0));
        if (isUser) {
            // Add registered user permissions
            permissions |= bundle.getRegisteredPerms(permissionType);
            // Now add any permissions specifically given to this user
            permissions |= bundle.getUserPerms(userID, permissionType);

            // Now, add any permissions granted to groups that this user is a
            // member of
            try {
                User user = UserManagerFactory.getInstance().getUser(userID);
                // Now that we have the user, step through all the groups that they
                // are in and add any applicable permissions.
                GroupManager groupManager = GroupManagerFactory.getInstance();
                // By default, the user's own groups are looked up in the bundle. In alternate
                // mode, the groups that hold perms on this object are checked for membership
                // instead, which costs one isMember call per group in the bundle.
                if (!useAltGroupMode) {
                    Iterator groups = groupManager.getUserGroups(user);
                    // Step through all user groups and apply any applicable permissions.
                    while (groups.hasNext()) {
                        long groupID = ((Group)groups.next()).getID();
                        permissions |= bundle.getGroupPerms(groupID, permissionType);
                    }
                }
                else {
                    // Use the alternate permissions mode. In alternate mode, we scan
                    // all of the groups that have permissions set and then see if
                    // the user is a member of that group.
                    if (PermissionType.NEGATIVE == permissionType) {
                        for (int i = 0; i < bundle.negativeGroupIDs.length; i++) {
                            try {
                                Group group = groupManager.getGroup(bundle.negativeGroupIDs[i]);
                                if (group.isMember(user)) {
                                    permissions |= bundle.getGroupPerms(bundle.negativeGroupIDs[i],
                                            permissionType);
                                }
                            }
                            catch (GroupNotFoundException ge) {
                                // Ignore, so continue on.
                            }
                        }
                    }
                    else {
                        for (int i = 0; i < bundle.additiveGroupIDs.length; i++) {
                            try {
                                Group group = groupManager.getGroup(bundle.additiveGroupIDs[i]);
                                if (group.isMember(user)) {
                                    permissions |= bundle.getGroupPerms(bundle.additiveGroupIDs[i],
                                            permissionType);
                                }
                            }
                            catch (GroupNotFoundException ge) {
                                // Ignore, so continue on.
                            }
                        }
                    }
                }
            }
            catch (UserNotFoundException unfe) {
                Log.error(unfe);
            }
        }
        // Finally, create the final permissions object and return it.
        return new Permissions(permissions);
    }

    /////////////////////////////////////////////////////////////////
    // Misc methods
    /////////////////////////////////////////////////////////////////

    /**
     * Returns a permissions bundle given an object type and id
     *
     * @param objectType  the object type.
     * @param objectID    the object ID.
     * @return a permissions bundle.
     */
    private PermissionsBundle getPermissionsBundle(int objectType, long objectID) {
        // The cache key is "objectType,objectID". Every write method removes this same key after
        // changing rows, so the next read reloads from the database.
        String bundleKey = objectType + "," + objectID;
        PermissionsBundle bundle = (PermissionsBundle)userPermsCache.get(bundleKey);
        // If we haven't already created a permissions bundle for this object,
        // lazily create one now.
        if (bundle == null) {
            // Grab a lock based on the specified object type and objectID
            synchronized (bundleKey.intern()) {
                Connection con = null;
                PreparedStatement pstmt = null;
                try {
                    // Grab a new instance of a connection from the connection pool
                    con = ConnectionManager.getConnection();
                    pstmt = con.prepareStatement(LOAD_USER_PERMS);
                    pstmt.setInt(1, objectType);
                    pstmt.setLong(2, objectID);
                    ResultSet rs = pstmt.executeQuery();

                    // Create storage for the user permissions for this object
                    long anonymousAdditivePerms = 0;
                    long anonymousNegativePerms = 0;
                    long registeredAdditivePerms = 0;
                    long registeredNegativePerms = 0;

                    // Create lists to store user permissions for this object. Note
                    // that we don't know how many different permission settings there
                    // for individual users will be so we use a list to dynamically
                    // size the collection.
                    LongList additiveUserIDs = new LongList();
                    LongList negativeUserIDs = new LongList();
                    LongList additiveUserPerms = new LongList();
                    LongList negativeUserPerms = new LongList();

                    // Loop through and setup each permission
                    while (rs.next()) {
                        long userID = rs.getLong(1);
                        int type = rs.getInt(2);
                        long permission = fromDbFormat(rs.getInt(3));
                        // The user ID -1 stands for anonymous users and 0 for registered users.
                        // These rows go into the four scalar fields and never into the per-user
                        // lists.
                        if (userID == -1 && type == PermissionType.NEGATIVE.getID()) {
                            anonymousNegativePerms |= permission;
                        }
                        else if (userID == -1) {
                            anonymousAdditivePerms |= permission;
                        }
                        else if (userID == 0 && type == PermissionType.NEGATIVE.getID()) {
                            registeredNegativePerms |= permission;
                        }
                        else if (userID == 0) {
                            registeredAdditivePerms |= permission;
                        }
                        // If the permission type is negative, then store the value
                        // in a negative permission collection.
                        else if (type == PermissionType.NEGATIVE.getID()) {
                            // See if the user already exists in the list
                            int index = negativeUserIDs.indexOf(userID);
                            // The user is in the list so merge existing permissions
                            if (index != -1) {
                                long oldPermission = negativeUserPerms.get(index);
                                permission |= oldPermission;
                                negativeUserPerms.remove(index);
                                negativeUserIDs.remove(index);
                            }
                            negativeUserIDs.add(userID);
                            negativeUserPerms.add(permission);
                        }
                        else {
                            // See if the user already exists in the list
                            int index = additiveUserIDs.indexOf(userID);
                            // The user is in the list so merge existing permissions
                            if (index != -1) {
                                long oldPermission = additiveUserPerms.get(index);
                                permission |= oldPermission;
                                additiveUserPerms.remove(index);
                                additiveUserIDs.remove(index);
                            }
                            additiveUserIDs.add(userID);
                            additiveUserPerms.add(permission);
                        }
                    }
                    rs.close();
                    pstmt.close();

                    // Load the group permissions now.

                    pstmt = con.prepareStatement(LOAD_GROUP_PERMS);
                    pstmt.setInt(1, objectType);
                    pstmt.setLong(2, objectID);
                    rs = pstmt.executeQuery();

                    // Create lists to store group permissions for this object. Note
                    // that we don't know how many different permission settings there
                    // for individual groups will be so we use a list to dynamically
                    // size the collection.
                    LongList additiveGroupIDs = new LongList();
                    LongList negativeGroupIDs = new LongList();
                    LongList additiveGroupPerms = new LongList();
                    LongList negativeGroupPerms = new LongList();

                    // Loop through and setup each permission
                    while (rs.next()) {
                        long groupID = rs.getLong(1);
                        int type = rs.getInt(2);
                        long permission = fromDbFormat(rs.getInt(3));

                        // If the permission type is negative, then store the value
                        // in a negative permission collection.
                        if (type == PermissionType.NEGATIVE.getID()) {
                            // See if the group already exists in the list
                            int index = negativeGroupIDs.indexOf(groupID);
                            // The group is in the list so merge existing permissions
                            if (index != -1) {
                                long oldPermission = negativeGroupPerms.get(index);
                                permission |= oldPermission;
                                negativeGroupPerms.remove(index);
                                negativeGroupIDs.remove(index);
                            }
                            negativeGroupIDs.add(groupID);
                            negativeGroupPerms.add(permission);
                        }
                        else {
                            // See if the group already exists in the list
                            int index = additiveGroupIDs.indexOf(groupID);
                            // The group is in the list so merge existing permissions
                            if (index != -1) {
                                long oldPermission = additiveGroupPerms.get(index);
                                permission |= oldPermission;
                                additiveGroupPerms.remove(index);
                                additiveGroupIDs.remove(index);
                            }
                            additiveGroupIDs.add(groupID);
                            additiveGroupPerms.add(permission);
                        }
                    }
                    rs.close();

                    // Create the permissions bundle now that all the permissions have
                    // been stored in arrays.
                    bundle = new PermissionsBundle(anonymousAdditivePerms, anonymousNegativePerms,
                            registeredAdditivePerms, registeredNegativePerms,
                            additiveUserIDs.toArray(), negativeUserIDs.toArray(),
                            additiveUserPerms.toArray(), negativeUserPerms.toArray(),
                            additiveGroupIDs.toArray(), negativeGroupIDs.toArray(),
                            additiveGroupPerms.toArray(), negativeGroupPerms.toArray());

                    // The bundle is cached only after both queries have succeeded.
                    userPermsCache.put(bundleKey, bundle);
                }
                catch (SQLException sqle) {
                    Log.error(sqle);
                }
                finally {
                    // Always make sure to close down the connection
                    ConnectionManager.closeConnection(pstmt, con);
                }
            }
        }
        return bundle;
    }

    /**
     * Adds a user permission for the given object type, object ID, user ID,
     * permission type, and permission.
     *
     * @param objectType the object type.
     * @param objectID the ID that uniquely identifies the object.
     * @param userID the user that the permission will apply to.
     * @param permissionType the type of permission that is being granted.
     * @param permission the permission being granted.
     */
    private void addUserPermission(int objectType, long objectID,
            long userID, PermissionType permissionType, long permission)
    {
        int dbPermission = toDbFormat(permission);
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;

        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(ADD_USER_PERM);
            pstmt.setInt(1, objectType);
            pstmt.setLong(2, objectID);
            pstmt.setLong(3, userID);
            pstmt.setInt(4, permissionType.getID());
            pstmt.setInt(5, dbPermission);
            pstmt.execute();
            // Clear any caches that we have
            String bundleKey = objectType + "," + objectID;
            userPermsCache.remove(bundleKey);
            objectsWithPermissions.remove(new Integer(objectType));
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction  = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction );
        }
    }

    /**
     * Removes a user permission for the given object type, object ID, user ID,
     * permission type, and permission.
     *
     * @param objectType the object type.
     * @param objectID the ID that uniquely identifies the object.
     * @param userID the user that the permission applies to.
     * @param permissionType the type of permission that is being removed.
     * @param permission the permission being removed.
     */
    private void removeUserPermission(int objectType, long objectID,
            long userID, PermissionType permissionType, long permission)
    {
        int dbPermission = toDbFormat(permission);
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;

        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(REMOVE_USER_PERM);
            pstmt.setInt(1, objectType);
            pstmt.setLong(2, objectID);
            pstmt.setLong(3, userID);
            pstmt.setInt(4, permissionType.getID());
            pstmt.setInt(5, dbPermission);
            pstmt.execute();
            // Clear any caches that we have
            String bundleKey = objectType + "," + objectID;
            userPermsCache.remove(bundleKey);
            objectsWithPermissions.remove(new Integer(objectType));
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction  = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction );
        }
    }

    /**
     * Converts a permission from db format to standard format. Standard format
     * is a power of 2; db format is the exponent of that power.
     *
     * @param dbPermissions the permissions stored in the database.
     * @return the converted permissions value.
     */
    private static long fromDbFormat(int dbPermissions) {
        // This is the inverse of toDbFormat. A stored exponent of 3 becomes 2^3 = 8. The database
        // holds one exponent per row, so a single bit is stored per row.
        return (long)Math.pow(2, dbPermissions);
    }

    /**
     * Converts a permission from standard format to db format. Standard format
     * is a power of 2; db format is the exponent of that power.
     *
     * @param permission the permissions.
     * @return the permissions value converted to db format
     *
     * @throws java.lang.IllegalArgumentException if the permission is not positive
     *      or if the permission is not a power of 2.
     */
    public static int toDbFormat(long permission) {
        // If permission is not positive, throw exception.
        if (permission < 1) {
            throw new IllegalArgumentException("Permission value negative: " +
                    permission);
        }
        // Now, make sure that the permission is a power of 2.
        long value = permission;
        int count = 0;
        // Shift until the lowest bit is set. If the remaining value is
        // greater than 1 then it is not a power of 2 and an exception
        // should be thrown.
        while ((value & 0x01) != 1) {
            // Each shift counts one trailing zero. For example, 8 (binary 1000) shifts 3 times to
            // 1, so the result is 3. For 12 (binary 1100) it shifts twice to 3, which is not 1, so
            // 12 is rejected.
            value = value >> 1;
            count++;
        }
        if (value != 1) {
            throw new IllegalArgumentException("Invalid permission value: " +
                    permission);
        }
        return count;
    }

    /**
     * Class to wrap all the permissions for an object in one cacheable object.
     * There is one instance of this class per object type and object ID whose
     * permissions have been loaded.
     */
    public static class PermissionsBundle implements Cacheable, ExternalizableLite {
        private long anonymousAdditivePerms;
        private long anonymousNegativePerms;
        private long registeredAdditivePerms;
        private long registeredNegativePerms;
        private long [] additiveUserIDs;
        private long [] negativeUserIDs;
        private long [] additiveUserPerms;
        private long [] negativeUserPerms;
        private long [] additiveGroupIDs;
        private long [] negativeGroupIDs;
        /**
         * Each ID array is kept parallel to its perms array: the value at index i of a perms array
         * belongs to the ID at index i of the matching ID array.
         */
        private long [] additiveGroupPerms;
        private long [] negativeGroupPerms;

        public PermissionsBundle(long anonymousAdditivePerms, long anonymousNegativePerms,
                long registeredAdditivePerms, long registeredNegativePerms,
                long [] additiveUserIDs, long [] negativeUserIDs,
                long [] additiveUserPerms, long [] negativeUserPerms,
                long [] additiveGroupIDs, long [] negativeGroupIDs,
                long [] additiveGroupPerms, long [] negativeGroupPerms)
        {
            // The lookups binary-search an ID array and then read the same index in the perms
            // array. Unequal lengths would break that pairing, so they are rejected here.
            if (additiveUserIDs.length != additiveUserPerms.length ||
                    negativeUserIDs.length != negativeUserPerms.length ||
                    additiveGroupIDs.length != additiveGroupPerms.length ||
                    negativeGroupIDs.length != negativeGroupPerms.length)
            {
                throw new IllegalArgumentException("Array lengths must match.");
            }

            // Setup the fields of the class using the parameters of the
            // constructor.
            this.anonymousAdditivePerms = anonymousAdditivePerms;
            this.anonymousNegativePerms = anonymousNegativePerms;
            this.registeredAdditivePerms = registeredAdditivePerms;
            this.registeredNegativePerms = registeredNegativePerms;
            this.additiveUserIDs = additiveUserIDs;
            this.negativeUserIDs = negativeUserIDs;
            this.additiveUserPerms = additiveUserPerms;
            this.negativeUserPerms = negativeUserPerms;
            this.additiveGroupIDs = additiveGroupIDs;
            this.negativeGroupIDs = negativeGroupIDs;
            this.additiveGroupPerms = additiveGroupPerms;
            this.negativeGroupPerms = negativeGroupPerms;

            // Now, sort all of the arrays so that they can be searched
            // with a binary search.
            sort(additiveUserIDs, additiveUserPerms);
            sort(negativeUserIDs, negativeUserPerms);
            sort(additiveGroupIDs, additiveGroupPerms);
            sort(negativeGroupIDs, negativeGroupPerms);
        }

        /**
         * Empty constructor needed for externalizable.
         */
        public PermissionsBundle() {
        }

        /**
         * Fields must be read in exactly the order writeExternal writes them: four longs, then the
         * eight arrays. Changing either method alone corrupts cached bundles shared between nodes.
         */
        public void readExternal(DataInput in) throws IOException {
            anonymousAdditivePerms = in.readLong();
            anonymousNegativePerms = in.readLong();
            registeredAdditivePerms = in.readLong();
            registeredNegativePerms = in.readLong();
            additiveUserIDs = ExternalizableLiteUtil.readLongArray(in);
            negativeUserIDs = ExternalizableLiteUtil.readLongArray(in);
            additiveUserPerms = ExternalizableLiteUtil.readLongArray(in);
            negativeUserPerms = ExternalizableLiteUtil.readLongArray(in);
            additiveGroupIDs = ExternalizableLiteUtil.readLongArray(in);
            negativeGroupIDs = ExternalizableLiteUtil.readLongArray(in);
            additiveGroupPerms = ExternalizableLiteUtil.readLongArray(in);
            negativeGroupPerms = ExternalizableLiteUtil.readLongArray(in);
        }

        /**
         * Write order must mirror readExternal field for field.
         */
        public void writeExternal(DataOutput out) throws IOException {
            out.writeLong(anonymousAdditivePerms);
            out.writeLong(anonymousNegativePerms);
            out.writeLong(registeredAdditivePerms);
            out.writeLong(registeredNegativePerms);
            ExternalizableLiteUtil.writeLongArray(out, additiveUserIDs);
            ExternalizableLiteUtil.writeLongArray(out, negativeUserIDs);
            ExternalizableLiteUtil.writeLongArray(out, additiveUserPerms);
            ExternalizableLiteUtil.writeLongArray(out, negativeUserPerms);
            ExternalizableLiteUtil.writeLongArray(out, additiveGroupIDs);
            ExternalizableLiteUtil.writeLongArray(out, negativeGroupIDs);
            ExternalizableLiteUtil.writeLongArray(out, additiveGroupPerms);
            ExternalizableLiteUtil.writeLongArray(out, negativeGroupPerms);
        }

        /**
         * Returns the permissions for anonymous users.
         *
         * @param permissionType the type of permission to return. See {@link PermissionType}.
         * @return the permissions for anonymous users.
         */
        public long getAnonymousPerms(PermissionType permissionType) {
            // Any type other than NEGATIVE is read as additive.
            if (PermissionType.NEGATIVE == permissionType) {
                return anonymousNegativePerms;
            }
            return anonymousAdditivePerms;
        }

        /**
         * Returns the permissions for registered users.
         *
         * @param permissionType the type of permission to return. See {@link PermissionType}.
         * @return the permissions for registered users.
         */
        public long getRegisteredPerms(PermissionType permissionType) {
            if (PermissionType.NEGATIVE == permissionType) {
                return registeredNegativePerms;
            }
            return registeredAdditivePerms;
        }

        /**
         * Returns the permissions for a particular user. If the user was never
         * given permissions, then permissions will be assumed to be zero
         * (i.e. no permissions).
         *
         * @param userID the user ID.
         * @param permissionType the type of permission to return. See {@link PermissionType}.
         * @return the permissions for a particular user.
         */
        public long getUserPerms(long userID, PermissionType permissionType) {
            // Treat the negative permissions set and the additive set as separate
            // entities.
            if (PermissionType.NEGATIVE == permissionType) {
                // The search relies on the constructor's sort. getPermissionsBundle merges rows so
                // that each ID appears only once per list, which keeps the hit unambiguous.
                int index = Arrays.binarySearch(negativeUserIDs, userID);
                if (index >= 0) {
                    return  negativeUserPerms[index];
                }
                else {
                    return 0;
                }
            }

            int index = Arrays.binarySearch(additiveUserIDs, userID);
            if (index >= 0) {
                return  additiveUserPerms[index];
            }
            else {
                return 0;
            }
        }

        /**
         * Returns the permissions for a particular group. If the group was never
         * given permissions, then permissions will be assumed to be zero
         * (i.e. no permissions).
         *
         * @param groupID the group ID.
         * @param permissionType the type of permission to return. See {@link PermissionType}.
         * @return the permissions for a particular group.
         */
        public long getGroupPerms(long groupID, PermissionType permissionType) {
            // Treat the negative permissions set and the additive set as separate
            // entities.
            if (PermissionType.NEGATIVE == permissionType) {
                int index = Arrays.binarySearch(negativeGroupIDs, groupID);

                // Permission found, so return it
                if (index >= 0) {
                    return  negativeGroupPerms[index];
                }
                // No permission found so return 0
                else {
                    return 0;
                }
            }
            else {
                // A miss returns 0, which means no bits are granted.
                int index = Arrays.binarySearch(additiveGroupIDs, groupID);

                // Permission found, so return it
                if (index >= 0) {
                    return  additiveGroupPerms[index];
                }
                // No permission found so return 0
                else {
                    return 0;
                }
            }
        }

        /**
         * Returns an array of userID's that have a particular type and value of
         * permissions applied.
         *
         * @param permissionType the type of permission to return. See {@link PermissionType}.
         * @param permission the permission that should be search for.
         * @return an array of userIDs that have the specified permissions.
         */
        public long[] getUsersWithPerm(PermissionType permissionType, long permission) {
            if (PermissionType.NEGATIVE == permissionType) {
                LongList users = new LongList();
                // The test matches any shared bit, so a mask with several bits returns the users
                // holding at least one of them. For example, a stored value of 5 matched against
                // the mask 4 gives 5 & 4 = 4, which is not 0, so that user is included.
                for (int i=0; i<negativeUserPerms.length; i++) {
                    if ((negativeUserPerms[i] & permission) != 0) {
                        users.add(negativeUserIDs[i]);
                    }
                }
                return users.toArray();
            }
            else {
                LongList users = new LongList();
                for (int i=0; i<additiveUserPerms.length; i++) {
                    if ((additiveUserPerms[i] & permission) != 0) {
                        users.add(additiveUserIDs[i]);
                    }
                }
                return users.toArray();
            }
        }

        /**
         * Returns an array of groupID's that have a particular type and value of
         * permissions applied.
         *
         * @param permissionType the type of permission to return. See {@link PermissionType}.
         * @param permission the permission that should be search for.
         * @return an array of groupIDs that have the specified permissions.
         */
        public long[] getGroupsWithPerm(PermissionType permissionType, long permission) {
            if (PermissionType.NEGATIVE == permissionType) {
                LongList groups = new LongList();
                for (int i=0; i<negativeGroupPerms.length; i++) {
                    if ((negativeGroupPerms[i] & permission) != 0) {
                        groups.add(negativeGroupIDs[i]);
                    }
                }
                return groups.toArray();
            }
            else {
                LongList groups = new LongList();
                for (int i=0; i<additiveGroupPerms.length; i++) {
                    if ((additiveGroupPerms[i] & permission) != 0) {
                        groups.add(additiveGroupIDs[i]);
                    }
                }
                return groups.toArray();
            }
        }

        /**
         * Each user or group entry is counted as two longs, one for its ID and one for its
         * permission value. For example, 3 additive user entries add 3 * 2 * sizeOfLong.
         */
        public int getCachedSize() {
            int size = 0;
            size += CacheSizes.sizeOfObject();
            size += CacheSizes.sizeOfLong() * 4;  // 4 longs
            // User permissions
            size += additiveUserPerms.length * (CacheSizes.sizeOfLong() * 2);
            size += negativeUserPerms.length * (CacheSizes.sizeOfLong() * 2);
            // Group permissions
            size += additiveGroupPerms.length * (CacheSizes.sizeOfLong() * 2);
            size += negativeGroupPerms.length * (CacheSizes.sizeOfLong() * 2);
            return size;
        }

        /**
         * Sorts the first array in place using a selection sort algorithm,
         * applying the same swaps to the second array.
         *
         * @param array1 the array to sort by.
         * @param array2 the array kept parallel to the first one.
         */
        private static void sort(long[] array1, long[] array2) {
            // This is a selection sort. On each pass the largest remaining ID moves to position i,
            // and the paired permission value moves with it. An empty or one-element array skips
            // the loop.
            int index;
            long temp;

            int left = 0;
            int right = array1.length-1;
            for (int i = right; i > left; --i){
                // Find the index of the maximum value stored
                // in the first array.
                index = 0;
                for (int j = left+1; j <= i; ++j) {
                    if (array1[index] < array1[j]) {
                        index = j;
                    }
                }

                // Now do the swap
                temp = array1[i];
                array1[i] = array1[index];
                array1[index] = temp;

                // And do the swap in the second array as well
                temp  = array2[i];
                array2[i] = array2[index];
                array2[index] = temp;
            }
        }
    }
}
