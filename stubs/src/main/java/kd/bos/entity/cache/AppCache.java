// Stand-in for the host platform: one in-memory cache per app, with optional expiry in seconds.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

    /**
     * Every app cache here lives only in this process's memory, unlike the platform's app cache,
     * which is kept in a shared distributed cache.
     */
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, a -> new AppCache());
    }

    /** Empties every app cache (for tests). */
    public static void clear() {
        APPS.clear();
    }

    public <T> T get(String key, Class<T> type) {
        Long until = expiries.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            remove(key);
            return null;
        }
        Object v = values.get(key);
        return v == null ? null : type.cast(v);
    }

    public void put(String key, Object value) {
        if (value == null) {
            remove(key);
            return;
        }
        values.put(key, value);
        expiries.remove(key);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
        if (value != null) {
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
