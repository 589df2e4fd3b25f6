/*
 * Reacts to a field change on the message form. The changed field's name from the context's
 * property-change args is passed to two handlers in turn. The first handles the per-business-type
 * send-type and portal-template fields. The second handles a few fixed field names. Both handlers
 * run on every change, and all visible updates go through PdsMessageFacade or PdsMessageUtils
 * using the same context.
 */
package kd.scm.pds.common.message.interactive;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.message.IPdsMessageInteractive;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageFacade;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 * 属性修改事件
 */
public class PdsMessagePropertyChange implements IPdsMessageInteractive {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        // Both handlers below always run: a return inside sendTypeChange does not skip
        // otherPropertyChange.
        String key = context.getPropertyArgs().getProperty().getName();
        this.sendTypeChange(context, key);
        this.otherPropertyChange(context, key);
    }

    protected void sendTypeChange(PdsMessageContext context, String key) {
        // Each business type from BIZ_TYPES is a prefix of field keys: for a prefix p, the
        // send-type field is p + "sendtype" and the portal template field is p + "portaltpl".
        for (String bizType : PdsMessageConstant.BIZ_TYPES()) {
            String sendType = bizType + "sendtype";
            // 选择发送方式
            if (key.equals(sendType)) {
                ChangeData[] data = context.getPropertyArgs().getChangeSet();
                // Only the first entry of the change set is read.
                ChangeData val = data[0];
                // 发送方式
                String newVal = val.getNewValue() == null ? "" : val.getNewValue().toString();

                // 显示模板
                PdsMessageFacade.initVisible(context);
                // 初始化取值默认模板
                PdsMessageFacade.setTplValue(context, bizType, newVal);

                // 显示正文
                PdsMessageFacade.showDocContent(context);
                // Ends the scan at the first business type whose key matches.
                return;
            }

            String tpl = bizType + "portaltpl";
            // 选择门户模板
            if (key.equals(tpl)) {
                // 显示正文
                PdsMessageFacade.showDocContent(context);
                return;
            }
        }
    }

    protected void otherPropertyChange(PdsMessageContext context, String key) {
        // Keys not listed here reach the default branch and change nothing. "publisher" is the
        // only case that does not refresh the document content.
        switch (key) {
            // 设置发布人为当前用户
            case "publisher":
                PdsMessageUtils.updatePublisher(context);
                break;
            case "copypeople":
                // 显示正文
                PdsMessageFacade.showDocContent(context);
                break;
            case "onlyshowwindetail":
            case "preonlyshowwindetail":
                // 显示正文
                PdsMessageFacade.showDocContent(context);
                break;
            default:
                break;
        }
    }
}
