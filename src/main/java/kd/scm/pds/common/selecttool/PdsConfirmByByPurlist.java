/*
 * Confirms the selected row of entryentity2 by marking it selected and rebuilding its
 * subentryentity from every row of entryentity. It copies each row's invite flag, supplier,
 * linkman, phone, turns, note and maindata, stores the row count, and then refreshes both entries
 * in the view. When no row is selected, nothing happens.
 */
package kd.scm.pds.common.selecttool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsConfirmByByPurlist implements IExtPluginHandler {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public void process(ExtPluginContext context) {
		this.confirmByPurlist(context);
	}

	public void confirmByPurlist(ExtPluginContext context) {
		DynamicObject currentRow = PdsCommonUtils.getEntryEntitySelectRow(context.getView(),
				"entryentity2");
		if (null == currentRow) {
			return;
		}
		currentRow.set("isselect", Boolean.valueOf(true));
		DynamicObjectCollection subRows = currentRow.getDynamicObjectCollection("subentryentity");
		// Emptying the sub-entry first means a second confirm replaces the copied rows. For
		// example, three supplier rows always leave exactly three sub-rows and count = 3, never
		// six.
		subRows.removeAll(subRows);
		
		DynamicObjectCollection supRows = (DynamicObjectCollection) context.getView().getModel()
				.getEntryEntity("entryentity");
		currentRow.set("count", Integer.valueOf(supRows.size()));
		for (DynamicObject supRow : supRows) {
			DynamicObject subRow = subRows.addNew();
			subRow.set("subisinvite", supRow.get("isinvite"));
			subRow.set("subsupplier", supRow.get("supplier"));
			subRow.set("sublinkman", supRow.get("linkman"));
			subRow.set("subphone", supRow.get("phone"));
			subRow.set("subentryentityturns", supRow.get("entryentityturns"));
			subRow.set("subnote", supRow.get("note"));
			subRow.set("submaindata", supRow.get("maindata"));
		}
		context.getView().updateView("entryentity");
		context.getView().updateView("entryentity2");
	}

}
