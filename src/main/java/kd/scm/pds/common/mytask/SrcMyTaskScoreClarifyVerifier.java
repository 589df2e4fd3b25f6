/*
 * Blocks entry to the score page until the task's isclarify flag is set; otherwise it sets a
 * localized message and marks the check failed, leaving the context unchanged when the flag is
 * true.
 */
package kd.scm.pds.common.mytask;

import kd.bos.dataentity.resource.ResManager;

/**
 * 我的任务 - 评委进入评分页面的校验器：<br>
 * “情况澄清”是否已办理，只有办理后才可以；
 */
public class SrcMyTaskScoreClarifyVerifier implements ISrcMyTaskScoreVerifier {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcMyTaskContext context) {
        if (!context.getMyTaskObj().getBoolean("isclarify")) {
            String verifyMessage = ResManager.loadKDString("该项目评分前需要利益关系澄清，请先澄清后再进行评分。", "SrcMyTaskScoreClarifyVerifier_0", "scm-pds-common", new Object[]{});
            context.setVerifyMessage(verifyMessage);
            context.setVerifyOk(false);
        }
    }
}
