/*
 * Holds the serializable settings for a spread (cross-tab) or entry table: a flat list of field
 * mappings tagged by role, total-row and total-column settings, a lock mode, a report type and an
 * optional matrix display config. getFieldMappingsByRole lazily groups the mappings into a
 * transient role index on its first call. setFieldMappings drops that index, but edits made
 * through the list returned by getFieldMappings do not, so replace mappings through the setter
 * once role queries have started. Each FieldMapping resolves its own alias and lazily builds
 * cached combo maps from fixedValues, and setFixedValues clears those caches. The transient caches
 * are null again after deserialization and are rebuilt on the next call.
 */
package kd.scm.pds.common.spread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 展开式分录表格展示配置。
 * <p>
 * 采用扁平 FieldMapping 列表表达，通过 role 字段区分：
 * <ul>
 *   <li>role="1"（行切片）× N：可 0~N 个维度分割组合</li>
 *   <li>role="2"（列扩展）× N：可 0~N 个维度作为列头扩展</li>
 *   <li>role="3"（数值字段）× N：动态数值列，值与列头交叉维度</li>
 *   <li>role="4"（查询字段）× N：查询列</li>
 * </ul>
 */
public class PdsSpreadFullConfig implements Serializable {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    // ==================== formView 参数键名 ====================

    /** 传递整个 fullConfig 对象的参数键名 */
    public static final String PARAM_FULL_CONFIG = "spreadFullConfig";
    /** 传递 sourceObjs 的参数键名 */
    public static final String PARAM_SOURCE_OBJS = "spreadSourceObjs";
    /** 传递行片 QFilter 列表的参数键名 */
    public static final String PARAM_QFILTERS = "spreadQFilters";
    /** 父工作台 viewId 参数键名 */
    public static final String PARAM_PARENT_VIEW = "spreadParentView";
    /** 父工作台 projectObj 参数键名 */
    public static final String PARAM_PROJECT_OBJ = "spreadProjectObj";
    /** 回写返回值 closedCallBack 编辑变更键名 */
    public static final String RETURN_CHANGES = "spreadChanges";

    // ==================== 字段角色常量 ====================

    /** 字段角色：行切片（分割行） */
    public static final String ROLE_ROW = "1";
    /** 字段角色：列扩展（列头维度） */
    public static final String ROLE_COL = "2";
    /** 字段角色：数值字段（动态列值） */
    public static final String ROLE_VALUE = "3";
    /** 字段角色：查询字段 */
    public static final String ROLE_QUERY = "4";

    // ==================== 锁定模式常量 ====================

    /** 锁定模式：锁定全表 */
    public static final String LOCK_ALL = "1";
    /** 锁定模式：仅文本不可编辑 */
    public static final String LOCK_EDITABLE = "2";
    /** 锁定模式：按字段控制 */
    public static final String LOCK_BY_FIELD = "3";

    // ==================== 报表类型常量 ====================

    /** 报表类型：展开式 */
    public static final String REPORT_TYPE_SPREAD = "1";
    /** 报表类型：分录表 */
    public static final String REPORT_TYPE_ENTRY = "2";

    // ==================== 聚合方式常量 ====================

    /** 聚合方式：无聚合（原样展示） */
    public static final String AGG_NONE = "1";
    /** 聚合方式：求和 */
    public static final String AGG_SUM = "2";
    /** 聚合方式：平均值 */
    public static final String AGG_AVG = "3";
    /** 聚合方式：最大值 */
    public static final String AGG_MAX = "4";
    /** 聚合方式：最小值 */
    public static final String AGG_MIN = "5";
    /** 聚合方式：计数 */
    public static final String AGG_COUNT = "6";

