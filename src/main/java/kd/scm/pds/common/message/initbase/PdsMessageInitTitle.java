/*
 * Sets one title field per business type, each being the project's bid name followed by that
 * type's letter name.
 */
package kd.scm.pds.common.message.initbase;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.message.IPdsMessageInitBase;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 * 项目:供采云(SCM)-PDS采购寻源-通知书/中标通知书/预中标通知书<br>
 * 功能:初始化标题<br>
 */
public class PdsMessageInitTitle implements IPdsMessageInitBase {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        initTitle(context);
    }

    private void initTitle(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        DynamicObject projectObj = PdsMessageUtils.getProjectObj(context);
        String[] bizTypes = PdsMessageConstant.BIZ_TYPES();
        // Without a project the prefix is empty, so each title is just the letter name.
        String title = null == projectObj ? "" : projectObj.getString("bidname");
        // 初始化主题
        for (String bizType : bizTypes) {
            // A business type is mapped to a letter type value and then to its display name; the
            // field name is the business type plus "title", so type X fills field Xtitle.
            String letterName = PdsLettersTypeEnum.fromVal(PdsMessageConstant.BIZTYPE_LETTERTYPE_MAP().get(bizType)).getName();
            notifyObj.set(bizType + "title", title + letterName);
        }
    }
}
