// Stand-in for the host platform: runs an entity operation's standard work (save, delete, status changes) on the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.store.MemoryStore;

/**
 * Only a status check on billstatus or status (values A, B and C) and the matching status change
 * or delete are done here. The platform's operation service also runs the operation's plug-ins and
 * validators, which none of these calls do.
 */
public class OperationServiceHelper {

    private static final List<String> EXECUTED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The operations run so far, as "opKey entity pk" per data entity that passed (read back by a run). */
    public static List<String> getExecuted() {
        return EXECUTED;
    }

    /** Runs the operation on the stored objects of the given ids. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        List<DynamicObject> targets = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        if (ids != null) {
            for (Object id : ids) {
                DynamicObject obj = MemoryStore.load(entityName, id, MemoryStore.typeOf(entityName));
                if (obj == null) {
                    missing.add(id);
                } else {
                    targets.add(obj);
                }
            }
        }
        return run(operationKey, entityName, targets, missing, option);
    }

    /** Runs the operation on the given objects (they receive the changes made). */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        List<DynamicObject> targets = new ArrayList<>();
        if (dataEntities != null) {
            for (DynamicObject obj : dataEntities) {
                if (obj != null) {
                    targets.add(obj);
                }
            }
        }
        return run(operationKey, entityName, targets, new ArrayList<>(), option);
    }

    private static OperationResult run(String operationKey, String entityName, List<DynamicObject> targets,
            List<Object> missing, OperateOption option) {
        OperationResult result = new OperationResult();
        String opType = operationType(operationKey, entityName);
        if (opType == null) {
            result.setSuccess(false);
            result.setMessage("Operation " + operationKey + " is not declared for " + entityName + ".");
            return result;
        }
        for (Object id : missing) {
            result.addErrorInfo(new OperateErrorInfo(id, "Data " + id + " of " + entityName + " does not exist."));
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : targets) {
            String error = check(opType, obj);
            if (error != null) {
                result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), error));
            } else {
                passed.add(obj);
            }
        }
        boolean strict = option != null && "true".equals(option.getVariableValue("isStrict", null));
        if (strict && !result.getAllErrorOrValidateInfo().isEmpty()) {
            passed.clear();
        }
        for (DynamicObject obj : passed) {
            apply(opType, entityName, obj);
            result.getSuccessPkIds().add(obj.getPkValue());
            EXECUTED.add(operationKey + " " + entityName + " " + obj.getPkValue());
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage("Operation " + operationKey + " failed for " + result.getAllErrorOrValidateInfo().size()
                    + " of " + (targets.size() + missing.size()) + " data entities.");
        }
        return result;
    }

    /** Type of the operation as the entity's metadata declares it; the key itself when the entity declares none. */
    private static String operationType(String operationKey, String entityName) {
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityName);
        if (ops.isEmpty()) {
            return operationKey;
        }
        for (Map<String, Object> op : ops) {
            if (operationKey.equals(op.get("key"))) {
                Object type = op.get("type");
                return type == null ? operationKey : type.toString();
            }
        }
        return null;
    }

    private static String statusField(DynamicObject obj) {
        if (obj.getDynamicObjectType().getProperty("billstatus") != null) {
            return "billstatus";
        }
        return obj.getDynamicObjectType().getProperty("status") != null ? "status" : null;
    }

    private static String check(String opType, DynamicObject obj) {
        String field = statusField(obj);
        String status = field == null ? null : obj.getString(field);
        String need;
        switch (opType) {
            case "submit":
                need = "A";
                break;
            case "unsubmit":
            case "audit":
                need = "B";
                break;
            case "unaudit":
                need = "C";
                break;
            case "delete":
                need = "A";
                break;
            default:
                return null;
        }
        if (status == null || status.trim().isEmpty() || need.equals(status)) {
            return null;
        }
        return "Data " + obj.getPkValue() + " has status " + status + "; " + opType + " needs status " + need + ".";
    }

    private static void apply(String opType, String entityName, DynamicObject obj) {
        String field = statusField(obj);
        switch (opType) {
            case "delete":
                MemoryStore.delete(entityName, obj.getPkValue());
                return;
            case "submit":
                setStatus(obj, field, "B");
                break;
            case "unsubmit":
            case "unaudit":
                setStatus(obj, field, "A");
                break;
            case "audit":
                setStatus(obj, field, "C");
                break;
            case "enable":
                obj.set("enable", "1");
                break;
            case "disable":
                obj.set("enable", "0");
                break;
            case "save":
                break;
            default:
                return;
        }
        MemoryStore.save(new DynamicObject[] {obj});
    }

    private static void setStatus(DynamicObject obj, String field, String status) {
        if (field != null) {
            obj.set(field, status);
        }
    }
}
