/*
 * Collects sets of sourcing ids by running one-column queries through QueryServiceHelper against
 * decision, project, notice, notice-supplier, score-analysis and purchase-list entities, and
 * mapping each row to a Long. Most public finders build a fixed status or type condition and AND
 * in an optional caller filter; the three notice finders share a private helper that adds the
 * audited-status condition and reads srcbillid. The related-bill methods read the current bill
 * from an ExtPluginContext, branch on its entity name, and fill caller-owned sets in place.
 * getAllRelatedSrcBillIds then merges those sets into one result.
 */
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 寻源单据ID工具类
 */
public class PdsProjectIdUtils {
	
	/**
	 * 已处理决标的项目id
	 * @param prefixFilter
	 * @return
	 */
	public static Set<Long> getDecisionProjectIds(QFilter prefixFilter) {
		// Returns the id column of processed src_decision rows. When nothing matches, the result
		// is the immutable Collections.emptySet(), so callers must not add to it.
		QFilter qfilter = new QFilter("bizstatus", "=", ProcessStatusEnums.PROCESSED.getValue());
		if(null != prefixFilter) {
			// The caller's filter is ANDed in, so it can only narrow the processed rows, never
			// widen them.
			qfilter.and(prefixFilter);
		}
		DynamicObjectCollection rows = QueryServiceHelper.query("src_decision", "id", qfilter.toArray());
		if(rows.size() == 0) return Collections.emptySet();
		return rows.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
	}
	
	/**
	 * 结束/终止项目id
	 * @param prefixFilter
	 * @return
	 */
	public static Set<Long> getTerminatedProjectIds(QFilter prefixFilter) {
		// Matches projects in either of the two closed or terminated business states; the optional
		// prefix filter narrows this further.
		QFilter qfilter = new QFilter("bizstatus", "in",
				Arrays.asList(ProcessStatusEnums.CLOSED.getValue(), ProcessStatusEnums.TERMINATED.getValue()));
		if(null != prefixFilter) {
			qfilter.and(prefixFilter);
		}
		DynamicObjectCollection rows = QueryServiceHelper.query("src_project", "id", qfilter.toArray());
		if(rows.size() == 0) return Collections.emptySet();
		return rows.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
	}
	
	/**
	 * 获取资格预审/邀请函的项目id
	 * @param prefixFilter
	 * @return
	 */
	public static Set<Long> getSourceNoticeProjectIds(QFilter prefixFilter) {
		// Both biztype codes are accepted in one "in" condition; the helper still requires the
		// notice to be audited.
		QFilter qfilter = new QFilter("biztype", "in", Arrays.asList("C", "2"));
		if(null != prefixFilter) {
			qfilter.and(prefixFilter);
		}
		return getNoticeProjectIds(qfilter);
	}
	
	/**
	 * 获取中标通知书的项目id
	 * @param prefixFilter
	 * @return
	 */
	public static Set<Long> getWinNoticeProjectIds(QFilter prefixFilter) {
		QFilter qfilter = new QFilter("biztype", "=", "5");
		if(null != prefixFilter) {
			qfilter.and(prefixFilter);
		}
		return getNoticeProjectIds(qfilter);
	}
	
	/**
	 * 获取未中标通知书的项目id
	 * @param prefixFilter
	 * @return
	 */
	public static Set<Long> getFailNoticeProjectIds(QFilter prefixFilter) {
		QFilter qfilter = new QFilter("biztype", "=", "D");
		if(null != prefixFilter) {
			qfilter.and(prefixFilter);
		}
		return getNoticeProjectIds(qfilter);
	}
	
	/**
	 * 获取中标消息的项目id
	 * @param prefixFilter
	 * @return
	 */
	public static Set<Long> getWinMessageProjectIds(QFilter prefixFilter) {
		QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		// At least one of the three portal template references must be set (greater than 0), and
		// this OR group is ANDed with the audited status.
		QFilter typeFilter = new QFilter("winportaltpl", ">", 0);
		typeFilter.or("backupportaltpl",">",0);
		typeFilter.or("cultivateportaltpl",">",0);
		qfilter.and(typeFilter);
		if(null != prefixFilter) {
			qfilter.and(prefixFilter);
		}
		// Reads the linked project id, not the notice-supplier row id, so several notices for one
		// project collapse to a single entry in the set.
		DynamicObjectCollection rows = QueryServiceHelper.query("pds_noticesupplier", "project.id", qfilter.toArray());
		if(rows.size() == 0) return Collections.emptySet();
		return rows.stream().map(e->e.getLong("project.id")).collect(Collectors.toSet());
	}
	
	/**
	 * Shared by the three notice finders. The caller's type filter is ANDed onto the
	 * audited-status condition, and srcbillid from sou_notice is returned as the project id.
	 */
	private static Set<Long> getNoticeProjectIds(QFilter qfilter) {
		QFilter qfilters = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		qfilters.and(qfilter);
		DynamicObjectCollection rows = QueryServiceHelper.query("sou_notice", "srcbillid", qfilters.toArray());
		if(rows.size() == 0) return Collections.emptySet();
		return rows.stream().map(e->e.getLong("srcbillid")).collect(Collectors.toSet());
	}
	
