package kd.scm.pds.common.mob;

import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * {@link IMobEntryWriter} 实例工厂：根据 entryType 选择默认实现，并允许通过
 * 扩展插件（按 {@code pds_mob_writer_*} 编码）替换默认实现。
 */
@SdkPublic
public final class MobEntryWriterFactory {

    /**
     * 卡片写入器对应的扩展插件编码。
     */
    private static final String PLUGIN_CARD = "pds_mob_writer_card";

    /**
     * 移动端单据列表写入器对应的扩展插件编码。
     */
    private static final String PLUGIN_MOB = "pds_mob_writer_mobtable";

    /**
     * 自定义移动端表格写入器对应的扩展插件编码。
     */
    private static final String PLUGIN_DYN = "pds_mob_writer_dyntable";

    private MobEntryWriterFactory() {
        // not for instance
    }

    /**
     * 根据 entry type 解析 {@link IMobEntryWriter} 实例（默认实现 + 扩展点替换）。
     *
     * <p>分发规则：
     * <ul>
     *   <li>{@code "1"} → {@link PdsCardEntryWriter}（普通卡片）</li>
     *   <li>{@code "3"} → {@link PdsDynTableWriter}（自定义移动端表格）</li>
     *   <li>其它（含缺失 / 非 "1" 非 "3"）→ {@link PdsMobTableWriter}（移动端单据列表）</li>
     * </ul>
     *
     * @param entryType {@code "1"} = 卡片 / {@code "3"} = 自定义移动端表格 / other = 移动端单据列表
     */
    public static IMobEntryWriter resolve(String entryType) {
        String pluginNo;
        IMobEntryWriter defaultImpl;
        // Calling equals on the literal makes a null entryType fall through to the mobile-table
        // writer instead of throwing.
        if ("1".equals(entryType)) {
            pluginNo = PLUGIN_CARD;
            defaultImpl = new PdsCardEntryWriter();
        } else if ("3".equals(entryType)) {
            pluginNo = PLUGIN_DYN;
            defaultImpl = new PdsDynTableWriter();
        } else {
            pluginNo = PLUGIN_MOB;
            defaultImpl = new PdsMobTableWriter();
        }
        // The lookup is keyed by plugin code and the default class name. A null result falls back
        // to the default instance, so resolve never returns null.
        IMobEntryWriter writer = (IMobEntryWriter) ExtPluginFactory.getInstance()
                .getExtPluginInstanceSingle(pluginNo, defaultImpl.getClass().getName());
        return writer != null ? writer : defaultImpl;
    }
}
