/*
 * Verifies tasks for bid opening with the encrypt verify flow. A task is kept only when its
 * project has pds_bidopendetail rows for the current user with isbidopen "0". The success message
 * is inherited.
 */
package kd.scm.pds.common.opencontrol.verify;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * 开标校验：项目存在当前用户未开标的开标明细
 */
public class PdsBidopenVerify extends PdsEncryptVerify {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getDetailEntity() {
        return "pds_bidopendetail";
    }

    @Override
    protected QFilter getDetailFilter() {
        return new QFilter("isbidopen", "=", "0");
    }

    @Override
    protected String getFailMessage() {
        return ResManager.loadKDString("没有符合条件的任务：任务状态应为待处理，项目应控制开标且未结束，并存在待开标的数据。", "PdsBidopenVerify_0", "scm-pds-common", new Object[0]);
    }
}
