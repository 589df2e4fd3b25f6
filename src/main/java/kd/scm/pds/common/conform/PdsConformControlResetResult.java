/*
 * Result-display extension handler for the compliance bill form. It reads the bill from the view
 * and sets labels, visibility and container collapse state to match its result. An audited bill is
 * judged by its result field, any other bill by sysresult. Entry rows map in order to
 * compcontainer panels. Failing or unchecked rows fill the numbered checkitem slots 01 to 20 in
 * sequence, and unused slots are hidden.
 */
package kd.scm.pds.common.conform;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 合规管控-合规结果重置扩展点
 * 根据合规结果返回值，重置合规结果显示逻辑，初始化合规结果动态控件
 *
 */
public class PdsConformControlResetResult implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        resetResult(context);
    }

    /**
     * 根据合规结果返回值，重置合规结果显示逻辑
     */
    private void resetResult(ExtPluginContext context) {
        IFormView view = context.getView();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        DynamicObject billObj = view.getModel().getDataEntity(true);
        boolean isAudit = BillStatusEnum.AUDIT.getVal().equals(billObj.getString("billstatus"));
        // Example: when billstatus equals the audit value, the code reads result.id and each row's
        // entryresult.id; any other status reads sysresult.id and entrysysresult.id.
        String resultField = isAudit ? "result" : "sysresult";

        long resultId = billObj.getLong(new StringBuilder().append(resultField).append('.').append("id").toString());
        // 通过
        boolean isPass = ConformResultEnums.PASS.getId() == resultId;
        // 禁止
        boolean isforbid = "2".equals(billObj.getString("controltype"));

        StringBuilder sb = new StringBuilder();
        // The header label joins bill number, bill name and business object name, separated by
        // tabs.
        sb.append(billObj.getString("srcbillno")).append("\t");
        sb.append(billObj.getString("billname")).append("\t");
        sb.append(billObj.getString("bizobject.name"));

        PdsCommonUtils.setLabelText(view, "lab_billname", sb.toString());
        // Control type code 2 is shown as forbid; every other value is shown as reminder.
        PdsCommonUtils.setLabelText(view, "lab_controltype",
                isforbid ? ResManager.loadKDString("禁止", "PdsConformControlResetResult_0", "scm-pds-common", new Object[0])
                        : ResManager.loadKDString("提醒", "PdsConformControlResetResult_1", "scm-pds-common", new Object[0]));

        // Exactly one of the pass, no-pass and warn labels shows. Pass shows when the result is
        // PASS; otherwise no-pass shows under forbid control and warn under reminder control.
        view.setVisible(isPass, new String[]{"lab_pass"});
        view.setVisible(!isPass && isforbid, new String[]{"lab_nopass"});
        view.setVisible(!isPass && !isforbid, new String[]{"lab_warn"});

        view.setVisible(!isAudit, new String[]{"title_sysresult"});
        view.setVisible(isAudit,
                new String[]{"title_result", "title_auditor", "title_auditdate"});

        String creator = ResManager.loadKDString("检查人：", "PdsConformControlResetResult_2", "scm-pds-common",
                new Object[0]);
        String createtime = ResManager.loadKDString("检查时间：", "PdsConformControlResetResult_3", "scm-pds-common",
                new Object[0]);
        String auditor = ResManager.loadKDString("确认人：", "PdsConformControlResetResult_4", "scm-pds-common",
                new Object[0]);
        String auditdate = ResManager.loadKDString("确认时间：", "PdsConformControlResetResult_5", "scm-pds-common",
                new Object[0]);
        PdsCommonUtils.setLabelText(view, "title_creator", creator + billObj.getString("creator.name"));
        PdsCommonUtils.setLabelText(view, "title_createtime", createtime + sdf.format(billObj.getDate("createtime")));

        if (isAudit) {
            PdsCommonUtils.setLabelText(view, "title_auditor", auditor + billObj.getString("auditor.name"));
            PdsCommonUtils.setLabelText(view, "title_auditdate", auditdate + sdf.format(billObj.getDate("auditdate")));
        }

        int passCount = 0, unPassCount = 0, index = 0;
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            // Containers are named compcontainer0, compcontainer1 and so on. The index rises only
            // after a row whose container was found.
            String container = new StringBuilder().append("compcontainer").append(index).toString();
            Container compcontainer = view.getControl(container);
            if (null == compcontainer) {
                continue;
            }

            int count = row.getInt("count");
            long itemSysresultId = row.getLong(new StringBuilder().append("entry").append(resultField).append('.').append("id").toString());
            // UNPASS and UNCHECK both count as not passed. Example: the third such row gets seq
            // 03, fills lab_checkitem03 and lab_description03, and expands its container.
            if (ConformResultEnums.UNPASS.getId() == itemSysresultId || ConformResultEnums.UNCHECK.getId() == itemSysresultId) {
                unPassCount++;
                String seq = int2String(unPassCount);
                view.setVisible(true, new String[]{"checkitem" + seq});
                PdsCommonUtils.setLabelText(view, "lab_checkitem" + seq,
                        row.getString("checkitem.name"));
                PdsCommonUtils.setLabelText(view, "lab_description" + seq,
                        row.getString("entrydescription"));
                compcontainer.setCollapse(false);
            } else {
                passCount++;
                // A passing row with count 0 has its container hidden entirely; a passing row with
                // a nonzero count stays visible but collapsed.
                if (count == 0) {
                    view.setVisible(false, new String[]{container});
                } else {
                    compcontainer.setCollapse(true);
                }
            }
            index++;
        }

        // passCount is compared with the size of all rows, including rows skipped for a missing
        // container. The unpass labels show when the two differ, and the pass labels only when
        // they match.
        view.setVisible(passCount != rows.size(),
                new String[]{"lab_unpasscount", "lab_itemunpass"});
        PdsCommonUtils.setLabelText(view, "lab_unpasscount", String.valueOf(unPassCount));
        view.setVisible(passCount == rows.size(), new String[]{"lab_passcount", "lab_itempass"});
        PdsCommonUtils.setLabelText(view, "lab_passcount", String.valueOf(passCount));

        view.setVisible(unPassCount > 0, new String[]{"pl_checkitem"});
        // Slots from unPassCount+1 up to 20 are hidden. For example, 3 failures hide checkitem04
        // through checkitem20.
        for (int i = unPassCount + 1; i <= 20; i++) {
            view.setVisible(false, new String[]{"checkitem" + int2String(i)});
        }
    }

    /**
     * Zero-pads to two digits, so 7 becomes 07 and 12 stays 12, matching the slot keys.
     */
    private String int2String(int value) {
        return String.format("%02d", value);
    }
}
