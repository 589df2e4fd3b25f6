/*
 * Runs the task terminate handler on the context's handle ids and records success or failure, with
 * a reason, on the context.
 */
package kd.scm.pds.common.opencontrol.process;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.mytask.ISrcMyTaskHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.mytask.SrcMyTaskTerminateHandler;

/**
 * 终止开标控制任务：与我的任务终止相同（任务置为已终止、删除评分数据），失败时标记处理失败并给出原因
 */
public class PdsTerminateProcess implements ISrcMyTaskHandler {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(PdsTerminateProcess.class);

    @Override
    public void process(SrcMyTaskContext context) {
        // A null or empty id set fails with a message, and the terminate handler is never called.
        if (null == context.getHandleIds() || context.getHandleIds().isEmpty()) {
            context.setHandleOk(false);
            context.setHandleMessage(ResManager.loadKDString("没有可终止的任务。", "PdsTerminateProcess_0", "scm-pds-common", new Object[0]));
            return;
        }
        try {
            new SrcMyTaskTerminateHandler().process(context);
            // Success is set only after the handler returns without throwing.
            context.setHandleOk(true);
        } catch (RuntimeException e) {
            log.error("###PdsTerminateProcess failed", e);
            context.setHandleOk(false);
            context.setHandleMessage(e.getMessage());
        }
    }
}
