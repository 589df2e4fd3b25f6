/*
 * Checks a project's judge scoring for anomalies and records the outcome on the project's
 * compliance component. process loads the project's scored, non-automatic scoring detail rows
 * through getScorerDetail and treats each row whose invalid flag is not "0" as failing. It writes
 * entries into the "pds_bid_anomaly" component data, either for every row or for failing rows
 * only, depending on the log type, and then saves it. The title, the names of the judges and
 * agents involved, the result id and the entry count go to PdsConformUtils.setConformCompResult,
 * which runs on every path, including the no-data path.
 */
package kd.scm.pds.common.conform.plugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 评委评分异常检查：
 * 评委评审明细中被标记为无效（invalid不为0）的评分记录视为异常
 */
public class PdsConformControlBidAnomaly implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(ExtPluginContext context) {
		long projectId = context.getTargetObj().getLong("srcbillid");
		
		// 获取评委评审明细数据
		DynamicObjectCollection scorerRows = getScorerDetail(context);
		
		// These four values feed the single setConformCompResult call at the end; on the no-data
		// path sb stays empty and recCount stays 0.
		String title = "";
		long resultId = 0L;
		StringBuilder sb = new StringBuilder();
		int recCount = 0;
		
		if(null == scorerRows || 0 == scorerRows.size()) {
			// 无符合条件的评委评审明细数据，无需检查
			resultId = ConformResultEnums.UNNEEDCHECK.getId();
			title = ResManager.loadKDString("本项目无符合条件的评分明细记录，无需检查。", 
					"PdsConformControlBidAnomaly_0", "scm-pds-common", new Object[0]);
		} else {
			boolean isVerifyOk = true;
			String logType = PdsConformUtils.getLogtype(context);
			// 获取项目合规性检查结果单
			DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill", 
					SrmCommonUtil.getPkValue(context.getTargetObj()),
					"pds_bid_anomaly");
			DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
			// The component's existing entries are cleared first so each run rebuilds them from
			// the current rows.
			newRows.clear();
			// One set holds both scorer and agent ids, so a person is named only once, even across
			// several failing rows or as both scorer and agent.
			Set<Long> scorerSet = new HashSet<>(scorerRows.size());
			for(DynamicObject scorerRow : scorerRows) {
				String invalid = scorerRow.getString("invalid");
				// A null flag also fails, because only the exact string "0" passes.
				boolean isUnPass = !"0".equals(invalid);
				// With log type "1" passing rows get no entry; other log types record every row.
				if(!isUnPass && "1".equals(logType)) {
					// 只记录不合规的记录
					continue;
				}
				DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows, "src_scoretask_scorerf7", 
						scorerRow.getLong("id"), projectId);
				newRow.set("billid", scorerRow.get("billid"));
				newRow.set("detailid", scorerRow.get("detailid"));
				newRow.set("entryid", scorerRow.get("entryid"));
				newRow.set("value", scorerRow.get("value"));
				if(isUnPass) {
					newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
					isVerifyOk = false;
					long scorerId = scorerRow.getLong("scorer.id");
					// Ids of 0 or less are ignored, and add returns false for an id already named,
					// which skips duplicates; names are joined with '、'.
					if(scorerId > 0L && scorerSet.add(scorerId)) {
						if(sb.length() > 0) {
							sb.append('、');
						}
						sb.append(scorerRow.getString("scorer.name"));
					}
					long agentId = scorerRow.getLong("agent.id");
					if(agentId > 0L && scorerSet.add(agentId)) {
						if(sb.length() > 0) {
							sb.append('、');
						}
						sb.append(scorerRow.getString("agent.name"));
					}
				} else {
					newRow.set("sysresult", ConformResultEnums.PASS.getId());
				}
			}
			if(isVerifyOk) {
				resultId = ConformResultEnums.PASS.getId();
				title = ResManager.loadKDString("本项目无评委评分异常。", 
						"PdsConformControlBidAnomaly_1", "scm-pds-common", new Object[0]);
			} else {
				resultId = ConformResultEnums.UNPASS.getId();
				title = ResManager.loadKDString("以下评委评分异常：", 
						"PdsConformControlBidAnomaly_2", "scm-pds-common", new Object[0]);
				sb.append('。');
			}
			// Log type "3" keeps no detail entries, so recCount becomes 0 and an empty entry list
			// is saved, while the result and title still reflect the rows checked.
			if("3".equals(logType)) {
				newRows.clear();
			}
			recCount = newRows.size();
			
			PdsCommonUtils.saveDynamicObjects(compObj);
		}
		PdsConformUtils.setConformCompResult(context, title, sb, resultId, recCount);
	}
	
	/**
	 * 评委评审明细(src_scoretask_scorerf7)单据数据：<br>
	 * 只取本项目中评委已评分、非自动评分、单据状态不为E的记录。
	 * @param context - 扩展插件上下文
	 * @return 评委评审明细单据数据集合
	 */
	public DynamicObjectCollection getScorerDetail(ExtPluginContext context) {
		long projectId = context.getTargetObj().getLong("srcbillid");
		// 组织筛选条件
		QFilter qfilters = new QFilter("project", "=", projectId);
		qfilters.and("billid.bizstatus", "!=", "E");
		qfilters.and("scorerscored", "=", "1");
		qfilters.and("isautoscore", "=", "0");
		String selectFields = "id,billid,scorer.id,scorer.name,agent.id,agent.name,"
				+ "detailid,entryid,value,invalid";
		return QueryServiceHelper.query("src_scoretask_scorerf7", selectFields, qfilters.toArray());
	}
}
