/*
 * Recomputes scorestatus for the my-task rows selected by the context's project, task, score-entry
 * and supplier ids, and saves only the rows whose value changed. Rules are tested in the order of
 * the class comment, so an earlier rule wins: a terminated project whose bill status is not C gets
 * 0, not 4. The score-sheet lookup runs at most once per call, and only when some row reaches the
 * last rule. It fills two sets of srcentryid_userId keys: every scorer or agent, and those still
 * unscored.
 */
package kd.scm.pds.common.mytask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 我的任务 - 设置任务的评分状态（scorestatus）。<br>
 * 1、 类型不是 3、没有评分表分录或项目不是评分模式：3<br>
 * 2、 项目单据状态不是 C：0<br>
 * 3、 任务状态为 B、E 或项目已终止：4<br>
 * 4、 任务状态为 D 或项目已结果确认、已归档：2<br>
 * 5、 其余按评分表数据：不存在评分数据为 0，存在未评分数据为 1，全部已评分为 2；
 */
public class SrcMyTaskScoreStatusHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        this.setMyTaskScoreStatus(context);
    }

    public void setMyTaskScoreStatus(ExtPluginContext context) {
        // ---一、获取参数跟任务数据
        DynamicObject[] rows = this.getMyTaskRows(context);
        // With no rows loaded, nothing is queried or saved.
        if (rows.length == 0) {// 无 我的任务数据。
            return;
        }
        // A null value means "not loaded yet" and triggers the single lazy lookup below.
        Set<String> scoreSet = null;
        Set<String> unScoredSet = null; // 未评分的 评分表分录ID_用户ID
        // ---二、逐行设置评分状态
        List<DynamicObject> myTaskList = new ArrayList<DynamicObject>(rows.length);
        for (DynamicObject row : rows) {
            String billStatus = PdsCommonUtils.object2String(row.get("project.billstatus"), "A");
            String openStatus = row.getString("project.openstatus");
            String entrystatus = row.getString("entrystatus");
            String type = row.getString("type");
            long srcentryid = row.getLong("srcentryid");// 评分表分录ID
            String scoreType = PdsCommonUtils.object2String(row.get("project.scoretype"), "1");// 项目维度，评分模式
            String aptitudeType = PdsCommonUtils.object2String(row.get("project.aptitudetype"), "1");// 项目维度，资格性评审模式
            // Empty score type and aptitude type default to "1", so such projects count as scoring
            // mode. An empty bill status defaults to "A" and therefore yields 0.
            if ("3".equals(type) && srcentryid != 0 && ("1".equals(scoreType) || "1".equals(aptitudeType))) {// 仅评分表数据适用
                // 项目单据状态不是 C
                if (!"C".equals(billStatus)) {
                    this.setRowStatus(myTaskList, row, "0");
                } else
                    // 任务或项目已终止
                    if ("B".equals(entrystatus)
                            || "E".equals(entrystatus)
                            || BidOpenStatusEnums.TERMINATED.getValue().equals(openStatus)) {
                        this.setRowStatus(myTaskList, row, "4");
                    } else if ("D".equals(entrystatus)
                            || BidOpenStatusEnums.DECISION.getValue().equals(openStatus)
                            || BidOpenStatusEnums.ARCHIVED.getValue().equals(openStatus)) {
                        this.setRowStatus(myTaskList, row, "2");
                    } else {
                        if (null == scoreSet) {
                            scoreSet = new HashSet<>(16);
                            unScoredSet = new HashSet<>(16);
                            this.getScoreTaskSet(context, scoreSet, unScoredSet);
                        }
                        // Keys must use the same srcentryid_userId form built in getScoreTaskSet.
                        // Example: entry 101 with bidder 5 gives "101_5"; in both sets it yields
                        // 1, only in scoreSet 2, and in neither 0. A match on either the bidder or
                        // the agent key is enough.
                        String bidderKey = PdsCommonUtils.buildString(row.getLong("srcentryid"), "_", row.getLong("bidder.id"));// 我的任务数据评分表ID_投标人
                        String agentKey = PdsCommonUtils.buildString(row.getLong("srcentryid"), "_", row.getLong("agent.id"));// 我的任务数据评分表ID_授权委托
                        if (scoreSet.contains(bidderKey) || scoreSet.contains(agentKey)) {// 存在评分数据
                            if (unScoredSet.contains(bidderKey) || unScoredSet.contains(agentKey)) {// 存在未评分数据
                                this.setRowStatus(myTaskList, row, "1");
                            } else {// 全部已评分
                                this.setRowStatus(myTaskList, row, "2");
                            }
                        } else {// 不存在评分数据
                            this.setRowStatus(myTaskList, row, "0");
                        }
                    }
            } else {// 不适用评分的任务
                this.setRowStatus(myTaskList, row, "3");
            }
        }
        // ---三、保存更新数据状态
        PdsCommonUtils.saveDynamicObjects(myTaskList);

    }

    // 设置行评分状态
    private void setRowStatus(List<DynamicObject> myTaskList, DynamicObject row, String scoreStatus) {
        // Unchanged rows are not collected, so the final save writes only rows whose status
        // actually moved. The row itself is updated in place.
        if (!scoreStatus.equals(row.getString("scorestatus"))) {
            row.set("scorestatus", scoreStatus);
            myTaskList.add(row);
        }
    }

    // 获取我的任务单据集合
    private DynamicObject[] getMyTaskRows(ExtPluginContext context) {
        // ---1、设置过滤参数
        QFilter qfilters = new QFilter("project", "in", context.getPackageIds());
        // Each optional id list narrows the query only when it is non-null and non-empty; the
        // project condition always applies.
        if (null != context.getPurlistIds() && context.getPurlistIds().size() > 0) {// 我的任务ID集合
            qfilters.and("id", "in", context.getPurlistIds());
        }
        if (null != context.getHandleIds() && context.getHandleIds().size() > 0) {// 评分表分录ID集合
            qfilters.and("srcentryid", "in", context.getHandleIds());
        }
        if (null != context.getSupplierIds() && context.getSupplierIds().size() > 0) {// 投标人或授权委托人
            // A supplier id matches a row through either its bidder or its agent.
            qfilters.and(new QFilter("bidder", "in", context.getSupplierIds()).or("agent", "in", context.getSupplierIds()));
        }
        // ---2、设置查询字段并执行查询
        String selectFields = "project,type,srcentryid,bidder,agent,scorestatus,entrystatus";
        return BusinessDataServiceHelper.load("src_memberclarify", selectFields, qfilters.toArray());
    }

    // 获取评委评分、评委授权委托的评分任务的集合
    private void getScoreTaskSet(ExtPluginContext context, Set<String> scoreSet, Set<String> unScoredSet) {
        // ---A、查询评分表数据
        QFilter qfilters = new QFilter("project", "in", context.getPackageIds());
        // Score sheets with business status E are excluded, as in the handle check of the
        // operation handler.
        qfilters.and("billid.bizstatus", "!=", "E");// 排除业务状态为 E 的评分单
        if (null != context.getHandleIds() && context.getHandleIds().size() > 0) {
            qfilters.and("srcentryid", "in", context.getHandleIds());
        }
        if (null != context.getSupplierIds() && context.getSupplierIds().size() > 0) {
            qfilters.and(new QFilter("scorer", "in", context.getSupplierIds()).or("agent", "in", context.getSupplierIds()));
        }
        String selectFields = "project,billid,srcentryid,scorer.id,agent.id,scored";
        DynamicObjectCollection rows = QueryServiceHelper.query("src_scoreanalyse", selectFields, qfilters.toArray());
        if (rows.size() == 0) {// 不存在评分表数据
            return;
        }
        // ---B、从评分表中抽取数据
        // 评委、授权委托人的评分任务
        Set<String> scoreSet1 = rows.stream().filter(e -> e.getLong("scorer.id") > 0).map(e -> e.getString("srcentryid") + '_' + e.getString("scorer.id")).collect(Collectors.toSet());
        Set<String> scoreSet2 = rows.stream().filter(e -> e.getLong("agent.id") > 0).map(e -> e.getString("srcentryid") + '_' + e.getString("agent.id")).collect(Collectors.toSet());
        scoreSet.addAll(scoreSet1);
        scoreSet.addAll(scoreSet2);
        // 未评分的评分任务
        Set<String> unScoredSet1 = rows.stream().filter(e -> e.getBoolean("scored") == false).filter(e -> e.getLong("scorer.id") > 0)
                .map(e -> e.getString("srcentryid") + '_' + e.getString("scorer.id")).collect(Collectors.toSet());
        Set<String> unScoredSet2 = rows.stream().filter(e -> e.getBoolean("scored") == false).filter(e -> e.getLong("agent.id") > 0)
                .map(e -> e.getString("srcentryid") + '_' + e.getString("agent.id")).collect(Collectors.toSet());
        unScoredSet.addAll(unScoredSet1);
        unScoredSet.addAll(unScoredSet2);
    }

}
