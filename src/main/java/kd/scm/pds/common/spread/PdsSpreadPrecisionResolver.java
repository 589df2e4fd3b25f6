/*
 * Derives number display formats for matrix fields whose precision type is not "0". It gathers
 * value-role ("3") and row-role ("1") mappings and reads price and amount precision from a
 * currency object and quantity precision from a unit object on the first source document, falling
 * back to fixed defaults. Each precision becomes a thousands-separated pattern. That pattern is
 * written onto the field mapping and onto the matching row field, extra column or value format of
 * the display config. The config objects reached through the context are changed in place.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 矩阵字段精度/格式自动设定器。
 *
 * <h3>设计背景</h3>
 * <p>矩阵中部分字段的显示格式需要依赖业务单据的币别与计量单位（如单价、金额、数量）。
 * 本类扫描具有动态精度标识（precisionType 非 "0"）的字段，从源单据对象自动设定 format。</p>
 *
 * <h3>精度与 format 的映射</h3>
 * <table>
 *   <tr><th>precisionType</th><th>来源字段</th><th>默认精度</th></tr>
 *   <tr><td>1</td><td>billid.currency.priceprecision</td><td>4</td></tr>
 *   <tr><td>2</td><td>billid.currency.amtprecision</td><td>2</td></tr>
 *   <tr><td>3</td><td>unit.precision</td><td>3</td></tr>
 * </table>
 *
 * <p>format 始终为纯显示（千分位分隔符），不含货币符号或计量单位标签。</p>
 *
 * <h3>调用时机</h3>
 * <p>由 {@link PdsSpreadRenderHandler} 在数据加载完成后、矩阵渲染前调用。</p>
 */
public final class PdsSpreadPrecisionResolver {

    // ======================== 常量 ========================

    /** 默认单价精度（当源单据不含币别精度信息时回退） */
    static final int DEFAULT_PRICE_PRECISION = 4;

    /** 默认金额精度（当源单据不含币别精度信息时回退） */
    static final int DEFAULT_AMOUNT_PRECISION = 2;

    /** 默认数量精度（当源单据不含计量单位精度信息时回退） */
    static final int DEFAULT_QTY_PRECISION = 3;

    /**
     * Only static members are used, so no instances are created.
     */
    private PdsSpreadPrecisionResolver() {
    }

    // ======================== 币别字段路径（按优先级） ========================

    private static final String[] CURRENCY_PATHS = {
            "billid.currency", "billid.currencyid",
            "currency", "currencyid"
    };

    // ======================== 计量单位字段路径 ========================

    private static final String[] UOM_PATHS = {
            "unit", "baseunit", "unitid"
    };

    // ======================== 公共入口 ========================

    /**
     * 扫描 fullConfig 中具有动态精度标识的字段，
     * 从 sourceObjs 解析精度并自动设定 format。
     *
     * @param ctx 扩插上下文
     */
    public static void resolve(ExtPluginContext ctx) {
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(ctx);
        if (fullConfig == null) {
            return;
        }

        // Only value and row roles are scanned, so column-role ("2") fields never get a derived
        // format here. Value mappings come first in the list, then row mappings.
        List<PdsSpreadFullConfig.FieldMapping> targetMappings = collectTargetMappings(fullConfig);
        if (targetMappings.isEmpty()) {
            return;
        }

        // 检查是否有需要动态精度的字段（precisionType 非 "0"）
        if (!hasDynamicPrecision(targetMappings)) {
            // Returning here avoids reading source documents when every collected mapping is
            // precision type "0".
            return;
        }

        // 从源单据解析精度（源单据为空或解析失败时回退默认值）
        int[] resolvedPrecision = resolveFromSource(PdsSpreadHelper.getSourceObjs(ctx));

        // 为每个目标字段设定 format
        PdsSpreadMatrixConfig displayConfig = fullConfig.getDisplayConfig();
        // displayConfig may be null. The sync step then returns at once and only the field
        // mappings get the new format.
        applyPrecision(targetMappings, displayConfig, resolvedPrecision);
    }

