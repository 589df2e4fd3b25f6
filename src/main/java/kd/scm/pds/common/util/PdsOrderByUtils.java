package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 排序号 sql 片段工具。
 * <p>
 * 按排序号<strong>数据编码</strong>（{@code orderbyid.number}）查 {@code pds_orderby}，
 * 再取其上的 {@code orderby} 文本作为 ORDER BY 内容。
 */
@SdkPublic
public final class PdsOrderByUtils {

    private PdsOrderByUtils() {
    }

    /**
     * 按排序号<strong>数据编码</strong>解析 ORDER BY 文本（仅取启用的数据）。
     *
     * @param number 排序号编码
     * @return ORDER BY 后的字符串；未配置或未命中时返回空串
     */
    public static String getOrderByString(String number) {
        if (StringUtils.isBlank(number)) {
            return "";
        }
        QFilter qfilter = new QFilter("orderbyid.number", "=", number);
        qfilter.and("enable", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "pds_orderby",
                "orderby",
                qfilter.toArray(),
                "number");
        if (rows != null && !rows.isEmpty()) {
            // The text is only trimmed, not checked, and callers place it after ORDER BY as it
            // stands.
            return StringUtils.defaultString(rows.get(0).getString("orderby")).trim();
        }
        return "";
    }

    /**
     * 按 pds_orderby 主键取 orderby（已持有主键时不必按编码查询）。
     *
     * @param orderByBillPk 排序号单据主键
     * @return ORDER BY 文本；主键为空或未找到时返回空串
     */
    public static String getOrderByStringById(Object orderByBillPk) {
        if (isBlankPk(orderByBillPk)) {
            return "";
        }
        // This path loads by primary key and does not check the enable flag, unlike the lookup by
        // code.
        DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(
                orderByBillPk, "pds_orderby");
        if (full == null) {
            return "";
        }
        return StringUtils.defaultString(full.getString("orderby")).trim();
    }

    /**
     * 由排序号参照字段取 ORDER BY 文本。
     *
     * @param orderByRef 排序号参照对象
     * @return ORDER BY 文本
     */
    public static String getOrderByStringFromRef(DynamicObject orderByRef) {
        if (orderByRef == null) {
            return "";
        }
        return getOrderByStringById(orderByRef.getPkValue());
    }

    // 主键为 null、非正数或空白字符串时视为空
    private static boolean isBlankPk(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue() <= 0L;
        }
        // Any other non-null value that is neither a number nor text counts as present.
        return pk instanceof CharSequence && StringUtils.isBlank(pk.toString());
    }
}
