// Stand-in for the maker's scm common module: app parameters kept in a settable in-memory store.
package kd.scm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParamUtil {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object getParamObj(String appParamId, String key) {
        return PARAMS.get(appParamId + "|" + key);
    }

    /** Forgets every parameter (between tests). */
    public static void clear() {
        PARAMS.clear();
    }

    /** Sets (or with null removes) an app parameter, as the parameter form would. */
    public static void setParam(String appParamId, String key, Object value) {
        if (value == null) {
            PARAMS.remove(appParamId + "|" + key);
        } else {
            PARAMS.put(appParamId + "|" + key, value);
        }
    }
}
