/*
 * Reports project suppliers whose qualifications have expired.
 * PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds supplies the supplier ids, and having none
 * means the check is not needed. Otherwise SupplierUtil.isSupplierAptitude returns qualification
 * rows, and each row's end date is compared with the current time. The rows are rebuilt into the
 * entry of the "pds_conformaptitude" component and saved. Expired qualifications are summarized
 * per supplier for setConformCompResult.
 */
package kd.scm.pds.common.conform.plugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcDateUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 供应商资质过期校验,检查本项目下的供应商资质
 */
public class PdsConformControlSupAptitude implements IExtPluginHandler {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(ExtPluginContext context) {
		
		//结果描述
        String title = "";
        //结果
        long resultId = 0L;
        //明细数据
        StringBuilder sb = new StringBuilder();
        int count = 0;
        
        long projectId = context.getTargetObj().getLong("srcbillid");
        // 获取本项目下的供应商
        Set<Long> supplierIds = PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds(context);
        // An empty or null id set gives UNNEEDCHECK without touching component data, and the count
        // stays 0.
        if(null == supplierIds || supplierIds.size() == 0) {
        	resultId = ConformResultEnums.UNNEEDCHECK.getId();
            title = ResManager.loadKDString("本项目未邀请供应商，无需检查。"
                                            , "PdsConformControlSupAptitude_0"
                                            , "scm-pds-common"
                                            , new Object[0]);
        } else {
        	// 是否比对成功
        	boolean isVerifyOk = true;
        	// 日志类型
        	String logType = PdsConformUtils.getLogtype(context);
        	// The ids are copied into a list, and the flag passed is true only for log type "1".
        	List<DynamicObject> rows = SupplierUtil.isSupplierAptitude(supplierIds.stream().collect(Collectors.toList())
        			, "1".equals(logType));
            Date currentDate = TimeServiceHelper.now();
            // Formats expiry dates in the summary text as yyyy-MM-dd.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // 获取或创建比对组件数据
            DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
                    SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_conformaptitude");
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            // Clears last run's entries so only this run's rows remain.
            newRows.clear();
            Set<Long> supplierIdSet = new HashSet<>();
            
            for(DynamicObject row : rows) {
            	// The entry is created and filled for every returned row before the pass or fail
            	// decision. Only sysresult depends on that decision.
            	DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
            			"srm_supplier", row.getLong("id"), projectId);
                newRow.set("supplier_id", row.getLong("supplier.id"));
                newRow.set("aptitudetype_id", row.getLong("entry_aptitude.aptitudetype1.id"));
                newRow.set("aptitudename", row.getString("entry_aptitude.aptitudename"));
                newRow.set("dateto", row.getDate("entry_aptitude.dateto"));
                // A qualification fails when SrcDateUtils.isBeforeDateTo returns false for the
                // current time and its end date.
                boolean isUnPass = !SrcDateUtils.isBeforeDateTo(currentDate, row.getDate("entry_aptitude.dateto"));
				if(isUnPass || !"1".equals(logType)) {
					if (isUnPass) {
		                newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
		                isVerifyOk = false;
		                // The first expired qualification of a supplier opens a "name：" segment,
		                // and later suppliers are separated by "；". Further qualifications of the
		                // same supplier follow after '、' as "aptitudename(yyyy-MM-dd)". Entries
		                // stay under one supplier heading only when that supplier's rows arrive
		                // consecutively.
		                if(supplierIdSet.add(row.getLong("supplier.id"))) {
		                	if(sb.length() > 0) {
		                		sb.append("；");
		                	}
		                	sb.append(row.getString("supplier.name")).append("：");
		                } else if (sb.length() > 0) {
							sb.append('、');
						}
		                sb.append(row.getString("entry_aptitude.aptitudename")).append("(");
		                sb.append(sdf.format(row.getDate("entry_aptitude.dateto"))).append(")");
		            } else {
		                newRow.set("sysresult", ConformResultEnums.PASS.getId());
		            }
				} 
            }
            
            if(isVerifyOk) {
            	resultId = ConformResultEnums.PASS.getId();
                title = ResManager.loadKDString("本项目无供应商资质信息已过期。"
                                                , "PdsConformControlSupAptitude_3"
                                                , "scm-pds-common"
                                                , new Object[0]);
            } else {
            	resultId = ConformResultEnums.UNPASS.getId();
            	title = ResManager.loadKDString("以下供应商资质信息已过期："
                                                , "PdsConformControlSupAptitude_2"
                                                , "scm-pds-common"
                                                , new Object[0]);
            	// The closing full stop is added only on failure, after the listed qualifications.
            	sb.append('。');
            }
            
            // 日志类型为3时不保留明细
            if("3".equals(logType)) {
            	// Log type "3" keeps no detail entries, so the saved component is empty and the
            	// count is 0, while the summary text remains.
            	newRows.clear();
            }
            count = newRows.size();
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
        
        // Runs on both branches, with the count of saved detail entries.
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
	}
}
