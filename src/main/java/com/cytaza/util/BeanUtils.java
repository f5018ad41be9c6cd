package com.cytaza.util;

import com.cytaza.base.Log;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the bean properties of an object as Strings.
 */
public class BeanUtils {

    private BeanUtils() {
    }

    /**
     * Returns the properties that can be read and written, as a Map of name to String value.
     * Properties whose value is null are left out.
     */
    public static Map getProperties(Object bean) {
        // Stays empty, not null, when the bean can't be read at all.
        Map properties = new HashMap();
        try {
            // The bean info includes inherited properties and "class", which has no setter and so
            // is left out.
            PropertyDescriptor[] descriptors =
                    Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                PropertyDescriptor descriptor = descriptors[i];
                // Only read-write properties, so the map can be fed back to setProperties.
                if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                    Object value = descriptor.getReadMethod().invoke(bean, (Object[])null);
                    if (value != null) {
                        // Turned into text with String.valueOf; setProperties parses it back
                        // through a PropertyEditor.
                        properties.put(descriptor.getName(), String.valueOf(value));
                    }
                }
            }
        }
        catch (Exception e) {
            // An exception stops the loop; the map then holds only the properties read before it.
            Log.error(e);
        }
        return properties;
    }

    /**
     * Sets each property named in the map, converting its String value to the property's type.
     * Unknown names are skipped.
     */
    public static void setProperties(Object bean, Map properties) {
        try {
            PropertyDescriptor[] descriptors =
                    Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                PropertyDescriptor descriptor = descriptors[i];
                // Names come from the bean's own properties, so map keys the bean lacks are never
                // read. A value that isn't a String throws ClassCastException and stops the loop.
                String value = (String)properties.get(descriptor.getName());
                if (value == null || descriptor.getWriteMethod() == null) {
                    continue;
                }
                // The JDK has editors for primitives and String; a type without one is skipped.
                PropertyEditor editor = PropertyEditorManager.findEditor(descriptor.getPropertyType());
                if (editor == null) {
                    Log.error("No way to set property " + descriptor.getName() + " from text.");
                    continue;
                }
                // Text the editor can't parse throws IllegalArgumentException, which stops the
                // loop and leaves later properties unset.
                editor.setAsText(value);
                descriptor.getWriteMethod().invoke(bean, new Object[] { editor.getValue() });
            }
        }
        catch (Exception e) {
            Log.error(e);
        }
    }
}
