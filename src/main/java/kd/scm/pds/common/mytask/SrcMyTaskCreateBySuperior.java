/*
 * Takes the same inputs and code "1" as the creator handler, but calls
 * SrcClarifyUtils.addCreatorSuperiorToMember and writes no log entry first.
 */
package kd.scm.pds.common.mytask;

import kd.scm.pds.common.util.SrcClarifyUtils;

/**
 * 表单入会员：上级
 *
 */
public class SrcMyTaskCreateBySuperior implements ISrcMyTaskCreateByMember {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext srcMyTaskContext) {

		SrcClarifyUtils.addCreatorSuperiorToMember(srcMyTaskContext.getMyTaskObj(), srcMyTaskContext.getProjectId(),
						srcMyTaskContext.getCompkey(), "1");
	}

}
