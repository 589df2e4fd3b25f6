/*
 * Points the shared IP duplicate check at quote bills: process uses the current bill's primary key
 * as the project id in the filter, sets entity tnd_quotebill and a localized label that prefixes
 * any duplicate message, then runs verifySupplierIP.
 */
package kd.scm.pds.common.conform.supplierip;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 供应商报价IP重复插件
 *
 */
public class PdsConformQuoteSupplierIP implements IPdsSupplierIPVerify {

    private static final long serialVersionUID = 1L;

    /**
     * 校验报价单的供应商IP重复
     */
    @Override
    public void process(ExtPluginContext context) {
        QFilter qFilter =
                getVerifyQFilter(SrmCommonUtil.getPkValue(context.getBillObj()), "project");
        context.setQfilters(qFilter);
        context.setEntityId("tnd_quotebill");
        context.setOperationKey(
                ResManager.loadKDString("供应商报价IP重复：", "PdsConformQuoteSupplierIP_0", "scm-pds-common", new Object[0]));
        verifySupplierIP(context);
    }

}
