package com.cytaza.base.ldap;

import com.cytaza.base.AuthToken;
import com.cytaza.base.IntrospectiveUser;
import com.cytaza.base.JiveGlobals;
import com.cytaza.base.Log;
import com.cytaza.base.Permissions;
import com.cytaza.base.UserManagerFactory;
import com.cytaza.base.UserNotFoundException;
import com.cytaza.base.database.ConnectionManager;
import com.cytaza.base.database.sequence.SequenceManager;
import com.cytaza.util.CacheSizes;
import com.cytaza.util.Cacheable;
import com.cytaza.util.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Encapsulates an LDAP user record. In all-LDAP mode (mode 0) the Jive
 * attributes are stored in the directory; in any other mode they are kept
 * in the Jive database while name and email are read from LDAP.
 */
public class LdapUser implements IntrospectiveUser, Cacheable {

    private static final String LOAD_PROPERTIES = "SELECT name, propValue FROM jiveUserProp WHERE userID=?";
    private static final String DELETE_PROPERTY = "DELETE FROM jiveUserProp WHERE userID=? AND name=?";
    private static final String UPDATE_PROPERTY = "UPDATE jiveUserProp SET propValue=? WHERE name=? AND userID=?";
    private static final String INSERT_PROPERTY = "INSERT INTO jiveUserProp(userID,name,propValue) VALUES(?,?,?)";
    private static final String INSERT_USER = "INSERT INTO jiveUser(" +
            "userID,username,passwordHash,name,nameVisible,email,emailVisible,creationDate,modificationDate)" +
            " VALUES(?,?,'-','-',?,'-',?,?,?)";
    private static final String LOAD_USER_BY_USERNAME = "SELECT userID,username,nameVisible,emailVisible," +
            "creationDate,modificationDate FROM jiveUser WHERE username=?";
    private static final String LOAD_USER_BY_ID = "SELECT userID,username,nameVisible,emailVisible,creationDate," +
            "modificationDate FROM jiveUser WHERE userID=?";
    private static final String SAVE_USER = "UPDATE jiveUser SET nameVisible=?,emailVisible=?," +
            "creationDate=?,modificationDate=? WHERE userID=?";

    /**
     * Shared by all instances; the constructors fetch it again if it is null.
     */
    private static LdapManager manager = LdapManager.getInstance();

    /**
     * Stays -2 until a constructor assigns or loads the real id.
     */
    private long id = -2;
    private String userDN = null;
    private String username = null;
    private String name = "";
    private boolean nameVisible = true;
    private String email;
    private boolean emailVisible = false;
    private Date creationDate;
    private Date modificationDate;
    private Map properties = new Hashtable();

    /**
     * Creates a new user record for an existing directory entry found by
     * username.
     */
    protected LdapUser(String username) throws UserNotFoundException {
        Log.debug("Attempting to create LdapUser given username: " + username);

        try {
            this.userDN = manager.findUserDN(username);
        }
        catch (Exception e) {
            Log.debug("Failed to find user DN based on username: " + username + " throwing exception");
            UserNotFoundException ue = new UserNotFoundException("User " + username + " could not be found.", e);
            ue.setUsername(username);
            throw ue;
        }

        // The id comes from the sequence before anything is written. Mode 0 stores it as
        // jiveUserID; other modes store it as the jiveUser primary key.
        this.id = SequenceManager.nextID(3);
        this.username = username;
        long now = System.currentTimeMillis();
        this.creationDate = new Date(now);
        this.modificationDate = new Date(now);
        this.properties = new Hashtable();

        // Check for the property first, so the field defaults (name visible, email hidden) apply
        // when it is unset.
        if (JiveGlobals.getJiveProperty("ldap.user.defaultNameVisible") != null) {
            this.nameVisible = JiveGlobals.getJiveBooleanProperty("ldap.user.defaultNameVisible");
        }
        if (JiveGlobals.getJiveProperty("ldap.user.defaultEmailVisible") != null) {
            this.emailVisible = JiveGlobals.getJiveBooleanProperty("ldap.user.defaultEmailVisible");
        }

        // Get a ref to the LDAPManager.
        if (manager == null) {
            manager = LdapManager.getInstance();
        }

        // All LDAP mode. Write the Jive attributes to the directory entry,
        // then load the values back to make sure they're correct.
        if (manager.getMode() == 0) {
            // Errors from the insert are only logged. It is loadFromLdap that fails the
            // constructor with UserNotFoundException if the entry cannot be read back. The reload
            // also replaces id and username with the values stored in the directory.
            insertIntoLdap();
            loadFromLdap();
        }
        // Some other mode. We create a new user record in the local database.
        else {
            // Lowercase before the insert, so the stored username matches the lowercased lookups
            // done by the other constructors.
            if (this.username != null) {
                this.username = this.username.toLowerCase();
            }

            // insertIntoDb only logs SQL errors. loadFromDb then throws UserNotFoundException if
            // no row was written.
            insertIntoDb();
            loadFromDb();
        }
    }

