/*
 * Runs the encrypt verify flow against the same pds_encryptdetail entity. It keeps tasks whose
 * project has details for the current user that are encrypted (isencrypt 1) but not decrypted
 * (isdecrypt 0).
 */
package kd.scm.pds.common.opencontrol.verify;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * 解密校验：项目存在当前用户已加密、未解密的加密明细
 */
public class PdsDecryptVerify extends PdsEncryptVerify {

    private static final long serialVersionUID = 1L;

    @Override
    protected QFilter getDetailFilter() {
        return new QFilter("isencrypt", "=", "1").and("isdecrypt", "=", "0");
    }

    @Override
    protected String getFailMessage() {
        return ResManager.loadKDString("没有符合条件的任务：任务状态应为待处理，项目应控制开标且未结束，并存在待解密的数据。", "PdsDecryptVerify_0", "scm-pds-common", new Object[0]);
    }
}
