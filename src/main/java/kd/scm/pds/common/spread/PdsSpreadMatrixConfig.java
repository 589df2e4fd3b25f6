/*
 * Holds the serializable settings for a matrix-style spreadsheet layout: the row dimension fields,
 * a column group and a column detail dimension that drive the header layers, the value field and
 * its format, extra columns, the lock mode, auto-fit, frozen columns and total rows. Callers fill
 * it through the chaining add methods and the setters, which store values as given without checks,
 * and read it back through the getters. The nested ExtraColConfig keeps two parallel combo lists
 * and lazily builds lookup maps between them through PdsSpreadHelper.buildComboMap. It clears
 * those cached maps whenever either list is replaced.
 */
package kd.scm.pds.common.spread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 矩阵表通用配置
 */
public class PdsSpreadMatrixConfig implements Serializable {

    /**
     * Fixed version id, so default Java serialization keeps treating instances as compatible
     * across field changes.
     */
    private static final long serialVersionUID = 1L;

    // ==================== 行维度配置 ====================

    private List<RowFieldConfig> rowFields = new ArrayList<>();

    // ==================== 列维度配置 ====================

    /** 列分组维度（决定第一层表头） */
    private ColGroupConfig colGroup;

    /** 列明细维度（决定第二层表头） */
    private ColDetailConfig colDetail;

    /**
     * 三层表头模式
     */
    private boolean threeLevel;

    // ==================== 值字段配置 ====================

    private String valueKey;
    private String valueFormat;

    // ==================== 额外列配置 ====================

    private List<ExtraColConfig> extraCols = new ArrayList<>();

    // ==================== 行字段锁定模式 ====================

    private String lockMode = "1";

    // ==================== 通用配置 ====================

    private boolean autoFit = true;
    /**
     * Zero by default; the setter accepts any int, including negative values.
     */
    private int frozenColumns = 0;
    /**
     * Starts as an empty list and reuses the TotalConfig type defined in PdsSpreadFullConfig.
     */
    private List<PdsSpreadFullConfig.TotalConfig> totalConfigs = new ArrayList<>();

    // ==================== 内部类 ====================

    /**
     * 列分组维度
     */
    public static class ColGroupConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        private String fieldKey;
        /**
         * Optional companion key; the one-argument constructor leaves it null.
         */
        private String codeFieldKey;

        /**
         * Leaves both keys null until the setters fill them.
         */
        public ColGroupConfig() {}

        public ColGroupConfig(String fieldKey) {
            // Delegates with a null code key, so only the field key is set.
            this(fieldKey, null);
        }

