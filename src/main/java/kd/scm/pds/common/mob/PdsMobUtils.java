/*
 * Copies context rows into a form entry in two ways. createEntry gathers values per row and
 * property into a TableValueSetter and creates all rows in one batch call, storing referenced
 * objects by id. createEntryForModel appends rows directly to the model's entry collection inside
 * beginInit/endInit, then refreshes the entry control. Both read the property list from the
 * entry's type, skip excluded properties, strip the context suffix to find the source field,
 * deep-clone nested collections, and skip any property that throws.
 */
package kd.scm.pds.common.mob;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动端工具类
 */
@SdkPublic
public class PdsMobUtils {

    /**
     * Appended to a field name to read a referenced object's id instead of the object.
     */
    private static final String SUFFIX_DOT_ID = ".id";

    private PdsMobUtils() {
    }

    /**
     * 通过 TableValueSetter 批量创建分录行（视图中不存在该分录控件时跳过）。
     *
     * @param context 数据上下文
     */
    public static void createEntry(PdsMobDataContext context) {
        // With no rows, nothing is looked up or created.
        if (context.getRows() == null || context.getRows().length == 0) {
            return;
        }
        String entryEntity = context.getEntryEntity();
        IFormView view = context.getView();
        // This path requires the entry control to exist in the view; createEntryForModel does not
        // check for it.
        Control control = view.getControl(entryEntity);
        if (control == null) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        List<String> properties = DynamicObjectUtil.getEntryentityProperties(
            model.getEntryEntity(entryEntity).getDynamicObjectType());
        TableValueSetter ts = new TableValueSetter();
        int rowIndex = 0;
        // rowIndex ties each source row to its own position in the setter, starting at 0.
        for (DynamicObject row : context.getRows()) {
            setRowValue(context, ts, rowIndex++, properties, row);
        }
        model.batchCreateNewEntryRow(entryEntity, ts);
    }

    /**
     * 把一行 source 数据写入 TableValueSetter（子表深拷贝，基础资料取 id，其余直接写入）
     */
    public static void setRowValue(PdsMobDataContext context, TableValueSetter ts, int rowIndex,
                                   List<String> properties, DynamicObject row) {
        String suffix = context.getSuffix();
        for (String property : properties) {
            if (context.getExcludedFields().contains(property)) {
                continue;
            }
            try {
                // replace removes every occurrence of the suffix, not only a trailing one; for
                // example, suffix "_m" turns "qty_m" into "qty".
                String fieldName = property.replace(suffix, "");
                Object raw = row.get(fieldName);
                if (raw instanceof DynamicObjectCollection) {
                    ts.set(property, PdsCommonUtils.cloneCols(row, fieldName), rowIndex);
                } else if (raw instanceof DynamicObject) {
                    // A referenced DynamicObject is stored as its id, read through the "field.id"
                    // path.
                    ts.set(property, row.get(fieldName + SUFFIX_DOT_ID), rowIndex);
                } else {
                    ts.set(property, raw, rowIndex);
                }
            } catch (RuntimeException e) {
                // 不能写入的字段跳过
            }
        }
    }

    /**
     * 直接用 model.getEntryEntity() 拿分录集合，逐行 addNew 后
     * 通过 dynamic.set(property, value) 单字段赋值，不走 TableValueSetter 的批量 API，
     * 写入完成后刷新分录视图。
     *
     * @param context 数据上下文
     */
    public static void createEntryForModel(PdsMobDataContext context) {
        if (context.getRows() == null || context.getRows().length == 0) {
            return;
        }
        String entryEntity = context.getEntryEntity();
        IFormView view = context.getView();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        List<String> properties = DynamicObjectUtil.getEntryentityProperties(
            model.getEntryEntity(entryEntity).getDynamicObjectType());
        // 写入期间以 beginInit/endInit 包裹
        model.beginInit();
        DynamicObjectCollection newRows = model.getEntryEntity(entryEntity);
        for (DynamicObject row : context.getRows()) {
            DynamicObject newRow = newRows.addNew();
            setRowValueForModel(context, newRow, properties, row);
        }
        model.endInit();
        view.updateView(entryEntity);
    }

    /**
     * 把一行 source 数据通过 dynamic.set 单字段写入 entry-row。
     * 子表字段用 PdsCommonUtils.cloneCols 深拷贝；其余字段直接 set。
     */
    public static void setRowValueForModel(PdsMobDataContext context, DynamicObject newRow,
                                           List<String> properties, DynamicObject row) {
        String suffix = context.getSuffix();
        for (String property : properties) {
            if (context.getExcludedFields().contains(property)) {
                continue;
            }
            try {
                String fieldName = property.replace(suffix, "");
                Object raw = row.get(fieldName);
                if (raw instanceof DynamicObjectCollection) {
                    // 子表字段需深拷贝，避免共享引用
                    newRow.set(property, PdsCommonUtils.cloneCols(row, fieldName));
                } else {
                    // Unlike setRowValue, a referenced DynamicObject is set as the object itself,
                    // not its id.
                    newRow.set(property, raw);
                }
            } catch (RuntimeException e) {
                // 不能写入的字段跳过
            }
        }
    }

}
