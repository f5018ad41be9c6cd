/*
 * Stand-in for the clustered cache library, which no registry serves. It is a one-member,
 * in-process cluster: enough for the code that calls it to run. Clustering itself only starts
 * with a licence, and none exists here.
 */
package com.tangosol.net;

import java.util.Map;
import java.util.Set;

/**
 * Runs tasks on members of the cluster.
 */
public interface InvocationService {

    public Cluster getCluster();

    public ServiceInfo getInfo();

    public void execute(Invocable task, Set members, InvocationObserver observer);

    public Map query(Invocable task, Set members);

    /**
     * What the service knows of itself.
     */
    public interface ServiceInfo {

        public Set getServiceMembers();
    }
}
