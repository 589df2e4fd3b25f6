// Stand-in for the host platform: loads full data entities from the in-memory store (copies in the entity's metadata type).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MemoryStore.typeOf(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObjectType type = MemoryStore.typeOf(entityName);
        // The selected fields are read as a query reads them (a bare entry field under its entry), so a field
        // the entity lacks is refused.
        StringBuilder paths = new StringBuilder();
        for (String f : selectProperties == null ? new String[0] : selectProperties.split(",")) {
            String first = f.trim().split("[.\\s]")[0];
            IDataEntityProperty p = type.getProperty(first) == null ? ((MainEntityType) type).findProperty(first) : null;
            paths.append(p == null ? f : p.getParent().getName() + "." + f.trim()).append(',');
        }
        MemoryStore.query(entityName, paths.toString(), filters, null, 1);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : MemoryStore.select(entityName, filters, orderBy)) {
            out.add(MemoryStore.loaded(stored, type));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Objects of the given ids that exist, in the order of the ids. */
    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        if (pkIds != null) {
            for (Object pk : pkIds) {
                DynamicObject obj = MemoryStore.load(type.getName(), pk, type);
                if (obj != null) {
                    out.add(obj);
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.load(entityName, pk, MemoryStore.typeOf(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // The selected properties are ignored and the whole object is loaded, unlike the platform,
        // which fills only the selected properties.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // No cache is read; every call loads from the store.
        return loadSingle(pk, entityName);
    }

    /** Matching objects keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
