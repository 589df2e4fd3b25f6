/*
 * Supplies custom header and table data for notice templates by forwarding to an extension plugin
 * chosen per entity, and returns null from both methods when no plugin is found.
 */
package kd.scm.pds.common.message.handle;

import java.util.List;
import java.util.Map;

import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.message.IPdsNoticeSupCustomDataHandle;
import kd.scm.pds.common.noticetpl.IPdsNoticeCustomDataHandle;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;

/**
 * 项目:供采云(SCM)-PDS采购寻源-通知书自定义-供应商<br>
 * 功能:返回通知书模板自定义字段<br>
 */
public class PdsNoticeSupCustomDataHandle implements IPdsNoticeCustomDataHandle {

	private static final long serialVersionUID = 1L;

	@Override
	public Map<String, String> getCustomHeadData(PdsNoticeCustomDataContext dataContext) {
		IPdsNoticeSupCustomDataHandle customDataHandle = getExtPlugin(dataContext);
		return null == customDataHandle ? null : customDataHandle.getCustomHeadData(dataContext);
	}

	@Override
	public List<Map<String, String>> getCustomTableData(PdsNoticeCustomDataContext dataContext) {
		IPdsNoticeSupCustomDataHandle customDataHandle = getExtPlugin(dataContext);
		return null == customDataHandle ? null : customDataHandle.getCustomTableData(dataContext);
	}
	
	private IPdsNoticeSupCustomDataHandle getExtPlugin(PdsNoticeCustomDataContext dataContext) {
		String entityKey = dataContext.getEntityKey();
		// For entity key pds_noticesupplier the number is
		// IPdsNoticeSupCustomDataHandle-pds_noticesupplier, so each entity needs its own plugin
		// under its own number.
		String extPluginNumber = "IPdsNoticeSupCustomDataHandle-" + entityKey;
		IPdsNoticeSupCustomDataHandle customDataHandle = (IPdsNoticeSupCustomDataHandle) ExtPluginFactory.getInstance()
				.getExtPluginInstanceSingle(extPluginNumber, null);
		return customDataHandle;
	}
}
