/*
 * Checks one sourcing project for supplier IP addresses that PdsConformUtils.getSupplierCountMap
 * reports, and writes the outcome into the conformity bill. process gathers IP-bearing rows from
 * enrollment, tender, quote and invitation-letter bills through getSupplierIPRows, which adds the
 * filter from getIPFilter to each query. Each row becomes a detail entry on the pds_conformsupip
 * component data, marked pass or fail, and failing supplier names with their IPs are joined into
 * one summary text. The log type decides whether passing rows or all rows are kept before the
 * result goes to PdsConformUtils.setConformCompResult.
 */
package kd.scm.pds.common.conform.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @描述 若在同一个项目中,
 * 有一个以上的供应商使用同一个IP参加了报名、投标、报价或者邀请函确认，请仔细核查。
 */
public class PdsConformControlSupplierIP implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    /**
     * Runs the IP check for the project given by the target object's srcbillid; the component data
     * is only loaded and saved when at least one IP row exists.
     */
    @Override
    public void process(ExtPluginContext context) {
        // 1.获取当前项目id
        long projectId = context.getTargetObj().getLong("srcbillid");
        // 2.获取项目单据中，有供应商Ip的记录
        List<DynamicObject> supIPRows = this.getSupplierIPRows(context);

        long resultId = 0;
        String title = "";
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // （1）无供应商IP记录：需要给出无需检查提示，不需要将校验结果存入合规表体
        if (null == supIPRows || supIPRows.size() == 0) {
            resultId = ConformResultEnums.UNNEEDCHECK.getId();
            // 本项目无供应商IP记录，无需检查。
            title = ResManager.loadKDString("本项目无供应商IP记录，无需检查。", "PdsConformControlSupplierIP_0",
                    "scm-pds-common");
        }
        // （2）有供应商IP记录
        else {
            boolean isVerifyOk = true;
            // Log type "1" drops passing rows from the detail and "3" drops every detail row; any
            // other value keeps all rows.
            String logType = PdsConformUtils.getLogtype(context);

            // 给出重复的IP
            Map<String, Integer> supIPCountMap =
                PdsConformUtils.getSupplierCountMap(supIPRows, "supplierip");
            // The first set removes repeated detail rows; the second makes sure each supplier and
            // IP pair is named only once in the summary text.
            Set<String> type_supIP_supIDSet = new HashSet<>(supIPRows.size());
            Set<String> supIP_supIDSet = new HashSet<>(supIPRows.size());

            // 获取合规附件业务数据
            DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
                SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_conformsupip");
            DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
            // Existing entries are cleared so a rerun replaces the previous detail instead of
            // adding to it.
            newRows.clear();
            // 记录业务实体类型
            for (DynamicObject row : supIPRows) {
                // Type code per source bill: 1 for enrollment, 2 for tender, 4 for invitation
                // letter, and 3 for anything else, which among the loaded rows means quote bills.
                String type;
                String entityName = row.getDataEntityType().getName();
                if ("src_enrollsupplier".equals(entityName)) {
                    type = "1";
                } else if ("tnd_tenderbill".equals(entityName)) {
                    type = "2";
                } else if ("tnd_inviteletter".equals(entityName)) {
                    type = "4";
                } else {
                    type = "3";
                }
                // A row whose type, IP and supplier match an earlier row is skipped, so a supplier
                // with two quote bills from the same IP yields one detail entry.
                String type_supIP_supID = type + "_" + row.getString("supplierip") + "_"
                    + row.getString("supplierip") + "_" + row.getString("supplier.id");
                String supIP_supID = row.getString("supplierip") + "_" + row.getString("supplier.id");

                if (!type_supIP_supIDSet.add(type_supIP_supID)) {
                    continue;
                }
                // A row fails whenever the count map holds any entry for its IP; the mapped value
                // itself is not read.
                boolean isUnPass = null != supIPCountMap.get(row.getString("supplierip"));
                if (!isUnPass && ("1".equals(logType))) {
                    continue;
                }
                DynamicObject newRow =
                    PdsConformUtils.createConformCompEntry(context, newRows, row.getDataEntityType().getName(),
                        row.getLong("id"), projectId);
                newRow.set("supplier_id", row.getLong("supplier.id"));
                // Enrollment and invitation-letter rows carry no bill number, so "--" is shown and
                // their applytime or cfmdate fills the bill date.
                if ("src_enrollsupplier".equals(row.getDataEntityType().getName())) {
                    newRow.set("type", type);
                    newRow.set("billno", "--");
                    newRow.set("billdate", row.getDate("applytime"));
                } else if ("tnd_tenderbill".equals(row.getDataEntityType().getName())) {
                    newRow.set("type", type);
                    newRow.set("billno", row.getString("billno"));
                    newRow.set("billdate", row.getDate("billdate"));
                } else if ("tnd_inviteletter".equals(entityName)) {
                    newRow.set("type", type);
                    newRow.set("billno", "--");
                    newRow.set("billdate", row.getDate("cfmdate"));
                } else {
                    newRow.set("type", type);
                    newRow.set("billno", row.getString("billno"));
                    newRow.set("billdate", row.getDate("billdate"));
                }
                newRow.set("supplierip", row.getString("supplierip"));

                // 若在同一个项目中,有一个以上的供应商使用同一个IP，请仔细核查。
                if (isUnPass) {
                    newRow.set("sysresult", ConformResultEnums.UNPASS.getId());
                    isVerifyOk = false;
                    // Example: supplier A with IP x in both an enrollment and a tender gives two
                    // failing detail rows but appears once as "A(x)" in the summary.
                    if (supIP_supIDSet.add(supIP_supID)) {
                        if (sb.length() > 0) {
                            sb.append('、');
                        }
                        sb.append(row.getString("supplier.name")).append("(");
                        sb.append(row.getString("supplierip")).append(")");
                    }
                }
                // 该供应商IP无重复，校验通过。
                else {
                    newRow.set("sysresult", ConformResultEnums.PASS.getId());
                }
            }
            // 校验通过
            if (isVerifyOk) {
                resultId = ConformResultEnums.PASS.getId();
                // 本项目无供应商IP重复。
                title = ResManager.loadKDString("本项目无供应商IP重复。", "PdsConformControlSupplierIP_2",
                        "scm-pds-common");
            }
            // 校验不通过
            else {
                resultId = ConformResultEnums.UNPASS.getId();
                // 以下供应商IP疑似重复：
                title = ResManager.loadKDString("以下供应商IP疑似重复：", "PdsConformControlSupplierIP_1",
                        "scm-pds-common");
                sb.append('。');
            }
            // 日志类型为3时，不保留明细行
            if ("3".equals(logType)) {
                newRows.clear();
            }
            // Taken after the optional clear, so log type "3" reports zero rows while the
            // component data is still saved.
            count = newRows.size();
            // 保存子表信息
            PdsCommonUtils.saveDynamicObjects(compObj);
        }

        // Called on both branches, so the conformity entry gets a result even when the check is
        // skipped.
        PdsConformUtils.setConformCompResult(context, title, sb, resultId, count);
    }


    /**
     * @描述 获取项目单据中，有供应商Ip的记录
     */
    private List<DynamicObject> getSupplierIPRows(ExtPluginContext context) {
        // Rows are appended per bill type in the order enrollment, tender, quote, invitation
        // letter, with no deduplication across types.
        List<DynamicObject> supIPRows = new ArrayList<>(32);
        long projectId = context.getTargetObj().getLong("srcbillid");

        // 报名供应商
        QFilter qfilters = new QFilter("billid", "=", projectId);
        // Enrollment rows link to the project through billid; the other bills link through
        // project.
        qfilters.and(this.getIPFilter());
        String selectFields = "id,applytime,suppliertype,supplier,supplierip";
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_enrollsupplier", selectFields, qfilters.toArray());
        supIPRows.addAll(Arrays.asList(rows));

        // 投标单和报价单
        qfilters = new QFilter("project", "=", projectId);
        // Only tender and quote bills with status "C" count, and the same filter object serves
        // both loads.
        qfilters.and("billstatus", "=", "C");
        qfilters.and(this.getIPFilter());
        selectFields = "id,billno,billdate,suppliertype,supplier,supplierip";
        rows = BusinessDataServiceHelper.load("tnd_tenderbill", selectFields, qfilters.toArray());
        supIPRows.addAll(Arrays.asList(rows));
        rows = BusinessDataServiceHelper.load("tnd_quotebill", selectFields, qfilters.toArray());
        supIPRows.addAll(Arrays.asList(rows));

        // 邀请函
        qfilters = new QFilter("project", "=", projectId);
        qfilters.and(this.getIPFilter());
        selectFields = "id,cfmdate,supplier,supplierip";
        rows = BusinessDataServiceHelper.load("tnd_inviteletter", selectFields, qfilters.toArray());
        supIPRows.addAll(Arrays.asList(rows));
        return supIPRows;
    }

    /**
     * Keeps rows with a supplier id above zero and an IP that is neither null nor a single space;
     * a new filter is built per call so each query receives its own instance.
     */
    private QFilter getIPFilter() {
        QFilter qfilters = new QFilter("supplier", ">", 0);
        qfilters.and("supplierip", "!=", ' ');
        qfilters.and("supplierip", "is not null", ' ');
        return qfilters;
    }
}
