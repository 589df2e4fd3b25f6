/*
 * Names the control types of form fields as strings and sorts them, through static methods, into
 * seven groups: basic data, multi-select basic data, number, text, date, date range and
 * attachment. Each of the 34 constants belongs to exactly one group, so a caller can classify a
 * field type by testing the groups in turn. Membership is an exact, case-sensitive string match
 * against these values. Each method builds a new HashSet on every call, so callers may change the
 * returned set without affecting other callers, at the cost of one allocation per call.
 */
package kd.scm.pds.common.constant;

import java.util.HashSet;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * 字段属性常量
 */
@SdkPublic
public interface FieldTypeConstant {

    /**
     * 金额属性
     */
    public static final String AMOUNTEDIT = "AmountEdit";
    /**
     * 附件属性
     */
    public static final String ATTACHMENTEDIT = "AttachmentEdit";
    /**
     * 附件面板
     */
    public static final String ATTACHMENTPANEL = "AttachmentPanel";
    /**
     * 基础数据
     */
    public static final String BASEDATAEDIT = "BasedataEdit";
    /**
     * 引用数据
     */
    public static final String BASEDATAPROPEDIT = "BasedataPropEdit";
    /**
     * 单据状态
     */
    public static final String BILLSTATUSEDIT = "BillStatusEdit";
    /**
     * 所在城市
     */
    public static final String CITYEDIT = "CityEdit";
    /**
     * 下拉框
     */
    public static final String COMBOEDIT = "ComboEdit";
    /**
     * 日期
     */
    public static final String DATEEDIT = "DateEdit";
    /**
     * 日期区间
     */
    public static final String DATERANGEEDIT = "DateRangeEdit";
    /**
     * 时间
     */
    public static final String DATETIMEEDIT = "DateTimeEdit";
    /**
     * 小数
     */
    public static final String DECIMALEDIT = "DecimalEdit";
    /**
     * 字段属性
     */
    public static final String FIELDEDIT = "FieldEdit";
    /**
     * 物料分类
     */
    public static final String ITEMCLASSEDIT = "ItemClassEdit";
    /**
     * 物料属性组
     */
    public static final String ITEMCLASSTYPEEDIT = "ItemClassTypeEdit";
    /**
     * 长文本
     */
    public static final String LARGETEXTEDIT = "LargeTextEdit";
    /**
     * 主业务组织
     */
    public static final String MAINORGEDIT = "MainOrgEdit";
    /**
     * 多选基础数据
     */
    public static final String MULBASEDATAEDIT = "MulBasedataEdit";
    /**
     * 多选下拉
     */
    public static final String MULCOMBOEDIT = "MulComboEdit";
    /**
     * 组织
     */
    public static final String ORGEDIT = "OrgEdit";
    /**
     * 数量
     */
    public static final String QTYEDIT = "QtyEdit";
    /**
     * 文本
     */
    public static final String TEXTEDIT = "TextEdit";
    /**
     * 计量单位
     */
    public static final String UNITEDIT = "UnitEdit";
    /**
     * 用户
     */
    public static final String USEREDIT = "UserEdit";
    /**
     * 分组
     */
    public static final String GROUPEDIT = "GroupEdit";
    /**
     * 大整数
     */
    public static final String BIGINTEDIT = "BigintEdit";
    /**
     * 物料
     */
    public static final String MATERIELEDIT = "MaterielEdit";
    /**
     * 币别
     */
    public static final String CURRENCYEDIT = "CurrencyEdit";
    /**
     * 国家地区
     */
    public static final String ADMINDIVISIONEDIT = "AdmindivisionEdit";
    /**
     * 省市区选择框
     */
    public static final String ADDRESSEDIT = "AddressEdit";
    /**
     * 辅助属性值
     */
    public static final String ASSISTANTEDIT = "AssistantEdit";
    /**
     * 邮件地址
     */
    public static final String EMAILEDIT = "EmailEdit";
    /**
     * 电话号码
     */
    public static final String TELEPHONEEDIT = "TelephoneEdit";
    /**
     * 整型编辑框
     */
    public static final String INTEGEREDIT = "IntegerEdit";