    private long configId;
    private String entityKey;
    private String title;
    private String sortOrder;
    /**
     * Starts as an empty list, so role and alias lookups on a new config return empty results
     * instead of failing.
     */
    private List<FieldMapping> fieldMappings = new ArrayList<>();
    // 索引映射缓存：role → List<FieldMapping>，避免每次查询遍历 fieldMappings
    private transient java.util.Map<String, List<FieldMapping>> roleMappingCache;
    /**
     * Matrix-specific display settings; null until a caller sets them.
     */
    private PdsSpreadMatrixConfig displayConfig;
    private List<TotalConfig> totalConfigs = new ArrayList<>();
    /**
     * Defaults to locking the whole table, so needWriteBack is false until another mode is set.
     */
    private String lockMode = LOCK_ALL;
    /**
     * Defaults to spread mode, so isSpreadMode is true on a new config.
     */
    private String reportType = REPORT_TYPE_SPREAD;
    /**
     * Defaults to "entryentity" unless a caller sets another entry key.
     */
    private String entryEntityKey = "entryentity";

    // ==================== 业务方法 ====================

    public boolean isSpreadMode() {
        // Calling equals on the constant makes a null reportType return false instead of throwing.
        return REPORT_TYPE_SPREAD.equals(reportType);
    }

    public boolean isLockAll() {
        // A null or unknown lockMode is not treated as lock-all.
        return LOCK_ALL.equals(lockMode);
    }

    public boolean needWriteBack() {
        // Write-back is needed for every mode except "1", including "2", "3", null and
        // unrecognised values.
        return !isLockAll();
    }

    /**
     * 获取指定角色的字段映射列表。
     * <p>内部使用缓存，首次调用时构建 role→List 索引，后续查询 O(1)。
     *
     * @param role 角色代码：{@link #ROLE_ROW} / {@link #ROLE_COL} / {@link #ROLE_VALUE} / {@link #ROLE_QUERY}
     * @return 该角色的字段映射列表，不会返回 null
     */
    public List<FieldMapping> getFieldMappingsByRole(String role) {
        // The index is null after construction, after setFieldMappings and after deserialization,
        // because the field is transient, and it is rebuilt only in those cases.
        if (roleMappingCache == null) {
            roleMappingCache = new java.util.HashMap<>();
            // Mappings are bucketed by their role string in list order; a null role goes under the
            // HashMap null key, and unknown role codes get their own buckets.
            for (FieldMapping fm : fieldMappings) {
                roleMappingCache
                        .computeIfAbsent(fm.getRole(), k -> new ArrayList<>())
                        .add(fm);
            }
        }
        // Example: roles "1", "3", "1" produce a bucket for "1" holding the first and third
        // mappings in that order; asking for "2" returns an immutable empty list, while a found
        // bucket is the cache's own mutable list.
        List<FieldMapping> result = roleMappingCache.get(role);
        return result != null ? result : Collections.emptyList();
    }

    /**
     * 按别名获取 FieldMapping（无索引缓存，每次遍历）。
     */
    public FieldMapping getFieldMappingByAlias(String alias) {
        // Scans the whole list on every call, so repeated lookups cost time in proportion to the
        // number of mappings.
        if (alias == null || fieldMappings == null) return null;
        for (FieldMapping fm : fieldMappings) {
            // The first mapping whose resolved alias matches wins; a field "a.b" with no explicit
            // alias matches "a_b", not "a.b".
            if (alias.equals(fm.resolveAlias())) return fm;
        }
        return null;
    }

    public PdsSpreadMatrixConfig getDisplayConfig() {
        return displayConfig;
    }

    public void setDisplayConfig(PdsSpreadMatrixConfig displayConfig) {
        this.displayConfig = displayConfig;
    }

