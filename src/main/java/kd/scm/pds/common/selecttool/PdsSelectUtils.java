/*
 * Provides static entry points that look up extension-plugin implementations in ExtPluginFactory
 * by interface simple name and apply them to a SupplierContext. A missing implementation sets the
 * context's succeeded flag to false instead of throwing, so callers must check isSucced(). It also
 * toggles visibility of the four supplier query containers and their fields. It also builds
 * purchasing-org and org-plus-category key sets from purchase-list ("src_purlistf7") rows.
 */
package kd.scm.pds.common.selecttool;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsSelectUtils {
    /**
     * The context object comes from ExtPluginFactory, looked up by SupplierContext's simple and
     * full names, and not from a constructor.
     */
    public static SupplierContext getContextInstance() {
        return (SupplierContext) ExtPluginFactory.getInstance().getExtPluginInstance(
                SupplierContext.class.getSimpleName(), SupplierContext.class.getName());
    }

    /**
     * Fails in two cases: no IPdsInitModel plugin exists, or the plugin leaves the project object
     * null. On success the succeeded flag is left as it was.
     */
    public static void initModel(SupplierContext context) {
        IPdsInitModel<SupplierContext> initModel = (IPdsInitModel<SupplierContext>) ExtPluginFactory.getInstance()
                .getExtPluginInstance(IPdsInitModel.class.getSimpleName());
        if (initModel == null) {
            context.setSucced(false);
            return;
        }
        initModel.initModel(context);
        if (context.getProjectObj() == null) {
            context.setSucced(false);
            return;
        }

    }

    /**
     * With no IPdsInitContext plugin the context is marked failed and nothing runs.
     */
    public static void initContext(SupplierContext context) {
        IPdsInitContext<SupplierContext> initContext = (IPdsInitContext<SupplierContext>) ExtPluginFactory.getInstance()
                .getExtPluginInstance(IPdsInitContext.class.getSimpleName());
        if (initContext == null) {
            context.setSucced(false);
            return;
        }
        initContext.initContext(context);
    }

    /**
     * Stores the plugin on the context instead of running it. A missing plugin marks the context
     * failed.
     */
    public static void initExtData(SupplierContext context) {
        IPdsInitExtData<SupplierContext> extData = (IPdsInitExtData<SupplierContext>) ExtPluginFactory.getInstance()
                .getExtPluginInstance(IPdsInitExtData.class.getSimpleName());
        if (extData == null) {
            context.setSucced(false);
            return;
        }
        context.setExtData(extData);
    }

    /**
     * Runs every registered IPdsReturnData plugin in list order on the same context. A null or
     * empty list marks the context failed.
     */
    public static void returnData(SupplierContext context) {
        List<IPdsReturnData<SupplierContext>> returnDatas = ExtPluginFactory
                .getInstance().getExtPluginInstances(IPdsReturnData.class.getSimpleName());
        if (returnDatas == null || returnDatas.size() == 0) {
            context.setSucced(false);
            return;
        }
        for (IPdsReturnData<SupplierContext> returnData : returnDatas) {
            returnData.returnData(context);
        }
    }

    /**
     * 设置供应商搜索界面相关字段是否可见
     *
     * @param view
     * @param isVisible
     */
    public static void setQueryConditionVisible(IFormView view, Boolean isVisible) {
        setQueryConditionVisible(view, "bd_supplier", isVisible);
        setQueryConditionVisible(view, "srm_supplier", isVisible);
        setQueryConditionVisible(view, "srm_supcategory", isVisible);
        setQueryConditionVisible(view, "srm_scorerpt", isVisible);

        setQueryConditionPropertiesVisible(view, "condition_bd_supplier", isVisible);
        setQueryConditionPropertiesVisible(view, "condition_srm_supplier", isVisible);
        setQueryConditionPropertiesVisible(view, "condition_srm_supcategory", isVisible);
        setQueryConditionPropertiesVisible(view, "condition_srm_scorerpt", isVisible);
    }

    /**
     * 设置供应商搜索界面相关字段是否可见
     *
     * @param view
     * @param baseDataType 容器标识
     * @param isVisible    是否可见
     */
    public static void setQueryConditionVisible(IFormView view, String baseDataType, Boolean isVisible) {
        // 设置导航分组可见性
        view.setVisible(isVisible, new String[]{baseDataType});
        // 设置导航分组展开的分录可见性
        view.setVisible(isVisible, new String[]{"condition_" + baseDataType});
    }

    /**
     * 设置导航分组展开的分录字段可见性
     *
     * @param view
     * @param containerName 容器标识
     * @param isVisible     是否可见
     */
    public static void setQueryConditionPropertiesVisible(IFormView view, String containerName, Boolean isVisible) {
        // The field keys come from the "pds_invitehelper" form metadata for the named container.
        List<String> properties = PdsMetadataUtil.getContainerProperties("pds_invitehelper", containerName);
        for (String property : properties) {
            view.setVisible(isVisible, new String[]{property});
        }
    }

    /**
     * 获取采购清单的组织
     *
     * @param context
     * @param rows
     * @return
     */
    public static Set<Long> getPurOrgSet(SupplierContext context, DynamicObjectCollection rows) {

        // With a context, its project object must be non-null. When no rows are passed, the
        // purchase list is queried with the context's purlist filter. If still empty, or no row
        // has a positive org, the result is the single project org (0 without a context). Example:
        // rows with orgs 0 and 0 give {projectOrg}.
        long purOrgId = (null == context) ? 0 : context.getProjectObj().getLong("org.id");
        if ((null == rows || rows.size() == 0) && null != context) {
            rows = QueryServiceHelper.query("src_purlistf7", "org.id", context.getPurlistQFilter().toArray());
        }

        if (rows == null || rows.size() == 0) {
            return PdsCommonUtils.buildSet(purOrgId);
        } else if (!rows.stream().anyMatch(e -> e.getLong("org.id") > 0)) {
            return PdsCommonUtils.buildSet(purOrgId);
        } else {
            return rows.stream().map(e -> e.getLong("org.id")).collect(Collectors.toSet());
        }
    }

    /**
     * 获取项目物资明细组织物料分类，组成组织+物资分类key值
     *
     * @param context
     * @return
     */
    public static Set<String> getOrgCategorySet(SupplierContext context) {
        // Builds "orgId_categoryId" keys from the project's original purchase list, e.g. org 100
        // and category 7 give "100_7". It returns null, not an empty set, when no rows match.
        QFilter qfilter = PdsPurlistUtils.getOriginalPurlistQFilter(context.getProjectId());
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "org.id,category.id",
                qfilter.toArray());
        if (rows == null || rows.size() == 0) {
            return null;
        } else {
            return rows.stream().map(e -> e.getString("org.id") + "_" + e.getString("category.id"))
                    .collect(Collectors.toSet());
        }
    }
}
