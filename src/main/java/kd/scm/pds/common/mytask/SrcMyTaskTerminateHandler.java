/*
 * Terminates a batch of my-task records and removes the scoring data tied to them. process loads
 * the tasks by the context's handle ids and marks each one terminated in memory. It then deletes
 * the matching src_scoreanalyse rows, re-derives the status of their src_scoretask bills, and
 * strips the tasks' bidders from the scorer list of the matching src_bidopenconfig rows. Finally
 * it saves the tasks and the changed configs together in one transaction. The score deletions and
 * score-task saves run before that transaction, while the task changes are only persisted in
 * saveResult. Packages that end up fully scored are handed back through the context as project and
 * package ids.
 */
package kd.scm.pds.common.mytask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.MyTaskStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;

/**
 * @Description 终止我的任务，并删除相关的打分数据
 */
public class SrcMyTaskTerminateHandler implements ISrcMyTaskTerminateHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext context) {
		DynamicObject[] myTaskObjs = SrcMyTaskFacade.getMyTaskByHandleIds(context.getHandleIds());
		// Filled by deleteBidOpenConfig with only the configs it changed, then saved by
		// saveResult; 8 is just an initial capacity.
		List<DynamicObject> bidOpenCfgList = new ArrayList<>(8);
		terminateMyTask(myTaskObjs);
		deleteScoreTask(context, myTaskObjs);
		deleteBidOpenConfig(myTaskObjs, bidOpenCfgList);
		saveResult(myTaskObjs, bidOpenCfgList);
		// The count is every loaded task, whether or not any score or config data was found for
		// it.
		String message = String.format(ResManager.loadKDString("终止处理成功，共处理： %1$s 个任务。", "SrcMyTaskTerminateHandler_0",
				"scm-pds-common", new Object[0]), myTaskObjs.length);
		context.setHandleMessage(message);
	}

	/**
	 * Changes are made only in memory; nothing here is stored until saveResult saves the same
	 * array.
	 */
	private void terminateMyTask(DynamicObject[] myTaskObjs) {
		for (DynamicObject myTaskObj : myTaskObjs) {
			// 任务状态设置为已终止
			myTaskObj.set("entrystatus", MyTaskStatusEnums.TERMINATED.getValue());
			// 打分状态为已终止
			myTaskObj.set("scorestatus", "4");
			// 设置终止原因
			String remark = String.format(
					ResManager.loadKDString("任务已被%1$s终止，终止时间：%2$s。", "SrcMyTaskTerminateHandler_2", "scm-pds-common",
							new Object[0]),
					RequestContext.get().getUserName(), SrcDateUtils.getCurrentDateTime());
			// Overwrites any earlier remark; the text is built from the current user name and the
			// current time.
			myTaskObj.set("remark", remark);
		}
	}

	/**
	 * Only tasks with srcentryid > 0 take part in the query, so if no task has one, no project ids
	 * are collected and nothing is deleted.
	 */
	private void deleteScoreTask(SrcMyTaskContext context, DynamicObject[] myTaskObjs) {
		// 删除打分表
		Set<Long> projectIds = Arrays.asList(myTaskObjs).stream().filter(e -> e.getLong("srcentryid") > 0)
				.map(e -> e.getLong("project.id")).collect(Collectors.toSet());
		if (projectIds == null || projectIds.size() == 0) {
			return;
		}
		Set<Long> srcEntryIds = Arrays.asList(myTaskObjs).stream().filter(e -> e.getLong("srcentryid") > 0)
				.map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());
		Set<Long> bidderIds = Arrays.asList(myTaskObjs).stream().filter(e -> e.getLong("srcentryid") > 0)
				.map(e -> e.getLong("bidder.id")).collect(Collectors.toSet());
		// The three IN filters are independent, so the query can return mixed rows; for tasks
		// (p1,e1,b1) and (p2,e2,b2), a row (p1,e2,b1) also matches and is dropped by the exact
		// triple match in the loop below.
		QFilter qfilter = new QFilter("project", "in", projectIds);
		qfilter.and("srcentryid", "in", srcEntryIds);
		qfilter.and("scorer", "in", bidderIds);
		// Analysis rows whose parent bill has bizstatus E are left out and so are never deleted.
		qfilter.and("billid.bizstatus", "!=", "E");
		String selectFields = DynamicObjectUtil.getSelectfields("src_scoreanalyse", false);
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_scoreanalyse", selectFields,
				qfilter.toArray());
		if (rows == null || rows.length == 0) {
			return;
		}
		// 要删除的明细id
		Set<Long> idSet = new HashSet<>(rows.length);
		// Parent score-task bill ids of the deleted rows, passed on so their status can be
		// recomputed.
		Set<Long> billIdSet = new HashSet<>(1);
		for (DynamicObject myTaskObj : myTaskObjs) {
			long projectId = myTaskObj.getLong("project.id");
			long srcEntryId = myTaskObj.getLong("srcentryid");
			long bidderId = myTaskObj.getLong("bidder.id");
			for (DynamicObject row : rows) {
				long projectId2 = row.getLong("project.id");
				long srcEntryId2 = row.getLong("srcentryid");
				long bidderId2 = row.getLong("scorer.id");
				if (projectId == projectId2 && srcEntryId == srcEntryId2 && bidderId == bidderId2) {
					// The cast assumes the primary key of src_scoreanalyse is a Long.
					idSet.add((Long) row.getPkValue());
					billIdSet.add(row.getLong("billid.id"));
				}
			}
		}
		QFilter qfilters = new QFilter("id", "in", idSet);
		// This delete runs immediately, outside the transaction opened later in saveResult.
		DeleteServiceHelper.delete("src_scoreanalyse", qfilters.toArray());
		updateScoreTaskStatus(context, billIdSet);
	}

	/**
	 * 修改技术评分汇总单据状态
	 *
	 * @param context
	 * @param billIdSet
	 */
	protected void updateScoreTaskStatus(SrcMyTaskContext context, Set<Long> billIdSet) {
		// Reloads the affected bills, again skipping those with bizstatus E, and recomputes each
		// status from its remaining analysis rows.
		QFilter billFilter = new QFilter("id", "in", billIdSet);
		/* 单据中的包状态不为作废最终状态 */
		billFilter.and("bizstatus", "!=", "E");
		DynamicObject[] scoretaskObjs = BusinessDataServiceHelper.load("src_scoretask",
				"bizstatus,sumscore,finishdate,project", billFilter.toArray());

		// None of the affected bills remain outside status E, so there is nothing to update.
		if (scoretaskObjs.length == 0) {
			return;
		}

		Set<Long> deleteIds = new HashSet<>(8);
		// 有评分记录包应该重算参与评分供应商
		Set<Long> projectSet = new HashSet<>(1);
		// 打分状态改变的包
		Set<Long> scoreTaskSet = new HashSet<>(8);

		// Only the ids of bills that were actually loaded are used to query the remaining analysis
		// rows.
		Set<Long> billIdSet2 = new HashSet<>(scoretaskObjs.length);
		for (DynamicObject scoretaskObj : scoretaskObjs) {
			billIdSet2.add(SrmCommonUtil.getPkValue(scoretaskObj));
		}
		QFilter analyseQfilter = new QFilter("billid", "in", billIdSet2);
		/* 单据中的包状态不为作废最终状态 */
		analyseQfilter.and("billid.bizstatus", "!=", "E");
		DynamicObjectCollection analyseRows = QueryServiceHelper.query("src_scoreanalyse",
				"billid,scored", analyseQfilter.toArray());
		// One boolean[2] per bill: index 0 is set if any row has scored "0", index 1 if any row
		// has scored "1"; any other value sets neither flag.
		Map<Long, boolean[]> analyseStatMap = new HashMap<>(billIdSet2.size());
		// 记录未打分和打分两种状态是否存在过
		if (null != analyseRows) {
			for (DynamicObject row : analyseRows) {
				long bid = row.getLong("billid");
				boolean[] stat = analyseStatMap.computeIfAbsent(bid, k -> new boolean[2]);
				String scored = row.getString("scored");
				if ("0".equals(scored)) {
					stat[0] = true;
					continue;
				}
				if ("1".equals(scored)) {
					stat[1] = true;
				}
			}
		}

		// 设置包信息
		for (DynamicObject scoretaskObj : scoretaskObjs) {
			long projectId = scoretaskObj.getLong("project.id");
			long billId = SrmCommonUtil.getPkValue(scoretaskObj);
			boolean[] stat = analyseStatMap.get(billId);
			// A bill with no remaining analysis rows is queued for deletion together with its
			// dependent data.
			if (null == stat) {
				// 没有找到汇总记录数据要删除
				deleteIds.add(billId);
			} else {
				boolean hasUnscored = stat[0];
				boolean hasScored = stat[1];
				// With no unscored row the bill becomes SCORED, even if no row is scored "1"
				// either; with only unscored rows it becomes TOBESCORE. Rows "0","1" give
				// PARTSCORED, rows "1","1" give SCORED, and rows "0","0" give TOBESCORE.
				if (!hasUnscored) {
					// 设置包为已打分状态
					scoretaskObj.set("bizstatus", SrmScoreStatusEnum.SCORED.getValue());
					projectSet.add(projectId);
					scoreTaskSet.add(billId);
				} else if (!hasScored) {
					// 设置包为待打分状态
					scoretaskObj.set("bizstatus", SrmScoreStatusEnum.TOBESCORE.getValue());
				} else {
					// 设置包为部分打分状态
					scoretaskObj.set("bizstatus", SrmScoreStatusEnum.PARTSCORED.getValue());
				}
			}
		}
		// Every loaded bill is saved, including those deleted on the next line.
		PdsCommonUtils.saveDynamicObjects(scoretaskObjs);
		deleteAllScoreTask(deleteIds);

		// The context ids are set only when at least one bill became SCORED; otherwise they keep
		// whatever they held before.
		if (projectSet.size() > 0) {
			// 存包，计算参与评分供应商
			context.setProjectIds(projectSet);
			context.setPackageIds(scoreTaskSet);
		}
	}

	/**
	 * Deletes each bill with no rows left, plus the records in four other entities that reference
	 * it through the given key field.
	 */
	private void deleteAllScoreTask(Set<Long> deleteIds) {
		if (deleteIds.size() > 0) {
			// 删除技术评分包
			deleteScoreTask("src_scoretask", "id", deleteIds);
			// 删除技术评分修改建议
			deleteScoreTask("src_scoresuggestionf7", "billid", deleteIds);
			// 技术标涉及删除评分汇总明细
			deleteScoreTask("src_bidassess_tec", "scoretask", deleteIds);
			// 删除技术资质评价结果
			deleteScoreTask("src_aptituderesultf7", "scoretask", deleteIds);
			// 删除商务资质评价结果
			deleteScoreTask("src_aptituderesult2f7", "scoretask", deleteIds);
		}
	}

	private void deleteScoreTask(String entityName, String key, Set<Long> deleteIds) {
		QFilter qfilter = new QFilter(key, "in", deleteIds);
		DeleteServiceHelper.delete(entityName, qfilter.toArray());
	}

	/**
	 * Config rows are matched by id against the tasks' srcentryid values. Bidders are collected
	 * across all tasks, so a bidder from any task is removed from every matched config that lists
	 * it.
	 */
	private void deleteBidOpenConfig(DynamicObject[] myTaskObjs, List<DynamicObject> bidOpenCfgList) {
		Set<Long> srcEntryIds = Arrays.asList(myTaskObjs).stream().filter(e -> e.getLong("srcentryid") > 0)
				.map(e -> e.getLong("srcentryid")).collect(Collectors.toSet());
		Set<Long> bidderIds = Arrays.asList(myTaskObjs).stream().filter(e -> e.getLong("srcentryid") > 0)
				.map(e -> e.getLong("bidder.id")).collect(Collectors.toSet());
		QFilter qfilter = new QFilter("id", "in", srcEntryIds);
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidopenconfig", "scorer", qfilter.toArray());
		if (rows == null || rows.length == 0) {
			return;
		}
		for (DynamicObject row : rows) {
			DynamicObjectCollection scorerRows = row.getDynamicObjectCollection("scorer");
			Boolean isChanged = false;
			// An explicit iterator lets entries be removed while looping without a
			// ConcurrentModificationException.
			for (Iterator<DynamicObject> ite = scorerRows.iterator(); ite.hasNext();) {
				DynamicObject scorerRow = ite.next();
				DynamicObject basedataObj = scorerRow.getDynamicObject("fbasedataid");
				Long scorerId = (Long) basedataObj.getPkValue();
				if (bidderIds.contains(scorerId)) {
					ite.remove();
					isChanged = true;
				}
			}
			// Only configs that actually lost a scorer are collected for saving.
			if (isChanged) {
				bidOpenCfgList.add(row);
			}
		}
	}

	protected void saveResult(DynamicObject[] myTaskObjs, List<DynamicObject> bidOpenCfgList) {
		// TX.required makes both saves commit or roll back together; any failure marks rollback
		// and is rethrown as KDBizException carrying the stack trace text.
		try (TXHandle h = TX.required()) {
			try {
				PdsCommonUtils.saveDynamicObjects(myTaskObjs);
				PdsCommonUtils.saveDynamicObjects(bidOpenCfgList);
			} catch (Exception e) {
				h.markRollback();
				throw new KDBizException(ExceptionUtil.getStackTrace(e));
			}
		}
	}

}
