/*
 * Preprocessing extension handler. When no compliance bill exists for the context yet, it creates
 * one and runs compliance processing inside one required transaction.
 */
package kd.scm.pds.common.conform;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 合规管控-合规预处理扩展点
 * 尚无合规检查单时，创建合规检查单并进行合规处理
 *
 */
public class PdsConformControlPreProcess implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        if (!PdsConformUtils.isExistConformBill(context)) {
            try (TXHandle h = TX.required()) {
                try {
                    PdsConformUtils.conformCreateBill(context);
                    PdsConformUtils.conformProcess(context);
                } catch (Exception e) {
                    // Any failure marks the transaction for rollback, so creation and processing
                    // are undone together. The failure is then rethrown as a business exception
                    // carrying the stack trace.
                    h.markRollback();
                    throw new KDBizException(ExceptionUtil.getStackTrace(e));
                }
            }
        }
    }
}
