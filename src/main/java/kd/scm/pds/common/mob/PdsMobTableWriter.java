/*
 * Writes data-source rows into a mobile form entry, then points the entry's MobTable controls at
 * that entry. writeRows normalizes the rows and field map and resolves entry metadata from the
 * first row. It then appends one entry row per source row and fills each property through
 * setOneProperty, resolveDotFallbackRoot and convertValue. Writing runs inside beginInit/endInit
 * with a basedata cache open, and data-changed flags are cleared afterwards. afterWrite takes the
 * written entry keys and registers a PdsMobTablePackageHandler on each matching MobTable.
 */
package kd.scm.pds.common.mob;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.scm.pds.common.datasource.PdsDataSourceResult;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动表单 MobTable 控件写入侧：把数据源拉取到的 DynamicObject 行数据写入移动表单分录，
 * 并在写入后为各 MobTable 注册 {@link PdsMobTablePackageHandler} 数据回调。
 *
 * <p>通过 {@link PdsMobEntryWriteSupport} 实现按目标分录实体类型的逐字段类型分发写入。</p>
 */
@SdkPublic
public class PdsMobTableWriter implements IMobEntryWriter {

    @Override
    public void writeRows(IFormView view, String entryKey, List<DynamicObject> rows,
                          Map<String, String> fieldMap, PdsDataSourceResult result) {
        if (view == null || view.getModel() == null || rows == null || rows.isEmpty()) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        PdsMobEntryWriteSupport.SourceEntryPackage pack =
            PdsMobEntryWriteSupport.SourceEntryNormalizer.normalize(rows, fieldMap);
        List<DynamicObject> effectiveRows = pack.rows;
        Map<String, String> effectiveFieldMap = pack.fieldMap;
        // The first normalized row is the sample used to resolve entry metadata for all rows.
        DynamicObject sampleRow = effectiveRows.get(0);
        PdsMobEntryWriteSupport.EntryMeta meta =
            PdsMobEntryWriteSupport.resolveEntryMeta(model, entryKey, sampleRow, effectiveFieldMap);
        if (meta == null) {
            return;
        }
        // srcFieldTypes maps a source field to a type code read in convertValue; a null result or
        // null map becomes an empty map, so later lookups need no null checks.
        Map<String, String> srcFieldTypes = result != null ? result.getSrcFieldTypes(entryKey) : Collections.<String, String>emptyMap();
        if (srcFieldTypes == null) {
            srcFieldTypes = Collections.<String, String>emptyMap();
        }
        DynamicObjectCollection entryEntity = meta.entryEntity;

        // 写入期间开启基础资料缓存，并以 beginInit/endInit 包裹；结束后清除数据变更标记并关闭缓存
        PdsMobEntryWriteSupport.openBasedataCache();
        model.beginInit();
        try {
            // writeRow addresses the target by index i, so source row i goes to entry row i. The
            // size check skips the row when the collection still has no position i after addNew.
            for (int i = 0; i < effectiveRows.size(); i++) {
                entryEntity.addNew();
                if (entryEntity.size() <= i) {
                    continue;
                }
                DynamicObject row = effectiveRows.get(i);
                Object rowId = PdsMobEntryWriteSupport.safeGet(row, "id");
                writeRow(entryEntity, i, meta, row, effectiveFieldMap, rowId, srcFieldTypes);
            }
        } finally {
            model.endInit();
            PdsMobEntryWriteSupport.clearDataChangedSafely(model);
            PdsMobEntryWriteSupport.closeBasedataCache();
        }
    }

    @Override
    public void afterWrite(IFormView view, Set<String> entryKeys, PdsDataSourceResult result) {
        // Only keys whose MobTable control exists in the view get a handler; if none exist,
        // nothing is registered and no flags are cleared.
        Map<String, MobTable> mobTables = PdsMobEntryWriteSupport.collectMobTables(view, entryKeys);
        if (mobTables.isEmpty()) {
            return;
        }
        // The constructor reference builds each handler from the view and an entry key.
        PdsMobEntryWriteSupport.registerMobTableHandler(view, mobTables, PdsMobTablePackageHandler::new);
        PdsMobEntryWriteSupport.clearDataChangedSafely(view.getModel());
    }

    private static void writeRow(DynamicObjectCollection entryEntity, int targetRow,
                                 PdsMobEntryWriteSupport.EntryMeta meta, DynamicObject row,
                                 Map<String, String> fieldMap, Object rowId,
                                 Map<String, String> srcFieldTypes) {
        // Each property in meta.properties is written independently, so one failure does not stop
        // the rest.
        DynamicObject targetEntity = entryEntity.get(targetRow);
        for (String property : meta.properties) {
            try {
                setOneProperty(targetEntity, meta, row, fieldMap, rowId, property, srcFieldTypes);
            } catch (RuntimeException e) {
                // 不能写入的字段跳过，不阻断其余字段写入
            }
        }
    }

