/*
 * Groups the static steps the expert-picking form calls: getting the context and running the
 * model-init, context-init and return-data extension plugins, each of which marks the context
 * unsuccessful when its plugin is missing. It also toggles visibility of the src_expert condition
 * group and of each property inside it, found through the pds_selectexpert metadata. The excluded
 * expert and user id sets are built together on the first request and cached on the context, so
 * later calls reuse them without querying again.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 专家选取插件公共方法调用工具类，统一用一个工具类承载，便于使用。
 */
@SdkPublic
public class PdsExpertSelectUtils {

    /**
     * The context comes from the extension factory under ExpertContext's simple name, with its
     * full class name as the second argument.
     */
    public static ExpertContext getContextInstance() {
        return (ExpertContext) ExtPluginFactory.getInstance().getExtPluginInstance(
                ExpertContext.class.getSimpleName(),
                ExpertContext.class.getName());
    }

    /**
     * 初始化实体model数据
     * @param context ExpertContext
     */
    public static void initModel(ExpertContext context) {
        IPdsExpertInitModel<ExpertContext> initModel =
                (IPdsExpertInitModel<ExpertContext>) ExtPluginFactory.getInstance()
                        .getExtPluginInstance(IPdsExpertInitModel.class.getSimpleName());
        // A missing init plugin fails the context, and so does a plugin that leaves no project
        // object.
        if (initModel == null) {
            context.setSucced(false);
            return;
        }
        initModel.initModel(context);
        if (context.getProjectObj() == null) {
            context.setSucced(false);
        }
    }

    /**
     * 初始化上下文数据
     * @param context ExpertContext
     */
    public static void initContext(ExpertContext context) {
        IPdsExpertInitContext<ExpertContext> initContext =
                (IPdsExpertInitContext<ExpertContext>) ExtPluginFactory.getInstance()
                        .getExtPluginInstance(IPdsExpertInitContext.class.getSimpleName());
        if (initContext == null) {
            context.setSucced(false);
            return;
        }
        initContext.initContext(context);
    }

    /**
     * 执行返回数据的扩展插件
     * @param context ExpertContext
     */
    public static void returnData(ExpertContext context) {
        // Every registered return-data plugin runs in list order on the same context, and any of
        // them can set the success flag that confirm checks.
        List<IPdsExpertReturnData<ExpertContext>> returnDatas = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(
                        IPdsExpertReturnData.class.getSimpleName(), null);
        // 没有扩展插件时，标记失败并返回。
        if (returnDatas == null || returnDatas.size() == 0) {
            context.setSucced(false);
            return;
        }

        for (IPdsExpertReturnData<ExpertContext> returnData : returnDatas) {
            returnData.returnData(context);
        }
    }

    /**
     * 设置条件组的显隐
     * @param view 视图
     * @param isVisible 是否显示
     */
    public static void setQueryConditionVisible(IFormView view, Boolean isVisible) {
        // Applies the flag to the src_expert group, to its condition_src_expert container and to
        // each property inside that container.
        setQueryConditionVisible(view, "src_expert", isVisible);
        setQueryConditionPropertiesVisible(view,
                "condition_src_expert", isVisible);
    }

    /**
     * 设置条件组的显隐
     * @param view 视图
     * @param baseDataType 基础资料类型
     * @param isVisible 是否显示
     */

    public static void setQueryConditionVisible(IFormView view, String baseDataType,
            Boolean isVisible) {
        view.setVisible(isVisible, baseDataType);
        view.setVisible(isVisible, "condition_" + baseDataType);
    }

    /**
     * 自定义控制容器内属性的visible
     * @param view
     * @param containerName 容器id
     * @param isVisible 状态值
     */
    public static void setQueryConditionPropertiesVisible(IFormView view, String containerName,
            Boolean isVisible) {

        // Property keys come from the pds_selectexpert form metadata for the given container.
        List<String> properties =
                PdsMetadataUtil.getContainerProperties("pds_selectexpert", containerName);
        for (String property : properties) {
            view.setVisible(isVisible, property);
        }
    }

    /**
     * 获取需排除的专家ID集合（与项目邀请供应商相关的专家）
     * @param context
     * @return
     */
    public static Set<Long> getExcludedExpertIds(ExpertContext context) {

        ensureExcludedCaches(context);
        return context.getExcludedExpertIdsCache();
    }

    /**
     * 获取需排除的用户ID集合（与项目邀请供应商相关的专家）
     * @param context
     * @return
     */
    public static Set<Long> getExcludedUserIds(ExpertContext context) {

        ensureExcludedCaches(context);
        return context.getExcludedUserIdsCache();
    }

    private static void ensureExcludedCaches(ExpertContext context) {

        // A non-null expert cache means both sets are already built, since they are always set
        // together.
        if (null != context.getExcludedExpertIdsCache()) {
            return;
        }
        DynamicObjectCollection rows = getExcludedExpertRows(context);

        if (null == rows || rows.size() == 0) {
            // No invitations or no matching experts yield empty sets rather than null, so the
            // lookup is not repeated.
            context.setExcludedExpertIdsCache(Collections.emptySet());
            context.setExcludedUserIdsCache(Collections.emptySet());
            return;
        }

        Set<Long> expertIds = new HashSet<Long>(rows.size());
        Set<Long> userIds = new HashSet<Long>(rows.size());
        String userIdField = "user.id";
        for (DynamicObject row : rows) {
            expertIds.add(row.getLong("id"));
            // Each row contributes both its expert id and its linked user id.
            userIds.add(row.getLong(userIdField));
        }

        context.setExcludedExpertIdsCache(expertIds);
        context.setExcludedUserIdsCache(userIds);
    }

    private static DynamicObjectCollection getExcludedExpertRows(ExpertContext context) {

        // 查询本项目邀请的供应商
        QFilter supplierFilter = new QFilter("billid", "=", context.getProjectId());
        DynamicObject[] supplierRows = BusinessDataServiceHelper.load(
                "src_supplierinvite", "suppliertype,supplier",
                supplierFilter.toArray());

        // A project without invited suppliers has nothing to exclude.
        if (supplierRows.length == 0) {
            return null;
        }

        Set<Long> supplierIds = Arrays.asList(supplierRows).stream().map((e) -> e.getLong("supplier.id"))
                .collect(Collectors.toSet());
        Set<String> supplierNames = Arrays.asList(supplierRows).stream()
                .map((e) -> e.getString("supplier.name")).collect(Collectors.toSet());

        // 关联这些供应商或任职于这些供应商的专家
        QFilter expertFilter = new QFilter("entrysupplier.supplier", "in", supplierIds);
        // An expert matches when listed under one of these suppliers, or when its office text
        // equals a supplier name.
        expertFilter.or("office", "in", supplierNames);

        return QueryServiceHelper.query(
                "src_expert", "id,user.id",
                expertFilter.toArray());
    }

}
