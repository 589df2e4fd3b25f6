/*
 * Declares the hook that supplies candidate-value filters for a spreadsheet combo box over a
 * base-data entity. Callers pass the entity, its field mapping and a new FilterContext each time;
 * the context has no state yet.
 */
package kd.scm.pds.common.spread;

import kd.bos.orm.query.QFilter;

/**
 * 表格下拉框（基础资料候选值）动态过滤扩展
 * <p>
 * 以扩展插件编码 "combo_filter_" + 实体标识 注册，通过无参构造反射创建；
 * 返回的过滤条件替换默认的 enable = "1" 过滤。
 */
public interface IDynamicComboFilter {

    /**
     * 构建候选值的过滤条件
     *
     * @param entity       基础资料实体标识
     * @param fieldMapping 字段映射
     * @param context      过滤上下文
     * @return 过滤条件
     */
    QFilter[] buildFilters(String entity, PdsSpreadFullConfig.FieldMapping fieldMapping, FilterContext context);

    /**
     * 过滤上下文，由调用方逐次新建后传入
     */
    class FilterContext {

        public FilterContext() {
        }
    }
}
