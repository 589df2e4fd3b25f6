/*
 * Sets up the scoring entry grid for one plugin run. It reads the full config and grid builder
 * from the shared context, fills the grid through PdsEntryGridDataLoader, stores that loader and a
 * new PdsEntryGridEditHandler back on the context, and styles the grid with
 * PdsEntryGridStyleApplier. Rows come from the context's source objects, or from a query with the
 * context's filters when those are null or empty. Preview mode stops after styling. Business mode
 * goes on to lock state, formula evaluation and the unscored clear, all bracketed by the edit
 * handler's batch-init calls.
 */
package kd.scm.pds.common.spread;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 评分实体网格渲染协调器。
 *
 * 职责：
 * - 编排：DataLoader 加载数据 → StyleApplier 应用样式 → 公式求值
 * - 不做具体渲染/构建工作，数据操作委托给 DataLoader
 *
 * 执行顺序：
 * 1. 读取配置与构建器，缺失时直接返回
 * 2. 预览模式：加载预览数据、创建 EditHandler、应用样式后返回
 * 3. 业务模式：加载数据 → 应用样式 → EditHandler.beginBatchInit → DataLoader.applyLockState
 *    → 公式求值 → 未评分清空 → EditHandler.endBatchInit
 */
public class PdsEntryGridRenderHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext ctx) {
        PdsSpreadFullConfig config = PdsSpreadHelper.getFullConfig(ctx);
        IFormView view = ctx.getView();
        IDataModel model = view.getModel();
        PdsEntryGridBuilder builder = PdsSpreadHelper.getEntryGridBuilder(ctx);

        // Config and builder are both required: when either is missing, nothing is loaded, nothing
        // is stored on the context and nothing is styled.
        if (config == null || builder == null) {
            return;
        }

        // 预览模式：加载预览数据，不做公式求值和未评分清空
        if (PdsSpreadHelper.isPreviewMode(ctx)) {
            PdsEntryGridDataLoader previewLoader = new PdsEntryGridDataLoader(config, model, view, builder);
            previewLoader.loadPreviewData();
            PdsSpreadHelper.setEntryGridDataLoader(ctx, previewLoader);

            PdsEntryGridEditHandler editHandler = new PdsEntryGridEditHandler(config, model, view, builder);
            PdsSpreadHelper.setEntryGridEditHandler(ctx, editHandler);

            // The loaded row count gates styling: a count of 0 makes applyStyles return without
            // setting any column property.
            PdsEntryGridStyleApplier.applyStyles(view, config, builder, previewLoader.getLoadedRowCount());
            return;
        }

        // ---- 业务数据加载 ----
        List<DynamicObject> sourceObjs = PdsSpreadHelper.getSourceObjs(ctx);
        // Filters are read in both branches but are only used when sourceObjs is null or empty.
        QFilter qfilters[] = PdsSpreadHelper.getQfilters(ctx);

        // ---- 创建 DataLoader ----
        PdsEntryGridDataLoader dataLoader = new PdsEntryGridDataLoader(config, model, view, builder);

        // ---- 加载数据 ----
        if (sourceObjs != null && !sourceObjs.isEmpty()) {
            // 评审数据模式：从源 DO 加载
            dataLoader.loadFromSourceObjs(sourceObjs);
        } else {
            // 查询模式：按过滤条件查询加载
            dataLoader.loadFromQuery(qfilters);
        }
        // The loader is stored before styling and formula evaluation, so the context already holds
        // it even if a later step throws.
        PdsSpreadHelper.setEntryGridDataLoader(ctx, dataLoader);

        // ---- 创建 EditHandler ----
        PdsEntryGridEditHandler editHandler = new PdsEntryGridEditHandler(config, model, view, builder);
        PdsSpreadHelper.setEntryGridEditHandler(ctx, editHandler);

        // ---- 应用静态样式 ----
        PdsEntryGridStyleApplier.applyStyles(view, config, builder, dataLoader.getLoadedRowCount());

        // ---- 应用聚合行样式 ----
        PdsEntryGridStyleApplier.applyAggRowStyles(view, builder, dataLoader.getAggRowIndices());

