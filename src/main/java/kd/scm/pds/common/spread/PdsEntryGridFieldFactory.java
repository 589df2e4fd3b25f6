/*
 * Builds the three pieces of one dynamic entry-grid column from its field mapping. The first is a
 * runtime edit control bound to the view, the model and the entryentity entry. The second is an
 * EntryFieldAp metadata object that carries the label, width, lock statuses and an underlying
 * Field. The third is a dynamic property for the entry's data structure. The control and Field
 * builders pick their concrete type by testing the mapping's data type code in a fixed order, so
 * earlier checks win, and a null mapping falls back to text. The class keeps no state, and every
 * member is static.
 */
package kd.scm.pds.common.spread;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;

/**
 * 动态字段创建工厂
 *
 * <p>负责根据字段映射配置创建 FieldEdit（运行时控件）和 EntryFieldAp（元数据 AP 对象），
 * 以及 DynamicSimpleProperty（动态属性）。
 *
 */
final class PdsEntryGridFieldFactory {

    private PdsEntryGridFieldFactory() {
        // Utility class, no instantiation
    }

    // ========== FieldEdit 创建（运行时控件） ==========

    /**
     * 创建动态 FieldEdit 字段编辑控件
     *
     * <p>根据 FieldMapping 的数据类型创建对应的 FieldEdit 子类。</p>
     *
     * @param fieldKey            字段 Key
     * @param view                视图
     * @param model               数据模型
     * @param fieldKeyMappingMap 字段映射 Map
     * @return 创建的 FieldEdit 控件
     */
    static FieldEdit createFieldEdit(String fieldKey, IFormView view,
            IDataModel model,
            Map<String, PdsSpreadFullConfig.FieldMapping> fieldKeyMappingMap) {
        // A key that is absent from the map yields a null mapping here; the builder turns that
        // into a TextEdit, and applyComboItems then skips it.
        PdsSpreadFullConfig.FieldMapping fm = fieldKeyMappingMap.get(fieldKey);
        FieldEdit fieldEdit = buildFieldEditByType(fm);

        // The entry key and entry control key are the literal entryentity here. They do not come
        // from the configured entry entity key that the formula helper reads.
        fieldEdit.setKey(fieldKey);
        fieldEdit.setEntryKey("entryentity");
        fieldEdit.setEntryControlKey("entryentity");
        fieldEdit.setView(view);
        fieldEdit.setModel(model);

        // Combo items are attached last, after the control already has its key, view and model.
        applyComboItems(fieldEdit, fm);
        return fieldEdit;
    }

    /**
     * The order of the checks decides the result. For example, a mapping with data type 1 that is
     * also button-styled becomes a TextEdit, not an IntegerEdit, because the button check comes
     * first; a checkbox (7) never reaches the numeric check.
     */
    private static FieldEdit buildFieldEditByType(PdsSpreadFullConfig.FieldMapping fm) {
        // null fm → TextEdit
        if (fm == null) {
            return new TextEdit();
        }
        String dataType = fm.getDataType();
        // SELECT 类型 → ComboEdit
        if ("9".equals(dataType)) {
            return new ComboEdit();
        }
        if ("5".equals(dataType)) {
            return new DateEdit();
        }
        // CHECKBOX 类型 → FieldEdit
        if ("7".equals(dataType)) {
                return new FieldEdit();
        }
        // 类型 A → ComboEdit
        if ("A".equals(dataType)) {
                return new ComboEdit();
        }
        // BASEDATA 类型且 withEntity：使用 TextEdit 文本输入
        if ("8".equals(dataType) && fm.isBasedataWithEntity()) {
                return new TextEdit();
        }
        // 按钮类/文本按钮类 → TextEdit（配合 TextField 按钮样式）
        if (fm.isButtonStyle() || fm.isButtonTextStyle()) {
                return new TextEdit();
        }
        // INTEGER/LONG 类型 → IntegerEdit
        if ("1".equals(dataType) || "2".equals(dataType)) {
                return new IntegerEdit();
        }
        // 数字类 → 根据精度类型决定控件类型
        if (fm.isNumericType()) {
            return resolveNumericEdit(fm);
        }
        return new TextEdit();
    }