	/**
	 * 查询当前登录人指定评分状态的项目id
	 * @param status 评分状态
	 * @return
	 */
	public static Set<Long> getAllMyScoreProjectIds(String status) {
		// The current user matches either as scorer or as agent. The agent comparison converts the
		// id to Long first.
		QFilter userFilter = new QFilter("scorer", "=", RequestContext.get().getCurrUserId())
				.or("agent","=",Long.valueOf(RequestContext.get().getCurrUserId()));
		QFilter qfilters = new QFilter("scored", "=", status);
		qfilters.and(userFilter);
		// 单据非终止
		qfilters.and("billid.bizstatus", "!=", "E");
		// 询比价过滤
		QFilter aptFilter = new QFilter("billid.basetype", "=", "4");
		// 非询比价过滤(投标和洽商)
		QFilter bidFilter = new QFilter("billid.basetype", "!=", "4").and("project.openstatus", "in",
				PdsCommonUtils.buildSet(BidOpenStatusEnums.TECOPEN.getValue(),
						BidOpenStatusEnums.BIZOPEN.getValue(), BidOpenStatusEnums.OPEN.getValue()));
		// A row counts when the bill's basetype is "4" whatever the open status, or when it is any
		// other basetype and the project is in one of the three open states. Unlike the other
		// finders, an empty result still comes from the collector rather than from emptySet.
		qfilters.and(aptFilter.or(bidFilter));
		DynamicObjectCollection rows = QueryServiceHelper.query("src_scoreanalyse", "project.id", qfilters.toArray());
		Set<Long> unScoreIds = rows.stream().map(e->e.getLong("project.id")).collect(Collectors.toSet());
		return unScoreIds;
	}
	
	/**
	 * 从单据页获取所有关联单据id
	 * @param context
	 * @param applyIds 采购申请单ID集合
	 * @param demandIds 采购需求单ID集合
	 * @param demandNos 需求单号集合
	 * @param projectIds 项目ID集合
	 */
	public static void getAllRelatedBillIds(ExtPluginContext context, Set<Long> applyIds, Set<Long> demandIds,
			Set<String> demandNos, Set<Long> projectIds) {
		// The entity name chooses the branch. Any entity other than the two named ones falls to
		// the default and is treated as a project bill.
		String entityId = context.getBillObj().getDataEntityType().getName();
		DynamicObjectCollection rows = null;
		switch(entityId) {
			case "src_apply":
				// 申请单
				applyIds.add(context.getBillId());
				rows = context.getBillObj().getDynamicObjectCollection("entryentity");
				// Only non-blank sourceno values are collected. demandNos is not cleaned at the
				// end, so this filter is what keeps blank numbers out.
				demandNos.addAll(rows.stream().filter(e->StringUtils.isNotBlank(e.getString("sourceno"))).map(e->e.getString("sourceno")).collect(Collectors.toSet()));
				projectIds.addAll(rows.stream().filter(e->e.getLong("project.id") > 0).map(e->e.getLong("project.id")).collect(Collectors.toSet()));
				projectIds.addAll(getProjectIdBysrcBillId(context));
				break;
			case "src_demand":
				// 需求单
				demandIds.add(context.getBillId());
				rows = context.getBillObj().getDynamicObjectCollection("entryentity");
				// srcbillid is checked as a string for blankness, then read as a long and added to
				// the apply ids.
				applyIds.addAll(rows.stream().filter(e->StringUtils.isNotBlank(e.getString("srcbillid"))).map(e->e.getLong("srcbillid")).collect(Collectors.toSet()));
				// The demand bill holds project links in two entries: projectid on entryentity and
				// project on entry. Both are gathered.
				projectIds.addAll(rows.stream().filter(e->e.getLong("projectid.id") > 0).map(e->e.getLong("projectid.id")).collect(Collectors.toSet()));
				rows = context.getBillObj().getDynamicObjectCollection("entry");
				projectIds.addAll(rows.stream().filter(e->e.getLong("project.id") > 0).map(e->e.getLong("project.id")).collect(Collectors.toSet()));
				projectIds.addAll(getProjectIdBysrcBillId(context));
				break;
			default:
				// 项目单
				projectIds.add(context.getBillId());
				// An empty srcapply or source reference reads as 0. The removals after the switch
				// drop it.
				applyIds.add(context.getBillObj().getLong("srcapply.id"));
				demandIds.add(context.getBillObj().getLong("source.id"));
				break;
		}
		// Removing 0L clears ids that came from empty references, so callers only see real ids.
		applyIds.remove(0L);
		demandIds.remove(0L);
		projectIds.remove(0L);
	}
	
	/**
	 * Finds purchase-list rows whose sourcebillid equals the current bill id as a string, and
	 * returns their project ids. Zero ids are not filtered here.
	 */
	public static Set<Long> getProjectIdBysrcBillId(ExtPluginContext context) {
		QFilter qfilters = new QFilter("sourcebillid", "=", String.valueOf(context.getBillId()));
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "project.id", qfilters.toArray());
		return rows.stream().map(e->e.getLong("project.id")).collect(Collectors.toSet());
	}
	
	/**
	 * 根据不同的单据类型，获取全部关联单据id
	 * @param context
	 */
	public static Set<Long> getAllRelatedSrcBillIds(ExtPluginContext context) {
		Set<Long> applyIds = new HashSet<>();
		Set<Long> demandIds = new HashSet<>();
		Set<String> demandNos = new HashSet<>();
		Set<Long> projectIds = new HashSet<>();
		
		// demandNos is filled but not used afterwards; only the three id sets feed the result.
		getAllRelatedBillIds(context, applyIds, demandIds, demandNos, projectIds);
		// Apply, demand and project ids are merged into one set. For example, apply {11}, demand
		// {22} and project {33} give {11, 22, 33}.
		projectIds.addAll(applyIds);
		projectIds.addAll(demandIds);
		return projectIds;
	}
	
}