    private static void setOneProperty(DynamicObject targetEntity, PdsMobEntryWriteSupport.EntryMeta meta,
                                       DynamicObject row, Map<String, String> fieldMap, Object rowId,
                                       String property, Map<String, String> srcFieldTypes) {
        // The cached property-to-source mapping is tried first; otherwise the source field is
        // resolved per row from the field map and the entry suffix.
        String srcField = meta.propertyToSrcField.get(property);
        if (srcField == null) {
            srcField = PdsMobEntryWriteSupport.resolveSrcField(row, property, fieldMap, meta.entrySuffix);
        }
        // The source id is never copied, so the entry row keeps its own id.
        if ("id".equals(srcField)) {
            return;
        }
        Object v = PdsMobEntryWriteSupport.safeGet(row, srcField);

        // 点路径回退：srcField = "xxx.xxx" 取不到值或目标字段为基础资料而值不可用时，退到首层字段
        String fallbackRoot = resolveDotFallbackRoot(row, property, srcField, v, targetEntity, meta);
        if (fallbackRoot != null) {
            srcField = fallbackRoot;
            v = PdsMobEntryWriteSupport.safeGet(row, srcField);
        }

        // Null values, values equal to the source row's own id, and nested collections all leave
        // the target property unset.
        if (v == null
            || PdsMobEntryWriteSupport.isSelfReference(v, rowId)
            || v instanceof DynamicObjectCollection) {
            return;
        }

        Object converted = convertValue(property, srcField, v, row, targetEntity, meta, srcFieldTypes);
        targetEntity.set(property, converted);
    }

    /**
     * 目标侧是否基础资料：优先走 {@link PdsMobEntryWriteSupport.EntryMeta#basedataFlags} 缓存；
     * 兜底调用 {@link PdsMobEntryWriteSupport#isTargetBasedataProp(DynamicObject, String)} 动态判定。
     */
    private static boolean isBasedata(PdsMobEntryWriteSupport.EntryMeta meta,
                                      DynamicObject targetEntity, String property) {
        Boolean flag = meta == null ? null : meta.basedataFlags.get(property);
        if (flag != null) {
            return flag;
        }
        return PdsMobEntryWriteSupport.isTargetBasedataProp(targetEntity, property);
    }

    private static String resolveDotFallbackRoot(DynamicObject row, String property, String srcField,
                                                 Object v, DynamicObject targetEntity,
                                                 PdsMobEntryWriteSupport.EntryMeta meta) {
        // An index of 0 or less also rejects a path that starts with a dot, which would give an
        // empty root name.
        if (srcField == null || srcField.indexOf('.') <= 0) {
            return null;
        }
        boolean targetIsBasedata = isBasedata(meta, targetEntity, property);
        // For a basedata target, a value that is neither a number (an id) nor a DynamicObject,
        // such as a name string, triggers the fallback to the root field.
        boolean needFallback = v == null
            || (targetIsBasedata && !(v instanceof Number) && !(v instanceof DynamicObject));
        if (!needFallback) {
            return null;
        }
        String rootSrc = srcField.substring(0, srcField.indexOf('.'));
        // Falls back only when the root field has a value; otherwise the original field and value
        // are kept.
        return PdsMobEntryWriteSupport.safeGet(row, rootSrc) != null ? rootSrc : null;
    }

    private static Object convertValue(String property, String srcField, Object v, DynamicObject row,
                                       DynamicObject targetEntity, PdsMobEntryWriteSupport.EntryMeta meta,
                                       Map<String, String> srcFieldTypes) {
        // Basedata targets receive a resolved object; every other target is turned into display
        // text by the checks below, in priority order.
        if (isBasedata(meta, targetEntity, property)) {
            return PdsMobEntryWriteSupport.resolveBasedataObject(row, srcField, property, v, targetEntity);
        }
        String topName = PdsMobEntryWriteSupport.extractTopName(row, srcField);
        if (topName != null) {
            return topName;
        }
        String srcFieldType = srcFieldTypes != null ? srcFieldTypes.get(srcField) : null;
        // Type code "7" returns boolean display text when the helper yields one; otherwise the
        // value falls through to the later rules.
        if ("7".equals(srcFieldType)) {
            String boolDisplay = PdsMobEntryWriteSupport.resolveBooleanDisplay(v);
            if (boolDisplay != null) {
                return boolDisplay;
            }
        }
        // Codes "1" and "2" render whole numbers as text. 12.9 becomes "12" by truncation, " 42 "
        // becomes "42", and "4.2" fails parsing and is returned unchanged.
        if ("1".equals(srcFieldType) || "2".equals(srcFieldType)) {
            if (v instanceof Number) {
                return String.valueOf(((Number) v).longValue());
            }
            if (v instanceof String) {
                String s = ((String) v).trim();
                try {
                    return String.valueOf(Long.parseLong(s));
                } catch (NumberFormatException e) {
                    return v;
                }
            }
            return v;
        }
        // A number written to a non-basedata target is treated as a basedata id and shown by its
        // name when that resolves; otherwise it continues to the later checks.
        if (v instanceof Number) {
            String name = resolveBasedataToName(row, srcField, property, v, targetEntity);
            if (name != null) {
                return name;
            }
        }
        if (v instanceof DynamicObject) {
            String name = PdsMobEntryWriteSupport.extractBaseDataName((DynamicObject) v);
            // A DynamicObject without a name becomes an empty string rather than the object
            // itself.
            return name != null && !name.isEmpty() ? name : "";
        }
        if (v instanceof String && PdsMobEntryWriteSupport.isNoPackageName((String) v)) {
            return "";
        }
        return v;
    }

    /**
     * Returns null when resolution gives no DynamicObject or the name is empty, so the caller
     * keeps the numeric value.
     */
    private static String resolveBasedataToName(DynamicObject row, String srcField, String property,
                                                Object v, DynamicObject targetEntity) {
        Object resolved = PdsMobEntryWriteSupport.resolveBasedataObject(row, srcField, property, v, targetEntity);
        if (!(resolved instanceof DynamicObject)) {
            return null;
        }
        String name = PdsMobEntryWriteSupport.extractBaseDataName((DynamicObject) resolved);
        return name != null && !name.isEmpty() ? name : null;
    }
}
