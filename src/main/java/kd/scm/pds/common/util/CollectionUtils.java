package kd.scm.pds.common.util;

import java.util.Map;

/**
 * 集合判空工具（空引用视为空）
 */
public class CollectionUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
