/*
 * Shows the template controls of the notification page that match the source bill, and does
 * nothing when there is no view. Tabs are set first and every template control is hidden. Then,
 * for each letter type, its comma-separated send types make controls visible, each named by the
 * letter type's biz prefix plus a fixed suffix.
 */
package kd.scm.pds.common.message.initpage;

import java.util.Map;

import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.message.IPdsMessageInitPage;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 * 供应商信函初始化页面显示项配置
 **/
public class PdsMessageInitVisible implements IPdsMessageInitPage{
    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        if(null!= context.getView()){
            setVisibaleByBizType(context);
        }
    }


    //设置页签（门户端消息短信邮件云之家微信）标签页
    private void setVisibaleByBizType(PdsMessageContext context) {
        PdsMessageUtils.setTabVisiable(context);
        // Hiding everything first means only the controls listed for this source bill end up
        // visible.
        PdsMessageUtils.hideAllTplControl(context);
        //根据单据来源设置编辑字段与模板可见性
        Map<String, String> sendTypeMap = PdsMessageUtils.getSendTypeBySrcBillType(context);
        for(Map.Entry<String, String> entry : sendTypeMap.entrySet()){
            String[] sendTypes = entry.getValue().split(",");
            // For a prefix p and the value "portal,email", controls pportaltpl and pemailtpl
            // become visible. Send types not in the switch are ignored.
            String bizType = PdsMessageConstant.LETTERTYPE_BIZTYPE_MAP().get(entry.getKey());
            for(String sendType: sendTypes){
                switch (sendType){
                    case "portal":
                        context.getView().setVisible(true,bizType + "portaltpl");
                        break;
                    case "message":
                        context.getView().setVisible(true,bizType + "messagetpl");
                        break;
                    case "email":
                        context.getView().setVisible(true,bizType + "emailtpl");
                        break;
                    case "yzj":
                        context.getView().setVisible(true,bizType + "yzjtpl");
                        break;
                    case "weixin":
                        context.getView().setVisible(true,bizType + "weixintpl");
                        break;
                }
            }
        }
    }
}
