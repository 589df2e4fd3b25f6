/*
 * Supports formula fields on a form. createFormulaControl opens the pbd_formula editor seeded with
 * the value of calcformula_tag and a field tree built by createTreeNodeByEntityNumber, and its
 * close callback writes back a short description plus the formula JSON. runFormula later parses
 * that JSON and evaluates its expression with the bill and custom variables. getObjectType picks
 * which business object field of the current form supplies the entity.
 */
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.scm.common.control.PbdLargeTextEdit;

/**
 * 公式帮助类
 */
public class PdsFormulaUtils {

    /**
     * 获取对象类型
     *
     * @param view 引用视图
     * @param nodeBizObject 节点业务对象字段
     * @param compBizObject 组件业务对象字段，优先使用
     * @return object
     */
    public static DynamicObject getObjectType(IFormView view, String nodeBizObject, String compBizObject) {
        DynamicObject objectType = null;
        // The component field is tried first; the node field is used only when the component key
        // is blank or its value is null.
        if (StringUtils.isNotBlank(compBizObject)) {
            objectType = view.getModel().getDataEntity().getDynamicObject(compBizObject);
        }
        if (null == objectType && StringUtils.isNotBlank(nodeBizObject)) {
            objectType = view.getModel().getDataEntity().getDynamicObject(nodeBizObject);
        }
        return objectType;
    }

    /**
     * 创建公式框控件
     *
     * @param view 引用视图
     * @param bizObjNumber 业务实体编码
     * @return object
     */
    public static PbdLargeTextEdit createFormulaControl(IFormView view, String bizObjNumber) {
        Map<String, Object> openFormParamMap = new HashMap<String, Object>();
        // 公式插件的标题
        openFormParamMap.put("caption", view.getFormShowParameter().getFormName());
        // 插件关联的业务实体ID
        openFormParamMap.put("formId", bizObjNumber);
        // 打开页面传入的公式信息
        openFormParamMap.put("formula", view.getModel().getValue("calcformula_tag"));
        // 传入业务实体对应的字段树节点（序列化后的json串）
        openFormParamMap.put("treenodes", SerializationUtils.toJsonString(createTreeNodeByEntityNumber(bizObjNumber)));
        // 公式插件状态
        openFormParamMap.put("openstatus", view.getFormShowParameter().getStatus());
        // 打开表达式控件
        PbdLargeTextEdit largeTextEdit = new PbdLargeTextEdit("calcformula", view, "pbd_formula", openFormParamMap);
        // 处理弹框的回调事件
        largeTextEdit.setCloseCallBack(closedCallBackEvent -> {
            // 回调数据的序列化字符串
            String formulaJson = (String) closedCallBackEvent.getReturnData();
            // A blank return, as when the editor closes without a result, leaves the fields
            // unchanged.
            if (StringUtils.isNotBlank(formulaJson)) {
                // 获取公式
                CRFormula crFormula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                // 获取公式描述，最多保留50个字符
                String localeExprDesc = crFormula.getLocaleExprTran().getLocaleValue();
                // The description keeps at most its first 50 characters, so an 80-character
                // description keeps characters 0 to 49; the full formula still goes to the tag
                // field.
                localeExprDesc = localeExprDesc.length() > 50 ? localeExprDesc.substring(0, 50) : localeExprDesc;
                // 回填公式描述及公式
                if (StringUtils.isBlank(largeTextEdit.getEntryKey())) {
                    view.getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc);
                    view.getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson);
                } else {
                    int index = view.getModel().getEntryCurrentRowIndex(largeTextEdit.getEntryKey());
                    view.getModel().setValue(largeTextEdit.getFieldKey(), localeExprDesc, index);
                    view.getModel().setValue(largeTextEdit.getTagFieldKey(), formulaJson, index);
                }
            }
        });
        return largeTextEdit;
    }

    /**
     * 根据业务实体编码生成树形结构
     *
     * @param formId 业务实体编码
     * @return object
     */
    public static TreeNode createTreeNodeByEntityNumber(String formId) {
        // 取单据数据包对象
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        // 构建参数
        PropTreeBuildOption propTreeBuildOption = new PropTreeBuildOption();
        // 仅物理字段
        propTreeBuildOption.setOnlyPhysicsField(true);
        // 包括主键
        propTreeBuildOption.setIncludeBDPropPK(true);
        // 包括子实体
        propTreeBuildOption.setIncludeChildEntity(true);
        // 分录标识作为字段前缀
        propTreeBuildOption.setIncludeEntryEntityAsKeyPrefix(true);
        // 构建字段树
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, propTreeBuildOption);
        // 设置为打开状态
        treeNode.setIsOpened(true);
        return treeNode;
    }

    /**
     * 执行公式
     *
     * @param view 引用视图
     * @param formulaStr 公式
     * @param billObj 单据数据包
     * @param custVarValues 自定义变量键值
     * @return object
     */
    public static Object runFormula(IFormView view, String formulaStr, DynamicObject billObj, Map<String, Object> custVarValues) {
        Object result = null;
        // A blank formula yields null; the tip is shown only when a view is present, so callers
        // without a form can pass null.
        if (StringUtils.isBlank(formulaStr)) {
            if (null != view) {
                view.showTipNotification(
                    ResManager.loadKDString("请先设置计算公式。", "PdsFormulaUtils_0", "scm-pds-common", new Object[0]));
            }
            return result;
        }
        Map<String, Object> varValues = new HashMap<String, Object>();
        // 自定义参数值
        if (null != custVarValues && custVarValues.size() > 0) {
            varValues.putAll(custVarValues);
        }
        // 单据
        if (null != billObj) {
            // The bill is registered under its entity type name after the custom values, so it
            // replaces any custom variable with that same key.
            varValues.put(billObj.getDataEntityType().getName(), billObj);
        }
        try {
            CRFormula formulaObj = SerializationUtils.fromJsonString(formulaStr, CRFormula.class);
            // Only the expression part of the stored CRFormula is evaluated against the variable
            // map.
            result = FormulaEngine.execExcelFormula(formulaObj.getExpression(), varValues);
        } catch (Exception exp) {
            // Parse and evaluation failures are caught: the result stays null and the message is
            // shown only when a view exists.
            if (null != view) {
                view.showErrMessage(exp.getMessage(),
                    ResManager.loadKDString("公式执行出错。", "PdsFormulaUtils_1", "scm-pds-common", new Object[0]));
            }
        }
        return result;
    }
}
