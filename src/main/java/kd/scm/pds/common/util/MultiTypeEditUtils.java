/*
 * Drives a popup editor for multi-type parameter values. getFieldType maps a control type name to
 * a type code. clickHandle reads the code from the current header or entry-row object, gathers the
 * current value, base data info and combo items, and opens the modal form pds_def_param with a
 * close callback keyed "callbackid". closedCallBackHandle then writes the popup's result into two
 * model fields: a display field and the companion value field named by getFieldNameValue.
 * getParamMap builds the string map that both handlers read, and the type codes 0 to 9 are shared
 * by getFieldType, createParamValue, getValue, getBasedataInfo and getComboList.
 */
package kd.scm.pds.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.scm.pds.common.constant.SrcCommonConstant;

/**
 * @Description 多类型文本控制工具类
 */
public class MultiTypeEditUtils {

    /**
     * @param  pro 文本类型
     * @return     文本字段对应多类型值
     */
    public static String getFieldType(String pro) {
        String type = "";
        // Unknown type names fall back to "0", the same as TextEdit. FieldEdit maps to "7", which
        // createParamValue shows as the boolean editor. A null pro makes the string switch throw
        // NullPointerException.
        switch(pro){
            case "TextEdit":
                type = "0";
                break;
            case "DecimalEdit":
            case "AmountEdit":
                type = "3";
                break;
            case "DateEdit":
                type = "4";
                break;
            case "DateTimeEdit":
                type = "5";
                break;
            case "FieldEdit":
                type = "7";
                break;
            case "BasedataEdit":
            case "OrgEdit":
            case "UserEdit":
            case "MainOrgEdit":
                type = "8";
                break;
            case "ComboEdit":
            case "BillStatusEdit":
                type = "9";
                break;
            default:
                type = "0";
                break;
        }
        return type;
    }

    /**
     * @param paramType 多类型类型：0-文本；3-小数；4-日期；5-日期时间；7-布尔；8-基础资料；9-下拉框
     * @param value 默认值
     * @param basedataInfo 基础资料相关信息
     * @param comboProps 下拉框选项列表
     * @return FormShowParameter
     */
    public static FormShowParameter createParamValue(String paramType, String value, String basedataInfo, List<ComboItem> comboProps){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("value", value);
        // The switch picks the "visible" custom parameter that names the editor the popup shows.
        // Codes 1, 2 and 6 are accepted here although getFieldType never produces them, and any
        // other code falls back to texttype. Only code 8 adds basedatainfo and only code 9 adds
        // comboinfo, serialized with fastjson; clickHandle passes null for both in every other
        // case.
        switch(paramType){
            case "0":
                parameter.setCustomParam("visible", "texttype");
                break;
            case "1":
                parameter.setCustomParam("visible", "integertype");
                break;
            case "2":
                parameter.setCustomParam("visible", "biginttype");
                break;
            case "3":
                parameter.setCustomParam("visible", "decimaltype");
                break;
            case "4":
                parameter.setCustomParam("visible", "datetype");
                break;
            case "5":
                parameter.setCustomParam("visible", "datetimetype");
                break;
            case "6":
                parameter.setCustomParam("visible", "timetype");
                break;
            case "7":
                parameter.setCustomParam("visible", "booleantype");
                break;
            case "8":
                parameter.setCustomParam("visible", "basedatavalue");
                parameter.setCustomParam("basedatainfo", basedataInfo);
                break;
            case "9":
                parameter.setCustomParam("visible", "combotype");
                parameter.setCustomParam("comboinfo", JSONObject.toJSONString(comboProps));
                break;
            default:
                parameter.setCustomParam("visible", "texttype");
                break;
        }
        return parameter;
    }

