// Stand-in for the host platform: app parameters (per app, view type and org) and bill parameters kept in memory.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();
    private static final Map<String, Object> BILL_PARAMS = new ConcurrentHashMap<>();

    private static String key(AppParam param) {
        return param.getAppId() + "|" + param.getViewType() + "|" + param.getOrgId();
    }

    /** Merges the values into the stored parameters of the app/view/org. */
    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        Map<String, Object> stored = APP_PARAMS.computeIfAbsent(key(param), k -> new ConcurrentHashMap<>());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() == null) {
                stored.remove(e.getKey());
            } else {
                stored.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Gives null for every key in this stub, as nothing fills the map; the platform returns the
     * bill's stored parameter.
     */
    public static Object getBillParameter(String entityId, String key) {
        return BILL_PARAMS.get(entityId + "|" + key);
    }
}
