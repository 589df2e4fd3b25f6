/*
 * Bill form plug-in that, after data binding, fills nodeuser with the string PdsNodeUserUtils
 * builds from the current entity, then clears the changed flag so this computed value is not
 * treated as a user edit.
 */
package kd.scm.pds.common.nodehandler;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class PdsNodeUserEdit extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        resetNodeUser();
    }

    /**
     * 根据配置生成格式化处理人
     */
    private void resetNodeUser() {
        if (getModel().getDataEntity() == null || getView().getEntityId() == null) {
            return;
        }
        getModel().setValue("nodeuser",PdsNodeUserUtils.getNodeUserString(getModel().getDataEntity()));
        getModel().setDataChanged(false);
    }
}
