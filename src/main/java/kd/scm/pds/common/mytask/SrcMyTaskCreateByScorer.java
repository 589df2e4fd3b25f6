/*
 * Passes the project id, the task object's entity name and the compkey to
 * SrcClarifyUtils.addScorerToReference; unlike the member handlers, it does not pass the task
 * object itself.
 */
package kd.scm.pds.common.mytask;

import kd.scm.pds.common.util.SrcClarifyUtils;

/**
 * 表单入评委：评委
 *
 */
public class SrcMyTaskCreateByScorer implements ISrcMyTaskCreateByScorer {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(SrcMyTaskContext srcMyTaskContext) {

        SrcClarifyUtils.addScorerToReference(srcMyTaskContext.getProjectId(), srcMyTaskContext.getMyTaskObj().getDataEntityType().getName(), srcMyTaskContext.getCompkey());
    }

}
