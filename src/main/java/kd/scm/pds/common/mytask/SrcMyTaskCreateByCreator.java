/*
 * Logs the task object's entity name, project id and compkey, then passes the task object, project
 * id and compkey to SrcClarifyUtils.addCreatorToMember with code "1".
 */
package kd.scm.pds.common.mytask;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.scm.pds.common.util.SrcClarifyUtils;

/**
 * 表单入会员：创建人
 *
 */
public class SrcMyTaskCreateByCreator implements ISrcMyTaskCreateByMember {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(SrcMyTaskContext srcMyTaskContext) {
		// Requires getMyTaskObj() to be non-null, because this log line dereferences it before the
		// utility call runs.
		BizLog.log(String.format(
						ResManager.loadKDString("将创建人添加到项目成员：%1$s，%2$s。", "SrcMyTaskCreateByCreator_1", "scm-pds-common", new Object[0]),
						srcMyTaskContext.getMyTaskObj().getDataEntityType().getName(), srcMyTaskContext.getProjectId(),
						srcMyTaskContext.getCompkey()));
		SrcClarifyUtils.addCreatorToMember(srcMyTaskContext.getMyTaskObj(), srcMyTaskContext.getProjectId(),
						srcMyTaskContext.getCompkey(),
						"1");
	}

}
