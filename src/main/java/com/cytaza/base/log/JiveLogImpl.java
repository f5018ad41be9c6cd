/*
 * Passes Velocity's log messages to the library's Log, mapping each Velocity level to either error
 * or debug.
 */
package com.cytaza.base.log;

import com.cytaza.base.Log;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Sends Velocity's log to the library's Log.
 */
public class JiveLogImpl implements LogChute {

    public void init(RuntimeServices services) {
    }

    public void log(int level, String message) {
        log(level, message, null);
    }

    public void log(int level, String message, Throwable throwable) {
        // Levels at or above ERROR_ID go to error. Anything lower, warnings and info included, is
        // logged only as debug, and only while debug is enabled.
        if (level >= ERROR_ID) {
            Log.error(message, throwable);
        }
        else if (Log.isDebugEnabled()) {
            Log.debug(message, throwable);
        }
    }

    public boolean isLevelEnabled(int level) {
        return level >= ERROR_ID || Log.isDebugEnabled();
    }
}
