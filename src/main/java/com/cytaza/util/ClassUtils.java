package com.cytaza.util;

/**
 * Class loading helpers.
 */
public class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Loads a class through the context class loader first, then through the loader of this
     * class.
     */
    public static Class forName(String className) throws ClassNotFoundException {
        // The context loader can be null, and may see classes this class's loader cannot.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                // true: the class's static initializers run on load.
                return Class.forName(className, true, loader);
            }
            catch (ClassNotFoundException ignored) {
            }
        }
        // Falls back to the loader that loaded ClassUtils.
        return Class.forName(className);
    }
}
