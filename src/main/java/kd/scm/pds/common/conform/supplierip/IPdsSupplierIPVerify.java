/*
 * Holds the shared logic for plugins that detect different suppliers submitting bills from the
 * same IP address within one project. An implementation sets the context's entity id, filter
 * (usually from getVerifyQFilter) and operation key, then calls verifySupplierIP(context). That
 * method loads the matching bills and groups them first by IP, then by supplier. When it finds
 * duplicates, it marks the context unsuccessful, stores the message and increments a shared
 * "count" in the parameter map.
 */
package kd.scm.pds.common.conform.supplierip;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.sdk.annotation.SdkPublic;

/**
 * 供应商IP校验
 *
 */
@SdkPublic
public interface IPdsSupplierIPVerify extends IExtPluginHandler {

    /**
     * 获取验证的条件
     * @param projectId 项目id
     * @param projectField 项目字段标识
     * @return 过滤条件
     */
    default QFilter getVerifyQFilter(long projectId, String projectField) {
        QFilter qFilter = new QFilter(projectField, "=", projectId);
        // Rows without a supplier, or whose IP is null or a single space, are excluded, so they
        // cannot be grouped together as a false duplicate.
        qFilter.and("supplier", ">", 0);
        qFilter.and("supplierip", "!=", ' ');
        qFilter.and("supplierip", "is not null", ' ');
        return qFilter;
    }

    /**
     * 校验供应商IP
     * @param context 上下文
     */
    default void verifySupplierIP(ExtPluginContext context) {
        // All fields of the entity are loaded, so the grouping below can read supplierip,
        // supplier.number and supplier.name.
        String selectfields = DynamicObjectUtil.getSelectfields(context.getEntityId(), false);
        DynamicObject[] rows = BusinessDataServiceHelper.load(context.getEntityId(), selectfields,
                context.getQfilters().toArray());
        if (null == rows || rows.length == 0) {
            return;
        }
        // 检查供应商IP重复的问题
        StringBuilder sb = verifySupplierIP(context, rows);
        if (null != sb && sb.length() > 0) {
            // count tallies how many verifiers on this shared context found duplicates; the cast
            // expects any existing value to be an Integer.
            Object countObj = context.getParamMap().get("count");
            if (null == countObj) {
                context.getParamMap().put("count", 1);
            } else {
                context.getParamMap().put("count", ((Integer)countObj).intValue() + 1);
            }
            context.setSucced(false);
            context.setMessage(sb);
        }
    }

    /**
     * 具体执行供应商IP校验方法
     * @param context 上下文
     * @param rows 数据包
     * @return 错误消息
     */
    default StringBuilder verifySupplierIP(ExtPluginContext context, DynamicObject[] rows) {
        StringBuilder sb = new StringBuilder();
        Map<String, List<DynamicObject>> map = null;
        // Rows are grouped by IP first, and an IP that appears on only one bill is skipped.
        Map<String, List<DynamicObject>> ipMap =
                Arrays.asList(rows).stream().collect(Collectors.groupingBy(e->e.getString("supplierip")));
        for (Map.Entry<String, List<DynamicObject>> entry : ipMap.entrySet()) {
            if (entry.getValue().size() <= 1) {
                continue;
            }
            map = entry.getValue().stream().collect(Collectors.groupingBy(
                    e->e.getString("supplier.number") + '_' + e.getString("supplier.name")));
            // Several bills from one supplier on the same IP are not a duplicate; only an IP used
            // by two or more distinct number_name keys is reported, e.g. "<ip>:S01_A,S02_B。".
            if (map.size() <= 1) {
                continue;
            }
            sb.append(entry.getKey()).append(":");
            StringBuilder supStr = new StringBuilder();
            for (String supKey : map.keySet()) {
                if (supStr.length() > 0) {
                    supStr.append(',');
                }
                supStr.append(supKey);
            }
            sb.append(supStr).append('。');
        }
        if (sb.length() > 0) {
            // The operation key is added as a prefix only when something was found, so an empty
            // builder still tells the caller there are no duplicates.
            return new StringBuilder(context.getOperationKey()).append(sb);
        }
        return sb;
    }
}
