// Stand-in for the host platform: coding rules per entity (settable prefix) giving prefix + a running 6-digit sequence.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, String> RULES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /** Declares a coding rule for the entity with the number prefix. */
    public static void putCodeRule(String entityName, String prefix) {
        RULES.put(entityName, prefix);
    }

    public static void clear() {
        RULES.clear();
        COUNTERS.clear();
    }

    public static boolean isExist(String entityName, DynamicObject dataEntity, String orgId) {
        return RULES.containsKey(entityName);
    }

    /** Next number of the entity's rule; without a rule the entity name in upper case is the prefix. */
    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        // The data entity and org are ignored here, and the number is always the prefix plus a
        // running six-digit count, unlike the platform, which builds it from the segments of the
        // rule configured for them.
        String prefix = RULES.getOrDefault(entityName, entityName.toUpperCase());
        long seq = COUNTERS.computeIfAbsent(entityName, e -> new AtomicLong()).incrementAndGet();
        return prefix + String.format("%06d", seq);
    }
}
