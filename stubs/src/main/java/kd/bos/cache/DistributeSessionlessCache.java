// Stand-in for the host platform: distributed cache kept as an in-memory map (values and hash maps, optional expiry in seconds).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
        expiries.remove(key);
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    /** Stores a hash: later puts merge into the stored map. */
    @SuppressWarnings("unchecked")
    public void put(String key, Map<String, String> map) {
        Object old = live(key);
        Map<String, String> hash = old instanceof Map ? (Map<String, String>) old : new ConcurrentHashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                hash.put(e.getKey(), e.getValue());
            }
        }
        values.put(key, hash);
    }

    public Object get(String key) {
        return live(key);
    }

    /** Copy of the hash stored under the key; null when none. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String key) {
        Object v = live(key);
        return v instanceof Map ? new HashMap<>((Map<String, String>) v) : null;
    }

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    private Object live(String key) {
        Long until = expiries.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            remove(key);
            return null;
        }
        return values.get(key);
    }
}
