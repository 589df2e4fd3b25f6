/*
 * Runs the matrix rendering step. It takes the full config, data rows and spread key from the
 * shared context and copies any total configs into the display config. It then builds a renderer
 * against the view's client proxy, renders, and stores the renderer's cell mapping back into the
 * context for later handlers.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * <h3>电子表格渲染扩插：矩阵渲染</h3>
 *
 * <p>从 ctx 获取已解析的 fullConfig + dataList + spreadKey + view，
 * 构建矩阵渲染参数并执行渲染，将返回的 cellMapping 存回 ctx。</p>
 *
 * <p>若 fullConfig / displayConfig 缺失，或 dataList 为空且非预览模式，则设置 ctx.succeed=false 中断流程。</p>
 */
public class PdsSpreadMatrixRenderHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);
        // Without a display config there is nothing to lay out, so the context is marked failed
        // and nothing is rendered.
        if (fullConfig == null || fullConfig.getDisplayConfig() == null) {
            context.setSucced(false);
            return;
        }

        List<Map<String, Object>> dataList = PdsSpreadHelper.getDataList(context);

        // ═══════════════════════════════════════════════════════════════
        // 安全检查：非预览模式下没有数据则不渲染
        // ═══════════════════════════════════════════════════════════════
        boolean isEmpty = (dataList == null || dataList.isEmpty());
        // Only preview mode may render with no rows. At runtime a null or empty list fails the
        // context.
        if (isEmpty && !PdsSpreadHelper.isPreviewMode(context)) {
            context.setSucced(false);
            return;
        }

        // 预览模式下如果数据为空，初始化为空列表保证能触发渲染
        if (dataList == null) {
            dataList = new ArrayList<Map<String, Object>>();
        }

        // 构建电子表格渲染参数
        String spreadKey = PdsSpreadHelper.getSpreadKey(context);
        IClientViewProxy viewProxy = context.getView().getService(IClientViewProxy.class);

        PdsSpreadMatrixConfig displayConfig = fullConfig.getDisplayConfig();
        // Totals are copied onto the display config object held by fullConfig only when present. A
        // null or empty list leaves whatever totals that object already holds.
        if (fullConfig.getTotalConfigs() != null && !fullConfig.getTotalConfigs().isEmpty()) {
            displayConfig.setTotalConfigs(fullConfig.getTotalConfigs());
        }

        // 执行渲染
        PdsSpreadMatrixRenderer renderer = new PdsSpreadMatrixRenderer(spreadKey, viewProxy, displayConfig, dataList);
        // The cell mapping is read after render(), so it comes from this rendering pass.
        renderer.render();

        // 存回 cellMapping 供后续处理器使用
        PdsSpreadHelper.setCellMapping(context, renderer.getCellMapping());
    }
}