    /**
     * Constructs a new user, using the given userID. The user information will
     * be loaded from LDAP or the database, depending on the mode. If the user
     * does not exist, an UserNotFoundException will be thrown.
     *
     * @param userID the userID of the user.
     * @throws UserNotFoundException if the user given by userID didn't exist.
     */
    protected LdapUser(long userID, Object marker) throws UserNotFoundException {
        Log.debug("Attempting to create LdapUser given userID: " + userID);

        // Ids below 1 are rejected before any lookup.
        if (userID < 1) {
            Log.debug("Given userID of " + userID + " is invalid.");
            throw new UserNotFoundException(userID);
        }
        this.id = userID;

        // Get a ref to the LDAPManager.
        if (manager == null) {
            manager = LdapManager.getInstance();
        }

        // All LDAP mode. Find the directory entry for the userID, then load
        // the values from it.
        if (manager.getMode() == 0) {
            Log.debug("In all LDAP mode, attempting to load user from LDAP based on userID " + userID);

            DirContext ctx = null;
            try {
                ctx = manager.getContext();

                // Use a search to find the user record based on userID
                SearchControls constraints = new SearchControls();
                constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String[] attrs = new String[1];
                attrs[0] = "jiveUserID";
                constraints.setReturningAttributes(attrs);

                StringBuffer filter = new StringBuffer();
                // userID is a long, so the filter holds only digits and an optional sign; 42 gives
                // "(jiveUserID=42)".
                filter.append("(").append("jiveUserID").append("=");
                filter.append(userID).append(")");

                NamingEnumeration answer =
                        ctx.search("", filter.toString(), constraints);
                // If no results found, answer will be null.
                if (answer == null || !answer.hasMoreElements()) {
                    Log.debug("User DN not found, userID: " + userID);
                    throw new UserNotFoundException("User not found: " + userID);
                }
                SearchResult sr = (SearchResult)answer.next();
                // The name is relative to the context, because the search base is "".
                this.userDN = sr.getName();

                // If there were more results that we expected, throw exception.
                if (answer.hasMoreElements()) {
                    Log.debug("User ID matched multiple entries, throwing exception.");
                    throw new UserNotFoundException("LDAP username lookup matched multiple entries.");
                }
            }
            catch (Exception e) {
                Log.debug("Error when creating LDAP context");
                throw new UserNotFoundException(e);
            }
            finally {
                try {
                    ctx.close();
                }
                catch (Exception ignored) {
                }
            }

            // userDN is already set, so loadFromLdap skips findUserDN and reads id and username
            // back from the entry.
            loadFromLdap();
        }
        // Some other mode. Load the user from the local database.
        else {
            // Convert username to lowercase
            if (this.username != null) {
                this.username = this.username.toLowerCase();
            }

            // Load the actual profile from the database.
            loadFromDb();
        }
    }

