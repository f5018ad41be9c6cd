/*
 * Caches the rows of the jiveProperty table in a name-to-value map and writes each change to the
 * database before changing the map. The map is loaded lazily: get, put, remove and
 * getChildrenNames call init whenever it is still null, and putAll goes through put. All public
 * instance methods are synchronized on the one shared instance, so the map is never read or
 * changed while init swaps in a new one. Names form a dot-separated tree that remove and
 * getChildrenNames rely on. SQL errors are logged and never thrown to the caller.
 */
package com.cytaza.util;

import com.cytaza.base.Log;
import com.cytaza.base.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The properties kept in the jiveProperty table, loaded once and written through.
 */
public class JiveProperties {

    private static final String LOAD_PROPERTIES = "SELECT name, propValue FROM jiveProperty";
    private static final String INSERT_PROPERTY =
            "INSERT INTO jiveProperty(name, propValue) VALUES(?,?)";
    private static final String UPDATE_PROPERTY =
            "UPDATE jiveProperty SET propValue=? WHERE name=?";
    private static final String DELETE_PROPERTY =
            "DELETE FROM jiveProperty WHERE name=? OR name LIKE ?";

    /**
     * Created eagerly, but the constructor loads nothing, so the first database query runs on the
     * first call that finds properties null.
     */
    private static JiveProperties instance = new JiveProperties();

    /**
     * Null until init runs, then String names to String values; guarded by the instance lock.
     */
    private Map properties;

    private JiveProperties() {
    }

    public static JiveProperties getInstance() {
        return instance;
    }

    /**
     * Reloads the properties from the database.
     */
    public synchronized void init() {
        // Rows are collected in a local map and assigned only at the end, so readers never see a
        // half-filled replacement; on an SQLException it still holds whatever rows were read
        // before the error.
        Map loaded = new HashMap();
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(LOAD_PROPERTIES);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                loaded.put(rs.getString(1), rs.getString(2));
            }
            rs.close();
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        finally {
            // Closes the statement and connection whether the query succeeded or failed.
            ConnectionManager.closeConnection(pstmt, con);
        }
        // Once assigned, the map is no longer null, so later calls do not run init again even if
        // loading failed.
        properties = loaded;
    }

    public synchronized Object get(Object name) {
        if (properties == null) {
            init();
        }
        return properties.get(name);
    }

    /**
     * Sets a property, inserting or updating its row.
     */
    public synchronized void put(String name, String value) {
        if (properties == null) {
            init();
        }
        // Whether to UPDATE or INSERT is decided from the cache, not the table, so the cache has
        // to mirror the table for this choice to be right.
        boolean exists = properties.containsKey(name);
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            if (exists) {
                pstmt = con.prepareStatement(UPDATE_PROPERTY);
                // The two statements take their parameters in opposite order: UPDATE binds the
                // value first and the name second, INSERT binds the name first.
                pstmt.setString(1, value);
                pstmt.setString(2, name);
            }
            else {
                pstmt = con.prepareStatement(INSERT_PROPERTY);
                pstmt.setString(1, name);
                pstmt.setString(2, value);
            }
            pstmt.executeUpdate();
            // The cache changes only after executeUpdate returns; if the statement throws, the map
            // keeps its old value and the error is only logged.
            properties.put(name, value);
        }
        catch (SQLException sqle) {
            Log.error(sqle);
        }
        finally {
            ConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Each entry is its own put and its own statement, so a failing entry is logged and the rest
     * still run; keys and values must be Strings or the casts throw. The nested put can take the
     * lock again because Java monitors are reentrant.
     */
    public synchronized void putAll(Map map) {
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            String name = (String)i.next();
            put(name, (String)map.get(name));
        }
    }

    /**
     * Deletes the property and every property whose name starts with it and a dot.
     */
    public synchronized void remove(String name) {
        if (properties == null) {
            init();
        }
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(DELETE_PROPERTY);
            pstmt.setString(1, name);
            // For name "skin" this deletes "skin" and "skin.color" but not "skins", because the
            // pattern requires the dot.
            pstmt.setString(2, name + ".%");
            pstmt.executeUpdate();
            // Mirrors the DELETE in the cache with the same rule, after the delete succeeds;
            // removing through the iterator avoids a ConcurrentModificationException.
            for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
                String key = (String)i.next();
                if (key.equals(name) || key.startsWith(name + ".")) {
                    i.remove();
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

    /**
     * Returns the full names of the direct children of parent, sorted.
     */
    public synchronized List getChildrenNames(String parent) {
        if (properties == null) {
            init();
        }
        List names = new ArrayList();
        String prefix = parent + ".";
        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            // A direct child starts with the prefix and has no further dot after it: for parent
            // "a", "a.b" is returned, while "a.b.c" and "a" itself are not.
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) == -1) {
                names.add(key);
            }
        }
        Collections.sort(names);
        return names;
    }
}
