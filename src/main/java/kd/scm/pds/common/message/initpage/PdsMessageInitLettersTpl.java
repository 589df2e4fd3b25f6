/*
 * Presets the notice template fields for each letter type's send type, but only when the notice is
 * new or opened for update.
 */
package kd.scm.pds.common.message.initpage;

import java.util.Map;

import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.message.IPdsMessageInitPage;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageFacade;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 * 项目:供采云(SCM)-PDS采购寻源-通知书/中标通知书/预中标通知书<br>
 * 功能:初始化通知书模板<br>
 */
public class PdsMessageInitLettersTpl implements IPdsMessageInitPage {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        initLettersTpl(context);
    }

    protected void initLettersTpl(PdsMessageContext context){
        String isupdate = PdsMessageUtils.isUpdate(context);
        String isNew = PdsMessageUtils.isNew(context);
        // isNew counts as set whenever it is non-null, whatever its text, while isupdate must
        // equal "1" exactly.
        if (null != isNew || "1".equals(isupdate)) {
            Map<String,String> sendTypeMap = PdsMessageUtils.getSendTypeBySrcBillType(context);
            for(Map.Entry<String,String> entry : sendTypeMap.entrySet()){ 
                // Letter types from the send-type map are turned back into business types, since
                // setTplValue takes a business type together with the send type.
                String bizType = PdsMessageConstant.LETTERTYPE_BIZTYPE_MAP().get(entry.getKey());
                String sendType = entry.getValue();
                PdsMessageFacade.setTplValue(context, bizType, sendType);
            }
        }
    }
}