    /**
     * Constructs a new user, using the given username and object. The username
     * will be converted to lowercase for internal indexing. The object is
     * unused--it just prevents calling this constructor from colliding with
     * LdapUser(long, Object) when the input can be considered both a userID
     * and username. The user information will be loaded from LDAP or the
     * database, depending on the mode. If the user does not exist, an
     * UserNotFoundException will be thrown.
     *
     * @param username the username of the user.
     * @throws UserNotFoundException if the user given by the username didn't exist.
     */
    protected LdapUser(String username, Object marker) throws UserNotFoundException {
        Log.debug("Attempting to create a new LDAP user based on username: " + username);

        // A null username would make loadFromDb fall back to the id lookup with the unset id of
        // -2.
        if (username == null) {
            throw new UserNotFoundException();
        }

        // In mode 0 the given case is kept until loadFromLdap replaces it with the directory
        // value. Other modes lowercase it below to match rows stored lowercase.
        this.username = username;

        // Get a ref to the LDAPManager.
        if (manager == null) {
            manager = LdapManager.getInstance();
        }

        // All LDAP mode. Find the directory entry for the username, then load
        // the values from it.
        if (manager.getMode() == 0) {
            Log.debug("In all LDAP mode, getting userDN");
            try {
                this.userDN = manager.findUserDN(username);
                Log.debug("Found userDN of " + this.userDN + " based on username " + username);
            }
            catch (Exception e) {
                Log.debug("User DN not found given username: " + username);
                throw new UserNotFoundException(e);
            }

            loadFromLdap();
        }
        // Some other mode. Load the user from the local database.
        else {
            // Convert username to lowercase
            if (this.username != null) {
                this.username = this.username.toLowerCase();
            }

            // Load the actual profile from the database.
            loadFromDb();
        }
    }

