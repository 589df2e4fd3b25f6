/*
 * Fills the portal message fields of a notice. The content holds the project number and name, the
 * title is chosen by source bill type and letter type, and the entity name is that of the bill the
 * message points to.
 */
package kd.scm.pds.common.message.initpage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.message.IPdsMessageInitPage;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 * 项目:供采云(SCM)-PDS采购寻源-通知书/中标通知书/预中标通知书<br>
 * 功能:初始化门户消息<br>
 */
public class PdsMessageInitPortalMsg implements IPdsMessageInitPage {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        initPortalMessage(context);
    }

    private void initPortalMessage(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        StringBuilder title = new StringBuilder();
        // Both values are read through the project reference and go into the content line, e.g.
        // number P001 and name "Road works" fill the two placeholders in that order.
        String billno = notifyObj.getString("project.billno");
        String bidname = notifyObj.getString("project.bidname");
        StringBuilder content = new StringBuilder()
                .append(String.format(ResManager.loadKDString("项目编号：%1$s，项目名称：%2$s。",
                        "PdsMessageInitPortalMsg_4", "scm-pds-common", new Object[0]), billno, bidname));
        String entityname = null;
        
        // A null source bill type would throw NullPointerException at the switch, so
        // getSrcBillType must return a value.
        String srcBillType = PdsMessageUtils.getSrcBillType(context);
        switch (srcBillType) {
	        // Project and bid-publish sources produce an invitation letter message that points at
	        // tnd_inviteletter, with the project number placed in the title.
	        case "src_project":
	        case "src_bidpublish":
	            title = title
	                    .append(String.format(ResManager.loadKDString("您有待确认的邀请函(%1$s),请及时进行确认。",
	                            "PdsMessageInitPortalMsg_1", "scm-pds-common", new Object[0]), billno));
	            entityname = "tnd_inviteletter";
	            break;
	        case "src_decision":
	        case "src_contract":
	            String letterType = PdsMessageUtils.getLettetType(context);
	            // Only a letter type equal to PREWIN's value gives the pre-win title; a null or
	            // any other letter type falls through to the general notice title.
	            if (null != letterType && letterType.equals(PdsLettersTypeEnum.PREWIN.getVal())) {
	                title = title.append(
	                        String.format(ResManager.loadKDString("您有待确认的预中标通知书(%1$s),请及时进行确认。",
	                                "PdsMessageInitPortalMsg_2", "scm-pds-common", new Object[0]), billno));
	            } else { // 通知书
	                title = title.append(
	                        String.format(ResManager.loadKDString("您有待确认的通知书(%1$s),请及时进行确认。",
	                                "PdsMessageInitPortalMsg_3", "scm-pds-common", new Object[0]), billno));
	            }
	            entityname = "tnd_winnotice";
	            break;
	        // Other source types leave the title as an empty string and entityname as null, and
	        // these values are still written below.
	        default:
	            break;
        }
        notifyObj.set("title", title.toString());
        notifyObj.set("content", content.toString());
        notifyObj.set("entityname", entityname);
    }
}
