package com.cytaza.base;

import com.cytaza.base.database.DbUserManager;
import com.cytaza.base.event.UserEvent;
import com.cytaza.base.event.UserListener;
import com.cytaza.util.Cache;
import com.cytaza.util.CacheFactory;
import com.cytaza.util.ClassUtils;

import java.util.ArrayList;

/**
 * Factory that provides the UserManager used at runtime and dispatches user events
 * to registered listeners.
 *
 * @see com.cytaza.base.event.UserListener
 */
public class UserManagerFactory implements JiveManager {

    /**
     * Cache for user ID lookups.
     */
    public static Cache userIDCache;

    /**
     * Cache for user objects.
     */
    public static Cache userCache;

    private static UserManager userManager;
    private static ArrayList listeners = new ArrayList();

    /**
     * True if the UserManagerFactory has been initialized.
     */
    private static boolean initialized = false;

    private UserManagerFactory() {
    }

    /**
     * Returns null until doInitialize has run.
     */
    public static UserManager getInstance() {
        return userManager;
    }

    public synchronized void initialize() {
        doInitialize();
    }

    /**
     * Synchronized and guarded by the initialized flag so the caches and manager are created once,
     * even when both the instance and static entry points are called.
     */
    public synchronized static void doInitialize() {
    	if (!initialized) {
	        // Create caches
	        userCache = CacheFactory.createCache("User", "userCache", 512 * 1024, 21600000L);
	        userIDCache = CacheFactory.createCache("User ID Map", "userIDCache", 64 * 1024, 21600000L);
	        // Load custom user manager class if specified in jive properties
	        String className = JiveGlobals.getJiveProperty("UserManager.className");
	        // If the custom class cannot be loaded, the error is logged and userManager stays
	        // null. initialized is still set to true, so no retry happens and getInstance returns
	        // null.
	        if (className != null) {
	            Log.debug("Loading custom userManager from class: " + className);
	            try {
	                Class clazz = ClassUtils.forName(className);
	                userManager = (UserManager)clazz.newInstance();
	                Log.debug("Custom userManager '" + className + "' loaded successfully");
	            }
	            catch (Exception e) {
	                Log.fatal("Error loading custom UserManager " + className, e);
	            }
	        }
	        else {
	            userManager = new DbUserManager();
	        }
	
	        initialized = true;
    	}
    }

    /**
     * Adds a listener to this factory for user events.
     *
     * @param listener a listener.
     */
    public static void addListener(UserListener listener) {
        // Null listeners are refused here so the dispatch loop never calls a method on null.
        if (listener == null) {
            throw new NullPointerException();
        }
        listeners.add(listener);
    }

    /**
     * Removes a listener to this factory for user events.
     *
     * @param listener a listener.
     */
    public static void removeListener(UserListener listener) {
        listeners.remove(listener);
    }

    /**
     * Dispatches an event to all listeners.
     *
     * @param event the user event.
     */
    public static void dispatchEvent(JiveEvent event) {

        // Only handle user events
        if (!(event instanceof UserEvent)) {
            return;
        }
        int eventType = event.getEventType();

        UserListener listener;
        // Listeners are called in the order they were registered. The list is not copied, so
        // adding or removing a listener during dispatch changes this loop.
        for (int i = 0; i < listeners.size(); i++) {
            listener = (UserListener)listeners.get(i);
            // Codes 10, 11 and 12 map to created, deleted and modified. Any other code reaches no
            // listener.
            switch (eventType) {
                case 10: // user created
                    listener.userCreated((UserEvent)event);
                    break;
                case 11: // user deleted
                    listener.userDeleted((UserEvent)event);
                    break;
                case 12: // user modified
                    listener.userModified((UserEvent)event);
                    break;
                default: // ignore non-user events
            }
        }
    }
}
