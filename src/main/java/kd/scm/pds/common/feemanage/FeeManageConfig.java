/*
 * Supplies the fee settings read by the payment code: a project's fee way, org and currency, a
 * number for a new fee surplus bill, and the field values to copy onto that bill.
 * getFeeManageConfig also provides the fallback org for getSurplusFieldsValue. The static helpers
 * getValue, setValue and getId are shared with PaymentEntryHelper and PaymentStatusHelper, and
 * they let every field access cope with entities that lack the field and with reference fields
 * that hold objects.
 */
package kd.scm.pds.common.feemanage;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Description: 费用管理配置的默认实现：项目的费用方式（feeway：C020702 按项目，C020703 按标段）、
 * 费用利用单（src_feesurplus）编号及字段值
 */
public class FeeManageConfig implements IFeeManageConfig {

    private static final long serialVersionUID = 1L;

    /** 按项目收费 */
    static final String FEEWAY_PROJECT = "C020702";

    /** 按标段收费 */
    static final String FEEWAY_PACKAGE = "C020703";

    /** 费用利用单的字段 */
    static final String[] SURPLUS_FIELDS = { "org", "feeitem", "source", "supplier", "currency", "surplustype",
            "project", "package" };

    /**
     * 项目的费用配置：projectid、feeway（项目未设置时按项目）、org、currency。找不到项目时返回null。
     */
    @Override
    public Map<String, Object> getFeeManageConfig(FeeManageContext context) {
        DynamicObject projectObj = context.getProjectObj();
        long projectId = context.getProjectId();
        // A zero id on the context falls back to projectid in the extension parameters.
        if (projectId == 0) {
            projectId = PdsCommonUtils.object2Long(context.getDataMap().get("projectid"));
        }
        // The exists check avoids loading a pk that has no project row. With neither an object nor
        // a valid id, the method returns null.
        if (null == projectObj && projectId > 0 && QueryServiceHelper.exists("src_project", projectId)) {
            projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        }
        if (null == projectObj) {
            return null;
        }
        Map<String, Object> configMap = new HashMap<>(8);
        configMap.put("projectid", projectObj.getPkValue());
        Object feeway = getValue(projectObj, "feeway");
        // feeway may be a base data reference, in which case its number is used, so callers can
        // always compare against FEEWAY_PROJECT and FEEWAY_PACKAGE.
        if (feeway instanceof DynamicObject) {
            feeway = ((DynamicObject) feeway).getString("number");
        }
        // An unset fee way counts as by project, which is also what PaymentEntryHelper assumes
        // when the key is missing.
        configMap.put("feeway", StringUtils.isBlank(feeway) ? FEEWAY_PROJECT : String.valueOf(feeway));
        // getId turns the org and currency references into their pks; a field the project lacks
        // gives null.
        configMap.put("org", getId(getValue(projectObj, "org")));
        configMap.put("currency", getId(getValue(projectObj, "currency")));
        return configMap;
    }

    /**
     * 按编码规则生成；无编码规则时为 FS + 日期 + 当日序号
     */
    @Override
    public String buildSurplusBillNo(FeeManageContext context) {
        DynamicObject surplusObj = BusinessDataServiceHelper.newDynamicObject("src_feesurplus");
        // The draft bill receives every extension parameter whose key names one of its fields, so
        // code rule segments can read them; setValue drops unknown keys.
        for (Map.Entry<String, Object> entry : context.getDataMap().entrySet()) {
            setValue(surplusObj, entry.getKey(), entry.getValue());
        }
        String billNo = null;
        // A configured code rule takes precedence. A blank number from it also falls through to
        // the fallback below.
        if (CodeRuleServiceHelper.isExist("src_feesurplus", surplusObj, null)) {
            billNo = CodeRuleServiceHelper.getNumber("src_feesurplus", surplusObj, null);
        }
        if (StringUtils.isNotBlank(billNo)) {
            return billNo;
        }
        // Fallback example: if bills with the FS-plus-today prefix already end in 0003 and 0012,
        // the next number ends in 0013.
        String prefix = "FS" + new SimpleDateFormat("yyyyMMdd").format(TimeServiceHelper.now());
        int maxSeq = 0;
        for (DynamicObject row : QueryServiceHelper.query("src_feesurplus", "billno",
                new QFilter[] { new QFilter("billno", "like", prefix + "%") })) {
            String seq = row.getString("billno").substring(prefix.length());
            // Only all-digit suffixes of up to nine digits count. This keeps Integer.parseInt
            // within int range and skips bills that merely start with the prefix.
            if (seq.matches("\\d{1,9}")) {
                maxSeq = Math.max(maxSeq, Integer.parseInt(seq));
            }
        }
        // %04d pads to four digits; beyond 9999 the suffix simply grows longer.
        return prefix + String.format("%04d", maxSeq + 1);
    }

