// Stand-in for the host platform: object-relational helper; here it hands out primary keys from the in-memory store's sequence.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Gives the object (and its entry rows) new ids where they have none. */
    public void setPrimaryKey(DynamicObject obj) {
        MemoryStore.assignIds(obj);
    }
}
