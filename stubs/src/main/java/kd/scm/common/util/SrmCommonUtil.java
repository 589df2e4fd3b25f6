// Stand-in for the maker's scm common module: primary key of a data entity as a long, 0 for none.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class SrmCommonUtil {

    public static long getPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        Object pk = obj.getPkValue();
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString());
    }
}
