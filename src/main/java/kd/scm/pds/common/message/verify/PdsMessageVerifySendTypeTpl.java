/*
 * Checks the send settings on the bill before sending. A blank send type and a letter type with no
 * business-type prefix each show one error and stop. Otherwise each comma-separated send type is
 * checked for its template field, named bizType plus channel plus "tpl". Messages for all missing
 * templates are gathered and shown together in one error.
 */
package kd.scm.pds.common.message.verify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.message.IPdsMessageVerify;
import kd.scm.pds.common.message.PdsMessageContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查”发送方式“
 */
public class PdsMessageVerifySendTypeTpl implements IPdsMessageVerify {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        // 检查“发送方式”非空验证
        this.verifySendType(context);
    }

    private void verifySendType(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        // Gathers one line per missing template, so the user sees every problem at once rather
        // than only the first.
        StringBuilder message = new StringBuilder();

        // Checked before splitting, so an empty or whitespace-only send type never reaches the
        // loop.
        if (StringUtils.isBlank(context.getSendType())) {

            this.showErrMsg(context, ResManager.loadKDString("请选择发送方式。", "PdsMessageVerifySendTypeTpl_0", "scm-pds-common", new Object[0]));
            return;
        }

        // A letter type with no entry in LETTERTYPE_BIZTYPE_MAP gives null here, which counts as
        // blank.
        String bizType = PdsMessageConstant.LETTERTYPE_BIZTYPE_MAP().get(context.getLettersType());
        if (StringUtils.isBlank(bizType)) {
            this.showErrMsg(context, ResManager.loadKDString("请选择业务类型。", "PdsMessageVerifySendTypeTpl_1", "scm-pds-common", new Object[0]));
            return;
        }

        // For example, "portal,email" with neither template selected appends two lines, one per
        // channel.
        String[] sendTypes = context.getSendType().split(",");

        for (String sendType : sendTypes) {
            switch (sendType) {
                case "portal":
                    // The field key combines the business-type prefix with the channel, such as
                    // bizType + "portaltpl".
                    DynamicObject portalTpl = notifyObj.getDynamicObject(bizType + "portaltpl");
                    if (portalTpl == null) {
                        // 请选择门户模板。
                        message.append(ResManager.loadKDString("请选择门户模板。", "PdsMessageVerifySendTypeTpl_2", "scm-pds-common", new Object[0])).append('\n');
                    }
                    break;
                case "email":
                    DynamicObject emailTpl = notifyObj.getDynamicObject(bizType + "emailtpl");
                    if (emailTpl == null) {
                        message.append(ResManager.loadKDString("请选择邮件模板。", "PdsMessageVerifySendTypeTpl_3", "scm-pds-common", new Object[0])).append('\n');
                    }
                    break;
                case "message":
                    DynamicObject messageTpl = notifyObj.getDynamicObject(bizType + "messagetpl");
                    if (messageTpl == null) {
                        message.append(ResManager.loadKDString("请选择短信模板。", "PdsMessageVerifySendTypeTpl_4", "scm-pds-common", new Object[0])).append('\n');
                    }
                    break;
                case "yzj":
                    DynamicObject yzjTpl = notifyObj.getDynamicObject(bizType + "yzjtpl");
                    if (yzjTpl == null) {
                        message.append(ResManager.loadKDString("请选择云之家模板。", "PdsMessageVerifySendTypeTpl_5", "scm-pds-common", new Object[0])).append('\n');
                    }
                    break;
                case "weixin":
                    DynamicObject weixinTpl = notifyObj.getDynamicObject(bizType + "weixintpl");
                    if (weixinTpl == null) {
                        message.append(ResManager.loadKDString("请选择企业微信模板。", "PdsMessageVerifySendTypeTpl_6", "scm-pds-common", new Object[0])).append('\n');
                    }
                    break;
                // Send types outside the five listed channels are not checked.
                default:
                    break;
            }
        }

        // The error is shown only if at least one template is missing. Each line ends with '\n',
        // so the text ends with a newline.
        if (message.length() > 0) {
            this.showErrMsg(context, message.toString());
        }
    }
}
