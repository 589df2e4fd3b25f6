/*
 * Pushes values from a sourcing project's main form into its embedded component forms through
 * pluggable handlers. carryValueToComponent builds one context and visits each component key. For
 * each child view it finds, it looks up handlers keyed by main entity, component entity and
 * property, runs them, and refreshes the client when any ran. getSrctypeObj and
 * carrySourceFlowValue are helpers that handlers call to load the flow-configuration record once
 * per context and copy its mapped fields into the component's data.
 */
package kd.scm.pds.common.carryvalue;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源项目传值门面类
 */
@SdkPublic
public class PdsCarryValueFacade {

    /**
     * @param mainView
     * @param property
     * @param defaultCompKeyList 默认可以不传，如果不传，那么将找当前页面的所有key来进行查找组件
     * @desc 将主界面的值传递给指定的组件
     */
    public static void carryValueToComponent(IFormView mainView, String property, List<String> defaultCompKeyList) {
        PdsCarryValueContext context = new PdsCarryValueContext();
        context.setMainView(mainView);
        context.setProperty(property);

        // With no keys given, every component key listed in the main form's data entity is tried.
        if (null == defaultCompKeyList || defaultCompKeyList.size() == 0) {
            defaultCompKeyList = TemplateUtil.getCompKeyList(context.getMainView().getModel().getDataEntity(true));
        }

        for (String compKey : defaultCompKeyList) {
            IFormView compView = ComponentUtils.getCompViewByParentView(context.getMainView(), compKey);

            // Keys with no child view under the main view are skipped without touching the
            // context.
            if (null == compView) {
                continue;
            }

            context.setCompView(compView);
            context.setCompModel(compView.getModel());

            // The component's state is sent to the client and dataLoadedCallBack is registered
            // only when at least one handler ran.
            if (handleCarryValue(context)) {
                context.getMainView().sendFormAction(compView);
                compView.addClientCallBack("dataLoadedCallBack");
            }
        }
    }

    /**
     * 根据参数获取对应的传值插件
     *
     * @param context
     * @return
     */
    public static List<IPdsCarryValueHandler> getCarryValueHandlers(PdsCarryValueContext context) {
        // Key example: main entity A, component entity B and property srctype give A_B_srctype;
        // the char '_' is appended as text because the left operand is already a String.
        String key = context.getMainView().getEntityId() + '_' + context.getCompView().getEntityId() + '_' + context.getProperty();
        return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(key, null);
    }

    /**
     * 传值处理方法
     *
     * @param context
     * @return
     */
    public static boolean handleCarryValue(PdsCarryValueContext context) {
        List<IPdsCarryValueHandler> carryValueHandlers = getCarryValueHandlers(context);

        // Returns false when no plugin is registered for the key, so the caller skips the client
        // refresh.
        if (null == carryValueHandlers || carryValueHandlers.size() == 0) {
            return false;
        }

        for (IPdsCarryValueHandler carryValueHandler : carryValueHandlers) {
            carryValueHandler.process(context);
        }

        return true;
    }

    /**
     * 获得来源类型（流程配置）对象
     *
     * @param context
     * @return
     */
    public static DynamicObject getSrctypeObj(PdsCarryValueContext context) {
        // 如果流程配置已经查询过了直接返回不需要在去重新查询
        if (context.getSrctypeObj() != null) {
            return context.getSrctypeObj();
        }

        // 查询的时候只需要查询流程配置使用的字段列表
        long srctypeId = context.getMainView().getModel().getDataEntity().getLong("srctype.id");
        // The select list comes from DynamicObjectUtil for pds_flowconfig, and the filter uses the
        // id of the main form's srctype reference.
        String selectFields = DynamicObjectUtil.getSelectfields("pds_flowconfig", true);
        DynamicObject srctypeObj = QueryServiceHelper.queryOne(
                "pds_flowconfig",
                selectFields,
                new QFilter[]{new QFilter("id", "=", srctypeId)}
        );

        // A missing row is not cached, so each later call queries again.
        if (srctypeObj == null) {
            return null;
        }

        // Cached on the context, which the facade reuses across components, so later handlers and
        // components in the same pass skip the query.
        context.setSrctypeObj(srctypeObj);
        return srctypeObj;
    }

    /**
     * 将来源类型的值复制到当前组件中
     *
     * @param context
     */
    public static void carrySourceFlowValue(PdsCarryValueContext context) {
        // 1. 查询流程配置数据
        DynamicObject srctypeObj = getSrctypeObj(context);

        if (null == srctypeObj) {
            return;
        }

        // Field names mapped from pds_flowconfig to the current component entity; an empty mapping
        // means nothing is copied.
        List<String> propertyMap = PdsCommonUtils.getPropertiesFromFieldMapper2("pds_flowconfig", context.getCompView().getEntityId());

        if (null == propertyMap || propertyMap.size() == 0) {
            return;
        }

        // 2.复制流程配置属性值
        PdsCommonUtils.copyDynamicObjectValue2(
                srctypeObj,
                context.getCompModel().getDataEntity(),
                propertyMap, Collections.emptySet(),
                -1,
                null
        );
    }
}
