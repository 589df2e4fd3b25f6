/*
 * Resolves price, amount and quantity decimal places from one sample data row and returns them as
 * a three-element int array in that order. resolveFromRows takes the first row and hands it to
 * resolveFromSample. resolveFromSample gets the first two values from a currency lookup and the
 * third from a unit lookup. Each lookup walks its candidate field paths in order and stops at the
 * first path that holds a DynamicObject. A result of -1 means nothing was found, and it is
 * replaced by the matching default.
 */
package kd.scm.pds.common.mob;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 移动端采购寻源精度解析（按币种/计量单位解析价格、金额、数量的精度，缺省回退到默认保留位数）。
 */
public final class PdsMobNumericPrecision {

    /**
     * Private constructor, because the class exposes only static members.
     */
    private PdsMobNumericPrecision() {
    }

    /** 价格保留位缺省值。 */
    public static final int DEFAULT_PRICE_PRECISION = 4;

    /** 金额保留位（优先币种，缺省 2 位）。 */
    public static final int DEFAULT_AMOUNT_PRECISION = 2;

    /** 数量保留位（优先计量单位精度，缺省 3 位）。 */
    public static final int DEFAULT_QTY_PRECISION = 3;

    /** 引用币种字段路径（按优先级）。 */
    private static final String[] CURRENCY_PATHS = {"billid.currency", "billid.currencyid", "currency", "currencyid"};

    /** 计量单位字段路径（按优先级）。 */
    private static final String[] UOM_PATHS = {"unit", "baseunit", "unitid"};

    /**
     * 从行集合中取首行解析精度，无数据时回落到默认值。
     *
     * @param rows 行集合
     * @return [价格位, 金额位, 数量位]
     */
    public static int[] resolveFromRows(List<DynamicObject> rows) {
        // Only the first row is sampled; later rows are never inspected.
        if (rows == null || rows.isEmpty()) {
            return new int[] {DEFAULT_PRICE_PRECISION, DEFAULT_AMOUNT_PRECISION, DEFAULT_QTY_PRECISION};
        }
        return resolveFromSample(rows.get(0));
    }

    /**
     * 从样本行解析精度：优先 billid.currency / billid.currencyid，
     * 其次 currency / currencyid（币种精度）；计量单位优先 unit，
     * 其次 baseunit、unitid（计量单位精度）。
     *
     * @param sourceObj 样本行
     * @return [价格位, 金额位, 数量位]
     */
    public static int[] resolveFromSample(DynamicObject sourceObj) {
        if (sourceObj == null) {
            return new int[] {DEFAULT_PRICE_PRECISION, DEFAULT_AMOUNT_PRECISION, DEFAULT_QTY_PRECISION};
        }
        // -1 marks "not found" so that a real precision of 0 decimal places is still kept rather
        // than replaced by a default.
        int pricePrecision = -1;
        int amtPrecision = -1;
        int qtyPrecision = -1;

        int[] currPrec = resolveCurrencyPrecision(sourceObj);
        pricePrecision = currPrec[0];
        amtPrecision = currPrec[1];

        qtyPrecision = resolveUomPrecision(sourceObj);

        // Example: the currency object has priceprecision 6 and amtprecision 2, and none of unit,
        // baseunit or unitid holds an object, so the result is {6, 2, 3}.
        return new int[] {
            pricePrecision >= 0 ? pricePrecision : DEFAULT_PRICE_PRECISION,
            amtPrecision >= 0 ? amtPrecision : DEFAULT_AMOUNT_PRECISION,
            qtyPrecision >= 0 ? qtyPrecision : DEFAULT_QTY_PRECISION
        };
    }

    private static int[] resolveCurrencyPrecision(DynamicObject sourceObj) {
        for (String path : CURRENCY_PATHS) {
            try {
                Object obj = sourceObj.get(path);
                if (!(obj instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject currObj = (DynamicObject) obj;
                // Returns at the first currency object found, so later paths are not consulted
                // even if this object's values differ from theirs.
                return new int[] {currObj.getInt("priceprecision"), currObj.getInt("amtprecision")};
            } catch (Exception ignored) {
                // 字段不存在时继续尝试下一个候选路径
            }
        }
        // Both -1, so resolveFromSample substitutes 4 for price and 2 for amount.
        return new int[] {-1, -1};
    }

    private static int resolveUomPrecision(DynamicObject sourceObj) {
        for (String path : UOM_PATHS) {
            try {
                Object obj = sourceObj.get(path);
                if (!(obj instanceof DynamicObject)) {
                    continue;
                }
                return ((DynamicObject) obj).getInt("precision");
            } catch (Exception ignored) {
                // 字段不存在时继续尝试下一个候选路径
            }
        }
        // -1 makes resolveFromSample use the quantity default of 3.
        return -1;
    }
}
