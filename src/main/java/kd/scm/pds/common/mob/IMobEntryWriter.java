package kd.scm.pds.common.mob;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.scm.pds.common.datasource.PdsDataSourceResult;

/**
 * 移动端单条目写入 SPI。写侧按 entryType 分发给对应实现（见 {@link MobEntryWriterFactory#resolve(String)}）：
 * <ul>
 *   <li>{@code type=="1"} 卡片 → 走 {@code pds_mob_writer_card} 扩展点 / 默认 {@link PdsCardEntryWriter}</li>
 *   <li>{@code type=="3"} 自定义移动端表格 → 走 {@code pds_mob_writer_dyntable} 扩展点 / 默认 {@link PdsDynTableWriter}</li>
 *   <li>其它 移动端单据列表 → 走 {@code pds_mob_writer_mobtable} 扩展点 / 默认 {@link PdsMobTableWriter}</li>
 * </ul>
 *
 * <p><b>契约：</b>
 * <ul>
 *   <li>{@link #prepareEntityType}：实体类型准备钩子（默认 no-op）。</li>
 *   <li>{@link #beforeWrite}：写入前的准备（如 {@link PdsDynTableWriter} 安装动态列监听器）；可选覆盖。</li>
 *   <li>{@link #writeRows}：实际写入行数据。</li>
 *   <li>{@link #afterWrite}：写入后的收尾（如 {@link PdsDynTableWriter} 注册 MobTable 行渲染器 + updateView 刷新）；
 *       可选覆盖。</li>
 * </ul>
 */
public interface IMobEntryWriter {

    /**
     * 实体类型准备钩子（默认 no-op）。
     *
     * @param e      平台 {@code GetEntityTypeEventArgs}
     * @param result 当前入口对应的数据源结果
     */
    default void prepareEntityType(GetEntityTypeEventArgs e, PdsDataSourceResult result) {
        // default no-op
    }

    /**
     * 写入行数据之前的准备钩子（默认 no-op）。
     *
     * @param view          当前请求的 IFormView
     * @param entryTypeKeys 本次请求涉及的条目 key 集合
     * @param result        当前入口对应的数据源结果
     */
    default void beforeWrite(IFormView view, Set<String> entryTypeKeys, PdsDataSourceResult result) {
        // default no-op
    }

    /**
     * 写入某条目的行数据。
     *
     * @param view          当前请求的 IFormView
     * @param entryKey      条目 key
     * @param rows          该条目对应的行集合
     * @param fieldMap      字段映射
     * @param result        当前入口对应的数据源结果
     */
    void writeRows(IFormView view, String entryKey, List<DynamicObject> rows, Map<String, String> fieldMap, PdsDataSourceResult result);

    /**
     * 写入后的收尾钩子（默认 no-op）。
     *
     * @param view          当前请求的 IFormView
     * @param entryTypeKeys 本次请求涉及的条目 key 集合
     * @param result        当前入口对应的数据源结果
     */
    default void afterWrite(IFormView view, Set<String> entryTypeKeys, PdsDataSourceResult result) {
        // default no-op
    }
}
