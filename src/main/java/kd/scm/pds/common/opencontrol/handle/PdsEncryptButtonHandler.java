/*
 * Decides which operation keys a task list row offers and stores them on the task context. process
 * first checks the task: a missing task, an ended project task, or an entry status other than A or
 * C yields an empty set. Otherwise addDetailOperations adds keys based on rows of getDetailEntity
 * belonging to the current user as bidder or project creator. terminate is added when the task
 * passes the user filter for that operation. Subclasses override getDetailEntity and
 * addDetailOperations to reuse this flow for other detail entities.
 */
package kd.scm.pds.common.opencontrol.handle;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.mytask.ISrcMyTaskOperationHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

/**
 * 加密任务列表行的可执行操作（taskhandleop 列）：加密、解密、终止。
 * 任务结束或不是待处理、分发待领取状态时无可执行操作；加密/解密需项目存在当前用户未加密/未解密的明细；
 * 终止需当前用户担任终止操作的可办理角色。
 */
public class PdsEncryptButtonHandler implements ISrcMyTaskOperationHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcMyTaskContext context) {
        DynamicObject myTaskObj = context.getMyTaskObj();
        Set<String> todoTaskSet = new HashSet<>(4);
        // In this branch an empty set is still written to the context, so any set from an earlier
        // call is replaced.
        if (null == myTaskObj || PdsOpenControlFacade.isProjectTaskEnd(myTaskObj)
                || !isTaskPending(myTaskObj.getString("entrystatus"))) {
            context.setTodoTaskSet(todoTaskSet);
            return;
        }
        long projectId = myTaskObj.getLong("project.id");
        addDetailOperations(todoTaskSet, projectId);
        if (isTerminateAllowed(myTaskObj)) {
            todoTaskSet.add("terminate");
        }
        context.setTodoTaskSet(todoTaskSet);
    }

    /**
     * 明细相关的操作
     */
    protected void addDetailOperations(Set<String> todoTaskSet, long projectId) {
        // Encrypt and decrypt can both be offered when the project has details in both states.
        if (existsDetail(projectId, new QFilter("isencrypt", "=", "0"))) {
            todoTaskSet.add("encrypt");
        }
        // Decrypt requires a detail that is encrypted but not yet decrypted.
        if (existsDetail(projectId, new QFilter("isencrypt", "=", "1").and("isdecrypt", "=", "0"))) {
            todoTaskSet.add("decrypt");
        }
    }

    /** 明细实体 */
    protected String getDetailEntity() {
        return "pds_encryptdetail";
    }

    /**
     * 项目存在当前用户（处理人或项目创建人）满足条件的明细
     */
    protected boolean existsDetail(long projectId, QFilter detailFilter) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and(detailFilter);
        // The bidder/creator OR is built inside its own filter and then ANDed, so the query reads
        // project AND detail condition AND (bidder OR project creator).
        qfilter.and(new QFilter("bidder", "=", userId).or("project.creator", "=", userId));
        return QueryServiceHelper.exists(getDetailEntity(), qfilter.toArray());
    }

    private boolean isTaskPending(String entryStatus) {
        // Only entry statuses A and C count as pending here.
        return "A".equals(entryStatus) || "C".equals(entryStatus);
    }

    /**
     * 当前用户担任终止操作的可办理角色
     */
    private boolean isTerminateAllowed(DynamicObject myTaskObj) {
        long taskId = myTaskObj.getLong("id");
        // A task row without an id (0) never offers terminate and runs no query.
        if (taskId == 0) {
            return false;
        }
        QFilter userFilter = SrcMyTaskFacade.getMyTaskUserFilter("terminate",
                SrcMyTaskFacade.getBaseTypeSet(myTaskObj));
        QFilter qfilter = new QFilter("id", "=", taskId);
        // When the facade returns no user filter, the check reduces to the task existing.
        if (null != userFilter) {
            qfilter.and(userFilter);
        }
        return QueryServiceHelper.exists("src_memberclarify", qfilter.toArray());
    }
}
