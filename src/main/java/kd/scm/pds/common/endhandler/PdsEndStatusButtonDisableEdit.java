/*
 * Bill-form plugin that stops work on bills whose status is closed or terminated. Clicks on
 * buttons outside PdsParameterUtils' exception set go through validate, which reads the persisted
 * status of the bill or its project. For a CLOSED or TERMINATED status it shows a tip naming the
 * bill number and cancels the click. After data binding, afterBindData reads the status from the
 * loaded entity and hides every businessop button unless it is in the exception set or the
 * businessquery set. A blank status, NOTSTARTED, PROCESSING or PROCESSED leaves buttons and clicks
 * untouched.
 */
package kd.scm.pds.common.endhandler;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.PdsParameterUtils;

/**
 * 
 * 〈供应商关系协调系统-项目关闭/终止时控制编辑-表单插件〉
 *
 */
public class PdsEndStatusButtonDisableEdit extends AbstractBillPlugIn {

    /**
     * Used only when afterBindData fails to read a status.
     */
    private static Log log = LogFactory.getLog(PdsEndStatusButtonDisableEdit.class);

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Buttons in this set are never checked, whatever the bill's status.
        Set<String> exceptSet = PdsParameterUtils.getExceptButtonSet();
        String opKey = evt.getItemKey();
        if (exceptSet.contains(opKey)) {
            return;
        }
        validate(evt, opKey);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
    }

    /**
     * 
     * 
     * @param evt 操作事件（点击和操作前）
     * @param opKey 操作编码
     */
    public void validate(Object evt, String opKey) {
        Object billId = getModel().getDataEntity().getPkValue();
        String entityId = getView().getEntityId();
        
        // 工具类表单不做校验
        if(entityId.contains("_tool")) {
        	return;
        }
        
        // A negotiate bill is checked against its project, so both the entity to query and the id
        // switch to the project record.
        if (Objects.equals(entityId, "src_negotiatebill")) {
            entityId = "src_project";
            billId = this.getModel().getDataEntity().getDynamicObject("project").getPkValue();
        }
        // Forms without a bizstatus control are never restricted.
        Control control = getControl("bizstatus");
        if (null == control) {
            return;
        }
        String bizStatus = null;
        String billno = "";
        QFilter filter = new QFilter("id", "=", billId);
        // The status comes from the database rather than the form model, so only saved values
        // decide.
        DynamicObject obj = QueryServiceHelper.queryOne(entityId, "bizstatus,billno", filter.toArray());
        if (Objects.nonNull(obj)) {
            bizStatus = obj.getString("bizstatus");
            billno = obj.getString("billno");
        }
        if (null == bizStatus
				&& (Objects.equals(entityId, "src_negotiatebill")
						|| Objects.equals(entityId, "tnd_quotebill"))) {
            // For a quote bill with no own status, the project's status and bill number are used
            // instead.
            obj = QueryServiceHelper.queryOne(entityId, "project.bizstatus,project.billno", filter.toArray());
            if (Objects.nonNull(obj)) {
                bizStatus = obj.getString("project.bizstatus");
                billno = obj.getString("project.billno");
            }
        }
        if (null == bizStatus || "".equals(bizStatus.trim())) {
            return;
        }
        // Only statuses outside these three can lead to a cancel.
        if (ProcessStatusEnums.NOTSTARTED.getValue().equals(bizStatus)
            || ProcessStatusEnums.PROCESSING.getValue().equals(bizStatus)
            || ProcessStatusEnums.PROCESSED.getValue().equals(bizStatus)) {
            return;
        }

        // Buttons are looked up by the view's entity id, not the possibly switched one. Query-type
        // buttons stay usable on closed bills.
        Map<String, Map<String, String>> resultMap = PdsMetadataUtil.getButtonMap(this.getView().getEntityId());
        Map<String, String> queryMap = resultMap.get("businessquery");
        if (queryMap.containsKey(opKey)) {
            return;
        }
        boolean isCancle = false;
        // For CLOSED and TERMINATED, each tip shows the billno read above and marks the event for
        // cancel. Any other status falls through and the click proceeds.
        if (ProcessStatusEnums.CLOSED.getValue().equals(bizStatus)) {
            this.getView()
                .showTipNotification(String.format(
                    ResManager.loadKDString("%1$s 已终止，不允许进行此操作。", "PdsEndStatusButtonDisableEdit_2",
                        "scm-pds-common", new Object[] {}),
                    billno));
            isCancle = true;

        } else if (ProcessStatusEnums.TERMINATED.getValue().equals(bizStatus)) {
            this.getView()
                .showTipNotification(String.format(
                    ResManager.loadKDString("%1$s 已废标，不允许进行此操作。", "PdsEndStatusButtonDisableEdit_3", "scm-pds-common",
                        new Object[] {}),
                    billno));
            isCancle = true;
        }

        if (isCancle) {
            if (evt instanceof BeforeDoOperationEventArgs) {
                ((BeforeDoOperationEventArgs)evt).setCancel(true);
            } else if (evt instanceof BeforeItemClickEvent) {
                ((BeforeItemClickEvent)evt).setCancel(true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A null entity id or the src_placeonfile form leaves every button visible.
        String entityName = this.getView().getEntityId();
        if (null == entityName) {
            return;
        }
        if (Objects.equals(entityName, "src_placeonfile")) {
            return;
        }
        String bizStatus = null;
        // Read errors are only logged. The status then stays null and no button is hidden.
        try {
            Control bizStatusCon = this.getControl("bizstatus");
            if (null != bizStatusCon) {
                bizStatus = this.getModel().getDataEntity().getString("bizstatus");
            }
            // Bills listed by PdsCommonUtils.getNotProjectBill take their status from the linked
            // project when they have none of their own.
            if (null == bizStatus && PdsCommonUtils.getNotProjectBill().contains(entityName)) {
                bizStatus = this.getModel().getDataEntity().getString("project.bizstatus");
            }
        } catch (Exception ex) {
            log.error("###get val Exception:" + ex.getMessage());
        }

        if (null == bizStatus || "".equals(bizStatus.trim())) {
            return;
        }
        if (ProcessStatusEnums.NOTSTARTED.getValue().equals(bizStatus)
            || ProcessStatusEnums.PROCESSING.getValue().equals(bizStatus)
            || ProcessStatusEnums.PROCESSED.getValue().equals(bizStatus)) {
            return;
        }

        Set<String> exceptSet = PdsParameterUtils.getExceptButtonSet();
        Map<String, Map<String, String>> resultMap = PdsMetadataUtil.getButtonMap(this.getView().getEntityId());
        Map<String, String> buttonMap = resultMap.get("businessop");
        Map<String, String> queryMap = resultMap.get("businessquery");
        // Query buttons join the exception set, so on a closed bill only businessop buttons that
        // are not queries get hidden.
        exceptSet.addAll(queryMap.keySet());
        // No businessop buttons means nothing to hide.
        if (null == buttonMap || buttonMap.size() <= 0) {
            return;
        }
        for (Map.Entry<String, String> entry : buttonMap.entrySet()) {
            if (exceptSet.contains(entry.getKey())) {
                continue;
            }
            // Example: businessop holds submit and audit, and audit is in the exception set. Only
            // submit is hidden.
            this.getView().setVisible(Boolean.FALSE, new String[] {entry.getKey()});
        }
    }
}
