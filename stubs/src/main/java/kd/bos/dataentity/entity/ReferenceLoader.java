// Stand-in for the host platform: resolves a base-data reference known only by its id (the store registers its lookup here).
package kd.bos.dataentity.entity;

import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class ReferenceLoader {

    private static volatile BiFunction<String, Object, DynamicObject> lookup;

    private ReferenceLoader() {
    }

    /** The in-memory store sets a function (entity name, pk) -> stored object or null. */
    public static void register(BiFunction<String, Object, DynamicObject> storeLookup) {
        lookup = storeLookup;
    }

    /** The stored object of that id, else an object of the referenced type holding only the id. */
    static DynamicObject load(DynamicObjectType refType, Object id) {
        if (refType == null) {
            return null;
        }
        BiFunction<String, Object, DynamicObject> f = lookup;
        if (f != null) {
            DynamicObject found = f.apply(refType.getName(), id);
            if (found != null) {
                return found;
            }
        }
        DynamicObject ref = new DynamicObject(refType);
        if (refType.getPrimaryKey() != null) {
            ref.set(refType.getPrimaryKey().getName(), id);
        }
        return ref;
    }
}
