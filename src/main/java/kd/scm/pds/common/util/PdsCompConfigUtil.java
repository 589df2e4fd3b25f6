/*
 * Picks the component configuration template (pds_compconfig) that best fits a bill for a
 * registered component, then reads field settings such as visible, editable or must-input from
 * that template's entry rows. The lookup first finds the enabled component registration
 * (pds_compreg) by entity name and component number, then loads the enabled templates for that
 * registration and its business node. Each template is keyed by joining its values for the
 * grouping properties with "_". The bill's values are built the same way, and the template that
 * matches on the most positions without conflicting wins. Values pass through an IGetValFunction,
 * by default one backed by an extension plugin or PdsCompConfigGetValHandler.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.compconfig.PdsCompConfigGetValHandler;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.function.IGetValFunction;

public class PdsCompConfigUtil {
    /**
     * Returns one template for the registration matching entityKey and compKey, or null when no
     * enabled registration matches. A null key drops that condition. Only id and the entry fields
     * added by DynamicObjectUtil are selected, so callers should read entry rows, not header
     * fields.
     */
    public static DynamicObject getCompConfig(String entityKey, String compKey) {
        QFilter bidCompfilter = new QFilter("enable", "=", "1");
        if (null != entityKey) {
            bidCompfilter.and("biznode.bizobject", "=", entityKey);
        }
        if (null != compKey) {
            bidCompfilter.and("bizobject.number", "=", compKey);
        }

        DynamicObject bidComp = BusinessDataServiceHelper.loadSingle("pds_compreg",
                "id,biznode,bizobject", new QFilter[] {bidCompfilter});
        if (null == bidComp) {
            return null;
        }

        // 获取配置模版
        String selectFields = "id";
        selectFields =
            kd.scm.common.util.DynamicObjectUtil.getEntrySelectfields(selectFields, "pds_compconfig", "entryentity",
                false);
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObject bizNode = bidComp.getDynamicObject("biznode");
        if (null != bizNode) {
            // Without a business node on the registration, templates of any node qualify, limited
            // only by component.
            filter.and("biznode", "=", Long.parseLong(bizNode.getPkValue().toString()));
        }

        filter.and("component", "=", Long.parseLong(bidComp.getPkValue().toString()));
        DynamicObject compConfig =
            BusinessDataServiceHelper.loadSingle("pds_compconfig", selectFields, new QFilter[] {
                filter});
        return compConfig;
    }

    /**
     * @param obj bill or compConfig
     */
    public static DynamicObject getCompConfig(DynamicObject obj, String compKey, List<String> groupPros,
        IGetValFunction getValFunction) {
        // Null when obj is null, no registration matches, or no enabled template exists.
        DynamicObject[] compConfigs = getCompconfigObjs(obj, compKey);
        if (null == compConfigs) {
            return null;
        }

        // Bill mode makes getVals resolve "purchaser" to the current user instead of a stored
        // field.
        boolean isBill = true;
        List<String> proValList = getVals(obj, groupPros, isBill, getValFunction);
        int maxMatchCount = 0;
        DynamicObject compConfig = null;
        // 按组合键值分组
        Map<String, DynamicObject> groupKeyCompConfigMap = groupCompConfig(compConfigs, groupPros);
        // 找到最小内聚度的模板配置
        for (Map.Entry<String, DynamicObject> configEntry : groupKeyCompConfigMap.entrySet()) {
            String groupKey = configEntry.getKey();
            String[] vals = groupKey.split("_");
            // 匹配度
            int matchCount = 0;
            int nullCount = 0;
            boolean isAllNull = true;
            // 每个模板和业务数据对比
            for (int i = 0; i < proValList.size(); i++) {
                boolean isMatch = false;
                // 业务值相同
                if (proValList.get(i).equals(vals[i])) {
                    matchCount += 1;
                    isMatch = true;
                }
                if (!"null".equals(vals[i])) {
                    // 非空条件数
                    isAllNull = false;
                } else if (!isMatch) {
                    // 模版条件为空,业务值不相同
                    nullCount += 1;
                }
            }
            // Example with bill values [A,B,null,D,U,N] and template "A_null_null_D_null_null":
            // positions 0, 2 and 3 are equal, so matchCount is 3. Positions 1, 4 and 5 are unequal
            // wildcards, so nullCount is 3. The sum 6 equals the size, so the template is
            // accepted. A template "A_X_..." fails because position 1 is neither equal nor a
            // wildcard. Ties keep whichever entry HashMap iteration met first.
            if (maxMatchCount < matchCount && (matchCount + nullCount) == proValList.size()) {
                maxMatchCount = matchCount;
                compConfig = configEntry.getValue();
                // 两者都为空，等于值，如果两者不同值，则取上个 TODO 多个吻合度相同处理
            } else if (maxMatchCount == 0 && matchCount == 0 && isAllNull) {
                compConfig = configEntry.getValue();
            }
        }
        return compConfig;
    }

    public static DynamicObject getCompConfig(DynamicObject obj, String compKey, List<String> groupPros) {

        // A null function makes getVals build the default plugin-backed function.
        return getCompConfig(obj, compKey, groupPros, null);
    }

    /**
     * 获取最匹配的配置模板
     * 
     * @param obj bill or compConfig
     */
    public static DynamicObject getCompConfig(DynamicObject obj, String compKey) {
        // Uses the fixed six grouping properties from getGroupKeys.
        List<String> groupPros = getGroupKeys();
        return getCompConfig(obj, compKey, groupPros);
    }

    /**
     * 获取模板
     * 
     * @param obj bill or compConfig
     */
    public static DynamicObject[] getCompconfigObjs(DynamicObject obj, String compKey) {
        if (null == obj) {
            return null;
        }

        // The registration is found through the entity name of the object passed in, so a bill and
        // a template of the same type resolve to the same registration.
        String entityKey = obj.getDynamicObjectType().getName();

        QFilter bidCompfilter = new QFilter("enable", "=", "1");
        if (null != entityKey) {
            bidCompfilter.and("biznode.bizobject", "=", entityKey);
        }
        if (null != compKey) {
            bidCompfilter.and("bizobject.number", "=", compKey);
        }

        DynamicObject bidComp = BusinessDataServiceHelper.loadSingle("pds_compreg",
                "id,biznode,bizobject", new QFilter[] {bidCompfilter});
        if (null == bidComp) {
            return null;
        }

        // 获取配置模版
        String selectFields = kd.scm.common.util.DynamicObjectUtil.getSelectfields("pds_compconfig", false);
        selectFields =
            kd.scm.common.util.DynamicObjectUtil.getEntrySelectfields(selectFields, "pds_compconfig", "entryentity",
                false);
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObject bizNode = bidComp.getDynamicObject("biznode");
        if (null != bizNode) {
            filter.and("biznode", "=", Long.parseLong(bizNode.getPkValue().toString()));
        }

        filter.and("component", "=", Long.parseLong(bidComp.getPkValue().toString()));
        DynamicObject[] compConfigs =
            BusinessDataServiceHelper.load("pds_compconfig", selectFields, new QFilter[] {
                filter});
        // An empty result becomes null, so callers check only for null.
        if (compConfigs.length == 0) {
            return null;
        }
        return compConfigs;
    }

    /**
     * 组合键作为mapKey，最小内聚度的配置
     */
    public static Map<String, DynamicObject> groupCompConfig(DynamicObject[] compConfigs, List<String> groupPros) {
        // 按组合键值分组
        Map<String, DynamicObject> groupKeyCompConfigMap = new HashMap<>(8);
        // Example: template values [1001, null, 7, ...] produce the key "1001_null_7_..."; the
        // separator is added only before the second and later values.
        for (DynamicObject compConfig : compConfigs) {
            // Template mode, so "purchaser" is read from the template's own field rather than the
            // current user.
            List<String> vals = getVals(compConfig, groupPros, false);
            StringBuilder groupKey = new StringBuilder();
            for (String val : vals) {
                if (groupKey.length() > 0) {
                    groupKey.append('_');
                    groupKey.append(val);
                } else {
                    groupKey.append(val);
                }
            }
            // A later template with an identical key overwrites the earlier one.
            groupKeyCompConfigMap.put(groupKey.toString(), compConfig);
        }
        return groupKeyCompConfigMap;
    }

    private static List<String> getVals(DynamicObject obj, List<String> groupPros, boolean isBill,
        IGetValFunction getValFunction) {
        // 给模板和单据赋值
        if (null == getValFunction) {
            // The default function is rebuilt on each call, so its lazily loaded plugin is looked
            // up again on every call.
            getValFunction = getFunction(PdsCompConfigUtil.getSpecialFields(), PdsCompConfigUtil.getSpecialBills());
        }
        StringBuilder msg = new StringBuilder();

        List<String> proValList = new ArrayList<>(16);
        for (int j = 0; j < groupPros.size(); j++) {
            String proName = groupPros.get(j);
            Object proValObj = null;
            // "null" is the default, so a missing property, a null value and a failed read all
            // compare the same way.
            String proVal = "null";
            try {
                // On bills, purchaser matching always uses the logged-in user's id, whatever the
                // bill stores.
                if (isBill && "purchaser".equals(proName)) {
                    // 采购专员特殊处理
                    proValObj = RequestContext.get().getCurrUserId();
                } else {
                    IDataEntityProperty pro = obj.getDynamicObjectType().getProperty(proName);
                    // Properties absent from the object's type leave proValObj null, so the value
                    // becomes "null" instead of throwing.
                    if (null != pro) {
                        proValObj = obj.get(proName);
                    }
                }
                if (null != proValObj && proValObj instanceof DynamicObject) {
                    // Basedata references are compared by primary key only.
                    proVal = String.valueOf(((DynamicObject)proValObj).getPkValue());
                } else {
                    proVal = String.valueOf(proValObj);
                }
            } catch (Exception e) {
                // Read failures are collected, not thrown, and logged once after the loop. The
                // failed property keeps the value "null".
                if (msg.length() > 0) {
                    msg.append(";").append("pro:").append(proName).append(",ex:").append(e.getMessage());
                } else {
                    msg.append("###getVals pro:").append(proName).append(",ex:").append(e.getMessage());
                }
            }
            // The function can override the raw value; its result is what gets compared.
            proVal = getValFunction.getVal(obj, proName, proVal);
            // ""和null区分
            proValList.add(proVal.trim().length() == 0 ? "null" : proVal);
        }
        if (msg.length() > 0) {
            BizLog.log(msg.toString());
        }
        return proValList;
    }

    private static List<String> getVals(DynamicObject obj, List<String> groupPros, boolean isBill) {

        return getVals(obj, groupPros, isBill, null);
    }

    /**
     * The order defines key positions in groupCompConfig and getCompConfig, so reordering or
     * adding entries changes every template key.
     */
    public static List<String> getGroupKeys() {
        List<String> groupPros = new ArrayList<>();
        groupPros.add("sourcetype");
        groupPros.add("sourceclass");
        groupPros.add("srctype");
        groupPros.add("purdept");
        groupPros.add("purchaser");
        groupPros.add("negotiatetype");
        return groupPros;
    }

    /**
     * 页面可见的字段，对应基础资料扩展里必录的字段
     * 
     * @param obj
     * @param entityKey
     * @param entryKey
     * @return
     */
    public static List<String> getVisiblePros(DynamicObject obj, String entityKey, String entryKey) {
        // The entityKey argument is handed to getCompConfig as the component number.
        return getPros(obj, entityKey, entryKey, Boolean.TRUE, null);
    }

    /**
     * 页面可编辑的字段，对应基础资料的扩展里的字段
     * 
     * @param obj
     * @param entityKey
     * @param entryKey
     * @return
     */
    public static List<String> getEditablePros(DynamicObject obj, String entityKey, String entryKey) {
        return getPros(obj, entityKey, entryKey, Boolean.TRUE, Boolean.TRUE);
    }

    /**
     * A null or false flag skips that check. When both flags are set, a row must be both visible
     * and editable.
     */
    private static List<String> getPros(DynamicObject obj, String entityKey, String entryKey, Boolean isVisable,
        Boolean isEditable) {
        // entityKey serves both as the component number here and as the metadata key below.
        DynamicObject compConfig = PdsCompConfigUtil.getCompConfig(obj, entityKey);
        List<String> proList = new ArrayList<>();
        if (null == compConfig) {
            // An empty list, not null, is returned when no template fits.
            return proList;
        }

        // 获取基础资料元数据
        Map<String, String> propetiesMap = PdsMetadataUtil.getProMap(entityKey);
        DynamicObjectCollection cols = compConfig.getDynamicObjectCollection("entryentity");
        for (DynamicObject col : cols) {
            String fieldId = col.getString("fieldid");
            // Rows whose fieldid is unknown to the metadata map for entityKey are skipped.
            if (null != fieldId && null != propetiesMap.get(fieldId)) {
                // "entry.field" ids are split so only the field part is returned; plain ids have
                // no entry key.
                String[] fieldKeys = fieldId.split("\\.");
                String fieldKey = null;
                String fieldEntryKey = null;
                if (fieldKeys.length > 1) {
                    fieldEntryKey = fieldKeys[0];
                    fieldKey = fieldKeys[1];
                } else {
                    fieldKey = fieldId;
                }

                if (null != isVisable && isVisable) {
                    boolean curIsVisible = col.getBoolean("isvisible");
                    if (!curIsVisible) {
                        continue;
                    }
                }

                if (null != isEditable && isEditable) {
                    boolean curIsEditable = col.getBoolean("iseditable");
                    if (!curIsEditable) {
                        continue;
                    }
                }

                // With an entryKey, only fields of that entry are kept. Without one, header fields
                // and the field parts of entry fields are all returned together.
                if (null != entryKey) {
                    if (entryKey.equals(fieldEntryKey)) {
                        proList.add(fieldKey);
                    }
                } else {
                    proList.add(fieldKey);
                }
            }
        }
        return proList;
    }

    // 比较字段是否必填
    public static Map<String, String> getMustInputValByCompConfig(Object configId) {
        Map<String, String> mustInputValMap = new HashMap<>(8);
        DynamicObject compConfigObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(configId.toString()),
            "pds_compconfig");
        if (null == compConfigObj) {
            return mustInputValMap;
        }
        // 获取模板的属性字段
        DynamicObjectCollection cols = compConfigObj.getDynamicObjectCollection("entryentity");
        String comKey = compConfigObj.getString("component.bizobject.number");
        // 获取配置单元绑定的字段
        Map<String, String> propetiesLinkMap = PdsMetadataUtil.getProMap(comKey);
        for (DynamicObject col : cols) {
            boolean isVisiable = col.getBoolean("isvisible");
            boolean isMustInput = col.getBoolean("ismustinput");
            if (isVisiable && isMustInput) {
                String fieldId = col.getString("fieldid");
                String fieldName = col.getString("fieldname");
                // 若配置模板绑定过字段，则为绑定字段名
                String metaName = propetiesLinkMap.get(fieldId);
                // A bound metadata name takes precedence over the row's stored fieldname.
                fieldName = StringUtils.isBlank(metaName) ? fieldName : metaName;
                // 显示名称替换原字段名
                String displayName = col.getString("displayname");
                if (!StringUtils.isBlank(displayName)) {
                    // The entry prefix is taken from fieldName, so "entry.price" with display name
                    // "Unit price" becomes "entry.Unit price". Header fields keep the bare display
                    // name.
                    String[] fieldsKey = fieldName.split("\\.");
                    String prefix = "";
                    if (fieldsKey.length > 1) {
                        prefix = fieldsKey[0];
                        displayName = prefix + '.' + displayName;
                    }
                }
                fieldName = StringUtils.isBlank(displayName) ? fieldName : displayName;
                mustInputValMap.put(fieldId, fieldName);
            }
        }
        return mustInputValMap;
    }

    /**
     * The view is not used; checking is the same as the two-argument overload.
     */
    public static boolean isValidate(Object proVal, IFormView view, String fieldKey) {
        return isValidate(proVal, fieldKey);
    }

    /**
     * Treats a value as filled unless it is null, a Long or Integer zero (an empty basedata id is
     * 0L), a BigDecimal numerically zero, an empty multi-basedata collection, or blank by
     * StringUtils.
     */
    public static boolean isValidate(Object proVal, String fieldKey) {
        boolean isValidate = true;
        if (null == proVal) {
            isValidate = false;
        } else if (proVal instanceof Long) {
            // 基础资料是0l
            Long longVal = (Long)proVal;
            if (longVal.longValue() == 0l) {
                isValidate = false;
            }
        } else if (proVal instanceof Integer) {
            Integer intVal = (Integer)proVal;
            if (intVal.intValue() == 0) {
                isValidate = false;
            }
        } else if (proVal instanceof BigDecimal) {
            BigDecimal decimalVal = (BigDecimal)proVal;
            // compareTo rather than equals, so 0.00 also counts as empty despite its different
            // scale.
            if (decimalVal.compareTo(BigDecimal.ZERO) == 0) {
                isValidate = false;
            }
        } else if (proVal instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection cols = (MulBasedataDynamicObjectCollection)proVal;
            if (cols.size() == 0) {
                isValidate = false;
            }
        } else {
            if (StringUtils.isBlank(proVal)) {
                isValidate = false;
            }
        }
        return isValidate;
    }

    /**
     * compKey is used both to pick the template and to fetch the metadata for filtering rows.
     */
    public static List<String> getPros(DynamicObject obj, String compKey, String compEntryKey, String pro, boolean val) {
        DynamicObject compConfig = PdsCompConfigUtil.getCompConfig(obj, compKey);
        List<String> proList = new ArrayList<>();
        if (null == compConfig) {
            return proList;
        }
        return getProsByCompConfig(compConfig, compKey, compEntryKey, pro, val);
    }

    /**
     * Returns the field keys of entry rows whose boolean column named by pro equals val. For
     * example, pro "ismustinput" with val false gives the fields that are not required. Rows are
     * filtered by metadata and entry key as in the private getPros.
     */
    public static List<String> getProsByCompConfig(DynamicObject compConfig, String compKey, String compEntryKey,
        String pro, boolean val) {

        List<String> proList = new ArrayList<>();
        if (null == compConfig) {
            return proList;
        }

        // 获取元数据
        Map<String, String> propetiesMap = PdsMetadataUtil.getProMap(compKey);
        DynamicObjectCollection cols = compConfig.getDynamicObjectCollection("entryentity");
        for (DynamicObject col : cols) {
            String fieldId = col.getString("fieldid");
            if (null != fieldId && null != propetiesMap.get(fieldId)) {
                String[] fieldKeys = fieldId.split("\\.");
                String fieldKey = null;
                String fieldEntryKey = null;
                if (fieldKeys.length > 1) {
                    fieldEntryKey = fieldKeys[0];
                    fieldKey = fieldKeys[1];
                } else {
                    fieldKey = fieldId;
                }

                boolean proVal = col.getBoolean(pro);
                if (!(proVal == val)) {
                    continue;
                }

                if (null != compEntryKey) {
                    if (compEntryKey.equals(fieldEntryKey)) {
                        proList.add(fieldKey);
                    }
                } else {
                    proList.add(fieldKey);
                }
            }
        }
        return proList;
    }

    public static boolean isTemplateChanged(IFormView compView) {
        // Only the string "1" counts as changed; a missing parameter means false.
        String param = (String)compView.getFormShowParameter().getCustomParam("isTemplateChanged");
        if (null != param && "1".equals(param)) {
            return true;
        }
        return false;
    }

    public static boolean parentIsProject(IFormView compView) {
        IFormView parentView = compView.getParentView();
        if (parentView == null) {
            return false;
        }
        // True only when the parent form's entity is src_project; false when there is no parent
        // form.
        return Objects.equals(parentView.getEntityId(), "src_project");
    }

    // 获取取值接口
    public static IGetValFunction getFunction(Set<String> fieldSet, Set<String> billSet) {
        return new IGetValFunction() {
            private static final long serialVersionUID = 1L;
            // Stays null until the first getVal call.
            IExtPluginHandler getValHandler = null;

            // Stays "" when the default handler is used, because it is filled only from a
            // registered plugin's parameters.
            String supUserGetvalKey = "";

            @Override
            public String getVal(DynamicObject obj, String pro, String val) {
                // 获取组件配置模板采购专员值切换时动态获取专员值插件类
                if (null == getValHandler) {
                    getValHandler = (IExtPluginHandler)ExtPluginFactory.getInstance()
                        .getExtPluginInstance("IPdsCompConfigService");
                    if (null == getValHandler) {
                        // With no registered IPdsCompConfigService plugin, the built-in handler is
                        // used and no extension parameter is read.
                        getValHandler = new PdsCompConfigGetValHandler();
                    } else {
                        // The plugin's "supUserGetvalKey" setting is read from pds_extplugin under
                        // its class name, defaulting to "".
                        Object supUserGetvalKey = ExtParameterUtils.getExtParameterValueByPluginname(
                            "pds_extplugin",
                            getValHandler.getClass().getCanonicalName(),
                            "supUserGetvalKey", "");
                        this.supUserGetvalKey = String.valueOf(supUserGetvalKey);
                    }
                }
                // 扩展配置插件类中获取值
                String returnVal = val;
                // The handler is always set by this point, so the incoming value is always
                // replaced by the handler's result data.
                if (null != getValHandler) {
                    ExtPluginContext context = new ExtPluginContext();
                    context.setBillObj(obj);
                    // The handler receives the bill, the property name, its current value, both
                    // sets and the extension key through this map.
                    Map<Object, Object> paramMap = new HashMap<>(4);
                    paramMap.put("fieldSet", fieldSet);
                    paramMap.put("billSet", billSet);
                    paramMap.put("pro", pro);
                    paramMap.put("val", val);
                    paramMap.put("supUserGetvalKey", this.supUserGetvalKey);
                    context.setParamMap(paramMap);
                    Result<String> result = getValHandler.processToReuslt(context);
                    returnVal = result.getData();
                }

                return returnVal;
            }
        };
    }

    /**
     * Passed as "fieldSet" to the value handler; these are the first three grouping properties.
     */
    public static Set<String> getSpecialFields() {
        Set<String> fieldSet = new HashSet<>(4);
        fieldSet.add("sourcetype");
        fieldSet.add("sourceclass");
        fieldSet.add("srctype");
        return fieldSet;
    }

    /**
     * Passed as "billSet" to the value handler, naming the bill entities it is told about.
     */
    public static Set<String> getSpecialBills() {
        Set<String> billSet = new HashSet<>(4);
        billSet.add("src_negotiatebill");
        billSet.add("src_bidchange");
        billSet.add("tnd_tenderbill");
        billSet.add("tnd_quotebill");
        return billSet;
    }
}
