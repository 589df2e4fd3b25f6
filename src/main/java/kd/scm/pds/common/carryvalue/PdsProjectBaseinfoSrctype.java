/*
 * Carry-value handler that fills a component's sourcetype and managetype from the main form and
 * its sourceclass from the flow-configuration record, then copies the remaining mapped
 * flow-configuration fields.
 */
package kd.scm.pds.common.carryvalue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 寻源项目基础信息中的来源类型
 */
public class PdsProjectBaseinfoSrctype implements IPdsCarryValueHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsCarryValueContext context) {
        // 1. 查询流程配置数据
        DynamicObject srctypeObj = PdsCarryValueFacade.getSrctypeObj(context);

        // Without a flow-configuration record no field is set, not even those taken from the main
        // form.
        if (null == srctypeObj) {
            return;
        }

        // 2. 赋值来源类型、来源分类和管理方式
        IDataModel compModel = context.getCompModel();
        compModel.setValue("sourcetype", context.getMainView().getModel().getValue("sourcetype"));
        compModel.setValue("sourceclass", srctypeObj.getLong("sourceclass"));
        compModel.setValue("managetype", context.getMainView().getModel().getValue("managetype"));

        PdsCarryValueFacade.carrySourceFlowValue(context);
    }
}
