// Stand-in for the maker's scm common module: sends a portal message through the host message center.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageUtil {

    public static void sendMsg(String title, String content, List<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        MessageInfo message = new MessageInfo();
        message.setType("message");
        message.setTitle(title);
        message.setContent(content);
        message.setUserIds(new ArrayList<>(userIds));
        MessageCenterServiceHelper.sendMessage(message);
    }
}
