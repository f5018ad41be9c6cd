/*
 * Runs the LDAP user manager against an in-memory directory server holding three people, two under
 * the configured base DN and one under a separate unit. setUp starts the server on a free local
 * port, fills it, points the LDAP properties at it and reinitialises the user manager factory with
 * the LDAP class. One test uses mode 0, where users are created from the directory and some
 * properties are written back to their entries. The other switches to mode 1, where users get
 * database rows and names still come from the directory, and restores mode 0 afterwards.
 */
package com.cytaza.base.ldap;

import com.cytaza.base.JiveGlobals;
import com.cytaza.base.TestDb;
import com.cytaza.base.User;
import com.cytaza.base.UserManagerFactory;
import com.cytaza.util.CacheFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LdapUserTest {

    private static InMemoryDirectoryServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking, so entries may carry attributes such as
        // jiveUserID that no standard object class defines.
        config.setSchema(null);
        // Port 0 lets the system pick a free port; the chosen one is read back with getListenPort
        // for ldap.port.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
        server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=staff,dc=example,dc=com", "objectClass: organizationalUnit", "ou: staff");
        addPerson("alice", "people", "Alice Liddell");
        addPerson("frank", "people", "Frank Smith");
        addPerson("grace", "staff", "Grace Hopper");

        JiveGlobals.setJiveProperty("ldap.host", "127.0.0.1");
        JiveGlobals.setJiveProperty("ldap.port", String.valueOf(server.getListenPort()));
        // The base DN covers ou=people only, so grace under ou=staff is not found unless the
        // alternate base DN is set.
        JiveGlobals.setJiveProperty("ldap.baseDN", "ou=people,dc=example,dc=com");
        JiveGlobals.setJiveProperty("UserManager.className", LdapUserManager.class.getName());
        UserManagerFactory.doInitialize();
    }

    private static void addPerson(String uid, String ou, String name) throws Exception {
        server.add("dn: uid=" + uid + ",ou=" + ou + ",dc=example,dc=com", "objectClass: inetOrgPerson",
                "uid: " + uid, "cn: " + name, "sn: x", "mail: " + uid + "@example.com");
    }

    @AfterClass
    public static void tearDown() {
        // Passing true also closes any open client connections.
        server.shutDown(true);
    }

    @Test
    public void directoryUsersAreCreatedAndFoundAgainInLdapMode() throws Exception {
        JiveGlobals.setJiveProperty("ldap.mode", "0");
        User alice = UserManagerFactory.getInstance().getUser("alice");
        assertTrue(alice instanceof LdapUser);
        assertEquals("Alice Liddell", alice.getName());
        // Loading alice in this mode writes a jiveUserID attribute into her directory entry.
        assertTrue(server.getEntry("uid=alice,ou=people,dc=example,dc=com").hasAttribute("jiveUserID"));

        LdapUser user = (LdapUser)alice;
        user.setNameVisible(false);
        user.setProperty("jiveSignature", "Cheers");
        user.setProperty("telephoneNumber", "555");
        // telephoneNumber is written straight through to the directory attribute of the same name.
        assertEquals("555", server.getEntry("uid=alice,ou=people,dc=example,dc=com")
                .getAttributeValue("telephoneNumber"));

        // After the caches are cleared the user is looked up again by ID, so each value below must
        // come back from storage rather than from the cached object.
        CacheFactory.clearCaches();
        LdapUser reloaded = (LdapUser)UserManagerFactory.getInstance().getUser(alice.getID());
        assertEquals("alice", reloaded.getUsername());
        assertFalse(reloaded.isNameVisible());
        assertEquals("Cheers", reloaded.getProperty("jiveSignature"));
        assertEquals("555", reloaded.getProperty("telephoneNumber"));

        // Deleting the property removes the directory attribute as well as the value seen through
        // getProperty.
        reloaded.deleteProperty("telephoneNumber");
        assertNull(server.getEntry("uid=alice,ou=people,dc=example,dc=com")
                .getAttributeValue("telephoneNumber"));
        assertNull(reloaded.getProperty("telephoneNumber"));
    }

    @Test
    public void otherModesKeepUsersInTheDatabaseAndNamesInTheDirectory() throws Exception {
        JiveGlobals.setJiveProperty("ldap.mode", "1");
        try {
            User frank = UserManagerFactory.getInstance().getUser("frank");
            assertEquals("Frank Smith", frank.getName());
            // In mode 1 the user has a jiveUser row with the same ID, and properties go to
            // jiveUserProp.
            assertEquals(frank.getID(), TestDb.queryLong("SELECT userID FROM jiveUser WHERE username='frank'"));
            ((LdapUser)frank).setProperty("color", "blue");
            assertEquals(1, TestDb.queryLong("SELECT count(*) FROM jiveUserProp WHERE propValue='blue'"));

            // A user found under the alternate base DN.
            TestDb.update("INSERT INTO jiveUser VALUES (700, 'grace', '-', '-', 1, '-', 0, 0, 0)");
            // Grace is found only while the alternate base DN is set; it is deleted right after so
            // later lookups use the main base DN alone.
            JiveGlobals.setJiveProperty("ldap.alternateBaseDN", "ou=staff,dc=example,dc=com");
            assertEquals("Grace Hopper", UserManagerFactory.getInstance().getUser(700).getName());
            JiveGlobals.deleteJiveProperty("ldap.alternateBaseDN");

            // A user in the database only keeps its username as its name.
            TestDb.update("INSERT INTO jiveUser VALUES (701, 'henry', '-', '-', 1, '-', 0, 0, 0)");
            assertEquals("henry", UserManagerFactory.getInstance().getUser(701).getName());
        }
        finally {
            // Restored in finally because the property outlives this test.
            JiveGlobals.setJiveProperty("ldap.mode", "0");
        }
    }
}
