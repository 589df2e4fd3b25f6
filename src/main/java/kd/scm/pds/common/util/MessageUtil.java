/*
 * Thin message helpers: portal messages are handed straight to the common message utility, and the
 * supplier-admin recipient list is controlled by a system parameter flag.
 */
package kd.scm.pds.common.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ParamUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 消息工具
 */
@SdkPublic
public class MessageUtil {

    public static void sendPortalMsg(String title, String content, List<Long> userIds) {
        kd.scm.common.util.MessageUtil.sendMsg(title, content, userIds);
	}

    public static void sendSfimMessage(List<String> staffIdList, String templateCode, String title, Map<String, String> map){
        String[] strArr = new String[staffIdList.size()];
        strArr = staffIdList.toArray(strArr);
    }

    /**
     * With no specific supplier users, the partners' enabled admin users always receive the
     * message. When specific users are given, admins are added only if the "issendmsgadminuser"
     * parameter is on. Otherwise an immutable empty list is returned.
     */
    public static List<Long> getEnableAdminSupUserIdsByBizPartner(Set<Long> bizpartnerIds, Set<Long> specialSupUserIds) {
       //管理员是否接收我的消息
        boolean isSendMsgAdminUser = false;
        if ( null == specialSupUserIds || specialSupUserIds.size() == 0) {
            isSendMsgAdminUser = true;
        } else {
            //判断是否开启了参数
            isSendMsgAdminUser = PdsCommonUtils.object2Boolean(ParamUtil.getParamObj("0DUM2+6E41IA", "issendmsgadminuser"));
        }

        if (isSendMsgAdminUser) {
            return BizPartnerUtil.getEnableAdminSupUserIdsByBizPartner(bizpartnerIds);
        }

        return Collections.emptyList();
    }
    
    /**
     * Reads the agent-supplier-user flag from the same parameter set as the admin flag above.
     */
    public static boolean isSendMsgAgentSupUser() {
        return PdsCommonUtils.object2Boolean(ParamUtil.getParamObj("0DUM2+6E41IA", "issendmsgagentsupuser"));
    }


}