    /**
     * Items are set only on a ComboEdit with a non-null mapping. A null or empty item list leaves
     * the control untouched, and an exception while setting items is swallowed so that the control
     * is still returned.
     */
    private static void applyComboItems(FieldEdit fieldEdit, PdsSpreadFullConfig.FieldMapping fm) {
        if (!(fieldEdit instanceof ComboEdit) || fm == null) {
        } else {
            List<ComboItem> comboItems = PdsEntryGridComboHelper.buildComboItems(fm);
            if (comboItems != null && !comboItems.isEmpty()) {
                try {
                    ((ComboEdit) fieldEdit).setComboItems(comboItems);
                } catch (Exception ignored) {
                    // 忽略
                }
            }
        }
    }

    /**
     * Precision type 3 gives QtyEdit, 1 or 2 gives AmountEdit, and any other value, including
     * null, gives DecimalEdit.
     */
    private static FieldEdit resolveNumericEdit(PdsSpreadFullConfig.FieldMapping fm) {
        String pt = fm.getPrecisionType();
        if ("3".equals(pt)) {
                return new QtyEdit();
        }
        if ("1".equals(pt) || "2".equals(pt)) {
                return new AmountEdit();
        }
        return new DecimalEdit();
    }

    // ========== EntryFieldAp 创建（元数据 AP 对象） ==========

    /**
     * 创建 EntryFieldAp 字段元数据对象
     *
     * <p>创建 EntryFieldAp 对象并设置 ID、Key、Name、Width、Lock、fireUpdEvt 等属性，
     * 通过 resolveField 创建对应的 Field 子类。
     *
     * @param fm               字段映射
     * @param fieldKey         字段 Key
     * @param displayName      显示名称
     * @param fullConfig       完整配置
     * @param rowDimFieldKeys 行维度字段 Key 集合
     * @param defaultScale     数字字段默认小数位数
     * @return EntryFieldAp 字段对象
     */
    static EntryFieldAp createFieldAp(PdsSpreadFullConfig.FieldMapping fm,
            String fieldKey, String displayName,
            PdsSpreadFullConfig fullConfig,
            Set<String> rowDimFieldKeys, int defaultScale) {
        // Without a display name, the field key doubles as the label; for example, key qty_A with
        // a null name is shown as qty_A.
        String label = displayName != null ? displayName : fieldKey;
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(fieldKey);
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(label));
        // Update events are switched on for every column, whatever its mapping.
        fieldAp.setFireUpdEvt(true);

        // Width is set only when it is positive and is written in pixels, so 120 becomes "120px";
        // otherwise no width is set on the AP.
        if (fm != null && fm.getColWidth() > 0) {
            fieldAp.setWidth(new LocaleString(fm.getColWidth() + "px"));
        }
        // A locked column is locked in every status listed in LOCK_ALL_STATUS.
        if (shouldDisableField(fieldKey, fm, fullConfig, rowDimFieldKeys)) {
            fieldAp.setLock(LOCK_ALL_STATUS);
        }

        Field spreadField = resolveField(fm, fieldKey, defaultScale);
        fieldAp.setField(spreadField);

