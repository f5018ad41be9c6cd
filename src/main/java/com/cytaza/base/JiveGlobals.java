package com.cytaza.base;

import com.cytaza.util.JiveProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the settings of the library. Local properties live in jive_config.xml in the home
 * folder, where a dotted name is a path of nested elements: "cache.clustering.enabled" is
 * &lt;cache&gt;&lt;clustering&gt;&lt;enabled&gt;. Jive properties live in the database.<p>
 *
 * The home folder is named by the system property <tt>jiveHome</tt>; without it, the folder
 * "home" in the current directory is used.
 */
public class JiveGlobals {

    private static final String CONFIG_FILE = "jive_config.xml";

    /**
     * Both are loaded once on first use and never reloaded, so edits to the file after that are
     * not seen.
     */
    private static File jiveHome;
    private static Document localProperties;

    private JiveGlobals() {
    }

    /**
     * Returns the home folder.
     */
    public static synchronized String getJiveHome() {
        if (jiveHome == null) {
            // Read only on the first call; later changes to the system property are ignored.
            jiveHome = new File(System.getProperty("jiveHome", "home")).getAbsoluteFile();
        }
        return jiveHome.toString();
    }

    /**
     * Returns a local property, or null when it is not set.
     */
    public static synchronized String getLocalProperty(String name) {
        Element element = findElement(name, false);
        if (element == null) {
            return null;
        }
        // Empty or whitespace-only text counts as unset.
        String value = element.getTextContent().trim();
        return "".equals(value) ? null : value;
    }

    /**
     * Sets a local property and writes jive_config.xml back.
     */
    public static synchronized void setLocalProperty(String name, String value) {
        // Missing elements along the path are created, so the value is always set in memory even
        // if the write below fails.
        Element element = findElement(name, true);
        element.setTextContent(value);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(localProperties),
                    new StreamResult(new File(getJiveHome(), CONFIG_FILE)));
        }
        catch (Exception e) {
            // A failed write is only logged; the value stays set in memory until restart.
            Log.error("Error writing " + CONFIG_FILE, e);
        }
    }

    public static String getJiveProperty(String name) {
        return (String)JiveProperties.getInstance().get(name);
    }

    /**
     * Returns true only when the property is "true", ignoring case.
     */
    public static boolean getJiveBooleanProperty(String name) {
        // Boolean.valueOf returns false for null, so an unset property reads as false.
        return Boolean.valueOf(getJiveProperty(name)).booleanValue();
    }

    /**
     * Returns the property as a boolean, or the default when it is not set.
     */
    public static boolean getJiveBooleanProperty(String name, boolean defaultValue) {
        String value = getJiveProperty(name);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.valueOf(value).booleanValue();
    }

    /**
     * Returns the property as an int, or the default when it is not set or not a number.
     */
    public static int getJiveIntProperty(String name, int defaultValue) {
        String value = getJiveProperty(name);
        if (value != null) {
            try {
                // Surrounding spaces are allowed: " 30 " gives 30, while "30s" gives the default.
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public static void setJiveProperty(String name, String value) {
        JiveProperties.getInstance().put(name, value);
    }

    public static void setJiveProperties(Map properties) {
        JiveProperties.getInstance().putAll(properties);
    }

    /**
     * Deletes the property and every property below it.
     */
    public static void deleteJiveProperty(String name) {
        JiveProperties.getInstance().remove(name);
    }

    /**
     * Returns a new list of the values of the direct children of parent.
     */
    public static List getJiveProperties(String parent) {
        List values = new ArrayList();
        // The values come in the same order as getJivePropertyNames returns the names.
        for (Iterator i = getJivePropertyNames(parent).iterator(); i.hasNext();) {
            values.add(getJiveProperty((String)i.next()));
        }
        return values;
    }

    /**
     * Returns the full names of the direct children of parent.
     */
    public static List getJivePropertyNames(String parent) {
        return JiveProperties.getInstance().getChildrenNames(parent);
    }

    /**
     * Callers must hold the class lock: localProperties is shared, and a DOM document is not safe
     * for concurrent use.
     */
    private static Element findElement(String name, boolean create) {
        if (localProperties == null) {
            try {
                localProperties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File(getJiveHome(), CONFIG_FILE));
            }
            catch (Exception e) {
                Log.error("Error reading " + CONFIG_FILE + " in " + getJiveHome(), e);
                // A missing or unreadable file leaves an empty document with the root element
                // jive, so every lookup returns null.
                try {
                    localProperties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .newDocument();
                    localProperties.appendChild(localProperties.createElement("jive"));
                }
                catch (Exception pe) {
                    throw new IllegalStateException(pe);
                }
            }
        }
        Element element = localProperties.getDocumentElement();
        // "a.b" gives the path [a, b]; each step searches only direct children, and the first
        // matching element wins.
        String[] path = name.split("\\.");
        for (int i = 0; i < path.length; i++) {
            Element child = null;
            NodeList children = element.getChildNodes();
            for (int j = 0; j < children.getLength() && child == null; j++) {
                Node node = children.item(j);
                if (node instanceof Element && path[i].equals(node.getNodeName())) {
                    child = (Element)node;
                }
            }
            if (child == null) {
                if (!create) {
                    return null;
                }
                child = localProperties.createElement(path[i]);
                element.appendChild(child);
            }
            element = child;
        }
        return element;
    }
}
