package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * Description: 组件常量类
 */

@SdkPublic
public interface PdsCompConstant {

    /**
     * 数据加载时给动态表单传入的回调方法名称
     */
    public static final String DATALOADEDCALLBACK = "dataLoadedCallBack";
    /**
     * 组件数据改变时给动态表单传入的回调方法名称
     */
    public static final String PDSCOMP_DATACHANGE_CALLBACKKEY = "pdsCompDataChangeCallBackKey";

    /**
     * 组件专门的只需要有效数据的key
     */
    public static final String COMPONENT_ONLYVALIDDATA = "component_onlyvaliddata";

    /**
     * 流程需要取消时的额外标识缓存key
     */
    public static final String PDSCOMPTPLSERVICEIMPL_OPERATIONNEEDCANCEL = "pdsCompTplServiceImpl_operationNeedCancel";
}
