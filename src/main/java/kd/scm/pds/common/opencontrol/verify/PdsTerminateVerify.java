/*
 * Runs the encrypt verify flow for terminating. Each task passing the inherited task filter is
 * kept when it passes the terminate user filter, whatever its detail rows are. The success text
 * asks the user to confirm.
 */
package kd.scm.pds.common.opencontrol.verify;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;

/**
 * 终止校验：保留当前用户按终止操作的可办理角色可终止的任务（待处理或分发待领取、项目处于开标阶段）
 */
public class PdsTerminateVerify extends PdsEncryptVerify {

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean isUserTask(DynamicObject row, long userId) {
        // Ownership is not required here, because the role check happens in isTaskPending.
        return true;
    }

    @Override
    protected boolean isTaskPending(DynamicObject row, long userId) {
        long taskId = row.getLong("id");
        // Loads the task through the facade to get the base types for the user filter. This runs
        // once per task row.
        DynamicObject myTaskObj = SrcMyTaskFacade.getMyTaskByHandleIds(Collections.singleton(taskId))[0];
        QFilter qfilter = new QFilter("id", "=", taskId);
        QFilter userFilter = SrcMyTaskFacade.getMyTaskUserFilter("terminate", SrcMyTaskFacade.getBaseTypeSet(myTaskObj));
        // With no user filter from the facade, any existing task passes.
        if (null != userFilter) {
            qfilter.and(userFilter);
        }
        return QueryServiceHelper.exists("src_memberclarify", qfilter.toArray());
    }

    @Override
    protected String getFailMessage() {
        return ResManager.loadKDString("没有符合条件的任务：任务状态应为待处理，项目应未结束，当前用户应有终止权限。",
                "PdsTerminateVerify_0", "scm-pds-common", new Object[0]);
    }

    @Override
    protected String getOkMessage(int count) {
        return String.format(ResManager.loadKDString("共有： %1$s 个任务将被终止，是否继续？", "PdsTerminateVerify_1",
                "scm-pds-common", new Object[0]), count);
    }
}
