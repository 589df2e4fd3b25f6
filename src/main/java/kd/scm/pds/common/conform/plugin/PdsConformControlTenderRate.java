/*
 * Flags suppliers whose bid-response rate over a recent period is at or below a configured
 * threshold. process reads the threshold (check item C022408, default 60) and the look-back months
 * (C022409, default 12), takes supplier ids from
 * PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds, and gets invitation, response and discard
 * counts per supplier from getCountMap. Each supplier then gets a detail row on the
 * pds_tender_rate component data with its counts, computed rate and pass or fail mark. Failing
 * supplier names are joined into the summary passed to setConformCompResult.
 */
package kd.scm.pds.common.conform.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsSortUtils;

/**
 * @Description 供应商应标率较低，需核查供应商投标资质及能力。
 *              应标率=(回标次数-废标次数)/邀请次数*100%
 *              若同一供应商在一定时间内（可按月配置，默认12月）的应标率≤设定比率（默认60%），则不通过，否则通过
 *              【回标】中的供应商
 */
public class PdsConformControlTenderRate implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    /**
     * The threshold text is kept as rateStr because both titles show it exactly as configured.
     */
    @Override
    public void process(ExtPluginContext context) {
        long projectId = context.getTargetObj().getLong("srcbillid");
        String rateStr = PdsConformUtils.getCheckItemParamValue(context, "C022408", "60");
        BigDecimal rate = PdsCommonUtils.object2BigDecimal(rateStr);
        int months = PdsCommonUtils
            .object2Integer(PdsConformUtils.getCheckItemParamValue(context, "C022409", "12"));
        Set<Long> supplierIds = PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds(context);
        // key为supplierId_name
        Map<String, List<Integer>> countMap = this.getCountMap(context, supplierIds, months);

        String title = "";
        long resultId = 0;
        StringBuilder sb = new StringBuilder();
        int recCount = 0;
        // An empty map means no src_bidopensupplier row matched in the period; the component data
        // is then left untouched.
        if (null == countMap || countMap.size() == 0) {
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            // 本期间内无符合条件的回标详情记录，无需检查。
            title = ResManager.loadKDString("本期间内无符合条件的回标详情记录，无需检查。",
                    "PdsConformControlTenderRate_0", "scm-pds-common");
        } else {
            boolean isVerifyOk = true;
            String logType = PdsConformUtils.getLogtype(context);

            // 获取合规附件业务数据
            DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
                SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_tender_rate");
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            newRows.clear();

            Set<Long> supplierIdSet = new HashSet<>();
            BigDecimal hundred = new BigDecimal(100);
            for (Map.Entry<String, List<Integer>> entry : countMap.entrySet()) {
                // Values come from getCountMap in fixed order: invitations, responses, discarded
                // responses.
                int count = entry.getValue().get(0);
                int count2 = entry.getValue().get(1);
                int count3 = entry.getValue().get(2);
                // Rate = (responses - discards) * 100 / invitations at scale 10; invitations is
                // the size of a non-empty group, so it is never zero. Example: 5 invitations, 4
                // responses, 1 discarded gives 60, which fails against the default 60 because
                // equality counts as failing.
                BigDecimal supRate = new BigDecimal(count2 - count3).multiply(hundred)
                    .divide(new BigDecimal(count), 10, RoundingMode.HALF_DOWN);

                boolean isUnPass = supRate.compareTo(rate) <= 0;
                // Log type "1" keeps only failing suppliers in the detail.
                if (!isUnPass && ("1".equals(logType))) {
                    continue;
                }
                // The map key is supplier id and name joined by an underscore; keys[0] gives the
                // id and keys[1] the name used in the summary.
                String[] keys = entry.getKey().split("\\_");
                long supplierId = PdsCommonUtils.object2Long(keys[0]);
                DynamicObject newRow = PdsConformUtils.createConformCompEntry(context, newRows,
                    "bd_supplier", supplierId, projectId);
                newRow.set("supplier_id", supplierId);
                newRow.set("count", count);
                newRow.set("count2", count2);
                newRow.set("count3", count3);
                newRow.set("rate", supRate);

                // 供应商应标率小于等于设定比率，校验不通过。
                if (isUnPass) {
                    newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                    isVerifyOk = false;
                    // Each supplier key occurs once in the map, so this set only guards the
                    // summary against repeating a supplier.
                    if (supplierIdSet.add(supplierId)) {
                        if (sb.length() > 0) {
                            sb.append('、');
                        }
                        sb.append(keys[1]);
                    }
                }
                // 供应商应标率大于设定比率，校验通过。
                else {
                    newRow.set("sysresult", ConformResultEnums.PASS.getId());
                }
            }
            // 校验通过
            if (isVerifyOk) {
                resultId = ConformResultEnums.PASS.getId();
                // 本项目供应商应标率均高于 %1$s%2$s。
                title = String.format(ResManager.loadKDString("本项目供应商应标率均高于 %1$s%2$s。",
                        "PdsConformControlTenderRate_1", "scm-pds-common"), rateStr, "%");
            }
            // 校验不通过
            else {
                resultId = ConformResultEnums.UNPASS.getId();
                // 以下供应商应标率 ≤ %1$s%2$s：
                title = String.format(ResManager.loadKDString("以下供应商应标率 ≤ %1$s%2$s：",
                        "PdsConformControlTenderRate_2", "scm-pds-common"), rateStr, "%");
                sb.append('。');
            }
            // 日志类型为3时，不保留明细行
            if ("3".equals(logType)) {
                newRows.clear();
            }
            // Counted after the log type "3" clear, so that mode reports zero rows.
            recCount = newRows.size();
            // 排序
            PdsSortUtils.sortDynamicObjectCollection(newRows, "rate");
            // 保存子表信息
            PdsCommonUtils.saveDynamicObjects(compObj);
        }
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, recCount);
    }

    /**
     * @return key为supplierId_name，值依次为邀请次数、回标次数、废标次数
     */
    public Map<String, List<Integer>> getCountMap(ExtPluginContext context, Set<Long> supplierIds,
            int months) {
        // Counts come from src_bidopensupplier rows whose parent bill date lies within the last
        // months months, that are marked as invited and that belong to one of the given suppliers.
        Map<String, List<Integer>> countMap = new HashMap<>(16);
        String selectFields = "billid,suppliertype,supplier,istender,isdiscard";
        // Example: months 12 moves the start back one year from the current time.
        Date beginDate = DateUtil.addMonth(TimeServiceHelper.now(), -1 * months);
        QFilter qfilters = new QFilter("billid.billdate", ">=", beginDate);
        qfilters.and("isinvite", "=", "1");
        qfilters.and("supplier", "in", supplierIds);
        DynamicObject[] rows =
            BusinessDataServiceHelper.load("src_bidopensupplier", selectFields, qfilters.toArray());

        // Rows are grouped by supplier id and name, so each group holds that supplier's
        // invitations and its size is the invitation count.
        Map<String, List<DynamicObject>> supMap = Arrays.asList(rows).stream().collect(
            Collectors.groupingBy(e -> e.getString("supplier.id") + '_' + e.getString("supplier.name")));
        for (Map.Entry<String, List<DynamicObject>> entry : supMap.entrySet()) {
            // A row can count both as a response and as a discard; process subtracts discards from
            // responses.
            int tenderCount = (int)entry.getValue().stream().filter(e -> e.getBoolean("istender")).count();
            int discardCount =
                (int)entry.getValue().stream().filter(e -> e.getBoolean("isdiscard")).count();

            List<Integer> valueList = new ArrayList<>(4);
            valueList.add(entry.getValue().size());
            valueList.add(tenderCount);
            valueList.add(discardCount);
            countMap.put(entry.getKey(), valueList);
        }
        return countMap;
    }
}
