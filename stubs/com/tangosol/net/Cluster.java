/*
 * Stand-in for the clustered cache library, which no registry serves. It is a one-member,
 * in-process cluster: enough for the code that calls it to run. Clustering itself only starts
 * with a licence, and none exists here.
 */
package com.tangosol.net;

import java.util.Set;

/**
 * The cluster this JVM joined.
 */
public interface Cluster {

    public long getTimeMillis();

    public Member getLocalMember();

    public Set getMemberSet();

    public void setContextClassLoader(ClassLoader loader);
}
