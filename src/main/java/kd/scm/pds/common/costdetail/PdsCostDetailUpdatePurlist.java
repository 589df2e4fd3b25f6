/*
 * Runs as an extension handler once a cost detail is confirmed, and writes the cost detail's total
 * into the matching purchase-list rows in the parent bill's view. updatePurlistValue finds the
 * project, picks the target column from the tax type and decision type, and walks the parent's
 * entryentity rows. For each row, isCostDetailRow decides whether it matches, and getUnitPrice
 * turns the total into a price when the target is a price column. Changed rows are selected,
 * recalculated through the ICal instance and refreshed, and a single form action is sent at the
 * end.
 */
package kd.scm.pds.common.costdetail;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.scm.common.util.cal.ICal;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.util.SrcCalImpl;
import kd.scm.pds.common.vie.PdsVieHelper;

/**
 * Description: 成本明细确定之后，把成本明细的合计金额更新到上级单据采购清单分录的单价或金额
 */
public class PdsCostDetailUpdatePurlist implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;
    /** Decimal places of a unit price derived from the total. */
    private static final int PRICE_SCALE = 10;
    private ICal cal = new SrcCalImpl();

    @Override
    public void process(ExtPluginContext context) {
        updatePurlistValue(context);
    }

    /**
     * 更新成本明细对应的采购清单分录
     *
     * @param context 上下文，视图为成本明细单据视图
     */
    private void updatePurlistValue(ExtPluginContext context) {
        IFormView costDetailView = context.getView();
        IFormView parentView = costDetailView.getParentView();
        // Without a parent view there is no purchase list on screen to update, so nothing happens.
        if (null == parentView) {
            return;
        }
        DynamicObject costDetailObj = context.getBillObj();
        DynamicObject projectObj = costDetailObj.getDynamicObject("project");
        // The cost detail may lack its own project, so the view is asked as a fallback. If neither
        // has one, the update stops.
        if (null == projectObj) {
            projectObj = PdsCostDetailUtils.getProjectObjFromView(costDetailView);
        }
        if (null == projectObj) {
            return;
        }
        long purlistId = costDetailObj.getLong("purlist.id");
        // A zero list id means the cost detail is not tied to any list row.
        if (purlistId == 0L) {
            return;
        }
        String taxType = projectObj.getString("taxtype");
        // Which column gets written depends on the project's tax type and decision type: a price
        // column ("price"/"taxprice") or, for decision by total, an amount column.
        String valueField = PdsVieHelper.getVieValueField("1", taxType, projectObj.getString("decisiontype"));
        // taxType "2" is untaxed, so the untaxed total is taken.
        BigDecimal total = "2".equals(taxType) ? costDetailObj.getBigDecimal("sumamount")
                : costDetailObj.getBigDecimal("sumtaxamount");
        if (null == total) {
            // A missing total is treated as zero, so matching rows are written with 0.
            total = BigDecimal.ZERO;
        }
        // A column whose key ends in "amount" takes the total as it is; a price column takes total
        // / qty instead.
        boolean isAmountField = valueField.endsWith("amount");

        String pEntityName = parentView.getEntityId();
        String entityName = costDetailView.getEntityId();
        DynamicObject billObj = parentView.getModel().getDataEntity();
        IDataModel model = parentView.getModel();
        // Set as soon as any row matches, whether or not its value changed, so the form action
        // below is still sent when only the costdetail flag was written.
        boolean isChanged = false;
        for (int index = 0; index < model.getEntryRowCount("entryentity"); index++) {
            DynamicObject row = model.getEntryRowEntity("entryentity", index);
            if (!isCostDetailRow(context, billObj, row, pEntityName, entityName, purlistId)) {
                continue;
            }
            BigDecimal newValue = isAmountField ? total : getUnitPrice(total, row);
            // The row is flagged as having a cost detail even when its value ends up unchanged.
            model.setValue("costdetail", "1", index);
            // An empty cell counts as zero, so writing a zero total into an empty cell is not
            // treated as a change.
            BigDecimal preValue = model.getValue(valueField, index) == null ? BigDecimal.ZERO
                    : (BigDecimal) model.getValue(valueField, index);
            // compareTo ignores scale, so 10.5 and 10.5000000000 count as equal and the cell is
            // not rewritten.
            if (preValue.compareTo(newValue) != 0) {
                model.setValue(valueField, newValue, index);
                ((EntryGrid) parentView.getControl("entryentity")).selectRows(index, true);
                cal.proChanged(model, "entryentity", valueField);
                parentView.updateView("entryentity", index);
            } else {
                parentView.updateView("costdetail", index);
            }
            isChanged = true;
        }
        if (isChanged) {
            // Sent once after all rows have been handled, not once per row.
            parentView.sendFormAction(parentView);
        }
    }

    /**
     * A row matches when its entry id, or the list id a cost detail of this parent records for
     * it (source entry for negotiation and later tender rounds), is the cost detail's list id.
     */
    private boolean isCostDetailRow(ExtPluginContext context, DynamicObject billObj, DynamicObject row,
            String pEntityName, String entityName, long purlistId) {
        String entryId = PdsCostDetailUtils.getEntryId(context, billObj, row, null);
        if (String.valueOf(purlistId).equals(entryId)) {
            return true;
        }
        return PdsCostDetailUtils.getCostDetailBillId(pEntityName, entityName, row) == purlistId;
    }

    /**
     * The total covers the row's whole quantity, so the unit price is total / qty; an empty or
     * zero quantity counts as 1.
     */
    private BigDecimal getUnitPrice(BigDecimal total, DynamicObject row) {
        BigDecimal qty = row.getBigDecimal("qty");
        if (null == qty || qty.compareTo(BigDecimal.ZERO) == 0) {
            return total;
        }
        // For example, a total of 100 and a qty of 3 give 33.3333333333: ten decimal places,
        // rounded half up.
        return total.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
    }
}