    /**
     * 统一的精度解析入口（参数 null/空时回退默认值）。
     *
     * @param sourceObjs 源单据对象列表
     * @return int[]{pricePrecision, amtPrecision, qtyPrecision}
     */
    public static int[] resolveFromSourceObjs(List<DynamicObject> sourceObjs) {
        // Gives callers that hold source objects but no context the same fallback logic. The
        // result is a three-element array whose entries are all zero or greater.
        return resolveFromSource(sourceObjs);
    }

    // ======================== 字段扫描 ========================

    /**
     * 收集所有值字段 + 按行字段的映射。
     */
    private static List<PdsSpreadFullConfig.FieldMapping> collectTargetMappings(
            PdsSpreadFullConfig fullConfig) {
        List<PdsSpreadFullConfig.FieldMapping> targets =
                new ArrayList<PdsSpreadFullConfig.FieldMapping>();

        List<PdsSpreadFullConfig.FieldMapping> valueMappings =
                fullConfig.getFieldMappingsByRole("3");
        if (valueMappings != null) {
            targets.addAll(valueMappings);
        }

        List<PdsSpreadFullConfig.FieldMapping> rowMappings =
                fullConfig.getFieldMappingsByRole("1");
        if (rowMappings != null) {
            targets.addAll(rowMappings);
        }

        return targets;
    }

    private static boolean hasDynamicPrecision(List<PdsSpreadFullConfig.FieldMapping> mappings) {
        for (PdsSpreadFullConfig.FieldMapping fm : mappings) {
            // Only the exact string "0" counts as static, so a null precision type is treated as
            // dynamic.
            if (!"0".equals(fm.getPrecisionType())) {
                return true;
            }
        }
        return false;
    }

    // 源单据精度解析，返回 [pricePrecision, amtPrecision, qtyPrecision]
    // 空值/解析失败 → DEFAULT_PRICE_PRECISION / DEFAULT_AMOUNT_PRECISION / DEFAULT_QTY_PRECISION
    // 成功则用源单据值覆盖对应位置（优先源单据精度，兜底默认值）。
    private static int[] resolveFromSource(List<DynamicObject> sourceObjs) {
        // -1 marks a precision as not resolved. A source precision of 0 passes the >= 0 test and
        // is kept rather than replaced by a default.
        int pricePrecision = -1;
        int amtPrecision = -1;
        int qtyPrecision = -1;

        if (sourceObjs != null && !sourceObjs.isEmpty()) {
            // Only the first source document is sampled, so every field gets the precisions of
            // that one document's currency and unit.
            DynamicObject sample = sourceObjs.get(0);
            int[] currPrec = resolveCurrencyPrecision(sample);
            pricePrecision = currPrec[0];
            amtPrecision = currPrec[1];
            qtyPrecision = resolveUomPrecision(sample);
        }

        // Example: a currency found with priceprecision 6 and amtprecision 2 but no unit object
        // gives {6, 2, 3}. A null or empty list gives {4, 2, 3}.
        return new int[]{
                pricePrecision >= 0 ? pricePrecision : DEFAULT_PRICE_PRECISION,
                amtPrecision >= 0 ? amtPrecision : DEFAULT_AMOUNT_PRECISION,
                qtyPrecision >= 0 ? qtyPrecision : DEFAULT_QTY_PRECISION
        };
    }

    // ======================== 精度设定 ========================

    /**
     * 为每个目标字段设定 format。
     *
     * <p>同时同步更新 displayConfig 中对应配置的 format（rowFields、valueFormat、extraCols）。</p>
     */
    private static void applyPrecision(List<PdsSpreadFullConfig.FieldMapping> mappings,
                                        PdsSpreadMatrixConfig displayConfig,
                                        int[] precision) {
        int pricePrecision = precision[0];
        int amtPrecision = precision[1];
        int qtyPrecision = precision[2];

        for (PdsSpreadFullConfig.FieldMapping fm : mappings) {
            String precType = fm.getPrecisionType();
            if ("0".equals(precType)) {
                continue;
            }

            int precisionValue;
            // Precision types other than "1", "2" and "3" hit the default branch and keep their
            // current format.
            switch (precType) {
                case "1":
                    precisionValue = pricePrecision;
                    break;
                case "2":
                    precisionValue = amtPrecision;
                    break;
                case "3":
                    precisionValue = qtyPrecision;
                    break;
                default:
                    continue;
            }

            // Example: type "3" with a resolved quantity precision of 3 gives "#,##0.000".
            String format = buildPrecisionFormat(precisionValue);

            // 更新 fullConfig
            fm.setFormat(format);

            // 同步更新 displayConfig
            syncDisplayConfigFormat(displayConfig, fm);
        }
    }

