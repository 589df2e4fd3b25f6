/*
 * Form plugin for the conformity check bill. After data binding it runs the reset-result extension
 * plugin on the view and, for bills in save status, selects every entry row. After a conformity
 * check, audit or unaudit it refreshes the view so the changed results show.
 */
package kd.scm.pds.common.conform;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 符合性检查单 编辑界面插件
 */
public class PdsConformBillEdit extends AbstractBillPlugIn {
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        resetResult();
        setSelectStatus();
    }
    
    private void resetResult() {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        ExtPluginFactory.executeExtplugin("PdsConformControlResetResult", context, false,
                "kd.scm.pds.common.conform.PdsConformControlResetResult");
    }
    
    private void setSelectStatus() {
        // Rows are preselected only while the bill is in SAVE status; for other statuses the grid
        // is left untouched.
        if (!BillStatusEnum.SAVE.getVal().equals(this.getModel().getDataEntity().getString("billstatus"))) {
            return;
        }
        int count = getModel().getEntryRowCount("entryentity");
        if (count == 0) {
            return;
        }
        // Builds the indexes 0 to count-1; for 3 rows the array is {0,1,2}.
        int[] selectIndexs = new int[count];
        for (int i = 0; i < selectIndexs.length; i++) {
            selectIndexs[i] = i;
        }
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.selectRows(selectIndexs, -1);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "conformcheck":
            case "audit":
            case "unaudit": {
                // Reloads the bill after these operations so the view reflects the results they
                // changed.
                this.getView().invokeOperation("refresh");
                break;
            }
            default:
                break;
        }
    }

}
