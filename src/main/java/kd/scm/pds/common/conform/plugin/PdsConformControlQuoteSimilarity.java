/*
 * Flags suppliers whose bid-assessment unit prices are too close to each other.
 * PdsConformUtils.getGroupMap supplies groups of rows, and each group is sorted by price. Each row
 * is then compared with the next one, using each price's deviation from the group average. Pairs
 * that score at or above the percentage threshold fail. The compared rows are rebuilt into the
 * entry of the "pds_quote_similarity" component and saved. The overall result, the title, the
 * failing supplier-name pairs and the detail row count go to setConformCompResult.
 */
package kd.scm.pds.common.conform.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsSortUtils;

/**
 * 报价相似度插件
 */
public class PdsConformControlQuoteSimilarity implements IExtPluginHandler {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(ExtPluginContext context) {
		
		//结果描述
        String title = "";
        //结果
        long resultId = 0L;
        //明细数据
        StringBuilder sb = new StringBuilder();
        int recCount = 0;
        long projectId = context.getTargetObj().getLong("srcbillid");
        
        /**
         * 每组内按单价排序后两两相邻比对：
         * 相似度 = 1 - |单价2与均价的偏差率 - 单价1与均价的偏差率|，乘以100后不低于阈值的判为不通过。
         * */
        String rateDiffStr = PdsConformUtils.getCheckItemParamValue(context, "C022415", "90");
        // The threshold is a percentage read from check item C022415, defaulting to "90". The raw
        // string is kept because it is also printed in the result title.
        BigDecimal reteDiffLimit = PdsCommonUtils.object2BigDecimal(rateDiffStr);
        Map<String, List<DynamicObject>> groupMap = PdsConformUtils.getGroupMap(context);
        // When there are no groups, the result is UNNEEDCHECK, no component data is loaded or
        // saved, and the row count stays 0.
        if(null == groupMap || groupMap.size() == 0) {
        	resultId = ConformResultEnums.UNNEEDCHECK.getId();
            title = ResManager.loadKDString( "本项目无符合条件的评标结果记录，无需检查。"
                                            , "PdsConformControlQuoteSimilarity_4"
                                            , "scm-pds-common"
                                            , new Object[0]);
        } else {
        	// 是否比对成功
        	boolean isVerifyOk = true;
        	// 日志类型
        	String logType = PdsConformUtils.getLogtype(context);
        	//获取或创建比对组件数据
            DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill"
            		, SrmCommonUtil.getPkValue(context.getTargetObj())
            		, "pds_quote_similarity");
            //设置默认值
            PdsConformUtils.setCompDefaultValue(projectId, compObj);
            // The previous run's entries are dropped, so the detail always reflects only this run.
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            //清除已有的记录
            newRows.clear();
            