    // 多选基础资料的类型如下：
    public static Set<String> getMulBasedataType() {
        // Multi-select basic data is kept apart from getBasedataType, so callers can treat it
        // separately from single-value basic data.
        Set<String> typeSet = new HashSet<>();
        typeSet.add(MULBASEDATAEDIT);
        return typeSet;
    }

    // 基础资料的类型如下：
    public static Set<String> getBasedataType() {
        // Thirteen types count as basic data, not only BasedataEdit itself: they include the
        // organization, user, material, currency, unit, city, address, administrative division,
        // group, item class and assistant-property editors.
        Set<String> typeSet = new HashSet<>();
        typeSet.add(BASEDATAEDIT);
        typeSet.add(MATERIELEDIT);
        typeSet.add(CURRENCYEDIT);
        typeSet.add(UNITEDIT);
        typeSet.add(GROUPEDIT);
        typeSet.add(ORGEDIT);
        typeSet.add(MAINORGEDIT);
        typeSet.add(USEREDIT);
        typeSet.add(CITYEDIT);
        typeSet.add(ADMINDIVISIONEDIT);
        typeSet.add(ADDRESSEDIT);
        typeSet.add(ITEMCLASSEDIT);
        typeSet.add(ASSISTANTEDIT);
        return typeSet;
    }

    // 数字类型如下：
    public static Set<String> getNumberType() {
        // Integer, big-integer, decimal, quantity and amount editors share this group, so
        // membership alone does not tell whole numbers from decimals.
        Set<String> typeSet = new HashSet<>();
        typeSet.add(DECIMALEDIT);
        typeSet.add(QTYEDIT);
        typeSet.add(AMOUNTEDIT);
        typeSet.add(BIGINTEDIT);
        typeSet.add(INTEGEREDIT);
        return typeSet;
    }

    // 文本类型如下：
    public static Set<String> getTextType() {
        // Besides plain and large text, this group takes the combo and multi-combo, bill status,
        // field, item class type, basic data property, email and telephone editors.
        Set<String> typeSet = new HashSet<>();
        typeSet.add(TEXTEDIT);
        typeSet.add(FieldTypeConstant.LARGETEXTEDIT);
        typeSet.add(FieldTypeConstant.BILLSTATUSEDIT);
        typeSet.add(FieldTypeConstant.COMBOEDIT);
        typeSet.add(FieldTypeConstant.MULCOMBOEDIT);
        typeSet.add(FieldTypeConstant.FIELDEDIT);
        typeSet.add(FieldTypeConstant.ITEMCLASSTYPEEDIT);
        typeSet.add(FieldTypeConstant.BASEDATAPROPEDIT);
        typeSet.add(FieldTypeConstant.EMAILEDIT);
        typeSet.add(FieldTypeConstant.TELEPHONEEDIT);
        return typeSet;
    }

    // 日期类型如下：
    public static Set<String> getDateType() {
        // Date and date-time share a group, while DateRangeEdit has its own set below, so no range
        // field is classed as a single date by these sets.
        Set<String> typeSet = new HashSet<>();
        typeSet.add(DATEEDIT);
        typeSet.add(DATETIMEEDIT);
        return typeSet;
    }

    // 日期区间类型如下：
    public static Set<String> getDateRangeType() {
        Set<String> typeSet = new HashSet<>();
        typeSet.add(DATERANGEEDIT);
        return typeSet;
    }

    // 附件编辑如下：
    public static Set<String> getAttachType() {
        // Both the attachment field editor and the attachment panel count as attachments.
        Set<String> typeSet = new HashSet<>();
        typeSet.add(ATTACHMENTEDIT);
        typeSet.add(ATTACHMENTPANEL);
        return typeSet;
    }
}
