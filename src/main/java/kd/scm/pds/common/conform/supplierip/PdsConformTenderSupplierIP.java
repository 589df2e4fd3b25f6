/*
 * Points the shared IP duplicate check at tender bills: process uses the current bill's primary
 * key as the project id in the filter, sets entity tnd_tenderbill and a localized label that
 * prefixes any duplicate message, then runs verifySupplierIP.
 */
package kd.scm.pds.common.conform.supplierip;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 供应商投标IP重复插件
 * 
 */
public class PdsConformTenderSupplierIP implements IPdsSupplierIPVerify {

    private static final long serialVersionUID = 1L;

    /**
     * 校验投标单的供应商IP重复
     */
    @Override
    public void process(ExtPluginContext context) {
        QFilter qFilter =
                getVerifyQFilter(SrmCommonUtil.getPkValue(context.getBillObj()), "project");
        context.setQfilters(qFilter);
        context.setEntityId("tnd_tenderbill");
        context.setOperationKey(
                ResManager.loadKDString("供应商投标IP重复：", "PdsConformTenderSupplierIP_1", "scm-pds-common", new Object[0]));
        verifySupplierIP(context);
    }

}