        return fieldAp;
    }

    /**
     * Comma-separated statuses passed to setLock for a fully locked column.
     */
    private static final String LOCK_ALL_STATUS = "edit,new,view,submit,audit";

    /**
     * A null config, or a lock mode other than 1 or 3, leaves the column unlocked. Mode 1 locks
     * every column. Mode 3 locks row-dimension columns and columns whose mapping is not editable,
     * so rowDimFieldKeys must be non-null under mode 3.
     */
    private static boolean shouldDisableField(String fieldKey,
            PdsSpreadFullConfig.FieldMapping fm,
            PdsSpreadFullConfig fullConfig, Set<String> rowDimFieldKeys) {
        if (fullConfig == null) {
            return false;
        }
        String lockMode = fullConfig.getLockMode();
        if ("1".equals(lockMode)) {
            return true;
        }
        if ("3".equals(lockMode)) {
            return rowDimFieldKeys.contains(fieldKey)
                    || (fm != null && !fm.isEditable());
        }
        return false;
    }

    /**
     * The id and key of the returned Field always equal the field key. Integer and long types get
     * scale 0 while other numeric types use defaultScale; with defaultScale 4, for example, a data
     * type 2 column keeps 0 decimals and other numeric columns keep 4.
     */
    private static Field resolveField(PdsSpreadFullConfig.FieldMapping fm, String fieldKey, int defaultScale) {
        if (fm == null) {
            TextField tf = new TextField();
            initFieldIdKey(tf, fieldKey);
            return tf;
        }
        String dataType = fm.getDataType();
        // CHECKBOX（复选框）：使用 CheckBoxField，默认值 false
        if ("7".equals(dataType)) {
            CheckBoxField cbf = new CheckBoxField();
            initFieldIdKey(cbf, fieldKey);
            // Checkbox columns default to false, so new rows start unchecked.
            cbf.setDefValue(false);
            return cbf;
        }
        // DATETIME（日期时间）
        if ("5".equals(dataType)) {
            DateField df = new DateField();
            initFieldIdKey(df, fieldKey);
            return df;
        }
        // BASEDATA 且 withEntity：使用 TextField 并设置 editStyle=2
        if ("8".equals(dataType)
                && fm.isBasedataWithEntity()) {
            TextField tf = new TextField();
            initFieldIdKey(tf, fieldKey);
            tf.setEditStyle(2);
            return tf;
        }
        // BASEDATA（基础资料）：使用 TextField 显示名称
        if ("8".equals(dataType)) {
            TextField tf = new TextField();
            initFieldIdKey(tf, fieldKey);
            return tf;
        }
        if ("1".equals(dataType)
                || "2".equals(dataType)) {
            // Integer and long columns are stored as decimal fields with no fraction digits.
            return createDecimalField(fieldKey, 0);
        }
        // 其它数字类 → DecimalField（使用默认小数位数）
        if (fm.isNumericType()) {
            return createDecimalField(fieldKey, defaultScale);
        }
        // 文本按钮类/按钮类/其它全部 → TextField
        // 按钮/文本按钮类设置 EditStyle 使文本框显示按钮
        TextField tf = new TextField();
        initFieldIdKey(tf, fieldKey);
        if (fm != null) {
            // Button style gives edit style 1 and button-text style gives edit style 2; button
            // style wins when both flags are set, and anything else stays a plain text field.
            if (fm.isButtonStyle()) {
                tf.setEditStyle(1);
            } else if (fm.isButtonTextStyle()) {
                tf.setEditStyle(2);
            }
        }
        return tf;
    }

    private static void initFieldIdKey(Field field, String fieldKey) {
        field.setId(fieldKey);
        field.setKey(fieldKey);
    }

    private static DecimalField createDecimalField(String fieldKey, int scale) {
        DecimalField field = new DecimalField();
        initFieldIdKey(field, fieldKey);
        field.setScale(scale);
        return field;
    }

    // ========== DynamicSimpleProperty 创建 ==========

    /**
     * 创建动态属性（用于构建分录实体 DynamicProperty 结构）
     *
     * <p>委托给 PdsEntryGridTypeHelper 根据数据类型返回对应的 BOS 属性类型，
     * 数字类的 DecimalProp 再设置小数位数。</p>
     *
     * @param fieldKey      字段 Key
     * @param fm            字段映射
     * @param resolvedScale 小数位数
     * @return DynamicSimpleProperty 实例
     */
    static DynamicSimpleProperty createDynamicProp(String fieldKey,
            PdsSpreadFullConfig.FieldMapping fm, int resolvedScale) {
        // The property type comes from the type helper. Only numeric mappings whose property turns
        // out to be a DecimalProp receive the resolved scale, and every other property is returned
        // unchanged.
        DynamicSimpleProperty prop = PdsEntryGridTypeHelper.createDynamicProp(fieldKey, fm);
        if (fm != null && fm.isNumericType() && prop instanceof DecimalProp) {
            ((DecimalProp) prop).setScale(resolvedScale);
        }
        return prop;
    }

}
