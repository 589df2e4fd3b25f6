/*
 * Narrows the selected tasks to those the current user can handle and writes the result to the
 * task context. process queries the selected src_memberclarify tasks through getTaskFilter and
 * keeps each row that passes isUserTask and then isTaskPending. It stores the kept ids as handle
 * ids, with an ok flag and a count message; if nothing is kept it fails with getFailMessage.
 * Subclasses override only the hooks: getDetailEntity and getDetailFilter choose which detail rows
 * must exist, and the message methods supply the texts.
 */
package kd.scm.pds.common.opencontrol.verify;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.MyTaskStatusEnums;
import kd.scm.pds.common.mytask.ISrcMyTaskHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 加密校验：从选中任务中保留当前用户可加密的任务（待处理或分发待领取、项目控制开标且处于开标阶段、
 * 项目存在当前用户未加密的加密明细），作为待处理任务。其他开标控制校验按同样方式，只是明细条件不同。
 */
public class PdsEncryptVerify implements ISrcMyTaskHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcMyTaskContext context) {
        Set<Long> selectIds = context.getSelectIds();
        // An empty or null selection fails at once, without any query.
        if (null == selectIds || selectIds.isEmpty()) {
            context.setVerifyOk(false);
            context.setVerifyMessage(ResManager.loadKDString("请选择要处理的任务。", "PdsEncryptVerify_0",
                    "scm-pds-common", new Object[0]));
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("src_memberclarify",
                "id,project.id,bidder.id,agent.id,project.creator.id", getTaskFilter(selectIds).toArray());
        // Only ids of rows passing both checks are kept; e.g. five selected tasks of which two
        // pass give two handle ids and a message count of 2.
        Set<Long> handleIds = new HashSet<>(rows.size());
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject row : rows) {
            // isTaskPending runs one exists query per row, and only for rows that pass isUserTask,
            // because && short-circuits.
            if (isUserTask(row, userId) && isTaskPending(row, userId)) {
                handleIds.add(row.getLong("id"));
            }
        }
        // On failure the handle ids on the context are left as they were.
        if (handleIds.isEmpty()) {
            context.setVerifyOk(false);
            context.setVerifyMessage(getFailMessage());
            return;
        }
        context.setHandleIds(handleIds);
        context.setVerifyOk(true);
        context.setVerifyMessage(getOkMessage(handleIds.size()));
    }

    /**
     * 任务条件：选中的、待处理或分发待领取、项目控制开标且处于未开标至开标阶段
     */
    protected QFilter getTaskFilter(Set<Long> selectIds) {
        QFilter qfilter = new QFilter("id", "in", selectIds);
        // The task must be in the not-started or granted status.
        qfilter.and("entrystatus", "in", PdsCommonUtils.buildSet(MyTaskStatusEnums.NOTSTARTED.getValue(),
                MyTaskStatusEnums.GRANTED.getValue()));
        qfilter.and("project.isopencontrol", "=", Boolean.TRUE);
        // The project must control opening and be in one of the four listed opening statuses.
        qfilter.and("project.openstatus", "in", PdsCommonUtils.buildSet(BidOpenStatusEnums.NOOPEN.getValue(),
                BidOpenStatusEnums.TECOPEN.getValue(), BidOpenStatusEnums.BIZOPEN.getValue(),
                BidOpenStatusEnums.OPEN.getValue()));
        return qfilter;
    }

    /**
     * 当前用户是任务的处理人、授权委托人或项目创建人
     */
    protected boolean isUserTask(DynamicObject row, long userId) {
        // Any of the three roles qualifies. The agent counts only here; the detail query below
        // checks bidder and project creator only.
        return row.getLong("bidder.id") == userId || row.getLong("agent.id") == userId
                || row.getLong("project.creator.id") == userId;
    }

    /**
     * 项目存在当前用户（处理人或项目创建人）未处理的明细
     */
    protected boolean isTaskPending(DynamicObject row, long userId) {
        QFilter qfilter = new QFilter("project", "=", row.getLong("project.id"));
        qfilter.and(getDetailFilter());
        // Detail rows match when the current user is their bidder or the project's creator.
        qfilter.and(new QFilter("bidder", "=", userId).or("project.creator", "=", userId));
        return QueryServiceHelper.exists(getDetailEntity(), qfilter.toArray());
    }

    /** 明细实体 */
    protected String getDetailEntity() {
        return "pds_encryptdetail";
    }

    /** 未处理明细的条件 */
    protected QFilter getDetailFilter() {
        return new QFilter("isencrypt", "=", "0");
    }

    protected String getFailMessage() {
        return ResManager.loadKDString("没有符合条件的任务：任务状态应为待处理，项目应控制开标且未结束，并存在待加密的数据。",
                "PdsEncryptVerify_1", "scm-pds-common", new Object[0]);
    }

    protected String getOkMessage(int count) {
        // The task count fills the %1$s slot of the localized text.
        return String.format(ResManager.loadKDString("共有： %1$s 个任务将被处理。", "PdsEncryptVerify_2",
                "scm-pds-common", new Object[0]), count);
    }
}
