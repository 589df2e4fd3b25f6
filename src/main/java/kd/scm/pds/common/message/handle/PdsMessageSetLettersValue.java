/*
 * Copies the per-supplier message results into the bill's "lettersentry" rows. The results come
 * from the context's lettersSupMap, keyed by supplier primary key. For each row, the content,
 * title and parameter JSON are written for the portal, email, Yunzhijia, message and WeChat
 * channels, together with contact fields such as the address, cc, work number and phone number.
 */
package kd.scm.pds.common.message.handle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.message.IPdsMessageHandle;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 *
 * @Description 将值返回通知函
 *
 */
public class PdsMessageSetLettersValue implements IPdsMessageHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {

        this.setLettersEntryValue(context);
    }

    /**
     *
     * @Description 把生成的消息放入单据的分录
     *
     * @param context
     *
     */
    private void setLettersEntryValue(PdsMessageContext context) {

        Map<Long, Map<String, Object>> lettersSupMap = context.getLettersSupMap();
        DynamicObject notifyObj = context.getBillObj();

        DynamicObjectCollection rows = notifyObj.getDynamicObjectCollection("lettersentry");
        // Rows are matched to results by the primary key of the row's letterssupplier.
        for (DynamicObject row : rows) {

            DynamicObject supplierObj = row.getDynamicObject("letterssupplier");
            // A row with no supplier, or whose supplier has no entry in the map, is left
            // unchanged.
            if (null == supplierObj) {
                continue;
            }

            Map<String, Object> param = lettersSupMap.get(PdsCommonUtils.getPkValue(supplierObj));
            if (null == param) {
                continue;
            }
            // 门户模板
            row.set("portalcontent", param.get("portalcontent"));
            row.set("portaltitle", param.get("portaltitle"));
            row.set("portalparamjson", param.get("portalparamjson"));
            // 邮箱内容
            row.set("emailcontent", param.get("emailcontent"));
            row.set("emailtitle", param.get("emailtitle"));
            row.set("emailparamjson", param.get("emailparamjson"));
            row.set("addressid", param.get("addressid"));
            row.set("ccid", param.get("ccid"));
            // 云之家
            row.set("yzjcontent", param.get("yzjcontent"));
            row.set("yzjtitle", param.get("yzjtitle"));
            row.set("yzjparamjson", param.get("yzjparamjson"));
            row.set("worknumber", param.get("worknumber"));
            // 消息
            row.set("messagecontent", param.get("messagecontent"));
            row.set("messagetitle", param.get("messagetitle"));
            row.set("messageparamjson", param.get("messageparamjson"));
            row.set("phonenumber", param.get("phonenumber"));
            // 微信
            row.set("weixincontent", param.get("weixincontent"));
            row.set("weixintitle", param.get("weixintitle"));
            row.set("weixinparamjson", param.get("weixinparamjson"));

        }
    }
}