    /**
     * 费用利用单字段值，取自付款记录，付款记录没有的取扩展参数
     */
    @Override
    public Map<String, Object> getSurplusFieldsValue(FeeManageContext context) {
        Map<String, Object> fieldMap = new HashMap<>(16);
        DynamicObject paymentObj = context.getPaymentObj();
        for (String field : SURPLUS_FIELDS) {
            // Each field comes from the payment record first, with references reduced to pks. A
            // null there, or no payment record at all, falls back to the extension parameter of
            // the same name.
            Object value = null == paymentObj ? null : getId(getValue(paymentObj, field));
            if (null == value) {
                value = context.getDataMap().get(field);
            }
            fieldMap.put(field, value);
        }
        // org is the only field with a further fallback: the project's org from
        // getFeeManageConfig, or null when no project is found.
        if (null == fieldMap.get("org")) {
            Map<String, Object> configMap = getFeeManageConfig(context);
            fieldMap.put("org", null == configMap ? null : configMap.get("org"));
        }
        // Copies project, package and supplier under the projectid, packageid and supplierid keys
        // that createPaymentEntryInit reads.
        putIdKeys(fieldMap);
        return fieldMap;
    }

    /**
     * 费用利用单字段值，取自当前页面
     */
    @Override
    public Map<String, Object> getSurplusFieldsValue(IDataModel model) {
        Map<String, Object> fieldMap = new HashMap<>(16);
        DynamicObject dataEntity = model.getDataEntity();
        for (String field : SURPLUS_FIELDS) {
            fieldMap.put(field, getId(getValue(dataEntity, field)));
        }
        // surplusamount and billid are added only in this page-based variant, taken from the bill
        // being edited.
        fieldMap.put("surplusamount", getValue(dataEntity, "surplusamount"));
        fieldMap.put("billid", dataEntity.getPkValue());
        putIdKeys(fieldMap);
        return fieldMap;
    }

    /**
     * 付款记录查找所用的键：projectid、packageid、supplierid
     */
    private void putIdKeys(Map<String, Object> fieldMap) {
        fieldMap.put("projectid", fieldMap.get("project"));
        fieldMap.put("packageid", fieldMap.get("package"));
        fieldMap.put("supplierid", fieldMap.get("supplier"));
    }

    static boolean hasProperty(DynamicObject obj, String name) {
        // Checks the entity's declared properties, so callers can touch optional fields on any
        // entity; a null object gives false.
        return null != obj && obj.getDataEntityType().getProperties().containsKey(name);
    }

    static Object getValue(DynamicObject obj, String name) {
        // Returns null both for a null value and for a field the entity lacks.
        return hasProperty(obj, name) ? obj.get(name) : null;
    }

    static void setValue(DynamicObject obj, String name, Object value) {
        // Writes only fields the entity declares and ignores all others without error.
        if (hasProperty(obj, name)) {
            obj.set(name, value);
        }
    }

    static Object getId(Object value) {
        // A reference value becomes its pk; ids, plain values and null pass through unchanged.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
