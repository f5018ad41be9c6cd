/*
 * Stand-in for the clustered cache library, which no registry serves. It is a one-member,
 * in-process cluster: enough for the code that calls it to run. Clustering itself only starts
 * with a licence, and none exists here.
 */
package com.tangosol.net;

/**
 * Base class of tasks; run() may set the result that a query hands back.
 */
public abstract class AbstractInvocable implements Invocable {

    private Object result;

    public Object getResult() {
        return result;
    }

    protected void setResult(Object result) {
        this.result = result;
    }
}