        public ColGroupConfig(String fieldKey, String codeFieldKey) {
            this.fieldKey = fieldKey;
            this.codeFieldKey = codeFieldKey;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public String getCodeFieldKey() {
            return codeFieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public void setCodeFieldKey(String codeFieldKey) {
            this.codeFieldKey = codeFieldKey;
        }
    }

    /**
     * 列明细维度
     */
    public static class ColDetailConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        private String fieldKey;
        /**
         * Optional companion key, null when built with the one-argument constructor.
         */
        private String codeFieldKey;

        public ColDetailConfig() {}

        public ColDetailConfig(String fieldKey) {
            // Delegates with a null code key, so only the field key is set.
            this(fieldKey, null);
        }

        public ColDetailConfig(String fieldKey, String codeFieldKey) {
            this.fieldKey = fieldKey;
            this.codeFieldKey = codeFieldKey;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public String getCodeFieldKey() {
            return codeFieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public void setCodeFieldKey(String codeFieldKey) {
            this.codeFieldKey = codeFieldKey;
        }
    }

    /**
     * 行维度字段配置
     */
    public static class RowFieldConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        private String fieldKey;
        private String headerLabel;
        /**
         * False unless set by the four-argument constructor or setMergeSame.
         */
        private boolean mergeSame;
        private String mergeFollowKey;
        /** 行字段所属的表头分组 */
        private String headerGroup;
        /** 字段格式化方式 */
        private String format;

        public RowFieldConfig() {
        }

        public RowFieldConfig(String fieldKey, String headerLabel) {
            // Delegates with merging off and no follow key, so this field takes part in no merge.
            this(fieldKey, headerLabel, false, null);
        }

        public RowFieldConfig(String fieldKey, String headerLabel, boolean mergeSame, String mergeFollowKey) {
            this.fieldKey = fieldKey;
            this.headerLabel = headerLabel;
            this.mergeSame = mergeSame;
            this.mergeFollowKey = mergeFollowKey;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public String getHeaderLabel() {
            return headerLabel;
        }

        public boolean isMergeSame() {
            return mergeSame;
        }

        public String getMergeFollowKey() {
            return mergeFollowKey;
        }

        public String getHeaderGroup() {
            return headerGroup;
        }

        public String getFormat() {
            return format;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public void setHeaderLabel(String headerLabel) {
            this.headerLabel = headerLabel;
        }

        public void setMergeSame(boolean mergeSame) {
            this.mergeSame = mergeSame;
        }

        public void setMergeFollowKey(String mergeFollowKey) {
            this.mergeFollowKey = mergeFollowKey;
        }

        public void setHeaderGroup(String headerGroup) {
            this.headerGroup = headerGroup;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }

    /**
     * 额外列配置
     */
    public static class ExtraColConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        private String fieldKey;
        private String headerLabel;
        private String format;
        /**
         * Defaults to false; exposed through isEditable and setEditable.
         */
        private boolean isEditable;
        private String editCondition;
        /** 数据类型 */
        private String dataType;
        /** 可选值显示名称列表 */
        private List<String> comboItems;
        /** 可选值原始值列表（与comboItems顺序一一对应） */
        private List<String> comboItemValues;
        /** 原始值→显示名称的映射（懒构建缓存，不参与序列化）*/
        private transient Map<String, String> comboValueToItem;
        /** 显示名称→原始值的映射（懒构建缓存，不参与序列化）*/
        private transient Map<String, String> comboItemToValue;
        /**
         * 导出汇总计算方式：null或"1" = 不汇总
         */
        private String aggType;

        /**
         * Leaves every field null or false; the combo maps are built only on first lookup.
         */
        public ExtraColConfig() {
        }

        public ExtraColConfig(String fieldKey, String headerLabel) {
            this(fieldKey, headerLabel, null);
        }

        public ExtraColConfig(String fieldKey, String headerLabel, String format) {
            this.fieldKey = fieldKey;
            this.headerLabel = headerLabel;
            this.format = format;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public String getHeaderLabel() {
            return headerLabel;
        }

        public String getFormat() {
            return format;
        }

        public boolean isEditable() {
            return isEditable;
        }

        public String getEditCondition() {
            return editCondition;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public void setHeaderLabel(String headerLabel) {
            this.headerLabel = headerLabel;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public void setEditable(boolean editable) {
            this.isEditable = editable;
        }

        public void setEditCondition(String editCondition) {
            this.editCondition = editCondition;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }

        public List<String> getComboItems() {
            return comboItems;
        }

        public void setComboItems(List<String> comboItems) {
            this.comboItems = comboItems;
            // Drops both cached maps so that the next lookup rebuilds them from the new list;
            // without this a stale mapping built from the old list would keep being returned.
            this.comboValueToItem = null;
            this.comboItemToValue = null;
        }

        public List<String> getComboItemValues() {
            return comboItemValues;
        }

        public void setComboItemValues(List<String> comboItemValues) {
            this.comboItemValues = comboItemValues;
            // Same reset as in setComboItems, because each map depends on both lists.
            this.comboValueToItem = null;
            this.comboItemToValue = null;
        }

        /**
         * 获取原始值→显示名称的映射表（懒构建）
         *
         * @return 映射表，为空时返回 null
         */
        public Map<String, String> getComboValueToItemMap() {
            // A non-null cache means the map was already built; an empty result is cached as well
            // and not rebuilt, but it is still reported to the caller as null.
            if (comboValueToItem != null) {
                return comboValueToItem.isEmpty() ? null : comboValueToItem;
            }
            // Passes the raw-value list first and the display list second; getComboItemToValueMap
            // passes the same two lists in the opposite order. Because the field is transient, it
            // is null after deserialization and is rebuilt here on the first call.
            comboValueToItem = PdsSpreadHelper.buildComboMap(comboItemValues, comboItems);
            return comboValueToItem.isEmpty() ? null : comboValueToItem;
        }

        /**
         * 获取显示名称→原始值的映射表（懒构建）
         *
         * @return 映射表，为空时返回 null
         */
        public Map<String, String> getComboItemToValueMap() {
            // Same caching rule as getComboValueToItemMap: a built but empty map is kept and
            // reported as null.
            if (comboItemToValue != null) {
                return comboItemToValue.isEmpty() ? null : comboItemToValue;
            }
            // Arguments are swapped relative to getComboValueToItemMap, with the display list
            // first and the raw-value list second.
            comboItemToValue = PdsSpreadHelper.buildComboMap(comboItems, comboItemValues);
            return comboItemToValue.isEmpty() ? null : comboItemToValue;
        }

        public String getAggType() {
            return aggType;
        }

        public void setAggType(String aggType) {
            this.aggType = aggType;
        }

        /**
         * 是否需要汇总计算
         */
        public boolean needsAggregation() {
            // True for any non-null value other than "1"; for example "2" gives true, while null
            // or "1" gives false.
            return aggType != null && !"1".equals(aggType);
        }
    }

    // ==================== 构建方法 ====================

    public PdsSpreadMatrixConfig addRowField(RowFieldConfig field) {
        // Appends to whatever list is currently held, including one passed to setRowFields, so
        // that list must accept additions. Returns this so that calls can be chained.
        this.rowFields.add(field);
        return this;
    }

    public PdsSpreadMatrixConfig addExtraCol(ExtraColConfig col) {
        // Appends to the current extraCols list and returns this for chaining; the order of
        // additions is kept in the list.
        this.extraCols.add(col);
        return this;
    }

    // ==================== 字段访问方法 ====================

    public List<RowFieldConfig> getRowFields() {
        // Returns the live list rather than a copy, so changes made through it alter this
        // configuration.
        return rowFields;
    }

    public void setRowFields(List<RowFieldConfig> rowFields) {
        // Stores the reference as given; a null here makes a later addRowField throw
        // NullPointerException.
        this.rowFields = rowFields;
    }

    public ColGroupConfig getColGroup() {
        return colGroup;
    }

    public void setColGroup(ColGroupConfig colGroup) {
        this.colGroup = colGroup;
    }

    public ColDetailConfig getColDetail() {
        // Null unless set; no column detail dimension has been configured in that case.
        return colDetail;
    }

    public void setColDetail(ColDetailConfig colDetail) {
        this.colDetail = colDetail;
    }

    public String getValueKey() {
        return valueKey;
    }

    public void setValueKey(String valueKey) {
        this.valueKey = valueKey;
    }

    public String getValueFormat() {
        return valueFormat;
    }

    public void setValueFormat(String valueFormat) {
        this.valueFormat = valueFormat;
    }

    public List<ExtraColConfig> getExtraCols() {
        // Returns the live list, so callers can modify the extra columns in place.
        return extraCols;
    }

    public void setExtraCols(List<ExtraColConfig> extraCols) {
        // Stores the reference as given; a null here makes a later addExtraCol throw
        // NullPointerException.
        this.extraCols = extraCols;
    }

    public String getLockMode() {
        return lockMode;
    }

    public void setLockMode(String lockMode) {
        // The field starts at "1"; the value is stored without checking it against any known set
        // of modes.
        this.lockMode = lockMode;
    }

    public boolean isAutoFit() {
        // True by default, so auto-fit is on unless it is turned off here.
        return autoFit;
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
    }

    public int getFrozenColumns() {
        return frozenColumns;
    }

    public void setFrozenColumns(int frozenColumns) {
        this.frozenColumns = frozenColumns;
    }

    /**
     * Returns the live list, which starts empty.
     */
    public List<PdsSpreadFullConfig.TotalConfig> getTotalConfigs() {
        return totalConfigs;
    }

    public void setTotalConfigs(List<PdsSpreadFullConfig.TotalConfig> totalConfigs) {
        this.totalConfigs = totalConfigs;
    }

    public boolean isThreeLevel() {
        // False by default, so the three-level header mode is off unless set.
        return threeLevel;
    }

    public void setThreeLevel(boolean threeLevel) {
        this.threeLevel = threeLevel;
    }
}
