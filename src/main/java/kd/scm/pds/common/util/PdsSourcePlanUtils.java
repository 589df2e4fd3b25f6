/*
 * Records actual progress on source-plan items. The entity-name overload resolves a business node
 * id and delegates to the node overload. That overload loads the src_planitemf7 rows for the
 * project and node. It then either merges the actual start and end dates and recomputes duration,
 * variance and plan difference, or clears all actual data and the source bill link. Both branches
 * end by saving the loaded rows.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PdsSourcePlanUtils {
	// 一天的毫秒数
	public static final BigDecimal nD = new BigDecimal(24*60*60*1000);
	
	/**
	 * 更新源计划进度：
	 * @param projectId
	 * @param entityName
	 * @param beginDate2 实开工时间
	 * @param endDate2	实竣工时间
	 * @param isFinished
	 * @param srcbillId
	 * @param srcbilltype
	 */
	public static void updatePlan(long projectId, String entityName, Date beginDate2, Date endDate2, boolean isFinished, long srcbillId, String srcbilltype, Map<String, Object> paramMap){
		long nodeId = PdsCommonUtils.getNodeIdByEntityName(entityName);
		// A node id of 0 or less means no node was resolved, and nothing is updated.
		if(nodeId > 0){
			updatePlan(projectId, nodeId, beginDate2, endDate2, isFinished, srcbillId, srcbilltype, paramMap);
		}
	}
	
	public static void updatePlan(long projectId, long nodeId, Date beginDate2, Date endDate2, boolean isFinished, long srcbillId, String srcbilltype, Map<String, Object> paramMap){
		QFilter qfilter= new QFilter("project", "=", projectId);
		qfilter.and("planitem.biznode", "=", nodeId);
		String selectFields = "project,planitem,begindate,enddate,hours,begindate2,enddate2,hours2,timediff,diffrate,plandiff,remark,srcbillid,srcbilltype";
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_planitemf7", selectFields, qfilter.toArray());
		if(null==rows || rows.length==0){
			return;
		}
		
		if(isFinished){
			for(DynamicObject row : rows){
				row.set("srcbillid", srcbillId);
				row.set("srcbilltype", srcbilltype);
				// When isFinished is true, the passed dates must be non-null wherever a row
				// already holds a date, since Date.before throws on null.
				if(null==row.getDate("begindate2") || beginDate2.before(row.getDate("begindate2"))){
					row.set("begindate2", beginDate2);//实开工时间 （与已有实开工时间比较取最早）
				}
				if(null==row.getDate("enddate2") || row.getDate("enddate2").before(endDate2)){
					row.set("enddate2", endDate2);//实竣工时间 （与已有实竣工时间比较取最晚）
				}
				
				//实开工时间、竣工时间发生变化，应重新计算 实绩工时、时间差异、差异率、计划差异
				if(null!=row.getDate("enddate2") && null!=row.getDate("begindate2")){
					long diff = row.getDate("enddate2").getTime() - row.getDate("begindate2").getTime();
					// Elapsed days to two decimals: dates 2.5 days apart give 2.50.
					BigDecimal hours2 = new BigDecimal(diff).divide(nD, 2, RoundingMode.HALF_DOWN);
					row.set("hours2", hours2);
					
					BigDecimal hours = row.getBigDecimal("hours");
					row.set("timediff", hours.subtract(hours2));//时间差异
					if(hours.compareTo(BigDecimal.ZERO) > 0){
						// Percentage of the planned figure: hours 4 and hours2 2.50 give
						// (1.50*100)/4 = 37.50. When hours is zero or less, diffrate keeps its
						// previous value.
						row.set("diffrate", hours.subtract(hours2).multiply(BigDecimal.TEN).multiply(BigDecimal.TEN).divide(hours, 2, RoundingMode.HALF_DOWN));//差异率（百分率）
					}
				}
				
				//计划差异:就计划完成节点和实际完成节点的差异天数
				if(null!=row.getDate("enddate") && null!=row.getDate("enddate2")){
					long diff = row.getDate("enddate").getTime() - row.getDate("enddate2").getTime();
					// Positive when the actual end falls before the planned end, measured in days.
					row.set("plandiff", new BigDecimal(diff).divide(nD, 2, RoundingMode.HALF_DOWN) );
				}
			}
		}else{
			//还不能完工，清空相关实际时间数据
			for(DynamicObject row : rows){
				row.set("begindate2", null);//实开工时间
				row.set("enddate2", null);//实竣工时间
				row.set("hours2", null);//实际工时
				row.set("timediff", null);//时间差异
				row.set("diffrate", null);//差异率
				row.set("plandiff", null);//计划差异
				
				// 0 rather than null clears the long source bill id.
				row.set("srcbillid", 0);
				row.set("srcbilltype", null);
			}
		}
		
		PdsCommonUtils.saveDynamicObjects(rows);
	}
}
