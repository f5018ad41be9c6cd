/*
 * Stand-in for the clustered cache library, which no registry serves. It is a one-member,
 * in-process cluster: enough for the code that calls it to run. Clustering itself only starts
 * with a licence, and none exists here.
 */
package com.tangosol.net;

/**
 * A member of the cluster.
 */
public interface Member {

    public Object getUid();

    public long getTimestamp();
}
