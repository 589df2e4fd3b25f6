/*
 * Calls SrcClarifyUtils.addCreatorToMember with the context's task object, project id and compkey,
 * like the creator handler but with code "2" instead of "1".
 */
package kd.scm.pds.common.mytask;

import kd.scm.pds.common.util.SrcClarifyUtils;

/**
 * 表单入评委：参考人
 *
 */
public class SrcMyTaskCreateByReference implements ISrcMyTaskCreateByReference {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcMyTaskContext srcMyTaskContext) {

        SrcClarifyUtils.addCreatorToMember(srcMyTaskContext.getMyTaskObj(), srcMyTaskContext.getProjectId(), srcMyTaskContext.getCompkey(),
                "2");
    }

}
