/*
 * Runs as an extension-plugin step after a cost template is confirmed. It writes new unit prices
 * into the matching rows of the "entryentity" grid. The new prices come from the "returnData" map
 * in the context's second parameter map, keyed by entry id. The price field is chosen from the
 * project's tax type and decision type. Rows whose price really changes are selected, recalculated
 * and refreshed, while rows with an equal price only get their "costdetail" cell refreshed. One
 * form action is sent at the end, and only if at least one row matched.
 */
package kd.scm.pds.common.costdetail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.scm.common.util.cal.ICal;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.SrcCalImpl;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Description: 采购清单的成本模板确定之后，更新采购清单分录的现价或者定标价
 */
public class PdsCostModelUpdatePurlist implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;
    /**
     * Used after a price is written so that amounts derived from that price field are recalculated
     * across the grid.
     */
    private ICal cal = new SrcCalImpl();

    @Override
    public void process(ExtPluginContext context) {
        updatePurlistValue(context);
    }

    /**
     * 更新采购清单成本模板确定之后采购清单的单价
     *
     * @param context
     */
    private void updatePurlistValue(ExtPluginContext context) {
        DynamicObject projectObj = PdsCostDetailUtils.getProjectObjFromView(context.getView());
        // Rows whose entry id has no key in this map are skipped untouched.
        Map<String, BigDecimal> dataMap = (HashMap) context.getParamMap2().get("returnData");
        String priceField = PdsVieHelper.getVieValueField("1", projectObj.getString("taxtype"), projectObj.getString("decisiontype"));
        DynamicObject billObj = context.getView().getParentView().getModel().getDataEntity();
        boolean isChanged = false;
        IDataModel model = context.getView().getModel();
        for (int index = 0; index < model.getEntryRowCount("entryentity"); index++) {
            DynamicObject row = model.getEntryRowEntity("entryentity", index);
            // Resolves the row's entry id the same way the keys of "returnData" were built, using
            // the parent bill and the row.
            String entryId = PdsCostDetailUtils.getEntryId(context, billObj, row, null);
            BigDecimal newValue = dataMap.get(entryId);
            if (null != newValue) {
                model.setValue("costdetail", "1", index);
                // An empty price counts as zero, so an empty cell and a new value of 0 take the
                // no-change branch.
                BigDecimal preValue = model.getValue(priceField, index) == null ? BigDecimal.ZERO : (BigDecimal) model.getValue(priceField, index);
                // compareTo ignores scale, so 10.0 against 10.00 counts as equal and triggers no
                // recalculation.
                if (preValue.compareTo(newValue) != 0) {
                    model.setValue(priceField, newValue, index);
                    ((EntryGrid) context.getView().getControl("entryentity")).selectRows(index, true);
                    cal.proChanged(model, "entryentity", priceField);
                    context.getView().updateView("entryentity", index);
                } else {
                    context.getView().updateView("costdetail", index);
                }
                isChanged = true;
            }
        }
        if (isChanged) {
            // Sent once after the loop, however many rows changed.
            context.getView().sendFormAction(context.getView());
        }
    }
}
