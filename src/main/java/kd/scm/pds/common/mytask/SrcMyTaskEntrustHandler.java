/*
 * Transfers the selected to-do tasks from their current handler to the user held in the context.
 * The old tasks are loaded by their handle ids and each is marked as entrusted, with a transfer
 * remark. For each old task, a new not-started src_memberclarify task is built for the new user.
 * The matching scorer rows in src_scoreanalyse, and the scorer selections in one of the bid-open
 * or aptitude configs, are switched to the new user. Everything changed is saved in one
 * transaction, and score status is then recomputed for the affected projects and tasks. Finally
 * the new tasks and a count message are put back on the context.
 */
package kd.scm.pds.common.mytask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.enums.MyTaskStatusEnums;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;

/**
 * description: 我的任务-待办任务转交处理类
 *
 */
public class SrcMyTaskEntrustHandler implements ISrcMyTaskEntrustHandler {

    /**
     * Expects the handle ids on the context to be filled already, as the verifier does when it
     * passes.
     */
    @Override
    public void process(SrcMyTaskContext context) {

        /** 1、查询待转交基础数据 */
        DynamicObject[] myTaskObjs = SrcMyTaskFacade.getMyTaskByHandleIds(context.getHandleIds());
        // Each loaded task yields exactly one new task, so this list ends with myTaskObjs.length
        // entries.
        List<DynamicObject> newMyTaskList = new ArrayList<>(myTaskObjs.length);
        List<DynamicObject> scoreTaskList = new ArrayList<>(8);
        List<DynamicObject> bidOpenCfgList = new ArrayList<>(8);

        /** 2、组装转交后数据  */
        this.entrustMyTask(context, myTaskObjs, newMyTaskList);
        // These two steps read bidder.id from the old tasks. That still holds the original
        // handler, because entrustMyTask changes only status and remark.
        this.entrustScoreTask(context, myTaskObjs, scoreTaskList);
        this.entrustBidOpenConfig(context, myTaskObjs, bidOpenCfgList);

        /** 3、保存组装后的数据 */
        this.saveResult(myTaskObjs, newMyTaskList, scoreTaskList, bidOpenCfgList);

        /**
         * 4、计算【项目停止评分标志（isstopscore）】【单据评审状态(score)】【单据评审处理人(scorer)】，调用方法：
         SrcClarifyUtils.setMyTaskScoreStatus(projectIdSet, null, null, mytaskIdSet);
         */
        this.setScoreStatus(myTaskObjs, newMyTaskList);

        /** 5、赋值 Context */
        context.setNewMyTaskList(newMyTaskList);

        // The count shown is the number of new tasks, which equals the number of loaded tasks.
        String message = String.format(ResManager.loadKDString("转交处理成功，共处理： %1$s 个任务。", "SrcMyTaskEntrustHandler_0",
                "scm-pds-common", new Object[0]),  newMyTaskList.size());
        context.setHandleMessage(message);
    }

    /**
     * description: 转交项目澄清主表任务
     * @param context
     * @param myTaskObjs
     * @param newMyTaskList
     * @return: void
     */
    private void entrustMyTask(SrcMyTaskContext context, DynamicObject[] myTaskObjs,
                               List<DynamicObject> newMyTaskList) {

        /** 1、获取单据 ID 的唯一分录号  */
        Map<String, List<DynamicObject>> myTaskMap = Arrays.asList(myTaskObjs).stream()
                .collect(Collectors.groupingBy(e -> e.getString("billid"), Collectors.toList()));

        /** 2、按分录号编号，赋值转交数据  */
        DynamicObjectType memberClarifyType = null;
        for(Map.Entry<String, List<DynamicObject>> myTask : myTaskMap.entrySet()) {
            // The starting entry sequence is fetched once per bill and then incremented for each
            // task of that bill, so their fseq values are consecutive. For example, if the start
            // is 5 and a bill has two tasks, they get 5 and 6.
            int seq = SrcMyTaskFacade.getBillEntrySeq(Long.parseLong(myTask.getKey()));
            for(DynamicObject myTaskObj : myTask.getValue()) {

                /** 3、更新当前用户数据  */
                this.setMyTaskValue(context, myTaskObj);

                /** 4、赋值新数据  */
                DynamicObject newMyTaskObj;
                // Only the first new object goes through BusinessDataServiceHelper. Its type is
                // cached so later objects can be built directly.
                if(null == memberClarifyType) {
                    newMyTaskObj = BusinessDataServiceHelper.newDynamicObject("src_memberclarify");
                    memberClarifyType = newMyTaskObj.getDynamicObjectType();
                } else {
                    newMyTaskObj = new DynamicObject(memberClarifyType);
                }

                // Post-increment: this task gets the current value, and the next task of the same
                // bill gets one more.
                newMyTaskObj.set("fseq", seq++);  //用于维护分录号的唯一性
                this.setNewMyTaskValue(context, myTaskObj, newMyTaskObj);
                newMyTaskList.add(newMyTaskObj);
            }
        }
    }