    /**
     * Default deserialization only. The shared LdapManager is static and not part of the
     * serialized state.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    public long getID() {
        return id;
    }

    public String getUsername() {
        // Escaped on every read; the field keeps the raw value.
        return StringUtils.escapeHTMLTags(username);
    }

    public String getName() {
        return StringUtils.escapeHTMLTags(name);
    }

    public void setName(String name) {
        this.name = name;
        // In mode 0, saveToLdap writes the name only when full-mode updates are enabled. SAVE_USER
        // has no name column, so in other modes the new name lives only in this object and the
        // cache.
        if (manager.getMode() == 0) {
            saveToLdap();
        }
        else {
            saveToDb();
        }
        // Force the property to get placed in cache
        UserManagerFactory.userCache.put(new Long(id), this);
    }

    public boolean isNameVisible() {
        return nameVisible;
    }

    public void setNameVisible(boolean visible) {
        this.nameVisible = visible;
        // The visibility setters bump modificationDate; the name, email and date setters do not.
        modificationDate.setTime(System.currentTimeMillis());
        if (manager.getMode() == 0) {
            saveToLdap();
        }
        else {
            saveToDb();
        }
        // Force the property to get placed in cache.
        UserManagerFactory.userCache.put(new Long(id), this);
    }

    public void setPassword(String password) {
        throw new UnsupportedOperationException();
    }

    public String getPasswordHash() {
        throw new UnsupportedOperationException();
    }

    public void setPasswordHash(String passwordHash) {
        throw new UnsupportedOperationException();
    }

    public String getEmail() {
        return StringUtils.escapeHTMLTags(email);
    }

    public void setEmail(String email) {
        this.email = email;
        if (manager.getMode() == 0) {
            saveToLdap();
        }
        else {
            saveToDb();
        }
        // Force the property to get placed in cache.
        UserManagerFactory.userCache.put(new Long(id), this);
    }

    public boolean isEmailVisible() {
        return emailVisible;
    }

    public void setEmailVisible(boolean visible) {
        emailVisible = visible;
        modificationDate.setTime(System.currentTimeMillis());
        if (manager.getMode() == 0) {
            saveToLdap();
        }
        else {
            saveToDb();
        }
        // Force the property to get placed in cache.
        UserManagerFactory.userCache.put(new Long(id), this);
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
        if (manager.getMode() == 0) {
            saveToLdap();
        }
        else {
            saveToDb();
        }
        // Force the property to get placed in cache.
        UserManagerFactory.userCache.put(new Long(id), this);
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
        if (manager.getMode() == 0) {
            saveToLdap();
        }
        else {
            saveToDb();
        }
        // Force the property to get placed in cache.
        UserManagerFactory.userCache.put(new Long(id), this);
    }

    public String getProperty(String name) {
        if (name == null) {
            return null;
        }

        String value = (String)properties.get(name);
        if (value == null) {
            // Only load from LDAP if the property isn't a jive-specific field.
            if (manager.getMode() != 0 || name.startsWith("jive")) {
                return null;
            }

            DirContext ctx = null;
            try {
                // Refreshes userDN on each lookup. Directory errors are only logged, and the
                // result is then null.
                userDN = manager.findUserDN(username);
                ctx = manager.getContext();
                String[] attributes = { name };
                Attributes attrs = ctx.getAttributes(userDN, attributes);
                if (attrs.get(name) != null) {
                    // Attribute.get() returns only the first value of a multi-valued attribute.
                    value = (String)attrs.get(name).get();
                }
            }
            catch (Exception e) {
                Log.error(e);
            }
            finally {
                try {
                    ctx.close();
                }
                catch (Exception e) {
                }
            }
        }

        return StringUtils.escapeHTMLTags(value);
    }

    public void setProperty(String name, String value) {
        // Empty names and values are rejected as well as null ones, and all of them raise
        // NullPointerException. Hashtable would reject nulls anyway.
        if (name == null || value == null || "".equals(name) || "".equals(value)) {
            throw new NullPointerException("Cannot set property with empty or null value.");
        }

        // If we're in LDAP mode, just save every property directly in LDAP.
        if (manager.getMode() == 0) {
            // Properties starting with "jive" are stored in the encoded
            // jiveProps attribute rather than as directory attributes.
            if (name.startsWith("jive")) {
                properties.put(name, value);
                saveToLdap();
            }
            else {
                // Let's check first if we're adding or modifying.
                boolean exists = (getProperty(name) != null);

                DirContext ctx = null;
                try {
                    ctx = manager.getContext();
                    // The value goes only to the directory in this branch, so getPropertyNames
                    // will not list it.
                    Attributes attrs = new BasicAttributes(name, value);
                    if (exists) {
                        ctx.modifyAttributes(userDN,
                                DirContext.REPLACE_ATTRIBUTE, attrs);
                    }
                    else {
                        ctx.modifyAttributes(userDN,
                                DirContext.ADD_ATTRIBUTE, attrs);
                    }
                }
                catch (Exception e) {
                    Log.error(e);
                }
                finally {
                    try {
                        ctx.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        } // Some other mode, save to DB.
        else {
            // Relies on the map mirroring this user's jiveUserProp rows as loaded by loadFromDb.
            // Unchanged values skip the write, and new keys are inserted instead of updated.
            if (properties.containsKey(name)) {
                if (!value.equals(properties.get(name))) {
                    properties.put(name, value);
                    updatePropertyInDb(name, value);
                }
            }
            else {
                properties.put(name, value);
                insertPropertyIntoDb(name, value);
            }
        }

        // Force the property to get placed in cache.
        UserManagerFactory.userCache.put(new Long(id), this);
    }

    public void deleteProperty(String name) {
        // Names in the map are deleted, and so are directory attributes in LDAP mode, which
        // setProperty writes to the entry and never to the map.
        if (properties.containsKey(name) || (manager.getMode() == 0 && !name.startsWith("jive"))) {
            properties.remove(name);

            // If we're in LDAP mode, just save every property directly
            // in LDAP.
            if (manager.getMode() == 0) {
                // Properties starting with "jive" are stored in the encoded
                // jiveProps attribute rather than as directory attributes.
                if (name.startsWith("jive")) {
                    saveToLdap();
                }
                else {
                    DirContext ctx = null;
                    try {
                        ctx = manager.getContext();
                        Attributes attrs = new BasicAttributes(name, null);
                        ctx.modifyAttributes(userDN,
                                DirContext.REMOVE_ATTRIBUTE, attrs);
                    }
                    catch (Exception e) {
                        Log.error(e);
                    }
                    finally {
                        try {
                            ctx.close();
                        }
                        catch (Exception e) {
                        }
                    }
                }
            } // Some other mode, save to DB.
            else {
                deletePropertyFromDb(name);
            }

            // Force the property to get placed in cache.
            UserManagerFactory.userCache.put(new Long(id), this);
        }
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }

    public Permissions getPermissions(AuthToken authToken) {
        // Allow for user to read and write their own profile.
        if (authToken.getUserID() == id) {
            return new Permissions(144115188075855872L);
        }
        else {
            return new Permissions(0L);
        }
    }

    /**
     * Every permission type is granted.
     */
    public boolean isAuthorized(long type) {
        return true;
    }

