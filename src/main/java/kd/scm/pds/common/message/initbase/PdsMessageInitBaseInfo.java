/*
 * Fills the base fields of a notice from the message context: source bill type and id, project, a
 * default bill status, the win-detail flags and the bill number.
 */
package kd.scm.pds.common.message.initbase;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.message.IPdsMessageInitBase;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 项目:供采云(SCM)-PDS采购寻源-通知书/中标通知书/预中标通知书<br>
 * 功能:初始化基本信息(单据状态、来源单据、只展示中标明细、项目）<br>
 */
public class PdsMessageInitBaseInfo implements IPdsMessageInitBase {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        initBaseInfo(context);
    }

    /**
     * 初始化页面基本信息
     * @param context 信息上下文
     */
    public void initBaseInfo(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        String srcBillType = PdsMessageUtils.getSrcBillType(context);
        notifyObj.set("srcbilltype", srcBillType);
        long srcBillId = PdsMessageUtils.getSrcBillId(context);
        notifyObj.set("srcbillid", srcBillId);
        DynamicObject projectF7 = PdsMessageUtils.getProjectObj(context);
        notifyObj.set("project", projectF7);
        // 单据状态
        String billStatus = notifyObj.getString("billstatus");
        // Only a null or blank status is replaced, so a status the bill already carries is kept.
        if (null == billStatus || billStatus.trim().length() == 0) {
            notifyObj.set("billstatus", BillStatusEnum.SAVE.getVal());
        }
        // Both the pre- and current flags receive the same context value on every run.
        notifyObj.set("preonlyshowwindetail", context.isOnlyShowWinDetail());
        notifyObj.set("onlyshowwindetail", context.isOnlyShowWinDetail());
        
        // 设置单据编号
		PdsCommonUtils.setBillNo("pds_noticesupplier", notifyObj);
    }
}
