/*
 * Flattens source entry rows into one map per row, from column key to display value, and passes
 * the list to PdsMobCustomTableCache.saveRows under the given control key. When there are no rows,
 * no field mapping or no usable column, it calls PdsMobCustomTableCache.clear instead. Every
 * public overload fills its missing maps with empty ones and calls the seven-argument writeRows.
 * Column metadata is built once per call, numeric precision is resolved once from all rows, and
 * then each cell goes through convertToDisplayText, which can call loadBasedataNameByPk or
 * formatNumericDisplay. A RuntimeException in one cell drops only that cell, and the other columns
 * and rows are still written.
 */
package kd.scm.pds.common.mob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.scm.pds.common.datasource.PdsDataSourceConstant;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动表格数据缓存写入 SDK——把源单据表体数据展平为显示文本后写入移动定制表格缓存。
 * <p>
 * 设计要点：
 * <ul>
 * <li>仅写入移动定制表格缓存（{@link PdsMobCustomTableCache}）；</li>
 * <li>写入行为：有行数据且有字段映射时整批保存到缓存；否则清除本控件对应的缓存；</li>
 * <li>数值字段精度由 {@link PdsMobNumericPrecision#resolveFromRows} 从源行数据解析。</li>
 * </ul>
 * </p>
 * <p>
 * 推荐用法：
 * <pre>
 * List&lt;DynamicObject&gt; rows = ...;
 * Map&lt;String, String&gt; fieldMap = new LinkedHashMap&lt;&gt;();
 * fieldMap.put("itemname", "material");
 * fieldMap.put("qty",      "planqty");
 * Map&lt;String, String&gt; baseEntities = new LinkedHashMap&lt;&gt;();
 * baseEntities.put("material", "bd_material");
 * PdsMobCustomTableWriteSupport.writeRows(view, "entryentity", rows, fieldMap, baseEntities);
 * </pre>
 * </p>
 */
@SdkPublic
public final class PdsMobCustomTableWriteSupport {

    /**
     * Only static methods are exposed, so the constructor is private and instances are never
     * created.
     */
    private PdsMobCustomTableWriteSupport() {
    }

    /**
     * 写入移动表格行数据（不做基础资料转换）。
     *
     * @param view     实体对应的表单视图
     * @param entryKey 移动表格在表单中的控件 key（如 {@code "entryentity"}）
     * @param rows     源单据表体行数据集合
     * @param fieldMap 控件列 key → 表体字段名 映射
     */
    public static void writeRows(IFormView view, String entryKey,
                                 List<DynamicObject> rows,
                                 Map<String, String> fieldMap) {
        // Empty entity and type maps give no column an entity or type hint, so conversion goes by
        // the runtime Java type of each value alone.
        writeRows(view, entryKey, rows, fieldMap, Collections.<String, String>emptyMap(),
                Collections.<String, String>emptyMap());
    }

    /**
     * 写入移动表格行数据。
     *
     * @param view             实体对应的表单视图
     * @param entryKey         移动表格在表单中的控件 key（如 {@code "entryentity"}）
     * @param rows             源单据表体行数据集合
     * @param fieldMap         控件列 key → 表体字段名 映射
     * @param basedataEntities 需要转换为显示名称的基础资料引用字段映射：
     *                         {@code key=源字段; value=基础资料实体number}（如 {@code "material"→"bd_material"}）；
     *                         传空表示不指定实体。
     */
    public static void writeRows(IFormView view, String entryKey,
                                 List<DynamicObject> rows,
                                 Map<String, String> fieldMap,
                                 Map<String, String> basedataEntities) {
        // An empty type map means numeric and boolean handling rely only on the value's Java
        // class.
        writeRows(view, entryKey, rows, fieldMap, basedataEntities,
                java.util.Collections.<String, String>emptyMap());
    }

    /**
     * 写入移动表格行数据。
     *
     * @param view             实体对应的表单视图
     * @param entryKey         移动表格在表单中的控件 key（如 {@code "entryentity"}）
     * @param rows             源单据表体行数据集合
     * @param fieldMap         控件列 key → 表体字段名 映射
     * @param basedataEntities 基础资料引用字段映射：
     *                         {@code key=源字段; value=基础资料实体number}（如 {@code "material"→"bd_material"}）；
     *                         传空表示不指定实体。
     * @param srcFieldTypes    源字段类型映射：{@code key=源字段; value=字段类型编码}
     *                         （如 {@code "qty"→"3"}）；用于识别数值/boolean 字段；
     *                         传空表示仅按运行时 Java 类型处理。
     */
    public static void writeRows(IFormView view, String entryKey,
                                 List<DynamicObject> rows,
                                 Map<String, String> fieldMap,
                                 Map<String, String> basedataEntities,
                                 Map<String, String> srcFieldTypes) {
        // An empty caption map turns off dropdown caption lookup for every column.
        writeRows(view, entryKey, rows, fieldMap, basedataEntities, srcFieldTypes, Collections.<String, Map<String, String>>emptyMap());
    }

    /**
     * 写入移动表格行数据。
     *
     * @param view             实体对应的表单视图
     * @param entryKey         移动表格在表单中的控件 key（如 {@code "entryentity"}）
     * @param rows             源单据表体行数据集合
     * @param fieldMap         控件列 key → 表体字段名 映射
     * @param basedataEntities 基础资料引用字段映射：
     *                         {@code key=源字段; value=基础资料实体number}（如 {@code "material"→"bd_material"}）；
     *                         传空表示不指定实体。
     * @param srcFieldTypes    源字段类型映射：{@code key=源字段; value=字段类型编码}
     *                         （如 {@code "qty"→"3"}）；用于识别数值/boolean 字段。
     * @param comboCaptions    枚举字段（下拉）的值→显示标题映射：
     *                         {@code key=源字段; value=Map(值→显示标题)}；
     *                         非枚举字段不传。
     */
    public static void writeRows(IFormView view, String entryKey,
                                 List<DynamicObject> rows,
                                 Map<String, String> fieldMap,
                                 Map<String, String> basedataEntities,
                                 Map<String, String> srcFieldTypes,
                                 Map<String, Map<String, String>> comboCaptions) {
        // Without a view or a control key there is nothing to address, so the cache is left
        // untouched, not cleared.
        if (view == null || entryKey == null || entryKey.isEmpty()) {
            return;
        }
        // Empty input clears this control's entry so that rows from an earlier write do not stay
        // visible.
        if (rows == null || rows.isEmpty() || fieldMap == null || fieldMap.isEmpty()) {
            PdsMobCustomTableCache.clear(view, entryKey);
            return;
        }
        List<ColMeta> colMetas = buildColMetas(fieldMap, basedataEntities, srcFieldTypes, comboCaptions);
        // Every mapping can be filtered out, for example {"rowkey"→"id"} yields no columns, and
        // that case is treated like empty input.
        if (colMetas.isEmpty()) {
            PdsMobCustomTableCache.clear(view, entryKey);
            return;
        }
        // 从源行数据解析数值字段精度
        int[] precision = PdsMobNumericPrecision.resolveFromRows(rows);
        // 展平：将每行 DynamicObject 转为 Map<String, Object>
        List<Map<String, Object>> snapshot = new ArrayList<Map<String, Object>>(rows.size());
        // A null row gives null from buildRowMap and is left out, so the snapshot can be shorter
        // than rows. A row whose cells were all skipped still adds an empty map.
        for (DynamicObject row : rows) {
            Map<String, Object> rowMap = buildRowMap(row, colMetas, precision);
            if (rowMap != null) {
                snapshot.add(rowMap);
            }
        }
        // The whole snapshot is saved in one call after every row is converted, so a row that
        // fails partway never leads to a partial save.
        PdsMobCustomTableCache.saveRows(view, entryKey, snapshot);
    }

    /** 列信息（按字段映射预计算，跳过空列 key、空源字段和 id 字段） */
    private static List<ColMeta> buildColMetas(Map<String, String> fieldMap,
                                               Map<String, String> entities,
                                               Map<String, String> srcFieldTypes,
                                               Map<String, Map<String, String>> optionTextFields) {
        // Columns keep the iteration order of fieldMap, so a LinkedHashMap like the one in the
        // class example fixes the column order.
        List<ColMeta> out = new ArrayList<ColMeta>(fieldMap.size());
        for (Map.Entry<String, String> e : fieldMap.entrySet()) {
            String col = e.getKey();
            if (col == null || col.isEmpty()) {
                continue;
            }
            String srcField = e.getValue();
            // The source field "id" is skipped, so the row's own primary key is never written as a
            // column.
            if (srcField == null || srcField.isEmpty() || "id".equals(srcField)) {
                continue;
            }
            // All three hint maps are keyed by source field, not column key, so two columns mapped
            // to the same source field get the same hints.
            String entityNumber = entities == null ? null : entities.get(srcField);
            String srcFieldType = srcFieldTypes == null ? null : srcFieldTypes.get(srcField);
            Map<String, String> valueToCaption = optionTextFields == null ? null : optionTextFields.get(srcField);
            out.add(new ColMeta(col, srcField, entityNumber, srcFieldType, valueToCaption));
        }
        return out;
    }

    /**
     * 从源 {@link DynamicObject} 展平为写入缓存的 {@code Map<colKey, displayValue>}。
     * <p>
     * 空值、自引用值（值等于本行 id）和嵌套表体集合字段不写入；单列转换失败时跳过该列。
     *
     * @param row   源 DynamicObject（表体行）
     * @param metas 列信息
     * @return 写入缓存用的 Map；行为 null 时返回 null
     */
    private static Map<String, Object> buildRowMap(DynamicObject row, List<ColMeta> metas, int[] precision) {
        // Returns null instead of an empty map, so the caller can leave the row out of the
        // snapshot.
        if (row == null) {
            return null;
        }
        // 本行 id，外层只取一次
        Object rowId = PdsMobEntryWriteSupport.safeGet(row, "id");
        // Insertion order follows metas, which keeps the column order set in buildColMetas.
        Map<String, Object> rowMap = new LinkedHashMap<String, Object>(metas.size());
        for (ColMeta cm : metas) {
            // Any RuntimeException from reading or converting this cell is swallowed, so the cell
            // is just missing from rowMap and the next column still runs.
            try {
                Object v = PdsMobEntryWriteSupport.safeGet(row, cm.srcField);
                if (v == null) {
                    continue;
                }
                // 过滤自引用值（源字段值即本行 id）
                if (PdsMobEntryWriteSupport.isSelfReference(v, rowId)) {
                    continue;
                }
                // 过滤嵌套表体集合字段
                if (v instanceof DynamicObjectCollection) {
                    continue;
                }
                // A null display value leaves the column out, but an empty string is still
                // written, which blanks the cell.
                Object displayValue = convertToDisplayText(row, cm, v, precision);
                if (displayValue != null) {
                    rowMap.put(cm.col, displayValue);
                }
            } catch (RuntimeException ignored) {
                // 单列失败不影响全表
            }
        }
        return rowMap;
    }

    /** 显示文本转换（DynamicObject 优先取名称，其次 top-key 名称，再按主键加载；非 DynamicObject 按字段类型处理） */
    private static Object convertToDisplayText(DynamicObject row, ColMeta cm, Object v, int[] precision) {
        // A basedata object is tried in three steps: its own name, then the "{srcField}.name"
        // value on the row, then a load by primary key. If all three fail it becomes "" so the
        // object itself never reaches the cache.
        if (v instanceof DynamicObject) {
            DynamicObject dv = (DynamicObject) v;
            String name = PdsMobEntryWriteSupport.extractBaseDataName(dv);
            if (name != null && !name.isEmpty()) {
                return name;
            }
            // 行上的 "{srcField}.name" 值
            Object topName = PdsMobEntryWriteSupport.safeGetTopKey(row, cm.topNameKey);
            if (topName != null) {
                String s = topName.toString();
                if (!s.isEmpty() && !PdsMobEntryWriteSupport.isNoPackageName(s)) {
                    return s;
                }
            }
            // 兜底：按主键加载基础资料名称
            Object pkVal = dv.getPkValue();
            String resolvedName = loadBasedataNameByPk(row, cm, pkVal);
            if (resolvedName != null && !resolvedName.isEmpty()) {
                return resolvedName;
            }
            return "";
        }
        // 非 DynamicObject：先查行上的 "{srcField}.name" 值
        Object topName = PdsMobEntryWriteSupport.safeGetTopKey(row, cm.topNameKey);
        if (topName != null) {
            String s = topName.toString();
            if (!s.isEmpty() && !PdsMobEntryWriteSupport.isNoPackageName(s)) {
                return s;
            }
        }
        // 枚举字段（下拉）：有值→显示标题映射时转换为显示标题
        if (cm.valueToCaption != null && !cm.valueToCaption.isEmpty()) {
            // Captions are looked up by String.valueOf(v), so an Integer value 1 matches the key
            // "1", and the map keys must be in string form.
            String caption = cm.valueToCaption.get(String.valueOf(v));
            if (caption != null && !caption.isEmpty()) {
                return caption;
            }
        }
        // 数值类型按字段类型格式化，先于基础资料反查
        boolean isNumericType = "1".equals(cm.srcFieldType)   // Integer
                || "2".equals(cm.srcFieldType)                // Long
                || "3".equals(cm.srcFieldType);               // BigDecimal
        if (isNumericType) {
            return formatNumericDisplay(v, cm.srcFieldType, precision);
        }
        // Type "7" always tries boolean display. Any other non-empty type also tries it when the
        // value is a Boolean or a String. With no type, a Boolean skips this step and ends as
        // "1"/"0" below.
        boolean allowBooleanBranch = "7".equals(cm.srcFieldType);
        if (!allowBooleanBranch && (v instanceof Boolean || v instanceof String)
                && cm.srcFieldType != null && !cm.srcFieldType.isEmpty()) {
            // 指定了其他字段类型时，Boolean/String 值也尝试布尔显示
            allowBooleanBranch = true;
        }
        if (allowBooleanBranch) {
            String boolDisplay = PdsMobEntryWriteSupport.resolveBooleanDisplay(v);
            // A null result means the value was not recognised as boolean, so it falls through to
            // the later checks.
            if (boolDisplay != null) {
                return boolDisplay;
            }
        }
        if (v instanceof Number) {
            // 基础资料主键（srcFieldType=8 且指定了实体）→ 按主键加载名称
            if ("8".equals(cm.srcFieldType) && cm.entityNumber != null && !cm.entityNumber.isEmpty()) {
                String name = loadBasedataNameByPk(row, cm, v);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
                // 加载失败 → 空字符串
                return "";
            }
            // Numbers with no type, or type "8" without an entity, get one reverse lookup by
            // field. Numbers with any other type, for example "5", go straight to toString.
            if ((cm.srcFieldType == null || cm.srcFieldType.isEmpty())
                    || ("8".equals(cm.srcFieldType) && (cm.entityNumber == null || cm.entityNumber.isEmpty()))) {
                // 未指定字段类型或未指定实体的基础资料：按字段反查显示名称
                String name = PdsMobEntryWriteSupport.resolveBasedataDisplayName(row, cm.srcField, v);
                if (name != null) {
                    return name;
                }
            }
            return v.toString();
        }
        // A String that isNoPackageName flags is blanked instead of shown.
        if (v instanceof String && PdsMobEntryWriteSupport.isNoPackageName((String) v)) {
            return "";
        }
        // 未转换的 Boolean 输出为 "1"/"0"
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? "1" : "0";
        }
        // Any other type, such as a date, is stored unchanged, not converted to text.
        return v;
    }

    /**
     * 按主键加载基础资料显示名。
     * <p>
     * 实体取列映射的 entityNumber，缺失时按字段解析；加载后优先取名称，
     * 其次取 {@link PdsDataSourceConstant#DISPLAY_PROP_OVERRIDES} 中配置的显示属性；都失败返回 null。
     */
    private static String loadBasedataNameByPk(DynamicObject row, ColMeta cm, Object pk) {
        // Only numeric keys can be loaded, so a String id returns null. Zero and negative ids
        // count as unset, so 0L returns null without a load.
        if (!(pk instanceof Number)) {
            return null;
        }
        long id = ((Number) pk).longValue();
        if (id <= 0L) {
            return null;
        }
        String entityNumber = cm.entityNumber;
        // Without an entity from the column mapping, the entity is resolved from the row's field
        // metadata. If that also fails, nothing is loaded.
        if (entityNumber == null || entityNumber.isEmpty()) {
            entityNumber = PdsMobEntryWriteSupport.resolveEntityNumber(row, cm.srcField, null, null);
        }
        if (entityNumber == null || entityNumber.isEmpty()) {
            return null;
        }
        DynamicObject obj = PdsMobEntryWriteSupport.loadBasedataCached(id, entityNumber);
        if (obj == null) {
            return null;
        }
        String name = PdsMobEntryWriteSupport.extractBaseDataName(obj);
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // Override display properties are keyed by source field and used only when the loaded
        // object has no name.
        String displayProp = PdsDataSourceConstant.DISPLAY_PROP_OVERRIDES.get(cm.srcField);
        if (displayProp != null && !displayProp.isEmpty()) {
            // getString can throw for a property the object lacks. That case and a blank or
            // flagged value both return null, and the caller then writes "".
            try {
                String display = obj.getString(displayProp);
                if (display == null || display.isEmpty()
                        || PdsMobEntryWriteSupport.isNoPackageName(display)) {
                    return null;
                }
                return display;
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * 数值类型字段格式化为无科学计数法的文本（避免如 100.0、97.69999980926514 的显示）：
     * <ul>
     * <li>srcFieldType "1"（Integer）/"2"（Long）→ 转 {@code long} 后输出，不带小数点；</li>
     * <li>其他数值类型 → {@code setScale(precision[1], HALF_UP)} 后 {@code toPlainString()} 输出，
     *     精度缺失时保留 2 位小数。</li>
     * </ul>
     * 非数值字符串原样返回，其他类型走 {@link Object#toString()}。
     *
     * @param v            数值源值
     * @param srcFieldType 字段类型编码
     * @param precision    由 {@link PdsMobNumericPrecision#resolveFromRows} 解析的精度
     * @return 显示文本
     */
    private static Object formatNumericDisplay(Object v, String srcFieldType, int[] precision) {
        // buildRowMap already drops null values, so this branch only matters for other callers. It
        // keeps the result non-null.
        if (v == null) {
            return "";
        }
        // Boolean 输出为 "1"/"0"
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? "1" : "0";
        }
        // The integer path truncates rather than rounds. Double 12.9 gives "12". String "12.9"
        // fails Long.parseLong, then BigDecimal("12.9").longValue() gives "12". "abc" is returned
        // as "abc".
        boolean isInteger = "1".equals(srcFieldType) || "2".equals(srcFieldType); // Integer / Long
        if (isInteger) {
            // 整数：直接 long 转字符串，避免 "100.0"
            if (v instanceof Number) {
                long n = ((Number) v).longValue();
                return String.valueOf(n);
            }
            // String 整数类型兜底
            if (v instanceof String) {
                String s = ((String) v).trim();
                if (s.isEmpty()) {
                    return "";
                }
                try {
                    return String.valueOf(Long.parseLong(s));
                } catch (NumberFormatException ignored) {
                    try {
                        return String.valueOf(new java.math.BigDecimal(s).longValue());
                    } catch (NumberFormatException ignored2) {
                        // 非数字字符串 → 返回原值
                        return s;
                    }
                }
            }
            return v.toString();
        }
        // BigDecimal/其他数值：setScale
        int scale = (precision != null && precision.length > 1) ? precision[1] : 2;
        if (v instanceof Number) {
            java.math.BigDecimal bd;
            if (v instanceof java.math.BigDecimal) {
                bd = (java.math.BigDecimal) v;
            } else {
                // 走 toString 构造，避免 new BigDecimal(double) 的二进制尾数
                bd = new java.math.BigDecimal(v.toString());
            }
            bd = bd.setScale(scale, java.math.RoundingMode.HALF_UP);
            // toPlainString keeps the exponent out, so 1E+3 at scale 2 gives "1000.00", not
            // "1.00E+3".
            return bd.toPlainString();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return "";
            }
            try {
                // Numeric strings get the same rounding, for example " 2.345 " at scale 2 gives
                // "2.35". Text that does not parse is returned trimmed.
                java.math.BigDecimal bd = new java.math.BigDecimal(s);
                bd = bd.setScale(scale, java.math.RoundingMode.HALF_UP);
                return bd.toPlainString();
            } catch (NumberFormatException ignored) {
                // 非数字字符串 → 返回原值
                return s;
            }
        }
        return v.toString();
    }

    /** 列信息（预计算以避免重复解析） */
    private static final class ColMeta {

        /**
         * Key of the target column in the cache row map.
         */
        final String col;

        /**
         * Field read from each source row; never null, empty or "id".
         */
        final String srcField;

        /**
         * Precomputed "{srcField}.name" key, for example "material.name", used to read a display
         * name the row already carries.
         */
        final String topNameKey;

        /**
         * Basedata entity number from basedataEntities; may be null.
         */
        final String entityNumber;

        /**
         * Type code that picks the numeric, boolean or basedata branch; null means decide by
         * runtime class.
         */
        final String srcFieldType;

        /**
         * Value-to-caption map for dropdown fields; null or empty turns off caption lookup.
         */
        final Map<String, String> valueToCaption;

        ColMeta(String col, String srcField, String entityNumber, String srcFieldType,
                Map<String, String> valueToCaption) {
            this.col = col;
            this.srcField = srcField;
            this.topNameKey = srcField + ".name";
            this.entityNumber = entityNumber;
            this.srcFieldType = srcFieldType;
            this.valueToCaption = valueToCaption;
        }
    }
}
