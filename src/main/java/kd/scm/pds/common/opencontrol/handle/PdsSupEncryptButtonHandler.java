/*
 * Offers the same encrypt, decrypt and terminate operations as the encrypt button handler, but
 * reads details from pds_supencryptdetail.
 */
package kd.scm.pds.common.opencontrol.handle;

/**
 * 供应商加密任务列表行的可执行操作：加密、解密、终止，明细取供应商加密明细
 */
public class PdsSupEncryptButtonHandler extends PdsEncryptButtonHandler {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getDetailEntity() {
        return "pds_supencryptdetail";
    }
}