    /**
     * @param view 视图
     * @param evt ClickEvent
     * @param paramMap 传入参数
     */
    public static void clickHandle(IFormView view, EventObject evt, Map<String, String> paramMap){
        // The clicked control's key is the display field; the helpers below derive its companion
        // value field from it through getFieldNameValue.
        String fieldName = ((Control)evt.getSource()).getKey();
        String pluginName = paramMap.get("pluginname");
        String baseField = paramMap.get("basefield");
        String objectField = paramMap.get("objectfield");
        String paramField = paramMap.get("paramfield");
        String titleField = paramMap.get("titlefield");

        // With no focused entry row, or no object referenced by baseField, there is nothing to
        // edit, so the click is ignored.
        DynamicObject baseObj = getBaseObject(view, baseField);
        if(null == baseObj) {
            return;
        }
        // 类型
        String paramType = PdsCommonUtils.object2String(baseObj.get(paramField), "0");
        // "0" is passed to object2String as the fallback for a missing type; a blank result still
        // stops the click.
        if(StringUtils.isBlank(paramType)){
            return;
        }
        // 参数值
        FormShowParameter parameter = createParamValue(paramType, getValue(view, paramType, fieldName), getBasedataInfo(view, paramType, fieldName, baseField, objectField), getComboList(view, paramType, baseField, objectField));
        String title = baseObj.getString(titleField);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("fieldname", fieldName);
        //覆盖默认配置
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("pds_def_param");
        // 设置回调
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "callbackid"));
        view.showForm(parameter);
    }

    /**
     * 取回调返回值,并进行设值
     * @param view 视图
     * @param evt 事件对象
     * @param paramMap 传入参数
     */
    public static void closedCallBackHandle(IFormView view, ClosedCallBackEvent evt, Map<String, String> paramMap) {
        // Only this class's popup result is handled; other action ids, and a close with null
        // return data, are ignored.
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (!"callbackid".equals(actionId) || returnData == null) {
            return;
        }
        // The return data is cast to a map holding the edited values under "returnData" and the
        // target field key under "fieldname"; a non-map value throws ClassCastException.
        Map<String, Object> dataMap = (Map<String, Object>) returnData;
        Object returnDataMap = dataMap.get("returnData");
        if (returnDataMap instanceof Map) {
            Map<String, Object> param = (Map<String, Object>) returnDataMap;
            String type = PdsCommonUtils.object2String(param.get("type"), "");
            String value = PdsCommonUtils.object2String(param.get("defaultvalue"), "");
            String fieldName = PdsCommonUtils.object2String(dataMap.get("fieldname"), "");
            String fieldNameValue = getFieldNameValue(fieldName);
            // Each branch writes the display field first and the value field second. Combo keeps
            // the selected combo value for display and defaultvalue as the value. Boolean stores
            // "1" or "0" as the value, depending on whether defaultvalue equals
            // SrcCommonConstant.TRUE. Base data stores the id taken from basedatavalue, and any
            // other type writes defaultvalue to both fields.
            if("combovalue".equals(type)){
                view.getModel().setValue(fieldName, param.get("combovalue"));
                view.getModel().setValue(fieldNameValue, value);
            } else if("boolean".equals(type)){
                view.getModel().setValue(fieldName, value);
                view.getModel().setValue(fieldNameValue, StringUtils.equals(SrcCommonConstant.TRUE, value) ? "1" : "0");
            } else if(!"basedata".equals(type)){
                view.getModel().setValue(fieldName, value);
                view.getModel().setValue(fieldNameValue, value);
            } else {
                // defaultvalue and type are removed from the returned map itself before the base
                // data id is read.
                param.remove("defaultvalue");
                param.remove("type");
                view.getModel().setValue(fieldName, value);
                view.getModel().setValue(fieldNameValue, ((Map<String, Object>)param.get("basedatavalue")).get("id"));
            }
        }
    }

    /**
     * @param view 视图
     * @param paramType 编辑框类型
     * @param fieldName 文本字段key
     * @return value
     */
    private static String getValue(IFormView view, String paramType, String fieldName){
        // 布尔类型特殊处理
        if(StringUtils.equals("7", paramType)){
            // For boolean, the display field is read and turned into "1" when it equals
            // SrcCommonConstant.TRUE, else "0". Every other type reads the stored value from the
            // companion value field, giving "" when it is empty.
            return StringUtils.equals(SrcCommonConstant.TRUE, PdsCommonUtils.object2String(view.getModel().getValue(fieldName), "")) ? "1" : "0";
        }
        String fieldNameValue = getFieldNameValue(fieldName);
        return PdsCommonUtils.object2String(view.getModel().getValue(fieldNameValue), "");
    }

    /**
     * @param view 视图
     * @param paramType 编辑框类型
     * @param fieldName 文本字段key
     * @return 基础资料相关信息
     */
    private static String getBasedataInfo(IFormView view, String paramType, String fieldName, String baseField, String objectField){
        if(StringUtils.equals("8", paramType)){
            // Produces JSON shaped as {"basedatavalue":{"number":...,"id":...}} from
            // getBaseDataMap.
            return JSONObject.toJSONString(getBaseDataMap(view, fieldName, baseField, objectField));
        }
        return null;
    }

    /**
     * @param view 视图
     * @param fieldName 字段key
     * @return Map<String,Map<String,String>>
     */
    private static Map<String, Map<String, String>> getBaseDataMap(IFormView view, String fieldName, String baseField, String objectField) {
        Map<String, Map<String, String>> dataMap = new HashMap(8);
        Map<String, String> baseDataValueMap = new HashMap(1);
        DynamicObject baseObj = getBaseObject(view, baseField);
        String baseEntityId = null;
        if(Objects.nonNull(baseObj)){
            // The number is read through the path objectField + ".number", so "obj" gives
            // "obj.number". It is read on the whole data entity when baseField is null and on the
            // base object otherwise; with no base object it stays null.
            baseEntityId = (null == baseField ? view.getModel().getDataEntity() : baseObj).getString(objectField + '.' + "number");
        }
        baseDataValueMap.put("number", baseEntityId);
        String fieldNameValue = getFieldNameValue(fieldName);
        // The id is the current content of the companion value field, or "" when that field is
        // empty.
        baseDataValueMap.put("id", PdsCommonUtils.object2String(view.getModel().getValue(fieldNameValue), ""));
        dataMap.put("basedatavalue", baseDataValueMap);
        return dataMap;
    }

    /**
     * @param view 视图
     * @param paramType 编辑框类型
     * @param baseField 基础字段值
     * @param objectField 基础字段编码
     * @return 下拉列表框
     */
    private static List<ComboItem> getComboList(IFormView view, String paramType, String baseField, String objectField){
        if(StringUtils.equals("9", paramType)){
            DynamicObject baseObj = getBaseObject(view, baseField);
            String baseEntityId = null;
            String fieldName = null;
            if(Objects.nonNull(baseObj)) {
                // The number lookup is the same as in getBaseDataMap. The base object's fieldname
                // property names the combo field whose items PdsMetadataUtil.getComboProp returns,
                // and both arguments stay null when there is no base object.
                baseEntityId = (null == baseField ? view.getModel().getDataEntity() : baseObj).getString(objectField + '.' + "number");
                fieldName = baseObj.getString("fieldname");
            }
            return PdsMetadataUtil.getComboProp(baseEntityId, fieldName);
        }
        return null;
    }


    /**
     * @param view 视图
     * @param baseField 字段key
     * @return DynamicObject
     */
    private static DynamicObject getBaseObject(IFormView view, String baseField) {
        // 表头页面直接取数据包
        if("src_bizitem".equals(view.getEntityId()) || "src_index".equals(view.getEntityId()) || "src_schemerule".equals(view.getEntityId())){
            return view.getModel().getDataEntity();
        }
        String entryName = getEntryEntityId(view.getEntityId());
        // Other forms use the focused row of their entry; the index is negative when no row is
        // focused, which yields null. A null baseField returns the row itself; otherwise the
        // result is the object referenced by that row's baseField property.
        int index = view.getModel().getEntryCurrentRowIndex(entryName);
        if(index >= 0){
            if(null == baseField){
                return view.getModel().getEntryRowEntity(entryName, index);
            }
            return view.getModel().getEntryRowEntity(entryName, index).getDynamicObject(baseField);
        }
        return null;
    }

    /**
     * @param entityName 实体
     * @return 分录标识
     */
    private static String getEntryEntityId(String entityName){
        // Only src_purlist_item uses the entry key itementity; every other form uses entryentity.
        if("src_purlist_item".equals(entityName)) {
            return "itementity";
        }
        return "entryentity";
    }

    /**
     * @param pluginName 插件名称
     * @param baseField 基础字段值
     * @param objectField 基础字段编码
     * @param paramField 参数字段
     * @param titleField 标题字段
     * @return Map<String,String>
     */
    public static Map<String, String> getParamMap(String pluginName, String baseField, String objectField, String paramField, String titleField) {
        // The keys match the ones clickHandle reads, and null arguments are stored as null values.
        Map<String, String> paramMap = new HashMap(8);
        paramMap.put("pluginname", pluginName);
        paramMap.put("basefield", baseField);
        paramMap.put("objectfield", objectField);
        paramMap.put("paramfield", paramField);
        paramMap.put("titlefield", titleField);
        return paramMap;
    }

    /**
     * Derives the companion value field key. "itemtext" gives "itemvalue", a key already
     * containing "value" is kept, and any other key gets "value" appended, so "paramtext" becomes
     * "paramtextvalue". A null fieldName throws NullPointerException at contains.
     */
    public static String getFieldNameValue(String fieldName) {
        return "itemtext".equals(fieldName) ? "itemvalue" :
                (fieldName.contains("value") ? fieldName : fieldName + "value");
    }

}
