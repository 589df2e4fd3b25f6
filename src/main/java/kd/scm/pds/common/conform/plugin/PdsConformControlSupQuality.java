/*
 * Checks whether suppliers from PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds have quality
 * bills within a configured period: problem notices, rectification bills and claims, each of which
 * can be switched on by a parameter. process reads three check-item parameters (period, enabled
 * types and an unfinished-only flag). It calls queryQualityBills once for each enabled type with a
 * type-specific extra filter and collects the results in a fixed order. It then rebuilds the
 * pds_conformquality component entries, saves them, and reports the title, supplier names, result
 * id and count through setConformCompResult. Every bill the queries return counts as a failure.
 */
package kd.scm.pds.common.conform.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 一致性控制（供应商质量问题）
 */
public class PdsConformControlSupQuality implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;
    
    private static final String ENTITY_PROBLEM_NOTICE = "pur_problemnotice";  // 质量问题通知单
    private static final String ENTITY_QUALITY_RECTIFIC = "pur_qualityrectific";  // 质量整改单
    private static final String ENTITY_CLAIM = "pur_claim";  // 索赔单
    
    @Override
    public void process(ExtPluginContext context) {
        long projectId = (context.getTargetObj().getLong("srcbillid"));
        Set<Long> supplierIds = PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds(context);
        
        String title = "";
        long resultId = 0L;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        
        if (null != supplierIds && supplierIds.size() != 0) {
            
            boolean isVerifyOk = true;
            String logType = PdsConformUtils.getLogtype(context);
            
            // 检查周期-几个月内
            int months = PdsCommonUtils
                    .object2Integer(PdsConformUtils.getCheckItemParamValue(context, "C022420", "12"));
            // Check item C022420 defaults to "12"; with 12, bills dated before twelve months ago
            // are ignored for all three types.
            Date beginDate = DateUtil.addMonth(TimeServiceHelper.now(), -months);
            
            // Check item C022421 is a comma-separated list of entity names and defaults to all
            // three. The split does not trim, so an item such as " pur_claim" with a leading space
            // matches no constant and leaves that type disabled.
            String billTypesParam = PdsConformUtils.getCheckItemParamValue(context, "C022421",
                    ENTITY_PROBLEM_NOTICE + "," + ENTITY_QUALITY_RECTIFIC + "," + ENTITY_CLAIM);
            Set<String> enabledBillTypes = new HashSet<String>(Arrays.asList(billTypesParam.split(",")));
            
            // 是否仅未完结的
            boolean isOnlyUnFiniesh = PdsCommonUtils.object2Boolean(PdsConformUtils.getCheckItemParamValue(context, "C022422", "1"));
      
            // Insertion order is kept, so entries and supplier names follow the order notice,
            // rectification, claim; only enabled types get a key.
            Map<String, List<DynamicObject>> allRowsMap = new LinkedHashMap<String, List<DynamicObject>>(32);

            // 质量问题通知单
            if (enabledBillTypes.contains(ENTITY_PROBLEM_NOTICE)) {
                // Null means no extra condition; queryQualityBills skips a null filter.
                QFilter problemFilter = null;
                // 仅未完结的：物料分录反馈状态=A
                if (isOnlyUnFiniesh) {
                    problemFilter = new QFilter("materialentry.feedbackstatus", "=", "A");
                }

                allRowsMap.put(ENTITY_PROBLEM_NOTICE,
                        this.queryQualityBills(ENTITY_PROBLEM_NOTICE, supplierIds, beginDate, problemFilter));
            }

            // 质量整改单
            if (enabledBillTypes.contains(ENTITY_QUALITY_RECTIFIC)) {
                // Rectification bills always require cancelstatus A, even when the unfinished-only
                // flag is off; the other two types then have no extra filter at all.
                QFilter rectificFilter = new QFilter("cancelstatus", "=", "A");
                // 仅未完结的：验证状态为A、B、D
                if (isOnlyUnFiniesh) {
                    rectificFilter.and("verifystatus", "in", PdsCommonUtils.buildSet("A", "B", "D"));  
                }

                allRowsMap.put(ENTITY_QUALITY_RECTIFIC,
                        this.queryQualityBills(ENTITY_QUALITY_RECTIFIC, supplierIds, beginDate, rectificFilter));
            }

            // 索赔单
            if (enabledBillTypes.contains(ENTITY_CLAIM)) {
                QFilter claimFilter = null;
                // 仅未完结的：确认状态为A、G
                if (isOnlyUnFiniesh) {
                    claimFilter = new QFilter("cfmstatus", "in", PdsCommonUtils.buildSet("A", "G"));
                }
                
                allRowsMap.put(ENTITY_CLAIM,
                        this.queryQualityBills(ENTITY_CLAIM, supplierIds, beginDate, claimFilter));
            }

            // 保存到组件
            DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
                    SrmCommonUtil.getPkValue((context.getTargetObj())), "pds_conformquality");
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            // Cleared before refilling so that a repeated run does not duplicate entries.
            newRows.clear();
            
            Set<Long> supplierIdSet = new HashSet<Long>();
            
            for (Map.Entry<String, List<DynamicObject>> entry : allRowsMap.entrySet()) {
                String billType = entry.getKey();
                
                for (DynamicObject row : entry.getValue()) {
                    // Fixed to true, so every queried bill becomes an UNPASS entry whatever the
                    // log type is; which bills fail is decided entirely by the query filters.
                    boolean isUnPass = true;
                    
                    // 根据返回日志类型决定是否显示结果
                    if (isUnPass || !"1".equals(logType)) {
                        DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
                                row.getDataEntityType().getName(), row.getLong("id"), projectId);
                        newRow.set("supplier_id", row.getLong("supplier.id"));
                        newRow.set("billno", row.getString("billno"));
                        newRow.set("billdate", row.getDate("billdate"));
                        newRow.set("type", billType);
                        newRow.set("srcbilltype", billType);
                        newRow.set("srcbillid", row.getLong("id"));
                        
                        newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                        isVerifyOk = false;
                        
                        // One set is shared across all three bill types, so a supplier that fails
                        // in several types is named only once.
                        if (supplierIdSet.add(row.getLong("supplier.id"))) {
                            if (sb.length() > 0) {
                                sb.append('、');
                            }
                            sb.append(row.getString("supplier.name"));
                        }
                    } 
                }
            }
            
            // 判断整体结果
            if (isVerifyOk) {
                // Passes only when every enabled query returned nothing, which includes the case
                // where C022421 enables no type.
                resultId = ConformResultEnums.PASS.getId();
                title = ResManager.loadKDString("本项目无供应商存在整改中的质量问题单、质量整改单或索赔单。",
                        "PdsConformControlSupQuality_1", "scm-pds-common", new Object[0]);
            } else {
                resultId = ConformResultEnums.UNPASS.getId();
                title = ResManager.loadKDString("以下供应商存在整改中的质量相关单据：",
                        "PdsConformControlSupQuality_2", "scm-pds-common", new Object[0]);
                sb.append('。');
            }

            // 日志类型为3时不保留明细
            if ("3".equals(logType)) {
                // The overall result is already decided, so dropping the detail here affects only
                // what is stored and counted.
                newRows.clear();
            }
            
            // Counted after the log-type trimming, so the count is 0 when the log type is "3".
            count = newRows.size();

            PdsCommonUtils.saveDynamicObjects(compObj);
        } else {
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            title = ResManager.loadKDString("本项目未邀请供应商，无需检查。",
                    "PdsConformControlSupQuality_0", "scm-pds-common", new Object[0]);
        }
        
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
    }
    
    /**
     * 查询 质量相关单据
     * 
     * @param entityName 实体名称
     * @param supplierIds 供应商ID
     * @param beginDate 期间起始日期
     * @param extraFilter 额外的过滤条件
     * @return 符合条件的单据行
     */
    private List<DynamicObject> queryQualityBills(String entityName, Set<Long> supplierIds, Date beginDate,
            QFilter extraFilter) {
        // 筛选条件：供应商Id+单据状态C+日期>=检查起始日期
        QFilter qfilters = new QFilter("supplier.id", "in", supplierIds);
        // The base filter requires billstatus C and a billdate no earlier than beginDate, and all
        // conditions are joined with and.
        qfilters.and("billstatus", "=", "C");
        qfilters.and("billdate", ">=", beginDate);

        // extraFilter may be null; any non-null filter further narrows the base conditions.
        if (null != extraFilter) {
            qfilters.and(extraFilter);
        }
        
        // Only these fields are read, so callers can rely on id, supplier.id, supplier.name,
        // billno and billdate alone.
        String selectFields = "id,supplier.id,supplier.name,billno,billdate";
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, qfilters.toArray());
        
        // The query collection is copied into an ArrayList to fit the map's value type.
        return new ArrayList<DynamicObject>(rows);
    }

}
