/*
 * Entry points that build a PdsEnrollContext from a bill and run registered handler plugins over
 * it. enrollHandle uses handlers registered under IPdsEnrollHandler's simple name. It guards each
 * project-plus-supplier pair with a lock and skips handlers after one clears isSucced.
 * batchPublish uses handlers registered under IPdsPublishHandler's name, runs every one inside a
 * transaction, and marks it for rollback on any exception. Missing handlers are reported as a
 * failed context rather than thrown.
 */
package kd.scm.pds.common.enroll;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsProjectLockUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 〈报名/发标门面〉
 *
 */
@SdkPublic
public class PdsEnrollFacade {
	
	/**
	 * Runs every registered enroll handler in order under a lock keyed by the bill's project
	 * and supplier ids.
	 */
	public static PdsEnrollContext enrollHandle(DynamicObject billObj) {
	    PdsEnrollContext context = new PdsEnrollContext();
        context.setBillObj(billObj);
        List<IPdsEnrollHandler> hanlders = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle(IPdsEnrollHandler.class.getSimpleName(), null);
        // Without registered handlers the context fails with a message and no lock is taken.
        if (null == hanlders || hanlders.size() == 0) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("系统未注册投标报名处理插件，投标报名失败。", "PdsEnrollFacade_0",
                "scm-pds-common", new Object[] {}));
            return context;
        }
        // 防止项目并发操作 判断项目id+供应商id 是否已锁
        context.setProjectId(billObj.getLong("project.id"));
        context.setSupplierId(billObj.getLong("supplier.id"));
        String lockKey = PdsProjectLockUtil.getEnrollLockKey(context.getProjectId(), context.getSupplierId());
        // If another caller holds the same project-plus-supplier lock, the context fails at once
        // and no handler runs.
        boolean isLocked = PdsProjectLockUtil.tryLockProject(lockKey);
        if (!isLocked) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("其他用户正在进行报名操作，请确认报名结果。", "PdsEnrollFacade_2", "scm-pds-common",
                new Object[] {}));
            return context;
        }
        // The finally block releases the lock even when a handler throws, for example through
        // logErrorMessage.
        try {
            for (IPdsEnrollHandler handler : hanlders) {
                // After a failure the loop keeps going but calls no further handlers.
                if (context.isSucced()) {
                    handler.process(context);
                }
            }
        } finally {
            PdsProjectLockUtil.unLockProject(lockKey);
        }
	    return context;
	}
	
	public static PdsEnrollContext batchPublish(DynamicObject billObj, List<DynamicObject> selectSupplierList, String operation) {
	    PdsEnrollContext context = new PdsEnrollContext();
        context.setBillObj(billObj);
        context.setSelectSupplierList(selectSupplierList);
        context.setOperation(operation);
        // The lookup name is IPdsPublishHandler's, while the list is typed as IPdsEnrollHandler,
        // whose process method is called.
        List<IPdsEnrollHandler> hanlders = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle(IPdsPublishHandler.class.getSimpleName(), null);
        if (null == hanlders || hanlders.size() == 0) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("系统未注册分批发标处理插件，分批发标失败。", "PdsEnrollFacade_1", "scm-pds-common", new Object[] {}));
            return context;
        }
        // Unlike enrollHandle, every handler runs regardless of isSucced. Any exception marks the
        // transaction for rollback and is rethrown as a KDBizException with the stack trace.
        try (TXHandle h = TX.required()) {
            try {
                for (IPdsEnrollHandler handler : hanlders) {
                    handler.process(context);
                }
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
        return context;
    }

}
