/*
 * Entry points that run bid-opening control and my-task processing through extension plugins. Each
 * method builds or takes a context and gets plugins from ExtPluginFactory, by an interface or
 * class simple name or by a number the caller gives. It runs them in list order on that one
 * context, so later plugins see earlier changes. initContext copies project data and lets
 * PdsOpenContextInit plugins fill it; createControlDetail then hands it to detail creators. The
 * validate methods return their context so callers can read the results. isProjectTaskEnd decides
 * from task and project fields alone.
 */
package kd.scm.pds.common.opencontrol;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.mytask.ISrcMyTaskHandler;
import kd.scm.pds.common.mytask.ISrcMyTaskOperationHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.opencontrol.control.IPdsOpenControlValidator;
import kd.scm.pds.common.opencontrol.control.PdsNeedOpenCtlValidator;
import kd.scm.pds.common.opencontrol.create.IPdsControlDetailCreater;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

 /**
 * 开标业务控制
 */
@SdkPublic
public class PdsOpenControlFacade {
    
    /**
     * Only the bill, project object, project id and entity id are copied from the source context.
     * The plugin lookup passes PdsOpenContextInit's full class name as its second argument, where
     * most other lookups pass null.
     */
    public static PdsOpenControlContext initContext(ExtPluginContext context) {
        PdsOpenControlContext ctlContext = new PdsOpenControlContext();
        ctlContext.setBillObj(context.getBillObj());
        ctlContext.setProjectObj(context.getProjectObj());
        ctlContext.setProjectId(context.getProjectId());
        ctlContext.setEntityId(context.getEntityId());

        List<IPdsOpenControlHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
                PdsOpenContextInit.class.getSimpleName(), PdsOpenContextInit.class.getName());
        for (IPdsOpenControlHandler handler : handlers) {
            handler.process(ctlContext);
        }
        return ctlContext;
    }

    /**
     * A fresh context is built and init plugins run first, so detail creators get a prepared
     * context on every call.
     */
    public static void createControlDetail(ExtPluginContext context) {
        PdsOpenControlContext ctlContext = initContext(context);
        List<IPdsControlDetailCreater> handlers = ExtPluginFactory.getInstance()
                .getExtPluginInstancesSingle(IPdsControlDetailCreater.class.getSimpleName(), null);
        for (IPdsControlDetailCreater handler : handlers) {
            handler.process(ctlContext);
        }
    }
    
    /**
     * 根据我的任务，获取handler进行查询指定作业组
     * 
     * @param myTaskObj 我的任务
     * @param number 扩展插件编码
     * @return 获取指定作业组
     */
    public static Set<String> getTodoTaskSet(DynamicObject myTaskObj, String number) {
        // Handlers write into this context. With no handlers, the result is whatever a new
        // SrcMyTaskContext returns.
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setMyTaskObj(myTaskObj);

        List<ISrcMyTaskOperationHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(number, null);
        for (ISrcMyTaskOperationHandler handler : handlers) {
            handler.process(context);
        }
        return context.getTodoTaskSet();
    }
    
    /**
     * 根据我的任务终止标志和项目开标状态判断任务是否结束
     */
    public static boolean isProjectTaskEnd(DynamicObject myTaskObj) {
        //我的任务已终止
        if (myTaskObj.getBoolean("isterminate")) {
            // Termination decides the result whatever the project status is.
            return true;
        }

        boolean isOpenControl = myTaskObj.getBoolean("project.isopencontrol");
        String openStatus = myTaskObj.getString("project.openstatus");
        // Decision, archived and terminated statuses end the task whether or not open control is
        // on.
        if (BidOpenStatusEnums.DECISION.getValue().equals(openStatus)
                || BidOpenStatusEnums.ARCHIVED.getValue().equals(openStatus)
                || BidOpenStatusEnums.TERMINATED.getValue().equals(openStatus)) {
            return true;
        }
        
        // The task stays open only when open control is on and the status is not opened, tech
        // opened, biz opened or opened. For example, NOOPEN with control on gives false, NOOPEN
        // with control off falls through to true, and a null status gives true.
        if (isOpenControl && (
        BidOpenStatusEnums.NOOPEN.getValue().equals(openStatus)
                || BidOpenStatusEnums.TECOPEN.getValue().equals(openStatus)
                || BidOpenStatusEnums.BIZOPEN.getValue().equals(openStatus)
                || BidOpenStatusEnums.OPEN.getValue().equals(openStatus))) {
            
            return false;
        }
        
        return true;
    }

    /**
     * 任务校验：动态调用校验
     */
    public static void taskVerify(SrcMyTaskContext context, String number) {
        // Nothing is returned. Verifiers report through the context, and an exception from one
        // stops the verifiers after it.
        List<ISrcMyTaskHandler> verifiers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(number, null);
        for (ISrcMyTaskHandler verifier : verifiers) {
            verifier.process(context);
        }
    }

    /**
     * 动态调用操作事件
     */
    public static void taskProcess(SrcMyTaskContext context, String number) {
        // Same lookup and loop as taskVerify. The number passed alone decides which handlers run.
        List<ISrcMyTaskHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(number, null);
        for (ISrcMyTaskHandler handler : handlers) {
            handler.process(context);
        }
    }
    
  /**
    * 动态调用开标前控制校验
    */
    public static PdsOpenControlContext openControlValidate(DynamicObject billObj, String operationKey, Set<Long> openPackageIds, Set<Long> openSupplierIds, Map<Object, Object> paramMap) {
        // The bill is used as both the bill and the project object, and its primary key becomes
        // the project id.
        PdsOpenControlContext context = new PdsOpenControlContext();
        context.setBillObj(billObj);
        context.setProjectObj(billObj);
        context.setProjectId(SrmCommonUtil.getPkValue(billObj));
        context.setOperationKey(operationKey);
        context.setOpenPackageIds(openPackageIds);
        context.setOpenSupplierIds(openSupplierIds);
        context.setParamMap(paramMap);
        context.setOpenType(PdsOpenControlUtils.getOpenTypeByOpkey(operationKey));
        //按供应商开标
        context.setOpenBySupplier(PdsCommonUtils.isOpenBySupplier(context.getBillObj()));
        context.setManageType(billObj.getString("managetype"));
        List<IPdsOpenControlValidator> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(IPdsOpenControlValidator.class.getSimpleName(), null);
        // Example: with three validators where the first clears the flag, the second and third
        // never run.
        for (IPdsOpenControlValidator handler : handlers){
            handler.process(context);
            if(!context.isNeedOpenCtlValidate()) {
                return context;
            }
        }
        return context;
    }

    /**
    * 动态调用校验器，判断是否需要开标业务控制校验
    */
    public static PdsOpenControlContext isNeedOpenCtlValidate(DynamicObject billObj, DynamicObject baseInfoObj) {
        PdsOpenControlContext context = new PdsOpenControlContext();
        context.setBillObj(billObj);
        context.setProjectObj(billObj);
        context.setProjectId(SrmCommonUtil.getPkValue(billObj));
        context.setBaseInfoObj(baseInfoObj);
        // A single validator runs here. Callers read isNeedOpenCtlValidate from the returned
        // context, which starts true.
        IPdsOpenControlValidator handler = (IPdsOpenControlValidator) ExtPluginFactory.getInstance().getExtPluginInstanceSingle(PdsNeedOpenCtlValidator.class.getSimpleName(), PdsNeedOpenCtlValidator.class.getName());
        handler.process(context);
        return context;
    }
}
