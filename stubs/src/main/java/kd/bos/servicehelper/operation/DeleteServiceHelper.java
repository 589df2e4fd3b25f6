// Stand-in for the host platform: deletes stored data entities matching filters from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;

public class DeleteServiceHelper {

    /** Returns the number of deleted objects. */
    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }

    /** The batch size only splits the work on the host; everything matching is deleted. */
    public static int delete(String entityName, QFilter[] filters, int batchSize) {
        return MemoryStore.delete(entityName, filters);
    }
}