    // ======================== 币别精度解析 ========================

    /**
     * 尝试从单据中解析币别精度。
     *
     * @return int[]{priceprecision, amtprecision}；解析失败返回 {-1, -1}。
     */
    private static int[] resolveCurrencyPrecision(DynamicObject sourceObj) {
        // Paths are tried in array order. The first one that yields a DynamicObject wins, and its
        // two precisions are returned as read. An exception from get or from either getInt is
        // swallowed and the next path is tried.
        for (String path : CURRENCY_PATHS) {
            try {
                Object obj = sourceObj.get(path);
                if (obj instanceof DynamicObject) {
                    DynamicObject currObj = (DynamicObject) obj;
                    return new int[]{
                            currObj.getInt("priceprecision"),
                            currObj.getInt("amtprecision")
                    };
                }
            } catch (Exception ignore) {
                // 路径不存在，继续下一个
            }
        }
        return new int[]{-1, -1};
    }

    // ======================== 计量单位精度解析 ========================

    /**
     * 尝试从单据中解析计量单位精度。
     *
     * @return precision；解析失败返回 -1。
     */
    private static int resolveUomPrecision(DynamicObject sourceObj) {
        // Same search as for currency: the first path holding a DynamicObject supplies its
        // "precision". Exceptions move on to the next path.
        for (String path : UOM_PATHS) {
            try {
                Object obj = sourceObj.get(path);
                if (obj instanceof DynamicObject) {
                    return ((DynamicObject) obj).getInt("precision");
                }
            } catch (Exception ignore) {
                // 路径不存在，继续下一个
            }
        }
        return -1;
    }

    // ======================== format 构建 ========================

    /**
     * 构建纯千分位分隔数字格式。
     * <p>precision=2 → "#,##0.00"；precision=0 → "#,##0"。</p>
     */
    private static String buildPrecisionFormat(int precision) {
        // Zero or negative precision yields an integer pattern with no decimal point. Example: 4
        // appends four zeros after "#,##0.", giving "#,##0.0000".
        if (precision <= 0) {
            return "#,##0";
        }
        StringBuilder sb = new StringBuilder("#,##0.");
        for (int i = 0; i < precision; i++) {
            sb.append('0');
        }
        return sb.toString();
    }

    // ======================== displayConfig 同步 ========================

    private static void syncDisplayConfigFormat(PdsSpreadMatrixConfig displayConfig,
                                                 PdsSpreadFullConfig.FieldMapping fm) {
        if (displayConfig == null) {
            return;
        }

        String format = fm.getFormat();

        // Role "1" updates the row field whose key equals the alias. Otherwise a positive bind
        // level targets the matching extra column. Anything else sets the single matrix-wide value
        // format, so among several such mappings the last one applied wins.
        if ("1".equals(fm.getRole())) {
            List<PdsSpreadMatrixConfig.RowFieldConfig> rowFields = displayConfig.getRowFields();
            if (rowFields != null) {
                for (PdsSpreadMatrixConfig.RowFieldConfig rfc : rowFields) {
                    // Only the first matching row field is updated. The method then returns.
                    if (fm.getAlias().equals(rfc.getFieldKey())) {
                        rfc.setFormat(format);
                        return;
                    }
                }
            }
        } else if (fm.getBindLevel() > 0) {
            List<PdsSpreadMatrixConfig.ExtraColConfig> extraCols = displayConfig.getExtraCols();
            if (extraCols != null) {
                for (PdsSpreadMatrixConfig.ExtraColConfig ec : extraCols) {
                    if (fm.getAlias().equals(ec.getFieldKey())) {
                        ec.setFormat(format);
                        return;
                    }
                }
            }
        } else {
            displayConfig.setValueFormat(format);
        }
    }
}
