/*
 * Tests the user manager factory against the test database and its event dispatch to listeners.
 * setUp initializes the factory and then inserts user 30, erin, whom the first test looks up.
 */
package com.cytaza.base;

import com.cytaza.base.event.UserEvent;
import com.cytaza.base.event.UserListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class UserManagerFactoryTest {

    @BeforeClass
    public static void setUp() throws Exception {
        UserManagerFactory.doInitialize();
        TestDb.addUser(30, "erin", "Erin", "pw");
    }

    @Test
    public void databaseUsersAreLoadedByIDAndUsernameAndCached() throws Exception {
        User erin = UserManagerFactory.getInstance().getUser("erin");
        assertEquals(30, erin.getID());
        assertEquals("Erin", erin.getName());
        // Looking up by ID returns the very object found by username, so both lookups share one
        // cache.
        assertSame(erin, UserManagerFactory.getInstance().getUser(30));
        // After the row is deleted, the lookup by name below still returns the same object, which
        // shows it is served from the cache and not queried again.
        TestDb.update("DELETE FROM jiveUser WHERE userID=30");
        assertSame(erin, UserManagerFactory.getInstance().getUser("erin"));
        try {
            // An unknown name throws UserNotFoundException rather than returning null; the same
            // goes for unknown ID 31 below.
            UserManagerFactory.getInstance().getUser("nobody");
            fail();
        }
        catch (UserNotFoundException expected) {
        }
        try {
            UserManagerFactory.getInstance().getUser(31);
            fail();
        }
        catch (UserNotFoundException expected) {
        }
    }

    @Test
    public void userEventsReachTheirListenerMethods() {
        final List calls = new ArrayList();
        UserListener listener = new UserListener() {
            public void userCreated(UserEvent event) {
                calls.add("created");
            }

            public void userDeleted(UserEvent event) {
                calls.add("deleted");
            }

            public void userModified(UserEvent event) {
                calls.add("modified");
            }
        };
        UserManagerFactory.addListener(listener);
        // Of the five event types 9 to 13, only three produce calls, and in the order created,
        // deleted, modified; the other two reach no listener method.
        for (int type = 9; type <= 13; type++) {
            UserManagerFactory.dispatchEvent(new UserEvent(type, null, Collections.EMPTY_MAP));
        }
        // An event that is not a UserEvent produces no call, even though its type number is 10.
        UserManagerFactory.dispatchEvent(new JiveEvent() {
            public int getEventType() {
                return 10;
            }
        });
        assertEquals(List.of("created", "deleted", "modified"), calls);

        UserManagerFactory.removeListener(listener);
        // After removeListener, dispatching a type 10 event adds nothing, so the count stays at 3.
        UserManagerFactory.dispatchEvent(new UserEvent(10, null, Collections.EMPTY_MAP));
        assertEquals(3, calls.size());
        try {
            // A null listener is refused at once with NullPointerException.
            UserManagerFactory.addListener(null);
            fail();
        }
        catch (NullPointerException expected) {
        }
    }
}