    /**
     * description: 转交项目澄清明细|项目评审（项目评委） AND 资格预审（项目评委）
     *
     * @param context
     * @param myTaskObjs
     * @param scoreTaskList
     * @return: void
     */
    private void entrustScoreTask(SrcMyTaskContext context, DynamicObject[] myTaskObjs,
                                  List<DynamicObject> scoreTaskList) {

        // Only tasks linked to a project stage (srcentryid > 0) take part. If none are, there are
        // no score rows to reassign.
        Set<Long> projectIds = Arrays.asList(myTaskObjs).stream()
                .filter(e -> e.getLong("srcentryid") > 0)
                .map(e -> e.getLong("project.id")).collect(Collectors.toSet());

        if(projectIds == null || projectIds.size() == 0) {
            return;
        }

        Set<Long> srcEntryIds = Arrays.asList(myTaskObjs).stream()
                .filter(e -> e.getLong("srcentryid") > 0)
                .map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());

        /** 筛除当前转交用户身份  */
        Set<Long> bidderIds = Arrays.asList(myTaskObjs).stream()
                .filter(e -> e.getLong("bidder.id") > 0)
                .map(e -> e.getLong("bidder.id")).collect(Collectors.toSet());

        // Rows must match the projects, the stage entries and the old handlers, and their bill
        // must not be in status E.
        QFilter qfilter = new QFilter("project", "in", projectIds);
        qfilter.and("srcentryid", "in", srcEntryIds);
        qfilter.and("scorer", "in", bidderIds);
        qfilter.and("billid.bizstatus", "!=", "E");   //非已提交单据
        DynamicObject[] rows  = BusinessDataServiceHelper.load("src_scoreanalyse", "scorer", qfilter.toArray());

        if(rows == null || rows.length == 0) {
            return;
        }