    public int getCachedSize() {
        // Approximate the size of the object in bytes by calculating the size
        // of each field.
        int size = 0;
        size += CacheSizes.sizeOfObject();  // overhead of object
        size += CacheSizes.sizeOfLong();    // id
        size += CacheSizes.sizeOfString(username);  // username
        size += CacheSizes.sizeOfString(name);      // name
        size += CacheSizes.sizeOfString(email);     // email
        size += CacheSizes.sizeOfBoolean(); // nameVisible
        size += CacheSizes.sizeOfBoolean(); // emailVisible
        size += CacheSizes.sizeOfMap(properties);    // properties
        size += CacheSizes.sizeOfDate();   // creation date
        size += CacheSizes.sizeOfDate();   // modification date
        size += CacheSizes.sizeOfInt();
        return size;
    }

    /**
     * Returns the DN of this user's directory entry.
     *
     * @return the userDN.
     */
    public String getUserDN() {
        return userDN;
    }

    public String toString() {
        return username;
    }

    public int hashCode() {
        // Truncates the long id. Equal ids still give equal hashes, while ids that differ only
        // above the low 32 bits collide but are not equal.
        return (int)id;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        else if (object == null || !(object instanceof LdapUser)) {
            return false;
        }
        // Equality is by id alone, so two separately loaded instances of one user are equal.
        return id == ((LdapUser)object).getID();
    }

    public boolean isSetPasswordSupported() {
        return false;
    }

    public boolean isGetPasswordHashSupported() {
        return false;
    }

    public boolean isSetPasswordHashSupported() {
        return false;
    }

