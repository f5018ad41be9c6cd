/*
 * Tests DbPermissionsManager against the test database with one user, carol (ID 10), who belongs
 * to one group, editors (ID 50). Grants are made and removed per object type and object ID; most
 * tests use their own object ID, so rows left by one test do not change another's counts. The
 * tests also cover how the final permissions of a user are combined, the one-bit storage format, a
 * permissions bundle written out and read back, and PresenceProxy checks on who may change a
 * presence.
 */
package com.cytaza.base.database;

import com.cytaza.base.AuthToken;
import com.cytaza.base.Group;
import com.cytaza.base.GroupManagerFactory;
import com.cytaza.base.PermissionType;
import com.cytaza.base.Permissions;
import com.cytaza.base.Presence;
import com.cytaza.base.PresenceProxy;
import com.cytaza.base.TestDb;
import com.cytaza.base.UnauthorizedException;
import com.cytaza.base.User;
import com.cytaza.base.UserManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DbPermissionsManagerTest {

    /**
     * Each mask is a single bit; toDbFormat stores its bit position, so POST (1L << 5) is stored
     * as 5 and READ as 3.
     */
    private static final long READ = 1L << 3;
    private static final long POST = 1L << 5;
    private static final long EDIT = 1L << 7;
    private static final long ADMIN = 1L << 9;

    /**
     * One manager instance is shared by every test, so the setUp below runs once for all of them.
     */
    private static DbPermissionsManager manager = DbPermissionsManager.getInstance();
    private static User carol;
    private static Group editors;

    @BeforeClass
    public static void setUp() throws Exception {
        UserManagerFactory.doInitialize();
        manager.initialize();
        TestDb.addUser(10, "carol", "Carol", "pw");
        // Group 50 is created and user 10 added to it, so group grants reach carol.
        TestDb.update("INSERT INTO jiveGroup VALUES (50, 'editors', NULL, 0, 0)");
        TestDb.update("INSERT INTO jiveGroupUser VALUES (50, 10, 0)");
        carol = UserManagerFactory.getInstance().getUser(10);
        editors = GroupManagerFactory.getInstance().getGroup(50);
    }

    @Test
    public void finalPermissionsJoinAnonymousRegisteredUserAndGroupBits() {
        manager.addAnonymousUserPermission(0, 1, PermissionType.ADDITIVE, READ);
        manager.addRegisteredUserPermission(0, 1, PermissionType.ADDITIVE, POST);
        manager.addUserPermission(0, 1, carol, PermissionType.ADDITIVE, EDIT);
        manager.addGroupPermission(0, 1, editors, PermissionType.ADDITIVE, ADMIN);

        // Carol's final permissions gather the anonymous READ, the registered POST, her own EDIT
        // and the group's ADMIN.
        Permissions perms = manager.getFinalUserPerms(0, 1, carol.getID(), PermissionType.ADDITIVE);
        assertTrue(perms.hasPermission(READ) && perms.hasPermission(POST));
        assertTrue(perms.hasPermission(EDIT) && perms.hasPermission(ADMIN));

        // User IDs -1 and 0 are passed here; both get READ, and neither holds the mask made of
        // POST, EDIT and ADMIN.
        Permissions anonymous = manager.getFinalUserPerms(0, 1, -1, PermissionType.ADDITIVE);
        Permissions registered = manager.getFinalUserPerms(0, 1, 0, PermissionType.ADDITIVE);
        assertTrue(anonymous.hasPermission(READ) && registered.hasPermission(READ));
        assertFalse(anonymous.hasPermission(POST | EDIT | ADMIN));
        assertFalse(registered.hasPermission(POST | EDIT | ADMIN));
        // NEGATIVE permissions are kept apart from ADDITIVE ones, and none were set on object 1.
        assertFalse(manager.getFinalUserPerms(0, 1, carol.getID(), PermissionType.NEGATIVE)
                .hasPermission(READ | POST | EDIT | ADMIN));
    }

    @Test
    public void aRepeatedGrantAddsNoRowAndRemovesUndoGrants() throws Exception {
        manager.addUserPermission(0, 2, carol, PermissionType.NEGATIVE, POST);
        manager.addUserPermission(0, 2, carol, PermissionType.NEGATIVE, POST);
        // The second identical grant adds no row: the table holds exactly one row for object 2.
        assertEquals(1, TestDb.queryLong("SELECT count(*) FROM jiveUserPerm WHERE objectID=2"));
        assertTrue(manager.getFinalUserPerms(0, 2, 10, PermissionType.NEGATIVE).hasPermission(POST));

        manager.removeUserPermission(0, 2, carol, PermissionType.NEGATIVE, POST);
        assertFalse(manager.getFinalUserPerms(0, 2, 10, PermissionType.NEGATIVE).hasPermission(POST));

        manager.addAnonymousUserPermission(0, 2, PermissionType.ADDITIVE, READ);
        manager.addRegisteredUserPermission(0, 2, PermissionType.ADDITIVE, POST);
        assertTrue(manager.anonymousUserHasPermission(0, 2, PermissionType.ADDITIVE, READ));
        assertTrue(manager.registeredUserHasPermission(0, 2, PermissionType.ADDITIVE, POST));
        manager.removeAnonymousUserPermission(0, 2, PermissionType.ADDITIVE, READ);
        manager.removeRegisteredUserPermission(0, 2, PermissionType.ADDITIVE, POST);
        assertFalse(manager.anonymousUserHasPermission(0, 2, PermissionType.ADDITIVE, READ));
        assertFalse(manager.registeredUserHasPermission(0, 2, PermissionType.ADDITIVE, POST));

        manager.addGroupPermission(0, 2, editors, PermissionType.ADDITIVE, EDIT);
        manager.removeGroupPermission(0, 2, editors, PermissionType.ADDITIVE, EDIT);
        // A group grant that was removed again leaves a count of zero.
        assertEquals(0, manager.groupsWithPermissionCount(0, 2, PermissionType.ADDITIVE, EDIT));
    }

    @Test
    public void removeAllClearsAnObjectsPermissions() throws Exception {
        manager.addUserPermission(0, 3, carol, PermissionType.ADDITIVE, READ);
        manager.addGroupPermission(0, 3, editors, PermissionType.ADDITIVE, READ);
        // Only group grants go; carol's user grant on object 3 stays, so the user count is still
        // 1.
        manager.removeAllGroupPermissions(0, 3, PermissionType.ADDITIVE);
        assertEquals(0, manager.groupsWithPermissionCount(0, 3, PermissionType.ADDITIVE, READ));
        assertEquals(1, manager.usersWithPermissionCount(0, 3, PermissionType.ADDITIVE, READ));
        manager.removeAllUserPermissions(0, 3, PermissionType.ADDITIVE);
        assertEquals(0, manager.usersWithPermissionCount(0, 3, PermissionType.ADDITIVE, READ));

        manager.addUserPermission(0, 3, carol, PermissionType.NEGATIVE, READ);
        // removeAllPermissions clears every permission type, including this NEGATIVE row, leaving
        // no user rows for object 3.
        manager.removeAllPermissions(0, 3);
        assertEquals(0, TestDb.queryLong("SELECT count(*) FROM jiveUserPerm WHERE objectID=3"));
    }

    @Test
    public void usersAndGroupsWithAPermissionAreListed() {
        manager.addUserPermission(0, 4, carol, PermissionType.ADDITIVE, EDIT);
        manager.addGroupPermission(0, 4, editors, PermissionType.ADDITIVE, EDIT);
        Iterator users = manager.usersWithPermission(0, 4, PermissionType.ADDITIVE, EDIT);
        assertEquals(carol, users.next());
        assertFalse(users.hasNext());
        Iterator groups = manager.groupsWithPermission(0, 4, PermissionType.ADDITIVE, EDIT);
        // The group list returns Group objects; editors has ID 50.
        assertEquals(50, ((Group)groups.next()).getID());
        assertEquals(0, manager.usersWithPermissionCount(0, 4, PermissionType.ADDITIVE, READ));
    }

    @Test
    public void anUnknownUserStillGetsItsStoredBits() throws Exception {
        // User 999 has no jiveUser row; the stored 3 is the bit position of READ, and the final
        // permissions still include it.
        TestDb.update("INSERT INTO jiveUserPerm VALUES (0, 5, 999, 0, 3)");
        assertTrue(manager.getFinalUserPerms(0, 5, 999, PermissionType.ADDITIVE).hasPermission(READ));
    }

    @Test
    public void onlyObjectsWithStoredPermissionsHaveThemSet() {
        manager.addGroupPermission(7, 70, editors, PermissionType.ADDITIVE, READ);
        manager.addUserPermission(7, 71, carol, PermissionType.ADDITIVE, READ);
        // Object type 7 is used only here; object 72 got no grant, so it has none set.
        assertTrue(manager.hasPermissionsSet(7, 70));
        assertTrue(manager.hasPermissionsSet(7, 71));
        assertFalse(manager.hasPermissionsSet(7, 72));
    }

    @Test
    public void onlySingleBitsAreStored() {
        // POST is 1L << 5, so its stored form is 5.
        assertEquals(5, DbPermissionsManager.toDbFormat(POST));
        // Zero, a negative value with many bits set, and a mask of two bits are all refused, since
        // only one bit can be stored.
        long[] refused = { 0, -8, READ | POST };
        for (int i = 0; i < refused.length; i++) {
            try {
                DbPermissionsManager.toDbFormat(refused[i]);
                fail();
            }
            catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test(expected = UnsupportedOperationException.class)
    public void methodsWithoutAnObjectAreUnsupported() {
        // Overloads without an object type and ID throw UnsupportedOperationException.
        manager.addUserPermission(carol, PermissionType.ADDITIVE, READ);
    }

    @Test
    public void aBundleReadBackGivesTheSameAnswers() throws Exception {
        // The arrays pair by position: user IDs {12, 10} with {ADMIN, EDIT}, and group 50 with
        // EDIT, as the reads below show; the IDs need not be sorted.
        DbPermissionsManager.PermissionsBundle bundle = new DbPermissionsManager.PermissionsBundle(
                READ, 0, POST, 0, new long[] { 12, 10 }, new long[0], new long[] { ADMIN, EDIT },
                new long[0], new long[] { 50 }, new long[0], new long[] { EDIT }, new long[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written to a byte array and read into an empty bundle, the copy must give the same
        // answers.
        bundle.writeExternal(new DataOutputStream(bytes));
        DbPermissionsManager.PermissionsBundle copy = new DbPermissionsManager.PermissionsBundle();
        copy.readExternal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(READ, copy.getAnonymousPerms(PermissionType.ADDITIVE));
        assertEquals(POST, copy.getRegisteredPerms(PermissionType.ADDITIVE));
        assertEquals(EDIT, copy.getUserPerms(10, PermissionType.ADDITIVE));
        assertEquals(ADMIN, copy.getUserPerms(12, PermissionType.ADDITIVE));
        assertEquals(EDIT, copy.getGroupPerms(50, PermissionType.ADDITIVE));
        // Only user 12 holds ADMIN, so one ID comes back.
        assertEquals(1, copy.getUsersWithPerm(PermissionType.ADDITIVE, ADMIN).length);
    }

    @Test
    public void onlyTheOwnerOrAPermissionHolderChangesAPresence() throws Exception {
        final Date[] updated = new Date[1];
        // A dynamic proxy implements Presence: getUser returns carol, setLastUpdateTime records
        // its argument, and every other call returns null.
        Presence presence = (Presence)java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { Presence.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getUser")) {
                        return carol;
                    }
                    if (method.getName().equals("setLastUpdateTime")) {
                        updated[0] = (Date)args[0];
                    }
                    return null;
                });
        Date now = new Date();
        // A token for user 10 is the presence's owner, so the change goes through even with no
        // permissions.
        new PresenceProxy(presence, new AuthToken(10), new Permissions(0)).setLastUpdateTime(now);
        assertEquals(now, updated[0]);
        // User 11 is not the owner, but with bit 1L << 59 set the change is allowed.
        new PresenceProxy(presence, new AuthToken(11), new Permissions(1L << 59)).setStatus(1);
        try {
            // READ alone does not let someone other than the owner change the status.
            new PresenceProxy(presence, new AuthToken(11), new Permissions(READ)).setStatus(1);
            fail();
        }
        catch (UnauthorizedException expected) {
        }
    }
}