        for(DynamicObject row : rows) {
            // Each matched score row's scorer is replaced by the new user and queued for saving.
            row.set("scorer", context.getUserId());
            scoreTaskList.add(row);
        }
    }

    /**
     * description: 转交投标唱标（执行登记）或资格预审（项目评委）或综合评审（项目评委）的处理人
     *
     * @param context
     * @param myTaskObjs
     * @param bidOpenCfgList
     * @return: void
     */
    private void entrustBidOpenConfig(SrcMyTaskContext context, DynamicObject[] myTaskObjs,
                                      List<DynamicObject> bidOpenCfgList) {
        // Unlike entrustScoreTask, bidder ids here are collected from every task that has a stage
        // entry, without checking that bidder.id is positive.
        Set<Long> srcEntryIds = Arrays.asList(myTaskObjs).stream()
                .filter(e -> e.getLong("srcentryid") > 0)
                .map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());

        /** 转交——投标唱标或符合性评审（执行登记） */
        Set<Long> bidderIds = Arrays.asList(myTaskObjs).stream()
                .filter(e -> e.getLong("srcentryid") > 0)
                .map(e -> e.getLong("bidder.id")).collect(Collectors.toSet());

        // The stage entry ids are used as primary keys. The lookup tries src_bidopenconfig, then
        // src_aptitudeconfigf7, then src_aptitudeconfig2f7. Only the first entity that returns
        // rows is processed, so once bid-open rows are found the aptitude configs are left
        // untouched.
        QFilter qfilter = new QFilter("id", "in", srcEntryIds);
        DynamicObject[] rows  = BusinessDataServiceHelper.load("src_bidopenconfig",
                "scorer", qfilter.toArray());
        if(rows == null || rows.length == 0) {

            /** 转交——资格预审（第一封信封）  */
            rows  = BusinessDataServiceHelper.load("src_aptitudeconfigf7",
                    "scorer", qfilter.toArray());
            if(rows == null || rows.length == 0) {

                /** 转交——资格预审（第二封信封） */
                rows  = BusinessDataServiceHelper.load("src_aptitudeconfig2f7",
                        "scorer", qfilter.toArray());
            }
        }

        if(rows == null || rows.length == 0) {
            return;
        }

        for(DynamicObject row : rows) {

            DynamicObjectCollection scorerRows = row.getDynamicObjectCollection("scorer");
            Boolean isChanged = false;

            /**  处理投标单位的评委  */
            for(DynamicObject scorerRow : scorerRows) {
                DynamicObject basedataObj = scorerRow.getDynamicObject("fbasedataid");
                // The primary key of each selected scorer is cast to Long before it is compared
                // with the old handlers' ids.
                Long scorerId = (Long)basedataObj.getPkValue();
                if(bidderIds.contains(scorerId)) {
                    // Each selected scorer that is one of the old handlers is replaced by the new
                    // user's id. Other scorers in the same row stay as they are.
                    scorerRow.set("fbasedataid", context.getUserId());
                    isChanged = true;
                }
            }

            // Only configs in which at least one scorer was replaced are saved.
            if(isChanged) {
                bidOpenCfgList.add(row);
            }
        }
    }

    /**
     * description: 处理当前用户数据
     * @param context
     * @param myTaskObj
     * @return: void
     */
    private void setMyTaskValue(SrcMyTaskContext context, DynamicObject myTaskObj) {
        // The old task is kept, not deleted; its status becomes entrusted and its remark records
        // the transfer.
        myTaskObj.set("entrystatus", MyTaskStatusEnums.ENTRUSTED.getValue());  //已转交
        myTaskObj.set("remark", this.buildeRemark(context, myTaskObj));
    }

    /**
     * description: 赋值新数据
     * @param context
     * @param myTaskObj
     * @param newMyTaskObj
     * @return: void
     */
    private void setNewMyTaskValue(SrcMyTaskContext context, DynamicObject myTaskObj,
                                   DynamicObject newMyTaskObj) {
        newMyTaskObj.set("billid", myTaskObj.getString("billid"));
        newMyTaskObj.set("project", myTaskObj.getLong("project.id"));
        newMyTaskObj.set("bidder", context.getUserId());   //当前登录用户
        newMyTaskObj.set("type", myTaskObj.getString("type"));
        // The new task keeps the bill, project, type and role of the old one, but its handler is
        // the new user.
        newMyTaskObj.set("bizrole", myTaskObj.get("bizrole"));

        /** 处理多选基础资料-业务类型 */
        DynamicObjectCollection rows = myTaskObj.getDynamicObjectCollection("biztype");
        // Business types are copied only when the old task has at least one.
        if(null != rows && rows.size() > 0) {
            MultiBasedataUtils.setMultiBasedataForObject(newMyTaskObj, rows, "biztype");
        }

        newMyTaskObj.set("note", myTaskObj.getString("note"));
        // The old task's remark was already set to the transfer remark, since setMyTaskValue runs
        // before this method, so the new task carries that remark too.
        newMyTaskObj.set("remark", myTaskObj.getString("remark"));
        // Not-started is one of the statuses the verifier accepts, so the new task can itself be
        // transferred again.
        newMyTaskObj.set("entrystatus", MyTaskStatusEnums.NOTSTARTED.getValue());  //未开始
        newMyTaskObj.set("isclarify", "0");   //处理方式，不需要
        newMyTaskObj.set("isbenifit", "2");   //是否涉及成本节约，未填写
        newMyTaskObj.set("isnotify", "1");
        // The original handler becomes the creator, which records who made the transfer.
        newMyTaskObj.set("creator", myTaskObj.getLong("bidder.id"));  //原任务人为转交人
        newMyTaskObj.set("createtime", TimeServiceHelper.now());  //创建时间

        newMyTaskObj.set("srcentryid", myTaskObj.getLong("srcentryid"));    //项目阶段

        SrcClarifyUtils.setUserInfo(newMyTaskObj, context.getUserId());
    }

    /**
     * description: 保存转交后数据
     * 1、当前用户待办任务，状态：【已转交】
     * 2、新增待办任务，状态为：【未开始】
     * 3、变更项目评标（执行登记）或资格预审（第一封信封）或综合评审（第二封信封）的处理人
     * 4、变更项目澄清明细|项目评审（项目评委）或资格预审（项目评委）的处理人
     *
     * @param myTaskObjs
     * @param newMyTaskList
     * @param scoreTaskList
     * @param bidOpenCfgList
     * @return: void
     */
    private void saveResult(DynamicObject[] myTaskObjs,
                            List<DynamicObject> newMyTaskList,
                            List<DynamicObject> scoreTaskList,
                            List<DynamicObject> bidOpenCfgList) {

        // The four saves run in one transaction, so they commit together. On any exception the
        // transaction is marked for rollback, and the error is rethrown as a KDBizException
        // carrying the stack trace text.
        try (final TXHandle h = TX.required()) {
            try {

                /** 1、旧待办任务（状态修改：已转交） */
                PdsCommonUtils.saveDynamicObjects(myTaskObjs);

                /** 2、新待办任务 */
                PdsCommonUtils.saveDynamicObjects(newMyTaskList);

                /** 3、变更项目澄清明细|项目评审（项目评委） */
                PdsCommonUtils.saveDynamicObjects(scoreTaskList);

                /** 4、变更项目评标（执行登记）或资格预审（第一封信封）或综合评审（第二封信封）处理人 */
                PdsCommonUtils.saveDynamicObjects(bidOpenCfgList);
            }
            catch(final Exception e) {

                h.markRollback(); // rollback
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
    }

    /**
     * description: 构建转交备注
     * @param context
     * @param myTaskObj
     * @return: java.lang.String
     */
    private String buildeRemark(SrcMyTaskContext context, DynamicObject myTaskObj) {

        /** 处理供应商名称 */
        String bidderName = myTaskObj.getString("bidder.name");
        // The remark starts from the context's description, not from the task's earlier remark.
        String entrustType = ResManager.loadKDString(" 转交给 ", "SrcMyTaskEntrustHandler_1",
                "scm-pds-common", new Object[0]);

        StringBuilder remark = new StringBuilder(context.getDescription());
        // With a blank description the result is "A 转交给 B", where A is the old handler and B the
        // new user. Otherwise it is "desc,A 转交给 B". A whitespace-only description counts as blank
        // but stays at the front of the text.
        if(remark.toString().trim().length() == 0) {
            remark = remark.append(bidderName).append(entrustType).append(context.getUserName());
        } else {
            remark = remark.append(',').append(bidderName).append(entrustType).append(context.getUserName());
        }

        return remark.toString();
    }

    /**
     * description: 计算【项目停止评分标志（isstopscore）】【单据评审状态(score)】【单据评审处理人(scorer)】，调用方法：
     SrcClarifyUtils.setMyTaskScoreStatus(projectIdSet, null, null, mytaskIdSet);
     * @param myTaskObjs
     * @param newMyTaskList
     * @return: void
     */
    private void setScoreStatus(DynamicObject[] myTaskObjs, List<DynamicObject> newMyTaskList) {

        /** 要参与计算的项目 */
        Set<Long> projectIdSet = new HashSet<>(1);

        /** 要参与计算的待办任务 */
        Set<Long> mytaskIdSet = new HashSet<>(1);
        // Project and task ids are gathered from both the old and the new tasks, and ids that are
        // not positive are dropped.
        if(null != myTaskObjs && myTaskObjs.length > 0) {
            projectIdSet.addAll(Arrays.asList(myTaskObjs).stream()
                    .filter(e -> e.getLong("project.id") > 0)
                    .map(e -> e.getLong("project.id")).collect(Collectors.toSet()));

            mytaskIdSet.addAll(Arrays.asList(myTaskObjs).stream()
                    .filter(e -> e.getLong("id") > 0)
                    .map(e -> e.getLong("id")).collect(Collectors.toSet()));
        }

        if(null != newMyTaskList && newMyTaskList.size() > 0) {
            projectIdSet.addAll(newMyTaskList.stream()
                    .filter(e -> e.getLong("project.id") > 0)
                    .map(e -> e.getLong("project.id")).collect(Collectors.toSet()));

            mytaskIdSet.addAll(newMyTaskList.stream()
                    .filter(e -> e.getLong("id") > 0)
                    .map(e -> e.getLong("id")).collect(Collectors.toSet()));
        }

        // The status recalculation runs only when at least one project id was found.
        if(projectIdSet.size() > 0) {
            SrcClarifyUtils.setMyTaskScoreStatus(projectIdSet, null, null, mytaskIdSet);
        }
    }
}
