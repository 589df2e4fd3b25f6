package kd.scm.pds.common.feemanage;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * Extension point looked up by simple interface name. FeeManageConfig is used when none is
 * registered. Both getSurplusFieldsValue overloads are called, one from a model and one from a
 * context.
 */
@SdkPublic
public interface IFeeManageConfig extends IExtendPlugin {

    /**
     * 获取费用管理基础资料中的配置
     *
     * @param context 费用管理业务信息
     * @return Map<String, Object> 基础资料配置数据
     */
    Map<String, Object> getFeeManageConfig(FeeManageContext context);

    /**
     * 创建费用利用单编号
     *
     * @param context 费用管理业务信息
     * @return String 费用利用单编号
     */
    String buildSurplusBillNo(FeeManageContext context);

    /**
     * 获取费用利用单对应字段的值
     *
     * @param context 费用管理业务信息
     * @return Map<String, Object> 费用利用单对应字段值
     */
    Map<String, Object> getSurplusFieldsValue(FeeManageContext context);

    /**
     * 获取费用利用单对应字段的值
     *
     * @param model IDataModel
     * @return Map<String, Object> 费用利用单对应字段值
     */
    Map<String, Object> getSurplusFieldsValue(IDataModel model);
}
