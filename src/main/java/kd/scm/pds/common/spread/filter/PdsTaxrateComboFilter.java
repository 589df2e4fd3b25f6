/*
 * Builds fixed query filters for the tax rate drop-down: enabled records whose active date has
 * passed and whose expiry date is empty or not yet passed, measured against the current time.
 */
package kd.scm.pds.common.spread.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.spread.IDynamicComboFilter;
import kd.scm.pds.common.spread.PdsSpreadFullConfig;

/**
 * 税率（taxrate）下拉框动态过滤器
 * <p>
 * 只加载启用状态、且当前日期在有效期内的税率记录。
 * <ol>
 *   <li>状态为启用</li>
 *   <li>生效日期 &lt;= 当前日期</li>
 *   <li>失效日期 >= 当前日期（或为空）</li>
 * </ol>
 */
public class PdsTaxrateComboFilter implements IDynamicComboFilter {

    @Override
    public QFilter[] buildFilters(String entity, PdsSpreadFullConfig.FieldMapping fieldMapping, FilterContext context) {
        List<QFilter> filters = new ArrayList<>();

        // 1. 状态为启用
        filters.add(new QFilter("enable", "=", "1"));

        // 2. 生效日期 <= 当前日期
        Date today = new Date();
        // One Date is taken and reused for both bounds, so both comparisons use the same instant.
        filters.add(new QFilter("activedate", "<=", today));

        // 3. 失效日期 >= 当前日期 或 失效日期为空
        QFilter expDateFilter = new QFilter("expdate", ">=", today)
                .or(new QFilter("expdate", "is null", null));
        // The null check is or-ed into this one filter, so a record with no expiry date still
        // passes.
        filters.add(expDateFilter);

        return filters.toArray(new QFilter[0]);
    }
}
