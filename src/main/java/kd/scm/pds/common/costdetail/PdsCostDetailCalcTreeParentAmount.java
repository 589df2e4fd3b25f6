/*
 * Rolls up child amounts into parent rows of the tree-shaped cost-detail entry, and runs only for
 * TreeEntryType and TreeEntryProp edits. calcTreeParentAmount first puts field names and precision
 * into a parameter map. It then zeroes parent amounts and seeds a per-row countdown in the
 * "number" field. Next, getAmountMap walks the rows bottom-up in repeated passes, folding each
 * ready row's amount into a map keyed by parent id. updateEntryValue then writes each parent's
 * summed amount and derived unit price, and the entryentity view is refreshed. These steps share
 * the same row objects and must run in this order, because each one reads the "number" and amount
 * values left by the step before.
 */
package kd.scm.pds.common.costdetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCostDetailUtils;

/**
 * 费用明细分录（树形），计算父项金额
 *
 */
public class PdsCostDetailCalcTreeParentAmount implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        String entityType = context.getEntryEntityId();

        switch (entityType) {
            case "TreeEntryType":
            case "TreeEntryProp":
                calcTreeParentAmount(context, "entryentity");
                break;
            // Other entry kinds have no tree, so nothing is done.
            default:
        }
    }

    /**
     * 设置父物料的单价、金额
     */
    protected void calcTreeParentAmount(ExtPluginContext context, String entityName) {
        DynamicObjectCollection rows = context.getView().getModel().getEntryEntity(entityName);

        // 预处理，显示参数准备
        Map<String, String> paramMap = getParamMap(context);

        // 预处理，分录属性更新
        initEntryValue(paramMap, rows);

        // id和行对象map
        Map<Long, DynamicObject> entryId_ObjectMap = PdsCostDetailUtils.getEntryId_ObjectMap(rows);

        // 循环所有子物料id，生成金额map
        Map<Long, BigDecimal> amountMap = getAmountMap(paramMap, rows, entryId_ObjectMap);

        // 更新金额、单价
        context.getView().getModel().beginInit();
        updateEntryValue(paramMap, rows, amountMap);
        context.getView().getModel().endInit();
        context.getView().updateView("entryentity");
    }

    /**
     * Precision is stored as a string alongside the field names and parsed back in
     * updateEntryValue. A taxtype of "2" maps price and amount to the tax-exclusive fields; any
     * other value maps them to taxprice and taxamount.
     */
    private Map<String, String> getParamMap(ExtPluginContext context) {
        Map<String, String> paramMap = new HashMap<>(8);
        String taxType = context.getView().getModel().getDataEntity().getString("taxtype");
        paramMap.put("taxtype", taxType);
        DynamicObject currency = context.getView().getModel().getDataEntity().getDynamicObject("currencyid");
        int priceprecision = (null == currency) ? 6 : currency.getInt("priceprecision");
        paramMap.put("priceprecision", String.valueOf(priceprecision));
        if ("2".equals(taxType)) {
            // 不含税
            paramMap.put("price", "price");
            paramMap.put("amount", "amount");
        } else {
            // 含税
            paramMap.put("price", "taxprice");
            paramMap.put("amount", "taxamount");
        }
        return paramMap;
    }

    /**
     * 更新树形结构信息：子项金额影响父项金额，需要逐级累计
     */
    private void initEntryValue(Map<String, String> paramMap, DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            // Parent amounts are reset to 0 so that, in getAmountMap, a parent's own value adds
            // nothing to the total collected from its children.
            if (row.getInt("childcount") > 0) {
                // 有子项物料数量，设置父项的金额为0
                row.set(paramMap.get("amount"), 0);
            }

            // 根据子度+子金额累计，子度初始化为子项数量
            if (row.getLong("pid") == 0) {
                // 最上层
                row.set("number", -1);
            } else {
                // "number" serves as a readiness marker. Top-level rows got -1, so they are never
                // folded into anything. Other rows start at their child count, which is 0 for
                // leaves, so leaves become ready first.
                row.set("number", row.getInt("childcount"));
            }

        }
    }

    private Map<Long, BigDecimal> getAmountMap(Map<String, String> paramMap, DynamicObjectCollection rows,
                                               Map<Long, DynamicObject> entryId_ObjectMap) {
        Map<Long, BigDecimal> amountMap = new HashMap<>(rows.size());
        // 最后一行为最明细的物料，逐个往上累计，需要判断上级的字度值
        boolean isChanged = true;
        // Passes repeat until one of them processes no row; each processed row is set to -1, so
        // every row is handled at most once and the loop terminates.
        while (isChanged) {
            isChanged = false;
            // Scanning from the last row upward lets deeper rows, which come later in the list,
            // feed their parents within the same pass where the order allows.
            for (int i = rows.size() - 1; i >= 0; i--) {
                DynamicObject row = rows.get(i);
                // 子度为0的物料，加入map,并重置子度
                if (row.getInt("number") == 0) {
                    long id = row.getLong("id");
                    long pId = row.getLong("pid");

                    // 当前子项的所有金额
                    BigDecimal amount = row.getBigDecimal(paramMap.get("amount"));
                    // 有下级物料，累加
                    if (null != amountMap.get(id)) {
                        // A row's contribution is its own amount plus everything already collected
                        // under its id from its children.
                        amount = amount.add(amountMap.get(id));
                    }

                    // 累加上层物料
                    if (!row.getBoolean("uncost")) {
                        // 不计入费用的物料，不参与计算
                        if (amountMap.get(pId) == null) {
                            amountMap.put(pId, amount);
                        } else {
                            amountMap.put(pId, amountMap.get(pId).add(amount));
                        }
                    }

                    // 当前层遍历完后，子项值设置为-1，不在循环处理
                    row.set("number", -1);
                    // 父项子度值置为0，题外：pid为0，map取值为null
                    DynamicObject pRow = entryId_ObjectMap.get(pId);
                    // The parent becomes ready as soon as one child has been folded in; a pid of 0
                    // finds no row in the map, so no row is released for it.
                    if ((null != pRow) && (pRow.getInt("number") > 0)) {
                        pRow.set("number", 0);
                    }
                    isChanged = true;
                }
            }
        }
        return amountMap;
    }

    private void updateEntryValue(Map<String, String> paramMap, DynamicObjectCollection rows,
                                  Map<Long, BigDecimal> amountMap) {
        int priceprecision = Integer.parseInt(paramMap.get("priceprecision"));
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            if (row.getInt("childcount") > 0) {
                // 自身数量
                BigDecimal qty = PdsCostDetailUtils.getQtyAndRatio(row.getBigDecimal("qty"), row.getBigDecimal("ratio"));
                // 有子项物料，父项按照下层金额的汇总值
                BigDecimal amount = amountMap.get(row.getLong("id"));

                // 填充值，计算或赋值
                if (null == amount) {
                    amount = BigDecimal.ZERO;
                }
                // Example: a parent whose children hold 10, 5 (uncost) and 7 collects 17; with qty
                // 2 and precision 2 its price becomes 8.50. A parent with nothing collected gets 0
                // for both amount and price.
                row.set(paramMap.get("price"), amount.divide(qty, priceprecision, RoundingMode.HALF_DOWN));
                row.set(paramMap.get("amount"), amount);
            }

        }
    }

}
