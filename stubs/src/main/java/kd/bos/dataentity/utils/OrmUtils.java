// Stand-in for the host platform: ORM helpers; clone makes a deep copy of a data entity.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;

public class OrmUtils {

    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
    }
}
