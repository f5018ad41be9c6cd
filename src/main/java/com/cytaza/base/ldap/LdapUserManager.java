package com.cytaza.base.ldap;

import com.cytaza.base.User;
import com.cytaza.base.UserManager;
import com.cytaza.base.UserManagerFactory;
import com.cytaza.base.UserNotFoundException;

/**
 * Loads LdapUsers, through the user caches of UserManagerFactory. Name this class in the
 * property UserManager.className to use it.
 */
public class LdapUserManager implements UserManager {

    public User getUser(long userID) throws UserNotFoundException {
        Long key = new Long(userID);
        User user = (User)UserManagerFactory.userCache.get(key);
        if (user == null) {
            user = new LdapUser(userID, null);
            UserManagerFactory.userCache.put(key, user);
        }
        return user;
    }

    /**
     * Returns the user with the given username. A directory entry that has no user record yet
     * gets one.
     */
    public User getUser(String username) throws UserNotFoundException {
        Long userID = (Long)UserManagerFactory.userIDCache.get(username);
        if (userID != null) {
            // A cached username goes through the ID lookup, so the user cache is used as well.
            return getUser(userID.longValue());
        }
        User user;
        try {
            // If this load throws UserNotFoundException, the one-argument constructor is tried
            // instead. If that also throws, the exception goes to the caller and nothing is
            // cached.
            user = new LdapUser(username, null);
        }
        catch (UserNotFoundException unfe) {
            user = new LdapUser(username);
        }
        // Both caches are filled, so later lookups by name or by ID construct no LdapUser.
        UserManagerFactory.userIDCache.put(username, new Long(user.getID()));
        UserManagerFactory.userCache.put(new Long(user.getID()), user);
        return user;
    }
}
