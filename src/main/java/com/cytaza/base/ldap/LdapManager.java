package com.cytaza.base.ldap;

import com.cytaza.base.JiveGlobals;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Connects to the directory. The settings are Jive properties, read on every call:
 * ldap.host, ldap.port (389), ldap.baseDN, ldap.alternateBaseDN, ldap.adminDN,
 * ldap.adminPassword, ldap.usernameField (uid), ldap.nameField (cn), ldap.emailField (mail) and
 * ldap.mode (0: all user data in the directory; any other value: user records in the
 * database, name and email from the directory).
 */
public class LdapManager {

    private static final LdapManager instance = new LdapManager();

    private LdapManager() {
    }

    public static LdapManager getInstance() {
        return instance;
    }

    public int getMode() {
        return JiveGlobals.getJiveIntProperty("ldap.mode", 0);
    }

    public String getUsernameField() {
        return getProperty("ldap.usernameField", "uid");
    }

    public String getNameField() {
        return getProperty("ldap.nameField", "cn");
    }

    public String getEmailField() {
        return getProperty("ldap.emailField", "mail");
    }

    public String getBaseDN() {
        return getProperty("ldap.baseDN", "");
    }

    /**
     * Returns the second base DN searched for users, or null when it is not set.
     */
    public String getAlternateBaseDN() {
        return getProperty("ldap.alternateBaseDN", null);
    }

    /**
     * Returns a context at the base DN.
     */
    public DirContext getContext() throws NamingException {
        return getContext(getBaseDN());
    }

    /**
     * Returns a context at the given base DN, bound as the admin DN when one is set.
     */
    public DirContext getContext(String baseDN) throws NamingException {
        Hashtable env = new Hashtable();
        // The LDAP provider for JNDI that ships with the JDK.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The base DN is part of a URL, so spaces become %20. For example, "ou=My Users" becomes
        // "ou=My%20Users". Other characters are put in as they are.
        env.put(Context.PROVIDER_URL, "ldap://" + getProperty("ldap.host", "localhost") + ":"
                + JiveGlobals.getJiveIntProperty("ldap.port", 389) + "/"
                + baseDN.replaceAll(" ", "%20"));
        String adminDN = getProperty("ldap.adminDN", null);
        // Without an admin DN no credentials are set, and the bind is anonymous.
        if (adminDN != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, adminDN);
            env.put(Context.SECURITY_CREDENTIALS, getProperty("ldap.adminPassword", ""));
        }
        return new InitialDirContext(env);
    }

    public String findUserDN(String username) throws Exception {
        return findUserDN(username, getBaseDN());
    }

    /**
     * Returns the name of the user's entry relative to the base DN.
     *
     * @throws Exception if no entry, or more than one, has that username.
     */
    public String findUserDN(String username, String baseDN) throws Exception {
        DirContext ctx = getContext(baseDN);
        try {
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Only the username attribute is returned; the DN comes from the result's name.
            constraints.setReturningAttributes(new String[] { getUsernameField() });
            // The username is passed as the argument for {0}, so JNDI escapes filter characters in
            // it rather than letting them change the filter.
            NamingEnumeration answer = ctx.search("", "(" + getUsernameField() + "={0})",
                    new Object[] { username }, constraints);
            // Either a null answer or an empty one means no entry matched.
            if (answer == null || !answer.hasMoreElements()) {
                throw new Exception("Username " + username + " not found in " + baseDN);
            }
            // The name is relative to the context's base DN, not a full DN.
            String userDN = ((SearchResult)answer.next()).getName();
            // A second match is an error, so a username must identify exactly one entry.
            if (answer.hasMoreElements()) {
                throw new Exception("Username " + username + " matched multiple entries.");
            }
            return userDN;
        }
        finally {
            ctx.close();
        }
    }

    /**
     * Only an unset (null) value falls back to the default.
     */
    private static String getProperty(String name, String defaultValue) {
        String value = JiveGlobals.getJiveProperty(name);
        return value == null ? defaultValue : value;
    }
}