            // This holds keys of the form "supplierId_supplierId2" for failing pairs, so the same
            // ordered pair is listed only once in the summary.
            Set<String> supplierIdSet = new HashSet<>();
            BigDecimal hundred = new BigDecimal(100);
            // 组号
            int group = 1;
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            	// Sorting reorders the group's list in place. The avgvalue of the first row after
            	// sorting is then used for every pair in the group.
            	List<DynamicObject> rows = entry.getValue();
            	// 按单价排序
            	PdsSortUtils.sortDynamicObjectList(rows, "bizamount");
            	// 取首行的均价
            	BigDecimal avgvalue = rows.get(0).getBigDecimal("avgvalue");
        		// Each row is paired with the next, so a group of n rows gives n-1 comparisons and
        		// a single-row group gives none.
        		for (int i = 0; i <= rows.size()-2; i++) {
        			// 包件
        			long packageId = rows.get(i).getLong("package.id");
        			// 明细物资清单
        			long purlistId = rows.get(i).getLong("purlist.purlist.id");
        			// 物资名称
        			String materialname = rows.get(i).getString("materialname");
        			// 供应商1
					long supplierId = rows.get(i).getLong("supplier.id");
					// 供应商2
					long supplierId2 = rows.get(i+1).getLong("supplier.id");
					// 供应商1单价
					BigDecimal bizamount1=rows.get(i).getBigDecimal("bizamount");
					// 供应商2单价
					BigDecimal bizamount2=rows.get(i+1).getBigDecimal("bizamount");
					
        			// A zero average would make the division below fail, and a zero price is not
        			// compared, so such pairs are skipped without writing any entry.
        			if(avgvalue.compareTo(BigDecimal.ZERO) == 0 || bizamount1.compareTo(BigDecimal.ZERO) == 0 || bizamount2.compareTo(BigDecimal.ZERO) == 0) {
        				continue;
        			}
        			// 单价1与均价的偏差率
        			BigDecimal rate1 = bizamount1.subtract(avgvalue).divide(avgvalue, 10, RoundingMode.HALF_DOWN);
        			// 单价2与均价的偏差率
        			BigDecimal rate2 = bizamount2.subtract(avgvalue).divide(avgvalue, 10, RoundingMode.HALF_DOWN);
        			
        			// The similarity is 1 minus the gap between the two deviation rates. The rates
        			// are rounded to 10 places. For example, with an average of 100 and prices 95
        			// and 97, the rates are -0.05 and -0.03, the gap is 0.02 and the similarity is
        			// 0.98. That becomes 98, which is at least 90, so the pair fails.
        			BigDecimal rateDiff = BigDecimal.ONE.subtract(rate2.subtract(rate1).abs());
					boolean isUnPass = rateDiff.multiply(hundred).compareTo(reteDiffLimit)>=0;
					// When the log type is "1", only failing pairs are written. Any other log type
					// writes passing pairs as well.
					if(isUnPass || !"1".equals(logType)) {
	        			// Each pair yields two entries, one per source row. Package, purlist and
	        			// material name come from the first row and are shared by both.
	        			DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
	        					"src_bidassess_biz", rows.get(i).getLong("id"), projectId);
		                newRow.set("package_id", packageId);
		                newRow.set("purlist_id", purlistId);
		                newRow.set("materialname", materialname);
		                newRow.set("supplier_id", supplierId);
		                newRow.set("bizamount", bizamount1);
		                newRow.set("avgvalue", avgvalue);
		                newRow.set("rate", rate1);
		                newRow.set("ratediff", rateDiff);
		                // The group number is shared by both entries of a pair. It advances only
		                // when a pair is written and keeps counting across map entries.
		                newRow.set("group", group);
		                
		                DynamicObject newRow2 = PdsConformUtils.createConformCompEntry(context, newRows,
		                		"src_bidassess_biz", rows.get(i+1).getLong("id"), projectId);
		                newRow2.set("package_id", packageId);
		                newRow2.set("purlist_id", purlistId);
		                newRow2.set("materialname", materialname);
		                newRow2.set("supplier_id", supplierId2);
		                newRow2.set("bizamount", bizamount2);
		                newRow2.set("avgvalue", avgvalue);
		                newRow2.set("rate", rate2);
		                newRow2.set("ratediff", rateDiff);
		                newRow2.set("group", group);
		                
						if (isUnPass) {
							newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
							newRow2.set("sysresult", ConformResultEnums.UNPASS.getId());
					        isVerifyOk = false;
					        // Supplier names in a pair are joined with '_', and separate pairs are
					        // separated by '、'.
					        String supKey = PdsCommonUtils.buildString(supplierId, "_", supplierId2);
					        if(supplierIdSet.add(supKey)) {
								if (sb.length() > 0) {
									sb.append('、');
								}
					        	sb.append(rows.get(i).getString("supplier.name"))
					        	.append('_')
					        	.append(rows.get(i+1).getString("supplier.name"));
					        }
				        } else {
			                newRow.set("sysresult", ConformResultEnums.PASS.getId());
			                newRow2.set("sysresult", ConformResultEnums.PASS.getId());
				        }
						group++;
        			}	
        		}
        	}
        	
            // The same threshold string plus a "%" sign is formatted into both the pass and the
            // fail titles.
            if(isVerifyOk) {
            	resultId = ConformResultEnums.PASS.getId();
                title = String.format(ResManager.loadKDString("本项目供应商报价相似度均低于 %1$s%2$s。"
                						, "PdsConformControlQuoteSimilarity_1"
                						, "scm-pds-common"
                						, new Object[0]), rateDiffStr, "%");
            } else {
            	resultId = ConformResultEnums.UNPASS.getId();
            	title = String.format(ResManager.loadKDString("以下供应商报价相似度 ≥ %1$s%2$s："
            							, "PdsConformControlQuoteSimilarity_2"
            							, "scm-pds-common"
            							, new Object[0]), rateDiffStr, "%");
            	// The closing full stop is added only when names were listed.
            	sb.append('。');
            }
            
            // 日志类型为3时不保留明细
            if("3".equals(logType)) {
            	// For log type "3", the detail is discarded after the result is decided. The saved
            	// component then has no entries and recCount becomes 0, while the summary text is
            	// kept.
            	newRows.clear();
            }
            recCount = newRows.size();
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
        
        // Reached on both branches, so even the no-group case reports a title and result.
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, recCount);
	}
}
