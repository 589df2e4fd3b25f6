/*
 * Loads the rows for a spread report and either stores them on the plugin context or marks the
 * context failed. If a full configuration is present, it maps the supplied source objects when
 * there are any, and otherwise queries the configured entity with the context's filters and sort
 * order. Both paths use the configured field mappings. A load exception or an empty result ends
 * with a tip to the user and setSucced(false); only a non-empty list reaches setDataList.
 */
package kd.scm.pds.common.spread;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class PdsSpreadDataLoadHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);
        if (fullConfig == null) {
            context.setSucced(false);
            return;
        }

        List<Map<String, Object>> dataList;
        try {
            List<DynamicObject> sourceObjs = PdsSpreadHelper.getSourceObjs(context);
            // Supplied objects take priority; the query runs only when that list is null or empty.
            if (sourceObjs != null && !sourceObjs.isEmpty()) {
                dataList = PdsSpreadMatrixDataLoader.mapDynamicObjects(
                        fullConfig.getFieldMappings(), sourceObjs, fullConfig.getEntryEntityKey());
            } else {
                QFilter[] qfilters = PdsSpreadHelper.getQfilters(context);
                dataList = PdsSpreadMatrixDataLoader.queryData(
                        fullConfig.getEntityKey(), fullConfig.getFieldMappings(),
                        qfilters, fullConfig.getSortOrder());
            }
        } catch (Exception e) {
            handleDataLoadException(context, fullConfig, e);
            return;
        }

        // Null and empty results are treated alike: the user sees a tip and the handler fails
        // instead of storing an empty list.
        if (dataList == null || dataList.isEmpty()) {
            String tip = ResManager.loadKDString("暂无数据。", "PdsSpreadDataLoadHandler_0", "scm-pds-common");
            context.getView().showTipNotification(tip);
            context.setSucced(false);
            return;
        }

        PdsSpreadHelper.setDataList(context, dataList);
    }

    private void handleDataLoadException(ExtPluginContext context,
                                         PdsSpreadFullConfig fullConfig,
                                         Exception e) {
        String configNumber = fullConfig.getConfigNumber();
        String entityKey = fullConfig.getEntityKey();
        // This is a localized template whose positional placeholders are filled with the config
        // number, the entity key and the exception message, in that order.
        String template = ResManager.loadKDString(
                "数据加载异常，请检查报表配置。\n配置方案：%1$s\n业务对象：%2$s\n异常信息：%3$s",
                "PdsSpreadDataLoadHandler_2", "scm-pds-common");
        String tip = String.format(template, configNumber, entityKey, e.getMessage());
        context.getView().showTipNotification(tip);
        context.setSucced(false);
    }
}
