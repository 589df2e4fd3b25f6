/*
 * Extension contract for report attachments: an implementation supplies attachment rows through
 * getAttachments, and the default buildAttachments merges them into the shared context.
 */
package kd.scm.pds.common.attach;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 报表构建附件扩展处理接口
 */
@SdkPublic
public interface IPdsAttachHandler extends Serializable {

    /**
     * 获取附件集合
     *
     * @param ctx
     * @return
     */
    List<Map<String, Object>> getAttachments(PdsAttachContext ctx);

    /**
     * 构建附件集合
     *
     * @param ctx
     */
    default void buildAttachments(PdsAttachContext ctx){
        List<Map<String, Object>> attachs = getAttachments(ctx);
        if (null == attachs || attachs.size() == 0) {
            return;
        }
        // A non-empty list already on the context is appended to in place, so rows from earlier
        // handlers stay first; otherwise the new list becomes the context's list.
        List<Map<String, Object>> allAttachs = ctx.getAttachments();
        if (null != allAttachs && allAttachs.size() != 0) {
            allAttachs.addAll(attachs);
            ctx.setAttachments(allAttachs);
        } else {
            ctx.setAttachments(attachs);
        }
    }

}
