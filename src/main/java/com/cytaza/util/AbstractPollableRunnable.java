package com.cytaza.util;

/**
 * A task whose progress can be polled while it runs: getTaskValue() out of getTaskMaximum().
 */
public abstract class AbstractPollableRunnable implements Runnable {

    /**
     * Only hands over to doRun(); progress is read through the two getters meanwhile.
     */
    public void run() {
        doRun();
    }

    public abstract void doRun();

    public abstract int getTaskMaximum();

    public abstract int getTaskValue();
}
