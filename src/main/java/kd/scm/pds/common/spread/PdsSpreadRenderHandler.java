/*
 * Drives spreadsheet rendering through the shared context. Without a full config it shows a tip
 * and fails. Otherwise it runs the config-load plugin, then either fills mock preview rows or runs
 * the data-load plugin. It then derives precision formats and finally runs the matrix-render
 * plugin. Each plugin stage reads and writes the same context, and a failed context after config
 * load or data load stops the chain.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 电子表格渲染总入口
 */
public class PdsSpreadRenderHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Size of the mock grid built in preview mode.
     */
    private static final int PREVIEW_ROWS = 3;
    private static final int PREVIEW_COLS = 3;

    @Override
    public void process(ExtPluginContext context) {
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);

        if (fullConfig == null) {
            // A null tip makes showEmptyTip fall back to the localized default text.
            showEmptyTip(context, null);
            context.setSucced(false);
            return;
        }

        renderWithSubPlugins(context);
    }

    // ======================== 渲染流程 ========================

    /**
     * 执行渲染：
     *   1. spread_config_load → 配置加载
     *   2. 预览模式：直接生成模拟数据矩阵
     *   3. 运行态：spread_data_load → 数据加载
     *   4. 精度自动设定
     *   5. spread_matrix_render → 矩阵渲染
     */
    private void renderWithSubPlugins(ExtPluginContext context) {
        // ① 配置加载
        ExtPluginFactory.executeExtplugin(
                "spread_config_load",
                context, false, PdsSpreadConfigLoadHandler.class.getName());
        // A failed config load stops the chain before any data is produced.
        if (!context.isSucced()) return;

        // ② 数据加载
        if (PdsSpreadHelper.isPreviewMode(context)) {
            // The full config is read again here because config load has run since the earlier
            // check, so whatever config that step left in the context is used.
            PdsSpreadHelper.setDataList(context, generatePreviewData(PdsSpreadHelper.getFullConfig(context)));
        } else {
            ExtPluginFactory.executeExtplugin(
                    "spread_data_load",
                    context, false, PdsSpreadDataLoadHandler.class.getName());
            if (!context.isSucced()) return;
        }

        // ③ 精度自动设定
        PdsSpreadPrecisionResolver.resolve(context);

        // ④ 矩阵渲染
        ExtPluginFactory.executeExtplugin(
                "spread_matrix_render",
                context, false, PdsSpreadMatrixRenderHandler.class.getName());
    }

    // ======================== 预览模式：模拟数据矩阵 ========================

    /**
     * 根据 fullConfig 的映射配置生成模拟数据（行/列字段显示 "列名+序号" 占位文字，值字段显示数字编号），
     * 模拟二维聚合表格结构。
     * 有列字段时生成 PREVIEW_ROWS × PREVIEW_COLS 条数据，否则生成 PREVIEW_ROWS 条。
     *
     * @param fullConfig 完整配置，提供字段定义与角色分配
     * @return Map 列表，key=字段别名，value=占位值
     */
    private List<Map<String, Object>> generatePreviewData(PdsSpreadFullConfig fullConfig) {
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        if (fullConfig == null || fullConfig.getFieldMappings() == null) {
            return dataList;
        }

        // 按角色分组字段映射
        List<PdsSpreadFullConfig.FieldMapping> rowFields =
                fullConfig.getFieldMappingsByRole("1");
        List<PdsSpreadFullConfig.FieldMapping> colFields =
                fullConfig.getFieldMappingsByRole("2");
        List<PdsSpreadFullConfig.FieldMapping> valueFields =
                fullConfig.getFieldMappingsByRole("3");

        // 列值数量：有列字段时用 PREVIEW_COLS，无列字段时用 1（不产生重复数据）
        int mockCols = colFields.isEmpty() ? 1 : PREVIEW_COLS;

        for (int r = 0; r < PREVIEW_ROWS; r++) {
            for (int c = 0; c < mockCols; c++) {
                Map<String, Object> row = new HashMap<String, Object>(16);

                // 按行字段：列名拼接行序号
                for (PdsSpreadFullConfig.FieldMapping fm : rowFields) {
                    // Example: a row field named "Item" gives "Item1", "Item2" and "Item3" for the
                    // three preview rows.
                    String rowLabel = fm.getColName() + (r + 1);
                    row.put(fm.resolveAlias(), rowLabel);
                }

                // 按列字段：列名拼接列序号
                for (PdsSpreadFullConfig.FieldMapping fm : colFields) {
                    String colLabel = fm.getColName() + (c + 1);
                    row.put(fm.resolveAlias(), colLabel);
                }

                // 值字段：生成行列编号（每字段偏移），便于识别单元格来源
                int valOffset = 0;
                for (PdsSpreadFullConfig.FieldMapping fm : valueFields) {
                    // Tens digit is the 1-based row, units the 1-based column, plus the field's
                    // position. Example: second row, third column, second value field → 2*10 + 3 +
                    // 1 = 24.
                    Object value = (r + 1) * 10 + (c + 1) + valOffset;
                    row.put(fm.resolveAlias(), value);
                    valOffset++;
                }

                dataList.add(row);
            }
        }

        return dataList;
    }

    /**
     * 显示空提示
     */
    private void showEmptyTip(ExtPluginContext context, String tip) {
        // Null or empty tips are replaced by the localized default message.
        if (tip == null || tip.isEmpty()) {
            tip = ResManager.loadKDString("暂无数据。",
                    "PdsSpreadRenderHandler_0", "scm-pds-common");
        }
        context.getView().showTipNotification(tip);
    }
}
