/*
 * Reads the package and purlist ids of the selected entryentity2 row. It queries the project's
 * src_purlistf7 rows through the original-purlist filter, narrowed by those ids, and writes the
 * distinct package, purlist, category, material and org ids of the result into the pick
 * conditions. Ids of 0 are skipped throughout, and values keep the order of the query rows.
 */
package kd.scm.pds.common.selecttool;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;

/**
 * Before a pick by package or purchase list, points the pick conditions (package, purlist,
 * category, material, purorg) at the selected entryentity2 row, using the project's src_purlistf7
 * rows of that package or purchase list.
 */
public class PdsInitModelByPurlist implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		DynamicObject currentRow = PdsCommonUtils.getEntryEntitySelectRow(context.getView(), "entryentity2");
		// If no entryentity2 row is selected, the form keeps its conditions.
		if (null == currentRow) {
			return;
		}
		IDataModel model = context.getView().getModel();
		long projectId = model.getDataEntity().getLong("project.id");
		// Without a project id nothing is queried, and the conditions stay as they are.
		if (projectId == 0) {
			return;
		}
		long packageId = currentRow.getLong("packageid");
		long purlistId = currentRow.getLong("purlistid");
		QFilter qfilter = PdsPurlistUtils.getOriginalPurlistQFilter(projectId);
		// An id of 0 on the row adds no condition; e.g. package 10 with no purlist matches every
		// purchase list of package 10.
		if (packageId > 0) {
			qfilter.and("package.id", "=", packageId);
		}
		if (purlistId > 0) {
			qfilter.and("purlist.id", "=", purlistId);
		}
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7",
				"package.id,purlist.id,category.id,material.id,org.id", qfilter.toArray());

		// Insertion-ordered sets remove repeats, since many rows share one package, category or
		// org.
		Set<Object> packageIds = new LinkedHashSet<>(4);
		Set<Object> purlistIds = new LinkedHashSet<>(16);
		Set<Object> categoryIds = new LinkedHashSet<>(16);
		Set<Object> materialIds = new LinkedHashSet<>(16);
		Set<Object> orgIds = new LinkedHashSet<>(4);
		for (DynamicObject row : rows) {
			addId(packageIds, row.getLong("package.id"));
			addId(purlistIds, row.getLong("purlist.id"));
			addId(categoryIds, row.getLong("category.id"));
			addId(materialIds, row.getLong("material.id"));
			addId(orgIds, row.getLong("org.id"));
		}
		// The selected row's own ids are kept even when no purchase-list row carries them.
		addId(packageIds, packageId);
		addId(purlistIds, purlistId);
		// Package, purlist, category and material are always overwritten. They become empty arrays
		// when no row matched and the selected row had no ids.
		model.setValue("package", packageIds.toArray());
		model.setValue("purlist", purlistIds.toArray());
		model.setValue("category", categoryIds.toArray());
		model.setValue("material", materialIds.toArray());
		// Without any org on the rows the current purchase orgs stay.
		if (!orgIds.isEmpty()) {
			model.setValue("purorg", orgIds.toArray());
		}
	}

	private void addId(Set<Object> ids, long id) {
		if (id > 0) {
			ids.add(id);
		}
	}
}
