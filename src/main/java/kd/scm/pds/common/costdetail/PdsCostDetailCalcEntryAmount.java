/*
 * Recomputes price or amount on the current cost-detail entry row after an edit, with process
 * choosing the entity and field prefix from the kind of entry that was edited. calcEntryPrice and
 * calcEntryAmount work on the row at the model's current index of the named entity. They derive
 * the unit price from the amount, or the amount from the unit price. A taxtype of "2" selects the
 * tax-exclusive fields, and any other value selects the tax-inclusive ones. For sub-entry edits,
 * calcParentEntryAmount then totals the sub-entity rows into the current entryentity row, so it
 * must run after the sub row has been recalculated. Price divisions use the currency's price
 * precision, or 6 digits when no currency is set, rounded HALF_DOWN.
 */
package kd.scm.pds.common.costdetail;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/**
 * 费用明细分录
 * 计算数量，金额
 *
 */
public class PdsCostDetailCalcEntryAmount implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        String entityType = context.getEntryEntityId();
        String entityName = context.getEntityId();

        // The context's entry entity id tells which kind of entry was edited: plain and tree
        // entries use unprefixed fields, sub entries use fields prefixed "sub", and any other
        // value falls back to entryentity with unprefixed fields.
        switch (entityType) {
            case "EntryType":
            case "EntryProp":
                // A bill type of "2" (single cost column, per the Javadoc below) derives the unit
                // price from the entered amount; every other type derives the amount from the
                // price.
                if ("2".equals(context.getView().getModel().getDataEntity().getString("type"))) {
                    calcEntryPrice(context, entityName);

                } else {
                    calcEntryAmount(context, entityName, "");
                }
                break;
            case "TreeEntryType":
            case "TreeEntryProp":
                calcEntryAmount(context, entityName, "");
                break;
            case "SubEntryType":
            case "SubEntryProp":
                // The sub row is recalculated first, so the parent total reads the freshly
                // computed sub amount.
                calcEntryAmount(context, entityName, "sub");
                calcParentEntryAmount(context, entityName, "sub");
                break;
            default:
                calcEntryAmount(context, "entryentity", "");
                break;
        }
    }

    /**
     * 单列成本类型 EntryType 费用明细分录，按金额计算单价
     */
    protected void calcEntryPrice(ExtPluginContext context, String entityName) {
        IDataModel model = context.getView().getModel();
        int priceprecision;
        // Without a currency the precision falls back to 6 decimal places.
        if (null == model.getDataEntity().getDynamicObject("currencyid")) {
            priceprecision = 6;
        } else {
            priceprecision = model.getDataEntity().getInt("currencyid.priceprecision");
        }
        int index = model.getEntryCurrentRowIndex(entityName);
        // A negative index means this entity has no current row, so nothing is recalculated.
        if (index < 0) {
            return;
        }
        DynamicObject row = model.getEntryRowEntity(entityName, index);

        // 修改的字段：数量、单位转换率
        BigDecimal qty = PdsCostDetailUtils.getQtyAndRatio(row.getBigDecimal("qty"), row.getBigDecimal("ratio"));
        // Example: amount 10, qty 3 and precision 2 give a price of 3.33; HALF_DOWN rounds an
        // exact tie such as 0.125 down to 0.12.
        if ("2".equals(context.getView().getModel().getDataEntity().getString("taxtype"))) {
            // 不含税，计算不含税单价
            BigDecimal value = row.getBigDecimal("amount").divide(qty, priceprecision, RoundingMode.HALF_DOWN);
            model.setValue("price", value);
        } else {
            // 含税，计算含税单价
            BigDecimal value = row.getBigDecimal("taxamount").divide(qty, priceprecision, RoundingMode.HALF_DOWN);
            model.setValue("taxprice", value);
        }
    }

    /**
     * 多列成本类型计算金额 EntryType 费用明细分录 同费用模型一致 TreeEntryType 费用明细分录（树形）SubEntryType 费用明细分录（子单据）
     */
    protected void calcEntryAmount(ExtPluginContext context, String entityName, String prefix) {
        IDataModel model = context.getView().getModel();
        int priceprecision;
        if (null == model.getDataEntity().getDynamicObject("currencyid")) {
            priceprecision = 6;
        } else {
            priceprecision = model.getDataEntity().getInt("currencyid.priceprecision");
        }

        int index = model.getEntryCurrentRowIndex(entityName);
        if (index < 0) {
            return;
        }
        DynamicObject row = model.getEntryRowEntity(entityName, index);

        // 修改的字段：数量、单位转换率、单价
        BigDecimal qty = PdsCostDetailUtils.getQtyAndRatio(row.getBigDecimal(prefix + "qty"),
                row.getBigDecimal(prefix + "ratio"));

        // Tree rows that have children get their amount from the roll-up of lower rows, so here
        // the price is back-computed from that amount instead of the amount being overwritten.
        if ((("TreeEntryType".equals(context.getEntryEntityId()))
                || ("TreeEntryProp".equals(context.getEntryEntityId()))) && (row.getLong("childcount") > 0)) {
            // 有父物料的编辑单价和金额，下层汇总
            if ("2".equals(context.getView().getModel().getDataEntity().getString("taxtype"))) {
                // 不含税，计算不含税单价
                BigDecimal value = row.getBigDecimal(prefix + "amount").divide(qty, priceprecision, RoundingMode.HALF_DOWN);
                model.setValue(prefix + "price", value);
            } else {
                // 含税，计算含税单价
                BigDecimal value = row.getBigDecimal(prefix + "taxamount").divide(qty, priceprecision, RoundingMode.HALF_DOWN);
                model.setValue(prefix + "taxprice", value);
            }
        } else {
            // Leaf rows and non-tree rows get amount = qty × price with no rescaling; for example,
            // qty 4 and price 2.5 give 10.0.
            if ("2".equals(context.getView().getModel().getDataEntity().getString("taxtype"))) {
                // 不含税，计算不含税金额
                BigDecimal value = qty.multiply(row.getBigDecimal(prefix + "price"));
                model.setValue(prefix + "amount", value);
            } else {
                // 含税，计算含税金额
                BigDecimal value = qty.multiply(row.getBigDecimal(prefix + "taxprice"));
                model.setValue(prefix + "taxamount", value);
            }
        }
    }

    /**
     * Sums the sub-prefixed amount or taxamount over all sub-entity rows not flagged subuncost. It
     * writes that sum and an average price into the current entryentity row, where the target
     * fields carry no prefix.
     */
    protected void calcParentEntryAmount(ExtPluginContext context, String entityName, String prefix) {
        IDataModel model = context.getView().getModel();
        int priceprecision;
        if (null == model.getDataEntity().getDynamicObject("currencyid")) {
            priceprecision = 6;
        } else {
            priceprecision = model.getDataEntity().getInt("currencyid.priceprecision");
        }

        DynamicObjectCollection rows = model.getEntryEntity(entityName);

        // 计算汇总金额
        BigDecimal sumAmount = BigDecimal.ZERO;
        String priceField = "price";
        String amountField = "amount";
        if (!("2".equals(context.getView().getModel().getDataEntity().getString("taxtype")))) {
            priceField = "taxprice";
            amountField = "taxamount";
        }
        for (DynamicObject row : rows) {
            if (row.getBoolean("subuncost")) {
                continue;
            }
            sumAmount = sumAmount.add(row.getBigDecimal(prefix + amountField));
        }

        // The parent is whichever entryentity row is currently selected, not a row found through
        // the sub rows.
        int index = model.getEntryCurrentRowIndex("entryentity");
        BigDecimal sumQty = PdsCostDetailUtils.getQtyAndRatio(model.getEntryRowEntity("entryentity", index).getBigDecimal("qty"),
                model.getEntryRowEntity("entryentity", index).getBigDecimal("ratio"));

        // Example: sub amounts 30, 20 (subuncost) and 12 sum to 42; with a parent qty of 4 and
        // precision 2, the average price is 10.50.
        BigDecimal avgPrice = sumAmount.divide(sumQty, priceprecision, RoundingMode.HALF_DOWN);
        model.setValue(priceField, avgPrice, index);
        model.setValue(amountField, sumAmount, index);

    }

}
