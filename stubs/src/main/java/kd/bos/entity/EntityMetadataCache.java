// Stand-in for the host platform: entity types and operations read once from the classpath files metadata/<name>.json.
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType t = TYPES.get(entityName);
        if (t == null) {
            t = MetadataLoader.load(entityName);
            MainEntityType prev = TYPES.putIfAbsent(entityName, t);
            if (prev != null) {
                t = prev;
            }
        }
        return t;
    }

    /** The "operations" of the entity's file, one map per operation (key, type, name ...). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        return MetadataLoader.loadOperations(entityName);
    }
}