        // ---- 数据加载完成后求公式初值 ----
        // 在批量初始化区间内执行，结束时无论成功与否都调用 endBatchInit
        editHandler.beginBatchInit();
        // The unscored clear runs after evaluateAllFormulas, so when nothing is scored, any values
        // the formula pass leaves in editable role-3 columns are emptied afterwards.
        try {
            // 应用锁定状态
            dataLoader.applyLockState();

            // 实际求值所有公式列
            editHandler.evaluateAllFormulas(dataLoader.getLoadedRowCount(), dataLoader.getAggRowIndices());

            // ---- 未评分时清空评分值 ----
            applyUnScoredClear(ctx, config, model, builder, sourceObjs);
        } finally {
            // Runs even when lock state, formula evaluation or the clear throws, so the batch-init
            // state opened above is always closed while the exception still propagates.
            editHandler.endBatchInit();
        }
    }

    /**
     * 未评分防护：检查源数据中是否存在 scorerscored=true 的行。
     * 均未评分时清空所有可编辑评分列（角色3）的值；读取评分标记出错时不做处理。
     *
     * @param sourceObjs 源评分实体数据（为空时从父表单获取）
     */
    private void applyUnScoredClear(ExtPluginContext ctx, PdsSpreadFullConfig config,
                                     IDataModel model, PdsEntryGridBuilder builder,
                                     List<DynamicObject> sourceObjs) {
        // Stays false unless a row has scorerscored exactly equal to Boolean.TRUE; null, false or
        // a string value all count as unscored.
        boolean hasScorerscored = false;

        // 优先从 sourceObjs 查找
        if (sourceObjs != null && !sourceObjs.isEmpty()) {
            // An exception while reading any source row abandons the check and leaves every value
            // untouched, rather than treating the rows as unscored.
            try {
                for (DynamicObject srcRow : sourceObjs) {
                    Object scored = srcRow.get("scorerscored");
                    if (Boolean.TRUE.equals(scored)) {
                        hasScorerscored = true;
                        break;
                    }
                }
            } catch (Exception e) {
                return;
            }
        } else {
            // sourceObjs 为空时从父表单分录获取
            IFormView parentView = PdsSpreadHelper.getParentView(ctx);
            // Each early return in this branch (no parent view, no entry key, zero parent rows,
            // read error) skips clearing, so an empty parent entry never wipes scores.
            if (parentView == null) {
                return;
            }
            try {
                String entryEntityKey = config.getEntryEntityKey();
                if (entryEntityKey == null || entryEntityKey.isEmpty()) {
                    return;
                }
                IDataModel parentModel = parentView.getModel();
                int parentRowCount = parentModel.getEntryRowCount(entryEntityKey);
                if (parentRowCount == 0) {
                    return;
                }
                for (int i = 0; i < parentRowCount; i++) {
                    // Row i of the parent model is read by field name alone; the config's entry
                    // key is only used for the row count.
                    Object scored = parentModel.getValue("scorerscored", i);
                    if (Boolean.TRUE.equals(scored)) {
                        hasScorerscored = true;
                        break;
                    }
                }
            } catch (Exception e) {
                return;
            }
        }

        if (hasScorerscored) {
            return; // 已评分，不拦截
        }

        // 未评分 → 清空评分值
        List<PdsSpreadFullConfig.FieldMapping> valueMappings =
                config.getFieldMappingsByRole("3");
        LinkedHashMap<String, String> colDimValues =
                builder != null ? builder.getColDimValues() : null;
        boolean hasColDim = colDimValues != null && !colDimValues.isEmpty();
        String entryKey = "entryentity";
        // Rows are counted on this model's fixed "entryentity", not on the config's entry key used
        // for the parent check above.
        int rowCount = model.getEntryRowCount(entryKey);
        for (int row = 0; row < rowCount; row++) {
            for (PdsSpreadFullConfig.FieldMapping vm : valueMappings) {
                if (!vm.isEditable()) continue;
                String alias = vm.resolveAlias();
                // A failure clearing one field skips the remaining dimension columns of that
                // mapping for this row only; other mappings and rows continue.
                try {
                    if (hasColDim) {
                        for (String colDimValue : colDimValues.keySet()) {
                            // 列维度字段：{alias}_{dimValue}
                            String dimFieldKey = alias + "_" + colDimValue;
                            model.setValue(dimFieldKey, null, row);
                        }
                    } else {
                        model.setValue(alias, null, row);
                    }
                } catch (Exception e) {
                    // 静默跳过
                }
            }
        }
    }
}
