/*
 * Writes card rows (entry type "1") into a form entry. writeRows normalizes the rows and field map
 * and looks up the entry's metadata. It then appends one entry row per source row, fills each one
 * through writeRow, and finally clears the model's change mark. writeRow walks the entry's
 * properties and maps each one to a source field. It skips ids, nulls, self-references and
 * collections, and turns object values into their id before setting them. A failure in one field
 * is swallowed, so the rest of the row is still written.
 */
package kd.scm.pds.common.mob;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.scm.pds.common.datasource.PdsDataSourceResult;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动端卡片分录写入实现：把行数据通过字段映射写入到移动端单据的分录。
 *
 * <p>使用 {@code view.getModel()}、{@code model.createNewEntryRow}、{@code model.setValue}，
 * 写入后清除数据变更标记。
 */
@SdkPublic
public class PdsCardEntryWriter implements IMobEntryWriter {

    @Override
    public void writeRows(IFormView view, String entryKey, List<DynamicObject> rows, Map<String, String> fieldMap, PdsDataSourceResult result) {
        // Nothing is written, and the model is never touched, when there is no view, no model or
        // no row to copy.
        if (view == null || view.getModel() == null || rows == null || rows.isEmpty()) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // 归一化行集合与字段映射
        PdsMobEntryWriteSupport.SourceEntryPackage pkg =
                PdsMobEntryWriteSupport.SourceEntryNormalizer.normalize(rows, fieldMap);
        // From here on the normalized rows and map replace the caller's arguments.
        List<DynamicObject> effectiveRows = pkg.rows;
        Map<String, String> effectiveFieldMap = pkg.fieldMap;
        PdsMobEntryWriteSupport.EntryMeta meta = PdsMobEntryWriteSupport.resolveEntryMeta(model, entryKey);
        // A null meta means entryKey names no entry on this model, so no row is created at all.
        if (meta == null) {
            return; // entry 不存在，跳过
        }
        DynamicObjectCollection entryEntity = meta.entryEntity;
        int needed = effectiveRows.size();
        // Source row i goes to entry row i. The size check covers a create that added no row: with
        // 3 source rows but only 2 rows created, size 2 is not greater than 2, so the third row is
        // skipped.
        for (int i = 0; i < needed; i++) {
            // 容错 ClassCastException；用 entryEntity.size() > i 判断是否真有行可写。
            try {
                // A ClassCastException from row creation is swallowed so the loop goes on; the
                // size check below decides whether row i exists.
                model.createNewEntryRow(entryKey);
            } catch (ClassCastException ignored) {
                // ignore
            }
            if (entryEntity.size() > i) {
                DynamicObject src = effectiveRows.get(i);
                // The row's own id is passed on so that writeRow can drop any field whose value
                // points back at this same row.
                Object rawRowId = PdsMobEntryWriteSupport.safeGet(src, "id");
                writeRow(model, i, meta, src, effectiveFieldMap, rawRowId);
            }
        }
        // Runs once after all rows are written, not per row.
        PdsMobEntryWriteSupport.clearDataChangedSafely(model);
    }

    private void writeRow(AbstractFormDataModel model, int targetRow,
                          PdsMobEntryWriteSupport.EntryMeta meta, DynamicObject src,
                          Map<String, String> fieldMap, Object rowId) {
        // The loop runs over the target entry's properties, so a source field that matches no
        // property is never read.
        for (String property : meta.properties) {
            try {
                String srcField = PdsMobEntryWriteSupport.resolveSrcField(
                        src, property, fieldMap, meta.entrySuffix);
                if ("id".equals(srcField)) {
                    // id 不写入
                    continue;
                }
                Object v = PdsMobEntryWriteSupport.safeGet(src, srcField);
                if (v == null) {
                    continue;
                }
                // 值自指时整字段跳过
                if (PdsMobEntryWriteSupport.isSelfReference(v, rowId)) {
                    continue;
                }
                // 集合对象字段不写入
                if (v instanceof DynamicObjectCollection) {
                    continue;
                }
                // By this point v is non-null and is neither a self-reference nor a collection.
                Object converted = convertValueForCard(src, srcField, v);
                model.setValue(property, converted, targetRow);
            } catch (RuntimeException ignore) {
                // 单字段异常跳过，避免一个字段失败影响整行
            }
        }
    }

    /**
     * 对象型字段取其 id 写入；其它值原样写入。
     */
    private static Object convertValueForCard(DynamicObject row, String srcField, Object v) {
        // An object value is written as its id, read through the path "<field>.id". For example, a
        // field "material" holding an object writes the value at "material.id".
        if (v instanceof DynamicObject) {
            return PdsMobEntryWriteSupport.safeGet(row, srcField + ".id");
        }
        return v;
    }
}
