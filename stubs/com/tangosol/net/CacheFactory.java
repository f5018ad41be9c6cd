/*
 * Stand-in for the clustered cache library, which no registry serves. It is a one-member,
 * in-process cluster: enough for the code that calls it to run. Clustering itself only starts
 * with a licence, and none exists here.
 */
package com.tangosol.net;

import com.tangosol.util.ConcurrentMap;
import com.tangosol.util.WrapperConcurrentMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Entry point of the cluster: a single local member, its cache services and its task service.
 */
public class CacheFactory {

    private static LocalCluster cluster;
    private static Map distributedCaches = new HashMap();

    private CacheFactory() {
    }

    public static synchronized Cluster ensureCluster() {
        if (cluster == null) {
            cluster = new LocalCluster();
        }
        return cluster;
    }

    public static CacheService getOptimisticCacheService(String name, BackingMapManager manager) {
        ensureCluster();
        // The name is ignored and each call builds a new service with its own caches, unlike
        // Coherence, which returns the one running service of that name.
        return new LocalCacheService(manager);
    }

    public static CacheService getDistributedCacheService(String name, BackingMapManager manager) {
        ensureCluster();
        return new LocalCacheService(manager);
    }

    public static synchronized ConcurrentMap getDistributedCache(String name) {
        ConcurrentMap map = (ConcurrentMap)distributedCaches.get(name);
        if (map == null) {
            map = new WrapperConcurrentMap(new HashMap());
            distributedCaches.put(name, map);
        }
        return map;
    }

    public static InvocationService getInvocationService(String name) {
        return new LocalInvocationService((LocalCluster)ensureCluster());
    }

    public static synchronized void shutdown() {
        cluster = null;
        distributedCaches.clear();
    }

    private static class LocalMember implements Member {
        private final Object uid = Long.toHexString(System.nanoTime());
        private final long timestamp = System.currentTimeMillis();

        public Object getUid() {
            return uid;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    private static class LocalCluster implements Cluster {
        private final Member member = new LocalMember();

        public long getTimeMillis() {
            return System.currentTimeMillis();
        }

        public Member getLocalMember() {
            return member;
        }

        public Set getMemberSet() {
            return Collections.singleton(member);
        }

        public void setContextClassLoader(ClassLoader loader) {
        }
    }

    private static class LocalCacheService implements CacheService {
        private final BackingMapManager manager;
        private final Map caches = new HashMap();

        LocalCacheService(BackingMapManager manager) {
            this.manager = manager;
        }

        public synchronized Map ensureCache(String name, ClassLoader loader) {
            Map cache = (Map)caches.get(name);
            if (cache == null) {
                cache = manager.instantiateBackingMap(name);
                caches.put(name, cache);
            }
            return cache;
        }
    }

    private static class LocalInvocationService implements InvocationService {
        private final LocalCluster cluster;

        LocalInvocationService(LocalCluster cluster) {
            this.cluster = cluster;
        }

        public Cluster getCluster() {
            return cluster;
        }

        public ServiceInfo getInfo() {
            return new ServiceInfo() {
                public Set getServiceMembers() {
                    return new HashSet(cluster.getMemberSet());
                }
            };
        }

        /**
         * Runs the task on the calling thread and tells the observer before returning, whereas
         * Coherence's execute is asynchronous and returns before members finish.
         */
        public void execute(Invocable task, Set members, InvocationObserver observer) {
            Map results = query(task, members);
            if (observer != null) {
                for (Iterator i = results.keySet().iterator(); i.hasNext();) {
                    Member member = (Member)i.next();
                    observer.memberCompleted(member, results.get(member));
                }
                observer.invocationCompleted();
            }
        }

        public Map query(Invocable task, Set members) {
            Map results = new HashMap();
            // The local member is the only one, so the task runs here when it is asked for.
            if (members == null || members.contains(cluster.getLocalMember())) {
                task.run();
                results.put(cluster.getLocalMember(), task.getResult());
            }
            return results;
        }
    }
}
