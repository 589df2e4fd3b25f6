/*
 * Makes sure the bill's send type for a business type includes the portal, then splits the five
 * channel template fields into visible and hidden groups. For each visible channel, it loads the
 * default document template into the bill field named bizType plus the template key and refreshes
 * that field on the view. Fields for hidden channels are cleared to null.
 */
package kd.scm.pds.common.message.handle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.message.IPdsMessageHandle;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 *
 * @Description 设置默认模板值
 *
 */
public class PdsMessageSetTplValue implements IPdsMessageHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {

        this.setTplDefaultVal(context);
    }

    /**
     *
     * @Description 设置默认模板值
     *
     * @param context
     *
     */
    protected void setTplDefaultVal(PdsMessageContext context) {

        String bizType = context.getBizType();
        String sendType = context.getSendType();
        // Must run before the channel checks, because it rewrites sendType and also stores the
        // result on the bill.
        sendType = this.setDefaultSendType(context, bizType, sendType);
        boolean isSRM = false;
        boolean isEmail = false;
        boolean isMessage = false;
        boolean isYzj = false;
        boolean isWeixin = false;

        // The send type is a comma-delimited string, and each channel is detected by a substring
        // test.
        if (sendType.contains("portal")) {
            isSRM = true;
        }
        if (sendType.contains("email")) {
            isEmail = true;
        }
        if (sendType.contains("message")) {
            isMessage = true;
        }
        if (sendType.contains("yzj")) {
            isYzj = true;
        }
        if (sendType.contains("weixin")) {
            isWeixin = true;
        }
        if (!isSRM && !isEmail && !isMessage && !isYzj && !isWeixin) {
            // 未选择发送方式时，默认门户
            isSRM = true;
        }

        // Each of the five template keys goes into exactly one of the two lists.
        List<String> hideKey = new ArrayList<>();
        List<String> visibleKey = new ArrayList<>();
        if (isSRM) {
            visibleKey.add("portaltpl");
        } else {
            hideKey.add("portaltpl");
        }
        if (isEmail) {
            visibleKey.add("emailtpl");
        } else {
            hideKey.add("emailtpl");
        }
        if (isMessage) {
            visibleKey.add("messagetpl");
        } else {
            hideKey.add("messagetpl");
        }
        if (isYzj) {
            visibleKey.add("yzjtpl");
        } else {
            hideKey.add("yzjtpl");
        }
        if (isWeixin) {
            visibleKey.add("weixintpl");
        } else {
            hideKey.add("weixintpl");
        }

        this.setDefaultTplValue(context, bizType, hideKey, visibleKey);
    }

    /**
     *
     * @Description 设置默认发送方式，始终包含门户
     *
     * @param context
     * @param bizType
     * @param sendType
     * @return
     *
     */
    protected String setDefaultSendType(PdsMessageContext context, String bizType, String sendType) {

        DynamicObject notifyObj = context.getBillObj();
        // Examples of the rewrite: "" or ",," becomes ",portal,", and ",email," becomes
        // ",portal,,email,". A value that already contains "portal" is kept as it is.
        if (!sendType.contains("portal")) {
            String sendTypeVal = sendType.replaceAll(",", "");
            if (sendType.length() == 0 || sendTypeVal.trim().length() <= 0) {
                sendType = ",portal,";
            } else {
                sendType = ",portal," + sendType;
            }
        }
        // The field name is the business type followed by "sendtype". This write happens even when
        // the value did not change.
        notifyObj.set(bizType + "sendtype", sendType);
        return sendType;
    }

    /**
     *
     * @Description 设置业务节点模板默认值
     *
     * @param context
     * @param bizType
     * @param hideKey
     * @param visibleKey
     *
     */
    protected void setDefaultTplValue(PdsMessageContext context, String bizType, List<String> hideKey,
            List<String> visibleKey) {

        DynamicObject notifyObj = context.getBillObj();

        // The business type is mapped to a letter type, which, together with the source bill type
        // and the channel number, selects the document template.
        String letterType = PdsMessageConstant.BIZTYPE_LETTERTYPE_MAP().get(bizType);
        String billType = PdsMessageUtils.getSrcBillType(context);

        Set<String> updateViewTpkKeySet = new HashSet<>(8);
        for (String tplKey : visibleKey) {

            String sendTypeNumber = PdsMessageUtils.getSendTypeNumber(tplKey);
            // The channel number is derived from the template key, for example "emailtpl".
            DynamicObject tpl = PdsMessageUtils.getDocTplObj(context, billType, letterType, sendTypeNumber);

            // If no template is found, the field keeps its current value and is not refreshed.
            if (null != tpl) {
                notifyObj.set(bizType + tplKey, tpl);
                updateViewTpkKeySet.add(bizType + tplKey);
            }
        }
        // Only fields that were actually set are refreshed, and only when a form view exists.
        if (null != context.getView()) {
            for (String updateKey : updateViewTpkKeySet) {

                context.getView().updateView(updateKey);
            }
        }
        // Hidden channels are cleared after the refresh loop, so this clearing happens on every
        // call.
        for (String tplKey : hideKey) {
            notifyObj.set(bizType + tplKey, null);
        }
    }
}
