/*
 * Writes spreadsheet cell edits back into the parent form's entry rows. Each change is mapped to a
 * model row and its field, then converted: by id for basedata and dynamic combos, to boolean or
 * code for static combos, and to a number or string otherwise. All values are set between
 * beginInit and endInit. Afterwards a cascade calculation runs per change, with its row selected
 * first. Each touched row is then refreshed, and form actions are sent to the parent and, for two
 * decision entities, its parent.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.cal.ICal;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.SrcCalImpl;

/**
 * 电子表格归还总入口
 *
 * <p>读取 returnData → 更新可编辑字段的值 →
 * 调用 proChanged 做级联计算 → 逐行刷新并推送视图变更</p>
 */
public class PdsSpreadReturnHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Performs the cascading recalculation (proChanged) after values are written.
     */
    private final ICal cal = new SrcCalImpl();

    @Override
    public void process(ExtPluginContext context) {
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(context);

        Map<String, Object> returnData = PdsSpreadHelper.getReturnData(context);
        // Nothing to apply without return data or without a non-empty "spreadChanges" list.
        if (returnData == null) return;

        @SuppressWarnings("unchecked")
        List<PdsSpreadCellChange> changes =
                (List<PdsSpreadCellChange>) returnData.get("spreadChanges");

        if (changes == null || changes.isEmpty()) return;

        if (fullConfig != null) {
            updateParentModel(context, fullConfig, changes);
        }
    }

    private void updateParentModel(ExtPluginContext context,
                                    PdsSpreadFullConfig fullConfig,
                                    List<PdsSpreadCellChange> changes) {
        IFormView parentView = PdsSpreadHelper.getParentView(context);
        if (parentView == null) return;

        List<DynamicObject> sourceObjs = PdsSpreadHelper.getSourceObjs(context);

        IDataModel model = parentView.getModel();
        String entryEntityKey = fullConfig.getEntryEntityKey();
        // Prefix handed to extractFieldName to turn a spreadsheet alias into the model field name.
        // Example: entry key "entry" gives "entry_".
        String aliasPrefix = entryEntityKey + "_";
        int entryCount = model.getEntryRowCount(entryEntityKey);

        // ---------- 预构建值字段索引 Map ----------
        Map<String, PdsSpreadMatrixConfig.ExtraColConfig> extraColLookup =
                PdsSpreadDisplayConverter.buildExtraColLookup(fullConfig);

        // ---------- 预构建字段映射索引 Map（用于动态下拉检测） ----------
        List<PdsSpreadFullConfig.FieldMapping> allMappings = fullConfig.getFieldMappings();
        // Keyed by resolved alias, so mappings sharing an alias leave only the last one in the
        // lookup.
        Map<String, PdsSpreadFullConfig.FieldMapping> aliasFmLookup =
                new HashMap<String, PdsSpreadFullConfig.FieldMapping>(allMappings.size());
        for (PdsSpreadFullConfig.FieldMapping fm : allMappings) {
            aliasFmLookup.put(fm.resolveAlias(), fm);
        }

        // ---------- 只设值 + 收集变更信息（无 updateView） ----------
        boolean isChanged = false;
        Set<Integer> updatedRows = new HashSet<Integer>(changes.size());

        // ---------- proChanged 需要的参数（只收集基础数据，不预填键组合） ----------
        List<int[]> proChangedEntries = new ArrayList<int[]>(changes.size());
        List<String> proChangedFields = new ArrayList<String>(changes.size());

        // The finally block makes endInit run even if a setValue throws partway through the
        // changes.
        model.beginInit();
        try {
            for (PdsSpreadCellChange change : changes) {
                int dataIndex = change.getDataIndex();
                String fieldAlias = change.getFieldAlias();
                Object newValue = change.getNewValue();

                // 解析真实行号
                int entryIndex = resolveEntryIndex(model, sourceObjs,
                        dataIndex, entryCount, entryEntityKey);
                // Changes whose row cannot be located in the entry are dropped.
                if (entryIndex < 0) continue;

                String fieldName = PdsSpreadHelper.extractFieldName(fieldAlias, aliasPrefix);

                // 查找 FieldMapping（用于判断是否为动态下拉）
                PdsSpreadFullConfig.FieldMapping changeFm = aliasFmLookup.get(fieldAlias);
                // Data type "A" marks a dynamic combo, whose value is a numeric id.
                boolean isDynCombo = changeFm != null
                        && "A".equals(changeFm.getDataType());

                // 基础资料 + 动态下拉：用 id 直接设置
                if (changeFm != null && (changeFm.isBasedataWithEntity() || isDynCombo)
                        && newValue != null) {
                    // Example: "123" or an Integer 123 becomes 123L; "abc" becomes null. A null id
                    // skips setValue, but the change is still queued for proChanged below.
                    Object pkValue = isDynCombo ? parseLongSafe(newValue) : newValue;
                    if (pkValue != null) {
                        try {
                            // 通过 _id 设置引用关联
                            model.setValue(fieldName + "_id", pkValue, entryIndex);
                        } catch (Exception ex) {
                            // 设置 _id 失败时回退为直接设置主字段
                            model.setValue(fieldName, newValue, entryIndex);
                        }
                        // 税率代码 → 同时从基础资料查询并设置税率
                        if (isDynCombo && "taxitem".equals(fieldName)) {
                            loadAndSetTaxRate(model, changeFm, pkValue, entryIndex);
                        }
                    }
                    proChangedEntries.add(new int[]{ entryIndex });
                    // For a tax item choice the cascade runs on "taxrate", which loadAndSetTaxRate
                    // has just filled.
                    proChangedFields.add(isDynCombo && "taxitem".equals(fieldName)
                            ? "taxrate" : fieldName);
                    updatedRows.add(entryIndex);
                    isChanged = true;
                    continue;
                }

                // 逆向显示转换
                Object effectiveValue;
                if (changeFm != null) {
                    // A known mapping converts back by its own settings. Otherwise the
                    // extra-column lookup built above is used by alias.
                    effectiveValue = PdsSpreadDisplayConverter.reverseDisplayValueByFm(newValue, changeFm);
                } else {
                    effectiveValue = PdsSpreadDisplayConverter.reverseDisplayValue(
                            newValue, fieldAlias, extraColLookup);
                }

                // 静态下拉：二值 "0"/"1" 下拉转为布尔，其余保留字符串 code
                Object typedValue;
                // Data type "9" is a static combo. Blank codes become null, and only a pure
                // "0"/"1" option set maps to Boolean.
                if (changeFm != null && "9".equals(changeFm.getDataType())) {
                    if (effectiveValue == null || effectiveValue.toString().trim().isEmpty()) {
                        typedValue = null;
                    } else {
                        String code = effectiveValue.toString().trim();
                        if (isBinaryBooleanCombo(changeFm)) {
                            typedValue = "1".equals(code) ? Boolean.TRUE
                                    : ("0".equals(code) ? Boolean.FALSE : code);
                        } else {
                            typedValue = code;
                        }
                    }
                } else if (effectiveValue instanceof Boolean) {
                    typedValue = effectiveValue;
                } else {
                    typedValue = convertValue(effectiveValue);
                }
                // Every non-id change is written with setValue on its resolved row.
                model.setValue(fieldName, typedValue, entryIndex);

                // 收集变更信息，延迟到 endInit 之后触发 proChanged
                proChangedEntries.add(new int[]{ entryIndex });
                proChangedFields.add(fieldName);
                updatedRows.add(entryIndex);
                isChanged = true;
            }
        } finally {
            model.endInit();
        }

        // ---------- 获取子分录 EntryGrid 用于选行 ----------
        EntryGrid entryGrid = null;
        try {
            Object ctl = parentView.getControl(entryEntityKey);
            if (ctl instanceof EntryGrid) {
                entryGrid = (EntryGrid) ctl;
            }
        } catch (Exception ignore) {
        }

        // ---------- proChanged 前选中对应行 ----------
        for (int i = 0; i < proChangedEntries.size(); i++) {
            int[] entryArr = proChangedEntries.get(i);
            String field = proChangedFields.get(i);
            try {
                // 选中对应行，确保 cal.proChanged 计算正确的行
                if (entryGrid != null) {
                    entryGrid.selectRows(entryArr[0], true);
                }
                cal.proChanged(model, entryEntityKey, field);
            } catch (Exception e) {
                // proChanged 失败不影响主流程
            }
        }

        // ---------- 一次性视图更新 + 推送变更 ----------
        if (isChanged) {
            // updatedRows is a set, so each touched row is refreshed once, in set order rather
            // than change order.
            for (Integer rowIdx : updatedRows) {
                parentView.updateView(entryEntityKey, rowIdx);
            }
            IFormView currentView = context.getView();
            String pEntityName = parentView.getParentView().getEntityId();
            // 清空金额合计字段
            if ("src_predecision".equals(pEntityName)
                || "src_decision".equals(pEntityName)) {
                parentView.getParentView().getModel().setValue("sumamount", null);
                parentView.getParentView().getModel().setValue("sumtaxamount", null);
                // 标记为已编辑
                parentView.getParentView().getModel().setValue("isedited", true);
                currentView.sendFormAction(parentView.getParentView());
            }
            currentView.sendFormAction(parentView);
        }
    }

    /**
     * 值类型转换：日期原样保留，尝试解析为数值，否则保留字符串
     */
    private Object convertValue(Object value) {
        // Example: " 12.50 " → BigDecimal 12.50; "abc" → "abc"; blank → null. Dates pass through
        // unchanged.
        if (value == null) return null;
        if (value instanceof Date) return value;
        String str = value.toString().trim();
        if (str.isEmpty()) return null;
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return str;
        }
    }

    /**
     * 安全解析 Long：支持 Long/String/BigDecimal/Integer 等
     */
    private static Long parseLongSafe(Object value) {
        if (value == null) return null;
        if (value instanceof Long) return (Long) value;
        // Non-Long numbers are truncated by longValue. Example: BigDecimal 12.7 → 12. Unparseable
        // text yields null.
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 税率代码选择后，自动从基础资料查询税率并设置到 taxrate 字段。
     */
    private void loadAndSetTaxRate(IDataModel model,
                                    PdsSpreadFullConfig.FieldMapping fm,
                                    Object pkValue,
                                    int entryIndex) {
        try {
            // Without a basedata entity name there is nothing to query, so taxrate is left as is.
            String bdEntity = fm.getBasedataEntity();
            if (bdEntity == null || bdEntity.isEmpty()) return;

            // Reads only the taxrate column of the row whose id equals the chosen key. A missing
            // row or null rate leaves the field unchanged.
            DynamicObject taxObj = QueryServiceHelper.queryOne(bdEntity, "taxrate",
                    new QFilter[]{new QFilter("id", "=", pkValue)});
            if (taxObj != null) {
                BigDecimal taxRate = taxObj.getBigDecimal("taxrate");
                if (taxRate != null) {
                    model.setValue("taxrate", taxRate, entryIndex);
                }
            }
        } catch (Exception ignore) {
            // 税率查询失败不影响主流程
        }
    }

    /**
     * 判定静态下拉是否为标准二值布尔（值集合恰为 {"0","1"}）。
     * <p>仅此类枚举将 key 映射为布尔入值；其余枚举以字符串 code 入值。</p>
     */
    private boolean isBinaryBooleanCombo(PdsSpreadFullConfig.FieldMapping fm) {
        if (fm == null) {
            return false;
        }
        String fixedValues = fm.getFixedValues();
        if (fixedValues == null || fixedValues.isEmpty()) {
            return false;
        }
        Set<String> codes = new HashSet<String>(2);
        // Each entry may be "code:label" or a bare code. Example: "0:No,1:Yes" → {"0","1"} → true.
        // "1,2" or "0,1,2" → false.
        for (String kv : fixedValues.split(",")) {
            kv = kv.trim();
            int colon = kv.indexOf(':');
            if (colon > 0) {
                codes.add(kv.substring(0, colon).trim());
            } else if (!kv.isEmpty()) {
                codes.add(kv);
            }
        }
        return codes.size() == 2 && codes.contains("0") && codes.contains("1");
    }

    /**
     * 解析电子表格 dataIndex 对应的 DataModel 真实行号。
     * <p>电子表格渲染时行序与 sourceObjs 对齐（dataIndex ↔ sourceObjs index）。
     * 当行索引发生偏移时，通过对象引用比对校正行号。</p>
     */
    private int resolveEntryIndex(IDataModel model,
                                   List<DynamicObject> sourceObjs,
                                   int dataIndex,
                                   int entryCount,
                                   String entryEntityKey) {
        // Indexes outside the entry's current rows are rejected with -1.
        if (dataIndex < 0 || dataIndex >= entryCount) return -1;
        // Without a matching source object the spreadsheet index is trusted as the row number.
        if (sourceObjs == null || dataIndex >= sourceObjs.size()) return dataIndex;

        DynamicObject sourceObj = sourceObjs.get(dataIndex);
        // 快速路径：dataIndex 行即为源对象
        DynamicObject entryRow = model.getEntryRowEntity(entryEntityKey, dataIndex);
        // Rows are matched by object identity (==), not by field values.
        if (entryRow == sourceObj) {
            return dataIndex;
        }
        // 慢速路径：行索引偏移，通过对象引用比对查找真实行号
        for (int i = 0; i < entryCount; i++) {
            if (i == dataIndex) continue;
            DynamicObject row = model.getEntryRowEntity(entryEntityKey, i);
            if (row == sourceObj) {
                return i;
            }
        }
        // sourceObj 找不到 → 回退原始行号
        return dataIndex;
    }

}
