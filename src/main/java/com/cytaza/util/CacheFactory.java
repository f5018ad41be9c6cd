package com.cytaza.util;

import com.cytaza.base.JiveGlobals;
import com.cytaza.base.LicenseException;
import com.cytaza.base.LicenseManager;
import com.cytaza.base.Log;
import com.cytaza.util.profile.Profiler;
import com.tangosol.net.AbstractBackingMapManager;
import com.tangosol.net.AbstractInvocable;
import com.tangosol.net.CacheService;
import com.tangosol.net.Cluster;
import com.tangosol.net.Invocable;
import com.tangosol.net.InvocationObserver;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;
import com.tangosol.util.ConcurrentMap;
import com.tangosol.util.WrapperConcurrentMap;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CacheFactory {
    /**
     * Used only for cluster tasks sent with sendAsynchronously set.
     */
    private static ThreadPoolExecutor invocationExecutor = null;
    static {
        final ThreadFactory threadFactory = Executors.defaultThreadFactory();
        // Core 1, max 5, one-minute idle timeout, queue of 500. Extra threads start only once 500
        // tasks are waiting. With the queue full and 5 threads busy, execute rejects the task.
        // Threads are daemons so they never hold the JVM open.
        invocationExecutor = new ThreadPoolExecutor(1, 5, 1L, TimeUnit.MINUTES, new ArrayBlockingQueue(500), new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = threadFactory.newThread(runnable);
                thread.setDaemon(true);
                return thread;
            }
        }
        );
    }

    /**
     * The current time, refreshed periodically by the cache timer thread. When clustered,
     * the cluster time is used if it is available.
     */
    public static long currentTime = System.currentTimeMillis();
    /**
     * Name of the Jive property that indicates if the cache is clustered.
     */
    public static String CLUSTER_PROPERTY_NAME = "cache.clustering.enabled";
    /**
     * Sleep between timer ticks, in milliseconds.
     */
    private static long updateInterval = 1000L;

    private static boolean clusteringEnabled = false;
    private static Cluster cluster = null;
    private static CacheService optimisticService = null;
    private static CacheService distributedService = null;
    private static InvocationService taskService = null;
    private static Map cacheStats = null;
    // Maps backing cache names to BackingCache instances (either local or distributed depending
    // on clustering settings).
    private static Map maps = new ConcurrentHashMap();
    // Maps cache names to the CacheWrapper instances handed out. The wrapped implementation
    // can be switched between the local and the clustered cache at runtime.
    private static Map caches = new ConcurrentHashMap();
    /**
     * The distributed map used as global locking map in the cluster.
     */
    public static ConcurrentMap lockingMap = new WrapperConcurrentMap(new HashMap());

    static {
        // Check caching properties
        String enabled = JiveGlobals.getLocalProperty(CLUSTER_PROPERTY_NAME);
        // A missing property gives false. Only "true", ignoring case, turns clustering on.
        clusteringEnabled = Boolean.valueOf(enabled).booleanValue();
        // If caching is clustered, start the cluster.
        if (clusteringEnabled) {
            startClustering();
        }

        // Refreshes currentTime every updateInterval ms. Runs as a daemon so it does not block JVM
        // exit.
        Thread t = new Thread("Cache Timer") {
            int count = 1;

            public void run() {
                while (true) {
                    // Read once, as another thread may drop the cluster in between.
                    Cluster currentCluster = cluster;
                    if (clusteringEnabled && currentCluster != null) {
                        currentTime = currentCluster.getTimeMillis();
                        // A non-positive cluster time is not used; the local clock stands in for
                        // it.
                        if (currentTime <= 0) {
                            currentTime = System.currentTimeMillis();
                        }
                    }
                    else {
                        currentTime = System.currentTimeMillis();
                    }
                    count++;
                    try {
                        // count starts at 1 and is incremented before this test, so stats are
                        // first published on the 9th tick (about 8 s after start with a 1000 ms
                        // interval), then every 10th tick.
                        if (clusteringEnabled && (count % 10) == 0) {
                            // Publish this member's cache statistics, creating the stats map if needed.
                            if ((caches.size() > 0) && (cluster != null)) {
                                if (cacheStats == null) {
                                    cacheStats = getOptimisticCacheService().ensureCache("opt-$cacheStats", CacheFactory.class.getClassLoader());
                                }
                                String uid = cluster.getLocalMember().getUid().toString();
                                Map stats = new HashMap();
                                Iterator i = caches.keySet().iterator();
                                while (i.hasNext()) {
                                    String cacheName = (String)i.next();
                                    Cache cache = (Cache)caches.get(cacheName);
                                    // Layout per cache: [0] cache size, [1] max cache size, [2]
                                    // entry count, [3] hits, [4] misses. The whole map is stored
                                    // under this member's uid, so each member replaces only its
                                    // own entry.
                                    long[] info = new long[5];
                                    info[0] = cache.getCacheSize();
                                    info[1] = cache.getMaxCacheSize();
                                    info[2] = cache.size();
                                    info[3] = cache.getCacheHits();
                                    info[4] = cache.getCacheMisses();
                                    stats.put(cacheName, info);
                                }
                                cacheStats.put(uid, stats);
                            }
                        }
                    } catch (Exception e) {
                        Log.error(e);
                    }
                    try {
                        sleep(updateInterval);
                    } catch (InterruptedException ie) {}
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private CacheFactory() {
        // Do nothing.
    }

    public static synchronized CacheService getOptimisticCacheService() {
        // Lazily created under the class lock. Returns null while clustering is disabled.
        if (clusteringEnabled && optimisticService == null) {
            optimisticService = com.tangosol.net.CacheFactory.getOptimisticCacheService(null, new BackingMapManager());
        }
        return optimisticService;
    }

    public static synchronized CacheService getDistributedCacheService() {
        if (clusteringEnabled && distributedService == null) {
            distributedService = com.tangosol.net.CacheFactory.getDistributedCacheService(null, new BackingMapManager());
            // On the first creation of the distributed service, lockingMap is replaced by the
            // cluster-wide map. References read earlier still point at the previous map.
            lockingMap = com.tangosol.net.CacheFactory.getDistributedCache("$lockingMap");
        }

        return distributedService;
    }

    /**
     * Returns the cache named <tt>name</tt>, creating it if it does not exist yet. The local
     * properties "cache."+<tt>propertiesName</tt>+".size" and
     * "cache."+<tt>propertiesName</tt>+".maxLifetime", when set, override the given size and
     * maxLifetime values.
     *
     * @param name the name of the cache to create.
     * @param propertiesName name that identifies the cache properties size and maxLifetime.
     * @param size the maximum size for the new cache.
     * @param maxLifetime the maximum number of milliseconds an object can be in the cache.
     * @return the cache.
     */
    public static Cache createCache(String name, String propertiesName, int size, long maxLifetime) {
        // An existing cache is returned before the properties are read, so size, lifetime and the
        // properties have no effect on a name that already exists.
        Cache cache = (Cache)caches.get(name);
        if (cache != null) {
            return cache;
        }
        String cacheSize = JiveGlobals.getLocalProperty("cache." + propertiesName + ".size");
        if (cacheSize != null) {
            try {
                size = Integer.parseInt(cacheSize);
            }
            catch (Exception e) {
            }
        }
        String cacheMaxLifetime = JiveGlobals.getLocalProperty("cache." + propertiesName + ".maxLifetime");
        if (cacheMaxLifetime != null) {
            try {
                // Parsed as int, so a lifetime above 2147483647 ms (about 24.8 days) fails to
                // parse and the argument is kept. Non-numeric values also leave the argument
                // unchanged.
                maxLifetime = Integer.parseInt(cacheMaxLifetime);
            }
            catch (Exception e) {
            }
        }
        return createCache(name, size, maxLifetime);
    }

    /**
     * Returns the cache named <tt>name</tt>, creating it if it does not exist yet.
     *
     * @param name the name of the cache to create.
     * @param maxCacheSize the maximum size for the new cache.
     * @param maxLifetime the maximum number of milliseconds an object can be in the cache.
     * @return the cache.
     */
    public static synchronized Cache createCache(String name, int maxCacheSize, long maxLifetime) {
        Cache cache = (Cache)caches.get(name);
        if (cache != null) {
            return cache;
        }
        if (clusteringEnabled) {
            cache = new ClusteredCache(name, maxCacheSize, maxLifetime);
        } else {
            cache = createLocalCache(name, maxCacheSize, maxLifetime);
        }
        // Callers always get a CacheWrapper. setClusteringEnabled relies on this when it casts
        // each entry and swaps the wrapped implementation.
        cache = new CacheWrapper(cache);
        caches.put(name, cache);
        return cache;
    }

    /**
     * Returns true if the cache is being clustered.
     *
     * @return true if clustering is enabled
     */
    public static boolean isClusteringEnabled() {
        return clusteringEnabled;
    }

    /**
     * Sets if the cache should be clustered. The setting is also saved as a local property.
     *
     * @param enabled true if the cache should be clustered.
     */
    public static void setClusteringEnabled(boolean enabled) {
        // If the clustering setting is the same, don't do anything.
        if (enabled == clusteringEnabled) {
            return;
        }
        // Save the clustering enabled property.
        JiveGlobals.setLocalProperty(CLUSTER_PROPERTY_NAME, String.valueOf(enabled));
        // The property is saved and the flag flipped before the caches are switched.
        // startClustering may set the flag back to false if the license checks fail.
        clusteringEnabled = enabled;
        // If we're shutting down clustering...
        if (!clusteringEnabled) {
            // First, update the wrapped cache instances:
            Iterator i = caches.keySet().iterator();
            while (i.hasNext()) {
                String cacheName = (String)i.next();
                CacheWrapper wrapper = (CacheWrapper) caches.get(cacheName);
                // Wrappers are moved to local caches before the services are dropped and the
                // cluster is shut down, so they stop using clustered caches first.
                wrapper.setWrappedCache(createLocalCache(cacheName, wrapper.getMaxCacheSize(),
                        wrapper.getMaxLifetime()));
            }
            // Clearing maps makes BackingMapManager build fresh backing maps the next time
            // clustering starts.
            maps.clear();
            optimisticService = null;
            distributedService = null;
            cacheStats = null;
            com.tangosol.net.CacheFactory.shutdown();
            cluster = null;
            // Code holding the old lockingMap reference keeps the distributed map. Only later
            // reads of the field see this local one.
            lockingMap = new WrapperConcurrentMap(new HashMap());
        }
        // Otherwise, enable clustering:
        else {
            // Reload Jive properties.
            JiveProperties.getInstance().init();
            // The cluster and both cache services must exist before ClusteredCache instances are
            // created below.
            startClustering();
            // A refused licence leaves clustering off: the caches stay local.
            if (!clusteringEnabled) {
                return;
            }
            // Initialize distributed services.
            getOptimisticCacheService();
            getDistributedCacheService();
            // Next, update the wrapped cache instances:
            Iterator i = caches.keySet().iterator();
            while (i.hasNext()) {
                String cacheName = (String)i.next();
                CacheWrapper wrapper = (CacheWrapper)caches.get(cacheName);
                Cache clusteredCache = new ClusteredCache(cacheName,
                        wrapper.getMaxCacheSize(), wrapper.getMaxLifetime());
                wrapper.setWrappedCache(clusteredCache);
            }
        }
    }

    /**
     * Clears all caches.
     */
    public static synchronized void clearCaches() {
        Iterator i = caches.keySet().iterator();
        while (i.hasNext()) {
            String cacheName = (String)i.next();
            Cache cache = (Cache)caches.get(cacheName);
            cache.clear();
        }
    }

    /**
     * When in a cluster, the cluster member that was first brought online is called the senior
     * cluster member. Use this method to see if this JVM has been assigned the role of senior
     * cluster member. This method will always return true if clustering is not enabled.
     *
     * @return true if this JVM is the "senior" member of the cluster.
     */
    public static boolean isSeniorClusterMember() {
        if (!isClusteringEnabled()) {
            // Always return true for isSeniorClusterMember if not in a cluster.
            return true;
        }
        Set memberSet = cluster.getMemberSet();
        long ts = cluster.getLocalMember().getTimestamp();
        Iterator i = memberSet.iterator();
        while (i.hasNext()) {
            Member member = (Member)i.next();
            // The senior member has the oldest timestamp. The local member's own timestamp is part
            // of the set, so a tie keeps it senior. Example: local 100, others 120 and 90 gives
            // false.
            if (member.getTimestamp() < ts) {
                ts = member.getTimestamp();
            }
        }
        return ts == cluster.getLocalMember().getTimestamp();
    }

    /**
     * Returns the task service.
     *
     * @return the task service.
     */
    public static InvocationService getTaskService() {
        return taskService;
    }

    /**
     * Runs a cluster wide task on all members of the cluster except the local member.
     */
    public static void doClusterTask(Runnable runnable) {
        if (!clusteringEnabled) {
            return;
        }
        // Create a Invocable that will run the runnable's run method when executed.
        Invocable invocable = new AbstractInvocable() {
            public void run() {
                runnable.run();
            }
        };
        doClusterTask(invocable, null, false);
    }

    /**
     * Runs a cluster task synchronously on all members of the cluster defined by the task
     * service, except the local member.
     *
     * @param task the task to run.
     * @param observer an InvocationObserver that will receive notification on the outcome
     *      of cluster notification.
     */
    public static void doClusterTask(Invocable task, InvocationObserver observer) {
        doClusterTask(task, observer, false);
    }

    /**
     * Runs a cluster task on all members of the cluster defined by the task service, except
     * the local member.
     *
     * @param task the task to run.
     * @param observer an InvocationObserver that will receive notification on the outcome
     *      of cluster notification.
     * @param sendAsynchronously true if the task should be sent from a background thread.
     */
    public static void doClusterTask(Invocable task, InvocationObserver observer, boolean sendAsynchronously) {
        if (!clusteringEnabled) {
            return;
        }
        Member current = taskService.getCluster().getLocalMember();
        Set setMembers = taskService.getInfo().getServiceMembers();
        // The local member is dropped from the target set, so the task runs only on the other
        // members.
        setMembers.remove(current);
        if (sendAsynchronously) {
            // InvocationRunnable calls back into this method with sendAsynchronously false, so the
            // actual send happens once, on an executor thread.
            invocationExecutor.execute(new InvocationRunnable(task, observer));
        } else {
            String className = task.getClass().getName();
            // The profiler label keeps the dot, so "a.b.Foo" gives "task.Foo".
            String taskName = "task" + className.substring(className.lastIndexOf("."));
            Profiler.begin(taskName);
            taskService.execute(task, setMembers, observer);
            Profiler.end(taskName);
        }
    }

    /**
     * Runs a cluster task synchronously. The task is run on all members of the cluster.
     * Depending on includeLocalMember, the task may be run on the local node (JVM) as well.
     * A map is returned where the key is the Cluster member and the value is the result.
     *
     * @param task the task to run.
     * @param includeLocalMember true if the local member should run the task.
     * @return a Map with the results from all cluster members.
     */
    public static Map doSynchronousClusterTask(Invocable task, boolean includeLocalMember) {
        if (!clusteringEnabled) {
            // Returns null, not an empty map, when clustering is off. Keys of the returned map are
            // members and values are their results.
            return null;
        }
        Member current = taskService.getCluster().getLocalMember();
        Set setMembers = taskService.getInfo().getServiceMembers();
        // The local member runs the task only when includeLocalMember is true.
        if (!includeLocalMember) setMembers.remove(current);

        return taskService.query(task, setMembers);
    }

    /**
     * Returns the BackingCache instance with the given name. The {@link #createCache(String, int, long)}
     * method should always be called to create caches, rather than this method, since that method
     * will return whatever type of cache is appropriate for the current configuration of Jive. This
     * method should only be used for administration tasks, such as statistics gathering and cache
     * flushing.
     *
     * @param name name of cache to look for.
     * @return the BackingCache instance with the given name.
     */
    public static Cache getBackingCache(String name) {
        // maps is filled only by BackingMapManager, so this is null when not clustered or before a
        // backing map of that name exists.
        return (Cache)maps.get(name);
    }

    /**
     * Shuts down the Coherence clustering service if in use. This method should only be called
     * when the server is shutting down. If clustering is not in use, this method will have no
     * effect.
     */
    public static void shutdownClusteringService() {
        if (isClusteringEnabled()) {
            Log.debug("Shutting down Coherence cache service.");
            // clusteringEnabled stays true here. Only the cluster reference is cleared.
            com.tangosol.net.CacheFactory.shutdown();
            cluster = null;
        }
    }

    // Private Methods
    //
    // ********************************************************************************

    /**
     * Creates a local cache instance with the given name. This method is used when clustering is
     * not enabled, or when clustering is switched off at runtime.
     */
    private static Cache createLocalCache(String name, int maxCacheSize, long maxLifetime) {
        // These names get special implementations, loaded by class name at runtime. A reflection
        // failure is logged and null is returned in place of a cache.
        if (name.equals("Short-term Query")) {
            try {
                Class cacheClass = ClassUtils.forName("com.cytaza.forum.database.ShortTermQueryCache");
                Class[] params = {String.class, Integer.TYPE, Long.TYPE};
                Constructor constructor = cacheClass.getConstructor(params);
                Object[] initargs = {name, Integer.valueOf(maxCacheSize), Long.valueOf(maxLifetime)};
                return  (Cache)constructor.newInstance(initargs);
            }
            catch (Exception e) {
                Log.error(e);
                return null;
            }
        }
        else if (name.equals("Query")) {
            try {
                Class cacheClass = ClassUtils.forName("com.cytaza.forum.database.QueryCache");
                Method method = cacheClass.getMethod("getBackingInstance", (Class[])null);
                Cache cache = (Cache)method.invoke(null, (Object[])null);
                cache.setMaxCacheSize(maxCacheSize);
                cache.setMaxLifetime(maxLifetime);
                return cache;
            }
            catch (Exception e) {
                Log.error(e);
                return null;
            }
        }
        else if (name.equals("KbQuery")) {
            try {
                Class cacheClass = ClassUtils.forName("com.cytaza.kb.database.KbQueryCache");
                Method method = cacheClass.getMethod("getBackingInstance", new Class[]{com.tangosol.net.BackingMapManager.class});
                // Locally the manager argument is null. The clustered path passes the
                // BackingMapManager instead.
                Cache cache = (Cache)method.invoke(null, new Object[]{null});
                cache.setMaxCacheSize(maxCacheSize);
                cache.setMaxLifetime(maxLifetime);
                return cache;
            }
            catch (Exception e) {
                Log.error(e);
                return null;
            }
        }
        else if (name.equals("KbEntry")) {
            try {
                Class cacheClass = ClassUtils.forName("com.cytaza.kb.database.KbEntryCache");
                Method method = cacheClass.getMethod("getBackingInstance", new Class[]{com.tangosol.net.BackingMapManager.class});
                Cache cache = (Cache)method.invoke(null, new Object[]{null});
                cache.setMaxCacheSize(maxCacheSize);
                cache.setMaxLifetime(maxLifetime);
                return cache;
            }
            catch (Exception e) {
                Log.error(e);
                return null;
            }
        }
        else {
            return new CoherenceCache(name, maxCacheSize, maxLifetime);
        }
    }

    /**
     * Either of the two license checks is enough. The license must also allow more than one
     * member, and the cluster must not already hold more members than allowed. Otherwise
     * clusteringEnabled ends up false.
     */
    private static void startClustering() {
        try {
            LicenseManager.validateLicense("Jive Forums Enterprise", "4.2");
        }
        catch (LicenseException le) {     
            try {
                LicenseManager.validateLicense("Jive Knowledge Base Enterprise", "1.0");
            }
            catch (LicenseException e) {
                Log.error("Error joining clustered cache: a valid Jive Forums Enterprise " +
                        "or Jive Knowledge Base Enterprise license is " +
                        "required to use the clustered cache feature. Using local cache instead.");
                clusteringEnabled = false;
            }
        }

        // Check if the license allows for more than one cluster node. If
        // not, log an error and don't use clustering.
        int allowedMembers = LicenseManager.getNumClusterMembers();
        if (allowedMembers > 1) {
            // Check if there are too many members in the cluster for this
            // license.
            cluster = com.tangosol.net.CacheFactory.ensureCluster();
            // Set the cluster's context classloader to the classloader that loaded this class.
            cluster.setContextClassLoader(CacheFactory.class.getClassLoader());
            Set members = cluster.getMemberSet();
            int memberCount = members.size();
            if (memberCount > allowedMembers) {
                com.tangosol.net.CacheFactory.shutdown();
                cluster = null;
                Log.error("Error joining clustered cache: your license only allows for " +
                        allowedMembers + " cluster nodes. Using local cache instead.");
                clusteringEnabled = false;
            }
        }
        else {
            Log.error("Error joining clustered cache: your license only allows for " +
                    allowedMembers + " cluster nodes. Using local cache instead.");
            clusteringEnabled = false;
        }
        // The task service exists only if clustering survived the checks above. Until then
        // getTaskService returns null.
        if (clusteringEnabled) {
            // Start the service for cluster-wide tasks.
            taskService = com.tangosol.net.CacheFactory.getInvocationService("Jive Cluster Service");
        }
    }

    private static class InvocationRunnable implements Runnable {

        private Invocable invocable;
        private InvocationObserver observer;

        public InvocationRunnable(Invocable invocable, InvocationObserver observer) {
            this.invocable = invocable;
            this.observer = observer;
        }

        public void run() {
            // Sends synchronously, because this already runs on an executor thread.
            CacheFactory.doClusterTask(invocable, observer, false);
        }
    }


    /**
     * Builds one backing map per name and keeps it in maps. Maps made here are unbounded in size
     * (Integer.MAX_VALUE) and have a lifetime of -1.
     */
    private static class BackingMapManager extends AbstractBackingMapManager {

        @SuppressWarnings({"unchecked"})
        public Map instantiateBackingMap(String name) {
            Map map = (Map)maps.get(name);
            if (map == null) {
                if (name.equals("Short-term Query")) {
                    try {
                        Class cacheClass = ClassUtils.forName("com.cytaza.forum.database.ShortTermQueryCache");
                        Class[] params = {String.class, Integer.TYPE, Long.TYPE};
                        Constructor constructor = cacheClass.getConstructor(params);
                        Object[] initargs = {name, Integer.MAX_VALUE, Long.valueOf(-1L)};
                        map = (Map) constructor.newInstance(initargs);
                    }
                    catch (Exception e) {
                        Log.error(e);
                        // Nothing is stored on failure, so the next request for this name tries
                        // again.
                        return null;
                    }
                }
                else if (name.equals("Query")) {
                    try {
                        Class cacheClass = ClassUtils.forName("com.cytaza.forum.database.QueryCache");
                        Method method = cacheClass.getMethod("getBackingInstance", (Class[])null);
                        map = (Map)method.invoke(null, (Object[])null);
                    }
                    catch (Exception e) {
                        Log.error(e);
                        return null;
                    }
                }
                else if (name.equals("KbQuery")) {
                    try {
                        Class cacheClass = ClassUtils.forName("com.cytaza.kb.database.KbQueryCache");
                        Method method = cacheClass.getMethod("getBackingInstance", new Class[]{com.tangosol.net.BackingMapManager.class});
                        // This manager is handed to the backing instance, unlike the local path,
                        // which passes null.
                        map = (Map)method.invoke(null, new Object[]{this});
                    }
                    catch (Exception e) {
                        Log.error(e);
                        return null;
                    }
                }
                else if (name.equals("KbEntry")) {
                    try {
                        Class cacheClass = ClassUtils.forName("com.cytaza.kb.database.KbEntryCache");
                        Method method = cacheClass.getMethod("getBackingInstance", new Class[]{com.tangosol.net.BackingMapManager.class});
                        map = (Map)method.invoke(null, new Object[]{this});
                    }
                    catch (Exception e) {
                        Log.error(e);
                        return null;
                    }
                }
                else {
                    map = new CoherenceCache(name, Integer.MAX_VALUE, -1L);
                }
                maps.put(name, map);
            }
            else if (!map.isEmpty()) {
                // An existing backing map is reused, so clear it first.
                map.clear();
            }
            return map;
        }
    }
}
