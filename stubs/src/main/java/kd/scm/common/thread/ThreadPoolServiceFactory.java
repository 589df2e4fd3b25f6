// Stand-in for the maker's scm common module: named thread pools that really run the submitted tasks.
package kd.scm.common.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolServiceFactory {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    private static final ThreadPoolServiceFactory INSTANCE = new ThreadPoolServiceFactory();

    public static ThreadPoolServiceFactory create() {
        return INSTANCE;
    }

    public void execute(Runnable task, String poolName) {
        POOLS.computeIfAbsent(poolName, name -> Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        })).execute(task);
    }
}
