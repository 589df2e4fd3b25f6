/*
 * Form plugin for a conformity check component list. Before the query operation it checks the
 * system result: when the result number equals the unchecked code, a tip is shown and the
 * operation is cancelled; otherwise the source bill is opened from its stored type and id. After
 * binding it reads the app id of the parent bill view and hides the operation column when the form
 * is shown from a message center to-do.
 */
package kd.scm.pds.common.conform;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillView;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 符合性检查组件编辑插件，处理查看详情逻辑
 */
public class PdsConformCompEdit extends AbstractBillPlugIn {

    /**
     * Number of the system result meaning nothing was checked out; it is compared with the number
     * of sysresult.
     */
    private static final String UNCHECK_NUMBER = "DJ-03007";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取操作编码
        String opKey = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (opKey) {
            case "query":
                // The cast expects sysresult to be a reference field; a null value skips the
                // check.
                DynamicObject sysresultObj = (DynamicObject)this.getModel().getValue("sysresult");
                if (sysresultObj != null && UNCHECK_NUMBER.equals(sysresultObj.getString("number"))) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("未检出，无法查看详情。", "PdsConformCompEdit_0", "scm-pds-common", new Object[0]));
                    // Cancelling stops the query operation from going on after the tip.
                    args.setCancel(true);
                    return;
                }
                String pageKey = (String)this.getModel().getValue("srcbilltype");
                // object2Long converts whatever the model holds for srcbillid into a long before
                // the page is opened.
                long billId = PdsCommonUtils.object2Long(this.getModel().getValue("srcbillid"));
                OpenFormUtils.viewBillPage(this.getView(), pageKey, billId);
                break;
            default:
                break;
        }
    }

    /**
     * 处理从消息中心过来时组件操作权限
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取父界面的应用
        String showAppId = this.resolveParentShowAppId();
        // With no parent bill view or no app id, the form is left as it is.
        if (StringUtils.isBlank(showAppId)) {
            return;
        }
        // 工作流任务中显示
        if ("WF".equals(showAppId)) {
            // The operation column stays visible in workflow views.
            return;
        }
        // 消息中心待办处理
        if ("wftask".equals(showAppId)) {
            Control control = this.getControl("operationcol");
            // The existence check keeps forms without this column untouched.
            if (null != control) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"operationcol"});
            }
        }
    }

    /**
     * Returns null when there is no parent or the parent is not a BillView; the cast expects a
     * BillView's show parameter to be a BillShowParameter.
     */
    protected String resolveParentShowAppId() {
        IFormView parentView = this.getView().getParentView();
        if (null != parentView && parentView instanceof BillView) {
            BillView pView = (BillView)parentView;
            return ((BillShowParameter)pView.getFormShowParameter()).getAppId();
        }
        return null;
    }

}
