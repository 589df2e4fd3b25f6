// Stand-in for the host platform: saves data entities into the in-memory store (ids assigned, copies kept).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.store.MemoryStore;

public class SaveServiceHelper {

    /** Stores the objects (new ids set on them where missing) and returns them. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }

    /** Runs the entity's save operation on the objects. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }
}
