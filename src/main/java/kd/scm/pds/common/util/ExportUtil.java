/*
 * Holds one fixed set of field keys that export and import both skip. getIgnoreFields returns that
 * same unmodifiable instance, so callers cannot change it and see the keys in insertion order.
 */
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * 引出引入工具：平台自行维护的字段在引出和引入时都跳过
 */
public class ExportUtil {

    /**
     * 主键、主档id以及创建、修改、审核信息由平台在保存和审核时维护
     */
    private static final Collection<String> IGNORE_FIELDS = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList("id", "masterid", "creator", "createtime", "modifier", "modifytime", "auditor",
                    "auditdate")));

    /**
     * 获取引出引入时忽略的字段
     *
     * @return 字段标识集合（只读）
     */
    public static Collection<String> getIgnoreFields() {
        return IGNORE_FIELDS;
    }
}