    public long getConfigId() { return configId; }
    public void setConfigId(long configId) { this.configId = configId; }

    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }

    /**
     * Returns the live list; additions made after a role query stay out of getFieldMappingsByRole
     * until setFieldMappings runs.
     */
    public List<FieldMapping> getFieldMappings() { return fieldMappings; }
    public void setFieldMappings(List<FieldMapping> fieldMappings) {
        this.fieldMappings = fieldMappings;
        // The next role query rebuilds the index from the new list.
        this.roleMappingCache = null; // 清除缓存
    }

    public List<TotalConfig> getTotalConfigs() { return totalConfigs; }
    /**
     * Read by TotalConfig.findByType, which returns the first entry of a given total type.
     */
    public void setTotalConfigs(List<TotalConfig> totalConfigs) { this.totalConfigs = totalConfigs; }

    public String getLockMode() { return lockMode; }
    /**
     * Expects one of LOCK_ALL, LOCK_EDITABLE or LOCK_BY_FIELD; only LOCK_ALL turns off write-back.
     */
    public void setLockMode(String lockMode) { this.lockMode = lockMode; }

    public String getReportType() { return reportType; }
    public void setReportType(String reportType) { this.reportType = reportType; }

    public String getEntryEntityKey() { return entryEntityKey; }
    public void setEntryEntityKey(String entryEntityKey) { this.entryEntityKey = entryEntityKey; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getSortOrder() { return sortOrder; }
    public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }

    private String configNumber;

    public String getConfigNumber() {
        return configNumber;
    }

    public void setConfigNumber(String configNumber) {
        this.configNumber = configNumber;
    }

    /**
     * Defaults to 0 when it is never set.
     */
    private int frozenColumns;

    public int getFrozenColumns() { return frozenColumns; }
    public void setFrozenColumns(int frozenColumns) { this.frozenColumns = frozenColumns; }

    // ========== 字段映射定义 ==========
    /**
     * 字段映射定义。
     * 每条记录代表一个字段配置，通过 role 区分行切片/列扩展/数值字段/查询字段。
     */
    public static class FieldMapping implements Serializable {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        // ---- 数据类型 ----
        public static final String DT_TEXT = "0";
        /**
         * Data types are string codes compared with equals, so a null dataType matches none of the
         * type checks below.
         */
        public static final String DT_INTEGER = "1";
        public static final String DT_LONG = "2";
        public static final String DT_DECIMAL = "3";
        public static final String DT_DATE = "5";
        public static final String DT_BOOLEAN = "7";


        /** 基础资料（F7 字段） */
        public static final String DT_BASEDATA = "8";
        /** 下拉框（固定值字段） */
        public static final String DT_COMBO = "9";
        /** 动态下拉框 */
        public static final String DT_COMBO_DYNAMIC = "A";

        // ---- 精度类型常量 ----
        public static final String PREC_NORMAL = "0";
        /**
         * Precision codes for precisionType, which defaults to PREC_NORMAL.
         */
        public static final String PREC_PRICE = "1";
        public static final String PREC_AMOUNT = "2";
        public static final String PREC_QTY = "3";

        private int seq;
        private String role;
        private String fieldName;
        /**
         * Null means the alias is derived from fieldName; any non-null value, even an empty
         * string, overrides that.
         */
        private String alias;
        private String colName;
        private String dataType;
        /**
         * Columns are visible unless a caller turns them off.
         */
        private boolean isVisible = true;
        private int colWidth;
        private boolean mergeSame;
        private String headerGroup;
        private int dimLevel;
        private String dimType;
        private String fixedValues;
        /**
         * Defaults to true.
         */
        private boolean isSpanHeader = true;
        private String uniqueKey;
        private int bindLevel;
        private String aggType;
        private String format;
        private boolean isEditable;
        private String editCondition;

        // 精度类型
        // "0" = 普通
        // "1" = 单价
        // "2" = 金额
        // "3" = 数量
        private String precisionType = PREC_NORMAL;

        // F7 字段语义字段
        private String displayProp;
        /**
         * Trimmed on set; only a non-empty value makes a DT_BASEDATA field count as basedata with
         * an entity.
         */
        private String basedataEntity;

        // 公式
        private String formula;

        // 计算公式标记
        private String calcformulaTag;

        // EntryGrid 编辑器风格（null=默认, "1"=单文本, "2"=纯按钮, "3"=文本+按钮）
        private String editStyle;

        /**
         * Values for editStyle; a null editStyle matches none of them.
         */
        public static final String EDIT_STYLE_TEXT = "1";
        public static final String EDIT_STYLE_BUTTON = "2";
        public static final String EDIT_STYLE_BUTTON_TEXT = "3";

        // ==================== 业务方法 ====================

        /**
         * 计算默认别名：fieldName 中的 '.' 替换为 '_'，支持任意嵌套深度。
         * 不存储在对象中，按需计算。
         *
         * @return 计算后的别名，fieldName 为 null 时返回 null
         */
        public String computeAlias() {
            // Every dot becomes an underscore, for example "supplier.name" gives "supplier_name"
            // and "a.b.c" gives "a_b_c".
            return fieldName != null ? fieldName.replace('.', '_') : null;
        }

        /**
         * 获取解析后的别名：优先使用显式设置的 alias，否则计算默认别名。
         *
         * @return 别名
         */
        public String resolveAlias() {
            // Only a null alias falls back to the computed one.
            return alias != null ? alias : computeAlias();
        }

        /**
         * 判断是否为数值字段（DT_DECIMAL/DT_INTEGER/DT_LONG）。
         *
         * @return 是否为数值字段
         */
        public boolean isNumericType() {
            // Date, boolean, basedata, combo and text codes all return false here.
            return DT_DECIMAL.equals(dataType)
                    || DT_INTEGER.equals(dataType)
                    || DT_LONG.equals(dataType);
        }

        /**
         * 判断是否是数值文本字段（DT_TEXT + 数值格式）。
         *
         * @return true 如果是数值文本字段
         */
        public boolean isNumericTextField() {
            // Text columns count as numeric only when their format holds a digit placeholder;
            // "#,##0.00" qualifies, "yyyy-MM-dd" does not.
            if (!DT_TEXT.equals(dataType)) return false;
            // setFormat trims its input, so a whitespace-only format arrives here as empty and is
            // rejected.
            if (format == null || format.isEmpty()) return false;
            // 检查是否包含数值相关格式标识
            return format.contains("0") || format.contains("#");
        }

        /**
         * 判断是否是基础资料字段（DT_BASEDATA + 有 basedataEntity）。
         *
         * @return true 如果是基础资料字段
         */
        public boolean isBasedataWithEntity() {
            // The type check alone is not enough; a basedata field with a blank entity returns
            // false.
            return DT_BASEDATA.equals(dataType)
                    && basedataEntity != null
                    && !basedataEntity.isEmpty();
        }

        /**
         * 判断是否需要 _id 伴生字段（基础资料字段）。
         *
         * @return true 如果需要 _id 伴生
         */
        public boolean needsIdCompanion() {
            // Uses exactly the basedata-with-entity rule, so no other data type gets an id
            // companion.
            return isBasedataWithEntity();
        }

        /**
         * 判断是否有公式配置（formula 或 calcformulaTag 非空）。
         *
         * @return true 如果该列配置了公式
         */
        public boolean hasFormula() {
            // Either a formula or a calc tag with at least one character counts; whitespace-only
            // strings still count.
            return (formula != null && !formula.isEmpty()) ||
                   (calcformulaTag != null && !calcformulaTag.isEmpty());
        }

        // ==================== Getter/Setter ====================

        public int getSeq() { return seq; }
        public void setSeq(int seq) { this.seq = seq; }

        public String getRole() { return role; }
        public void setRole(String role) { this.role = role; }

        public String getFieldName() { return fieldName; }
        public void setFieldName(String fieldName) { this.fieldName = fieldName; }

        public String getAlias() { return alias; }
        public void setAlias(String alias) { this.alias = alias; }

        public String getColName() { return colName; }
        public void setColName(String colName) { this.colName = colName; }

        /**
         * 数据类型代码，参见：
         * {@link #DT_TEXT}、{@link #DT_INTEGER}、{@link #DT_LONG}、{@link #DT_DECIMAL}、
         * {@link #DT_DATE}、{@link #DT_BOOLEAN}、{@link #DT_BASEDATA}、{@link #DT_COMBO}、{@link #DT_COMBO_DYNAMIC}
         */
        public String getDataType() { return dataType; }
        public void setDataType(String dataType) { this.dataType = dataType; }

        public boolean isVisible() { return isVisible; }
        public void setVisible(boolean visible) { isVisible = visible; }

        public int getColWidth() { return colWidth; }
        public void setColWidth(int colWidth) { this.colWidth = colWidth; }

        public boolean isMergeSame() { return mergeSame; }
        public void setMergeSame(boolean mergeSame) { this.mergeSame = mergeSame; }

        public String getHeaderGroup() { return headerGroup; }
        public void setHeaderGroup(String headerGroup) { this.headerGroup = headerGroup; }

        public int getDimLevel() { return dimLevel; }
        public void setDimLevel(int dimLevel) { this.dimLevel = dimLevel; }

        /**
         * 维度配置方式。
         */
        public String getDimType() { return dimType; }
        public void setDimType(String dimType) { this.dimType = dimType; }

        /**
         * 固定值列表，由 {@link PdsSpreadHelper#parseComboItems} 解析为文本/值映射。
         * 设置时清除 combo 映射缓存。
         */
        public String getFixedValues() { return fixedValues; }
        /**
         * Clearing both caches makes the next getComboMapping or getComboReverseMapping call
         * rebuild from the new text.
         */
        public void setFixedValues(String fixedValues) { this.fixedValues = fixedValues; this.comboMapping = null; this.comboReverseMapping = null; }

        // ---- combo 映射延迟缓存 ----
        private transient Map<String, String> comboMapping;
        /**
         * Transient like comboMapping, so both maps are rebuilt lazily after deserialization.
         */
        private transient Map<String, String> comboReverseMapping;

        /** 获取 value→display 映射表 */
        public Map<String, String> getComboMapping() {
            // An empty map built from blank fixedValues is also cached, so blank input is parsed
            // only once per setFixedValues.
            if (comboMapping != null) return comboMapping;
            comboMapping = buildComboMappings(true);
            return comboMapping;
        }

        /** 获取 display→value 逆向映射表 */
        public Map<String, String> getComboReverseMapping() {
            if (comboReverseMapping != null) return comboReverseMapping;
            comboReverseMapping = buildComboMappings(false);
            return comboReverseMapping;
        }

        /** 构建映射：@param forward true=value→display, false=display→value */
        private Map<String, String> buildComboMappings(boolean forward) {
            // Blank or null fixedValues gives an immutable empty map, so callers must not put
            // entries into the result.
            if (fixedValues == null || fixedValues.trim().isEmpty()) {
                return Collections.emptyMap();
            }
            // Index 0 holds the display texts and index 1 the stored values, or null when the
            // items have no separate values.
            List<String>[] parsed = PdsSpreadHelper.parseComboItems(fixedValues);
            List<String> texts = parsed[0];
            // Without separate values each text maps to itself; with them, texts [Open, Closed]
            // and values [A, B] give forward {A=Open, B=Closed} and reverse {Open=A, Closed=B}.
            List<String> values = (parsed[1] != null) ? parsed[1] : texts;
            // LinkedHashMap keeps the items in their parsed order, which callers see when they
            // iterate the map.
            Map<String, String> map = new LinkedHashMap<>(texts.size() * 2);
            // The loop runs over texts.size(), so the values list must have at least that many
            // entries.
            for (int i = 0; i < texts.size(); i++) {
                if (forward) {
                    // A repeated key keeps its first position but takes the later item's mapped
                    // value.
                    map.put(values.get(i), texts.get(i));
                } else {
                    map.put(texts.get(i), values.get(i));
                }
            }
            return map;
        }

        /**
         * Header spanning is on by default.
         */
        public boolean isSpanHeader() { return isSpanHeader; }
        public void setSpanHeader(boolean spanHeader) { isSpanHeader = spanHeader; }

        public String getUniqueKey() { return uniqueKey; }
        public void setUniqueKey(String uniqueKey) { this.uniqueKey = uniqueKey; }

        public int getBindLevel() { return bindLevel; }
        public void setBindLevel(int bindLevel) { this.bindLevel = bindLevel; }

        public String getAggType() { return aggType; }
        public void setAggType(String aggType) { this.aggType = aggType; }

        public String getFormat() { return format; }
        /** 设置显示格式（自动 trim 首尾空白） */
        public void setFormat(String format) { this.format = format != null ? format.trim() : null; }

        public boolean isEditable() { return isEditable; }
        public void setEditable(boolean editable) { isEditable = editable; }

        public String getEditCondition() { return editCondition; }
        public void setEditCondition(String editCondition) { this.editCondition = editCondition; }

        public String getPrecisionType() { return precisionType; }
        public void setPrecisionType(String precisionType) { this.precisionType = precisionType; }

        public String getDisplayProp() { return displayProp; }
        public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }

        public String getBasedataEntity() { return basedataEntity; }
        /** 设置基础资料实体（自动 trim 首尾空白） */
        public void setBasedataEntity(String basedataEntity) { this.basedataEntity = basedataEntity != null ? basedataEntity.trim() : null; }

        public String getFormula() { return formula; }
        public void setFormula(String formula) { this.formula = formula; }

        /** 计算公式标记（null 或空=无公式） */
        public String getCalcformulaTag() { return calcformulaTag; }
        public void setCalcformulaTag(String calcformulaTag) { this.calcformulaTag = calcformulaTag; }

        /** EntryGrid 编辑器风格（null=默认, "1"=单文本, "2"=纯按钮, "3"=文本+按钮） */
        public String getEditStyle() { return editStyle; }
        public void setEditStyle(String editStyle) { this.editStyle = editStyle; }

        /** 是否为纯按钮编辑模式（"2"） */
        public boolean isButtonStyle() { return EDIT_STYLE_BUTTON.equals(editStyle); }

        /** 是否为文本+按钮模式 */
        public boolean isButtonTextStyle() { return EDIT_STYLE_BUTTON_TEXT.equals(editStyle); }

        /** 是否应使用按钮编辑（按钮风格或基础资料字段） */
        public boolean hasButtonEdit() { return isButtonStyle() || isButtonTextStyle() || isBasedataWithEntity(); }
    }

    // ==================== 合计配置定义 ====================

    /**
     * 合计配置。
     * 支持行后加合计行、列后加合计列、行内小计/合计。
     */
    public static class TotalConfig implements Serializable {

        /** 序列化版本号 */
        private static final long serialVersionUID = 1L;

        // ---- 合计类型 ----
        /** 行合计（行后加合计行） */
        public static final String TYPE_ROW_END = "1";
        /** 列合计（列后加合计列） */
        public static final String TYPE_COL_END = "2";
        /** 行内子合计 */
        public static final String TYPE_SUBTOTAL = "3";

        /**
         * Position of this total among the config's totals.
         */
        private int seq;
        /**
         * Expected to be TYPE_ROW_END, TYPE_COL_END or TYPE_SUBTOTAL, which findByType matches
         * against.
         */
        private String totalType;
        private String totalName;
        private String position;
        private String targetAlias;
        // 统计方式和分组
        private String aggType;

        /**
         * Grouping field name for subtotal-style totals.
         */
        private String groupBy;

        public int getSeq() { return seq; }
        public void setSeq(int seq) { this.seq = seq; }

        public String getTotalType() { return totalType; }
        public void setTotalType(String totalType) { this.totalType = totalType; }

        public String getTotalName() { return totalName; }
        public void setTotalName(String totalName) { this.totalName = totalName; }

        public String getPosition() { return position; }
        public void setPosition(String position) { this.position = position; }

        public String getTargetAlias() { return targetAlias; }
        public void setTargetAlias(String targetAlias) { this.targetAlias = targetAlias; }

        /**
         * 合计方法，参见：
         * {@link PdsSpreadFullConfig#AGG_NONE}、{@link PdsSpreadFullConfig#AGG_SUM}、{@link PdsSpreadFullConfig#AGG_AVG}、
         * {@link PdsSpreadFullConfig#AGG_MAX}、{@link PdsSpreadFullConfig#AGG_MIN}、{@link PdsSpreadFullConfig#AGG_COUNT}
         */
        public String getAggType() { return aggType; }
        public void setAggType(String aggType) { this.aggType = aggType; }

        /** 分组字段 */
        public String getGroupBy() { return groupBy; }
        public void setGroupBy(String groupBy) { this.groupBy = groupBy; }

        /**
         * 从合计配置列表中按合计类型查找第一条匹配项。
         */
        public static TotalConfig findByType(List<TotalConfig> configs, String type) {
            // A null list gives null, but the type must be non-null because equals is called on
            // it.
            if (configs == null) return null;
            for (TotalConfig tc : configs) {
                // Returns the first match in list order, so later totals of the same type are
                // never returned here.
                if (type.equals(tc.getTotalType())) return tc;
            }
            return null;
        }
    }

}
