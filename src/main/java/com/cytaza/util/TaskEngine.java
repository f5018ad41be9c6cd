package com.cytaza.util;

import com.cytaza.base.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks repeatedly on a daemon timer thread.
 */
public class TaskEngine {

    /**
     * Being a daemon, the thread does not keep the JVM alive. One thread runs every task in turn,
     * so a slow task delays the others.
     */
    private static final Timer timer = new Timer("Jive Task Engine", true);

    private TaskEngine() {
    }

    /**
     * Runs the task after delay milliseconds, then every period milliseconds. A task that
     * throws is logged and keeps its schedule.
     */
    public static void scheduleTask(final Runnable task, long delay, long period) {
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    task.run();
                }
                catch (Throwable t) {
                    Log.error("Error running task " + task, t);
                }
            }
        }, delay, period);
    }
}
