package com.cytaza.base;

import com.cytaza.base.database.DbPermissionsManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the library's managers when a web application starts. Register it in web.xml.
 */
public class JiveContextListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent event) {
        // Runs once when the application starts; users are initialized before permissions.
        UserManagerFactory.doInitialize();
        DbPermissionsManager.getInstance().initialize();
    }

    /**
     * Nothing is shut down or released when the application stops.
     */
    public void contextDestroyed(ServletContextEvent event) {
    }
}