    public boolean isSetNameSupported() {
        // Matches saveToLdap, which writes name and email only in mode 0 with full-mode updates
        // on.
        if (manager.getMode() == 0 && isFullModeUpdateEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSetEmailSupported() {
        if (manager.getMode() == 0 && isFullModeUpdateEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Visibility can always be changed in every mode.
     */
    public boolean isSetNameVisibleSupported() {
        // One of the only things this UserManager does allow to be modified
        // is making the name visible or not.
        return true;
    }

    public boolean isSetEmailVisibleSupported() {
        // One of the only things this UserManager does allow to be modified
        // is making the email visible or not.
        return true;
    }

    public boolean isPropertyEditSupported() {
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    /**
     * Runs in its own transaction, which is aborted on SQLException. The error is only logged, and
     * setProperty has already updated the map.
     */
    private void insertPropertyIntoDb(String name, String value) {
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;
        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(INSERT_PROPERTY);
            pstmt.setLong(1, id);
            pstmt.setString(2, name);
            pstmt.setString(3, value);
            pstmt.executeUpdate();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction);
        }
    }

    private void updatePropertyInDb(String name, String value) {
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;
        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(UPDATE_PROPERTY);
            // Parameter order follows UPDATE_PROPERTY: value, then name, then userID.
            pstmt.setString(1, value);
            pstmt.setString(2, name);
            pstmt.setLong(3, id);
            pstmt.executeUpdate();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction);
        }
    }

    private synchronized void deletePropertyFromDb(String name) {
        Connection con = null;
        PreparedStatement pstmt = null;
        boolean abortTransaction = false;
        try {
            con = ConnectionManager.getTransactionConnection();
            pstmt = con.prepareStatement(DELETE_PROPERTY);
            pstmt.setLong(1, id);
            pstmt.setString(2, name);
            pstmt.execute();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
            abortTransaction = true;
        }
        finally {
            ConnectionManager.closeTransactionConnection(pstmt, con, abortTransaction);
        }
    }

    /**
     * Adds only the jive attributes to the existing entry. jiveProps is not written because the
     * constructor has just emptied the map.
     */
    private void insertIntoLdap() {
        DirContext ctx = null;

        try {
            ctx = manager.getContext();

            // Create a new attribute set for the user
            Attributes attrs = new BasicAttributes();
            // Add standard attributes
            attrs.put("jiveUserID", Long.toString(id));
            // Booleans are stored as "true" or "false", and loadFromLdap reads anything else as
            // false. Dates are epoch milliseconds, so "1000" is one second after 1970-01-01 UTC.
            attrs.put("jiveNameVisible", "" + nameVisible);
            attrs.put("jiveEmailVisible", "" + emailVisible);
            attrs.put("jiveCDate", Long.toString(creationDate.getTime()));
            attrs.put("jiveMDate", Long.toString(modificationDate.getTime()));

            // Update the new entry with the given attributes
            ctx.modifyAttributes(userDN, DirContext.ADD_ATTRIBUTE, attrs);
        }
        catch (Exception e) {
            Log.error(e);
        }
        finally {
            try {
                ctx.close();
            }
            catch (Exception e) {
            }
        }
    }

    private void insertIntoDb() {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            // INSERT_USER writes the literal '-' for passwordHash, name and email. loadFromDb
            // reads name and email from the directory instead.
            pstmt = con.prepareStatement(INSERT_USER);
            pstmt.setLong(1, id);
            pstmt.setString(2, username);
            pstmt.setInt(3, (nameVisible ? 1 : 0));
            pstmt.setInt(4, (emailVisible ? 1 : 0));
            pstmt.setLong(5, creationDate.getTime());
            pstmt.setLong(6, modificationDate.getTime());
            pstmt.executeUpdate();

            // Store the user properties.
            if (properties.size() > 0) {
                pstmt.close();
                pstmt = con.prepareStatement(INSERT_PROPERTY);

                Iterator iter = properties.keySet().iterator();
                while (iter.hasNext()) {
                    String name = (String)iter.next();
                    String value = (String)properties.get(name);
                    pstmt.setLong(1, id);
                    pstmt.setString(2, name);
                    pstmt.setString(3, value);
                    pstmt.executeUpdate();
                }
            }
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
    }

    private void loadFromLdap() throws UserNotFoundException {
        Log.debug("Loading user from LDAP...");
        DirContext ctx = null;
        try {
            // Only look up the userDN if it is not already set.
            if (userDN == null) {
                userDN = manager.findUserDN(username);
            }
            ctx = manager.getContext();
            String[] attributes = {
                "jiveUserID", manager.getUsernameField(),
                manager.getNameField(), manager.getEmailField(),
                "jiveNameVisible", "jiveEmailVisible",
                "jiveCDate", "jiveMDate",
                "jiveProps"};
            Attributes attrs = ctx.getAttributes(userDN, attributes);
            // Set userID
            id = Long.parseLong((String)attrs.get("jiveUserID").get());
            // Set username
            username = (String)attrs.get(manager.getUsernameField()).get();

            // Set name
            Attribute nameField = attrs.get(manager.getNameField());
            if (nameField != null) {
                name = (String)nameField.get();
            }

            // Set email
            Attribute emailField = attrs.get(manager.getEmailField());
            if (emailField != null) {
                email = (String)emailField.get();
            }

            // Set name visible
            nameVisible = new Boolean(
                    (String)attrs.get("jiveNameVisible").get()).booleanValue();
            // Set email visible
            emailVisible = new Boolean(
                    (String)attrs.get("jiveEmailVisible").get()).booleanValue();

            // Set creation date
            creationDate = new Date(Long.parseLong(
                    (String)attrs.get("jiveCDate").get()));
            // Set modification date
            modificationDate = new Date(Long.parseLong(
                    (String)attrs.get("jiveMDate").get()));

            // Set properties
            Attribute propsField = attrs.get("jiveProps");
            if (propsField != null) {
                NamingEnumeration props = propsField.getAll();
                while (props.hasMore()) {
                    String prop = (String)props.next();
                    int index = 0;
                    // Split on the first '=' only, so values may contain '=': "a=b=c" loads as key
                    // "a" with value "b=c". Entries with no '=' are skipped. A property name
                    // containing '=' will not survive a round trip through encodeProps.
                    if (prop != null && (index = prop.indexOf("=")) != -1) {
                        properties.put(prop.substring(0, index),
                                prop.substring(index + 1));
                    }
                }
            }
            Log.debug("... loaded user from LDAP, username: " + username);
        }
        catch (Exception e) {
            Log.debug("Exception while loading user from LDAP, username: " + username);
            throw new UserNotFoundException(e);
        }
        finally {
            try {
                ctx.close();
            }
            catch (Exception e) {
            }
        }
    }

    private void loadFromDb() throws UserNotFoundException {
        Log.debug("Loading user from Jive DB...");

        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            // Load the user's data
            con = ConnectionManager.getConnection();
            // Look up by username when it is known. Only the userID constructor arrives here with
            // a null username, so it looks up by id.
            if (username != null) {
                Log.debug("Running query: " + LOAD_USER_BY_USERNAME +
                        ", username: " + username);
                pstmt = con.prepareStatement(LOAD_USER_BY_USERNAME);
                pstmt.setString(1, username);
            }
            else {
                Log.debug("Running query: " + LOAD_USER_BY_ID +
                        ", id: " + id);
                pstmt = con.prepareStatement(LOAD_USER_BY_ID);
                pstmt.setLong(1, id);
            }
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                if (username != null) {
                    Log.debug("Failed to load user " + username + " from Jive DB");
                    throw new UserNotFoundException("Failed to read user " + username
                            + " from database.");
                }
                else {
                    Log.debug("Failed to load user " + id + " from Jive DB");
                    throw new UserNotFoundException("Failed to read user with ID " + id
                            + " from database.");
                }
            }

            // Both id and username are taken from the row, so the stored case wins.
            id = rs.getLong(1);
            username = rs.getString(2);
            // Visibility is stored as 1 or 0; any other value reads as false.
            nameVisible = (rs.getInt(3) == 1);
            emailVisible = (rs.getInt(4) == 1);
            creationDate = new Date(rs.getLong(5));
            modificationDate = new Date(rs.getLong(6));
            rs.close();
            pstmt.close();

            // Load the user's properties.
            properties = new Hashtable();
            pstmt = con.prepareStatement(LOAD_PROPERTIES);
            pstmt.setLong(1, id);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                properties.put(rs.getString(1), rs.getString(2));
            }
            rs.close();
        }
        catch (SQLException sqle) {
            Log.debug("Failed to load user from DB, SQL exception: " + sqle);
            throw new UserNotFoundException("Failed to read user " + id
                    + " from database.", sqle);
        }
        catch (NumberFormatException nfe) {
            Log.error("WARNING: There was an error parsing the dates returned " +
                    "from the database. Ensure that they're being stored correctly.");
            throw new UserNotFoundException("User with id " + id + " could not " +
                    "be loaded from the database.");
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }

        Log.debug("Looking for user record found in the DB in LDAP.");

        DirContext ctx = null;
        try {
            // Set the base DN.
            String baseDN = manager.getBaseDN();

            // Search the primary base DN first. If the user is missing there and no alternate is
            // configured, the database record is kept: name becomes the username, email stays
            // unset, and no exception is thrown. If the alternate lookup also fails, the outer
            // catch turns that into UserNotFoundException.
            try {
                userDN = manager.findUserDN(username, baseDN);
            }
            catch (Exception e) {
                if (manager.getAlternateBaseDN() == null) {
                    // User wasn't found in first DN and there's no alternate to
                    // try. Keep the database record and use the username as
                    // the name.
                    name = username;
                    Log.debug("The user " + username + " was found in the database, but not in LDAP.");
                    return;
                }
                else {
                    // Try using the alternate base DN
                    baseDN = manager.getAlternateBaseDN();
                    userDN = manager.findUserDN(username, baseDN);
                }
            }

            // Open the context on whichever base DN the successful findUserDN used, so userDN is
            // resolved against the same base.
            ctx = manager.getContext(baseDN);
            String[] attributes = {
                manager.getNameField(), manager.getEmailField()};
            Attributes attrs = ctx.getAttributes(userDN, attributes);

            // Set name
            Attribute nameField = attrs.get(manager.getNameField());
            if (nameField != null) {
                name = (String)nameField.get();
            }

            // Set email
            Attribute emailField = attrs.get(manager.getEmailField());
            if (emailField != null) {
                email = (String)emailField.get();
            }
        }
        catch (Exception e) {
            Log.debug("Problem when loading user from LDAP", e);
            throw new UserNotFoundException(e);
        }
        finally {
            try {
                ctx.close();
            }
            catch (Exception e) {
            }
        }
    }

    private boolean saveToLdap() {
        boolean error = false;
        DirContext ctx = null;
        try {
            ctx = manager.getContext();

            // Create a new attribute set for the user
            Attributes attrs = new BasicAttributes();
            // Name and email are only written when directory updates are enabled.
            if (isFullModeUpdateEnabled()) {
                attrs.put(manager.getNameField(), name);
                attrs.put(manager.getEmailField(), email);
            }
            // Now add the nameVisible/emailVisible/creationDate/modificationDate
            attrs.put("jiveNameVisible", "" + nameVisible);
            attrs.put("jiveEmailVisible", "" + emailVisible);
            attrs.put("jiveCDate", Long.toString(creationDate.getTime()));
            attrs.put("jiveMDate", Long.toString(modificationDate.getTime()));

            // Set properties
            Attribute props = new BasicAttribute("jiveProps");
            String[] encodedProps = encodeProps();
            for (int i = 0; i < encodedProps.length; i++) {
                props.add(encodedProps[i]);
            }
            attrs.put(props);

            // Update the new entry with the given attributes
            ctx.modifyAttributes(userDN, DirContext.REPLACE_ATTRIBUTE, attrs);
        }
        catch (Exception e) {
            Log.error(e);
            error = true;
        }
        finally {
            try {
                ctx.close();
            }
            catch (Exception e) {
            }
        }
        // Returns true when the write failed.
        return error;
    }

    /**
     * SAVE_USER covers only visibility and dates. Name and email are not stored in the database in
     * these modes.
     */
    private void saveToDb() {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(SAVE_USER);
            pstmt.setInt(1, (nameVisible ? 1 : 0));
            pstmt.setInt(2, (emailVisible ? 1 : 0));
            pstmt.setLong(3, creationDate.getTime());
            pstmt.setLong(4, modificationDate.getTime());
            pstmt.setLong(5, id);
            pstmt.executeUpdate();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
    }

    /** Helper method that stores all properties as encoded Strings. */
    private String[] encodeProps() {
        // Two passes over the same map: first the names in iterator order, then "name=value" for
        // each. For example {a=1, b=x=y} gives "a=1" and "b=x=y".
        String[] props = new String[properties.size()];
        String[] propNames = new String[props.length];
        int i = 0;
        for (Iterator iter = getPropertyNames(); iter.hasNext(); ) {
            propNames[i] = (String)iter.next();
            i++;
        }
        for (int j = 0; j < props.length; j++) {
            String propValue = (String)properties.get(propNames[j]);
            props[j] = propNames[j] + "=" + propValue;
        }
        return props;
    }

    /**
     * Defaults to false when the property is unset.
     */
    private boolean isFullModeUpdateEnabled() {
        // Whether name and email may be written back to the directory server;
        // off unless the property is set.
        return JiveGlobals.getJiveBooleanProperty("ldap.fullMode.updateDirectory.enabled",
                false);
    }
}
