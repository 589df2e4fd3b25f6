/*
 * Runs compliance checks on procurement bills and holds the shared helpers used by the check
 * plugins. It decides whether an enabled compliance scheme applies to a bill and operation, and
 * reads existing compliance result bills. Each stage (preprocess, create, check, get result, show)
 * is handed to extension plugins that share one ExtPluginContext. The target object, current
 * source row, parameter cache (objMap3), supplier caches and objsMap all live on that context.
 * createTpl_ResultEntry builds check-item rows from the scheme, conformCheck runs each item's
 * plugin, setConformStatus rolls the item results up to the header, and autoAudit uses that
 * header. The budget helpers need getBudgetAmount before getDecisionAmount, because the first
 * stores the tax type the second reads.
 */
package kd.scm.pds.common.conform;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.pds.common.util.PdsProjectIdUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.sdk.annotation.SdkPublic;

/**
 * 合规校验公用方法
 */
@SdkPublic
public class PdsConformUtils {

    /**
     * <pre>
     * 取得合规控制操作KEY
     * </pre>
     *
     * @return 操作KEY
     */
    public static Set<String> getValidOpKeys() {
        // The operation keys configured under the "conformcheck2" parameter are combined with the
        // fixed keys below; being a set, a configured key that equals a fixed one is held only
        // once.
        Set<String> validOpKeys = new HashSet<>(16);
        validOpKeys.addAll(PdsParameterUtils.getValueSet("conformcheck2"));
        validOpKeys.add("submit");
        validOpKeys.add("tecopen");
        validOpKeys.add("bizopen");
        validOpKeys.add("aptopen");
        validOpKeys.add("allopen");
        validOpKeys.add("conformcheck");

        return validOpKeys;
    }

    /**
     * <pre>
     * 是否需要执行合规校验
     * </pre>
     *
     * @param context  扩展插件上下文
     * @return true or false
     * @see ExtPluginContext
     */
    public static boolean isNeedConformControl(ExtPluginContext context) {
        // 查找合规规则单据
        QFilter qfilters = new QFilter("bizobject", "=", context.getEntityId());
        // The operation comes from getControlOperationKey, so the conformcheck and
        // src_conformquery operations match schemes defined for the operation the scheme itself
        // names.
        qfilters.and("operation", "=", getControlOperationKey(context));
        qfilters.and("enable", "=", "1");
        qfilters.and("status", "=", "C");

        // The existence query is a cheap pre-check. Only when an enabled scheme with status C
        // exists does the scheme filter run against the bill. A returned id of 0 or less means no
        // scheme's filter accepted the bill, and the method answers false.
        if (QueryServiceHelper.exists("src_conformscheme", qfilters.toArray())) {
            long schemeId = SchemeFilterUtils.getFirstSchemeIdByBizObject(context.getEntityId(), context.getBillObj(),
                    "src_conformscheme", "src_conformscheme_filter", PdsCommonUtils.convertParamMap(context));
            return schemeId > 0;
        }
        return false;
    }

    /**
     * <pre>
     * 根据上下文查询合规校验结果
     * </pre>
     * @param context  扩展插件上下文
     * @param isByOperation  是否按控制操作查询合规结果
     * @return DynamicObjectCollection
     * @see DynamicObjectCollection
     */
    public static DynamicObjectCollection getConformBills(ExtPluginContext context, boolean isByOperation) {
        // Result bills are matched by source bill id and business object; with isByOperation
        // false, results for every operation of the bill are returned.
        QFilter qfilters = new QFilter("srcbillid", "=", context.getBillId());
        qfilters.and("bizobject", "=", context.getEntityId());
        if (isByOperation) {
            qfilters.and("operation", "=", getControlOperationKey(context));
        }
        // Callers read only these columns (controltype, result.id, billstatus, sysresult.id), so a
        // caller needing another field must extend this list.
        String selectField = "id,controltype,sysresult.id,result.id,billstatus";

        return QueryServiceHelper.query("pds_conformbill", selectField, qfilters.toArray());
    }

    /**
     * <pre>
     * 是否存在合规校验结果
     * </pre>
     */
    public static boolean isExistConformBill(ExtPluginContext context) {
        // 查询单据关联的合规校验结果
        DynamicObjectCollection rows = getConformBills(context, true);
        // The first row becomes the target object so later stages, such as sendConformMessage, act
        // on the found result bill.
        if (null != rows && rows.size() > 0) {
            context.setTargetObj(rows.get(0));
            return true;
        }
        return false;
    }

    /**
     * <pre>
     * 存在所有关联的合规校验结果
     * </pre>
     */
    public static boolean isExistRelatedConformBill(ExtPluginContext context) {
        // 取得当前项目的所有关联资源ID
        Set<Long> srcBillIds = PdsProjectIdUtils.getAllRelatedSrcBillIds(context);
        // The related ids are stored on the context as handle ids before the query, so callers can
        // reuse them whatever the existence result is.
        context.setHandleIds(srcBillIds);

        return QueryServiceHelper.exists("pds_conformbill", new QFilter[] { new QFilter("srcbillid", "in", srcBillIds) });
    }

    /**
     * <pre>
     * 获取合规结果是否未通过。
     * </pre>
     *
     * @param context 扩展插件上下文
     * @return true or false
     * @see ExtPluginContext
     */
    public static boolean isConformUnPass(ExtPluginContext context) {
        // 查询单据关联的合规校验结果
        DynamicObjectCollection rows = getConformBills(context, true);
        if (null != rows && rows.size() > 0) {
            // The first row is the default target and is replaced by the first failing row if one
            // is found.
            context.setTargetObj(rows.get(0));
            for (DynamicObject row : rows) {
                // 判断合规结果是否正常未通过
                boolean isUnPass = !BillStatusEnum.AUDIT.getVal().equals(row.getString("billstatus"));
                isUnPass = isUnPass || ("2".equals(row.getString("controltype")) && ConformResultEnums.UNPASS.getId() == row.getLong("result.id"));
                if (isUnPass) {
                    context.setTargetObj(row);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * <pre>
     * 是否需要进行结果提示
     * </pre>
     */
    public static boolean isConformNeedTips(ExtPluginContext context) {
        // 查询单据关联的合规校验结果
        DynamicObjectCollection rows = getConformBills(context, true);
        if (null != rows && rows.size() > 0) {
            context.setTargetObj(rows.get(0));
            for (DynamicObject row : rows) {
                // Only control type "1" rows with an unpass result ask for a tip; type "2"
                // failures are what isConformUnPass reports instead.
                if ("1".equals(row.getString("controltype"))
                        && ConformResultEnums.UNPASS.getId() == row.getLong("result.id")) {
                    context.setTargetObj(row);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * <pre>
     * 取得合规控制操作KEY
     * </pre>
     */
    public static String getControlOperationKey(ExtPluginContext context) {
        // Any operation other than these two is used directly as the control operation.
        if (!"conformcheck".equals(context.getOperationKey()) && !"src_conformquery".equals(context.getOperationKey())) {
            return context.getOperationKey();
        }
        // The resolved key is cached in the param map under "operatekey", so only the first call
        // for a context queries the scheme.
        if (null == context.getParamMap().get("operatekey")) {
            QFilter qfilters = new QFilter("bizobject.number", "=", context.getEntityId());
            qfilters.and("enable", "=", "1");
            qfilters.and("status", "=", "C");
            // queryOne takes a single matching scheme; when none exists, "submit" is used as the
            // operation.
            DynamicObject schemeObj = QueryServiceHelper.queryOne("src_conformscheme", "operation", qfilters.toArray());
            String operationKey = null == schemeObj ? "submit" : schemeObj.getString("operation");
            context.getParamMap().put("operatekey", operationKey);
            return operationKey;
        } else {
            return (String) context.getParamMap().get("operatekey");
        }
    }

    /**
     * <pre>
     * 执行合规校验预处理
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void conformPreProcess(ExtPluginContext context) {
        // Each stage is run by the extension plugins registered under a fixed name, all working on
        // the same context; calling the stages in order is up to the caller.
        ExtPluginFactory.executeExtplugin("PdsConformControlPreProcess", context, false);
    }

    /**
     * <pre>
     * 创建合规单据
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void conformCreateBill(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin("PdsConformControlCreateBill", context, false);
    }

    /**
     * <pre>
     * 执行合规校验
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void conformProcess(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin("PdsConformControlProcess", context, false);
    }

    /**
     * <pre>
     * 获取合规校验结果
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void getConformResult(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin("PdsConformControlGetResult", context, false);
    }

    /**
     * <pre>
     * 执行合规结果显示
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void showConformResult(ExtPluginContext context) {
        ExtPluginFactory.executeExtplugin("PdsConformControlShowResult", context, false);
    }

    /**
     * <pre>
     * 发送合规消息
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void sendConformMessage(ExtPluginContext context) {
        // Runs the sendmsg operation on the context's target object, which must already be set,
        // for example by isExistConformBill or isConformUnPass.
        PdsCommonUtils.doOperation(context.getTargetObj(), "sendmsg");
    }

    /**
     * <pre>
     * 初始化上下文
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void initContext(ExtPluginContext context) {
        // The bill is loaded only when none is set and both id and entity are known, so a bill
        // already placed on the context, as createContext does, is kept.
        if (null == context.getBillObj() && context.getBillId() > 0 && null != context.getEntityId()) {
            // 设置当前业务单据
            context.setBillObj(BusinessDataServiceHelper.loadSingle(context.getBillId(), context.getEntityId()));
        }
    }

    /**
     * <pre>
     * 创建合规规则分录数据
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void createTpl_ResultEntry(ExtPluginContext context) {
        // 取得招标品目及类型ID。
        long sourceTypeId = ExtFilterUtils.getBaseIdFromBillObj(context.getProjectObj(), "sourcetype");
        // An id of 0 means the project has no value, and the matching scheme-row filter below is
        // then not applied.
        long sourceFlowId = ExtFilterUtils.getBaseIdFromBillObj(context.getProjectObj(), "srctype");

        // 清空模板分录
        DynamicObjectCollection tplRows = context.getTargetObj().getDynamicObjectCollection("tplentry");
        // Both entries are cleared first so the rows are rebuilt from the scheme rather than
        // appended to an earlier build.
        tplRows.clear();
        // 清空检查项分录
        DynamicObjectCollection itemRows = context.getTargetObj().getDynamicObjectCollection("entryentity");
        itemRows.clear();
        // 根据ID查找合规方案
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(context.getTargetObj().getLong("scheme.id"),
                "src_conformscheme");

        // 取得合规方案分录项分录
        DynamicObjectCollection schemeRows = schemeObj.getDynamicObjectCollection("entryentity");
        // 遍历合规方案分录项
        for (DynamicObject schemeRow : schemeRows) {
            // 判断控制项是否启用
            if (!schemeRow.getBoolean("entryenable")) {
                // Disabled scheme rows produce neither a template row nor a check-item row.
                continue;
            }
            // 判断招标品目基础资料
            Set<Long> sourceTypeSet = MultiBasedataUtils.getBasedataIdSet(schemeRow, "entrysourcetype");
            // 单据的采购品目在此范围内时跳过
            if (sourceTypeId > 0 && sourceTypeSet.size() > 0 && sourceTypeSet.contains(sourceTypeId)) {
                // The category list works as an exclusion. If a row lists categories {A, B}, a
                // project in category A skips the row, while a project in C, or with no category,
                // keeps it. An empty list keeps the row.
                continue;
            }
            Set<Long> sourceFlowSet = MultiBasedataUtils.getBasedataIdSet(schemeRow, "entrysrctype");
            // 单据的招标类型在此范围内时跳过
            if (sourceFlowId > 0 && sourceFlowSet.size() > 0 && sourceFlowSet.contains(sourceFlowId)) {
                // The source-type list works the same way: a match skips the row, and an empty
                // list or a project without a type keeps it.
                continue;
            }
            // 创建模板分录数据
            DynamicObject tplRow = tplRows.addNew();
            // Both new rows take the scheme row's seq, so template rows and check-item rows pair
            // up by sequence number.
            tplRow.set("seq", schemeRow.getInt("seq"));
            tplRow.set("tmp_template", 2276934945840570371L);
            // Component and business object come from the scheme row's component; every template
            // row gets the same fixed template id.
            tplRow.set("tmp_component", schemeRow.getLong("compobj.id"));
            tplRow.set("tmp_bizobject", schemeRow.getString("compobj.bizobject.number"));

            // 创建合规结论分录数据
            DynamicObject itemRow = itemRows.addNew();
            itemRow.set("seq", schemeRow.getInt("seq"));
            itemRow.set("checkitem_id", schemeRow.getLong("checkitem.id"));
            // Plugin name, log type and control type are copied into the item, so conformCheck,
            // getLogtype and setConformStatus read them from the result bill rather than from the
            // scheme.
            itemRow.set("pluginname2", schemeRow.getString("pluginname"));
            itemRow.set("logtype2", schemeRow.getString("logtype"));
            itemRow.set("controltype2", schemeRow.getString("controltype"));
            // Both results start as unchecked. setConformStatus treats unchecked like unpass, so
            // an item whose plugin never sets a result still counts as failing.
            itemRow.set("entrysysresult", ConformResultEnums.UNCHECK.getId());
            itemRow.set("entryresult", ConformResultEnums.UNCHECK.getId());
        }
    }

    /**
     * <pre>
     * 执行合规校验
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void conformCheck(ExtPluginContext context) {
        // 获取所有的检查项
        DynamicObjectCollection rows = context.getTargetObj().getDynamicObjectCollection("entryentity");
        // 存在检查项分录
        if (null == rows || rows.size() == 0) {
            // With no check items, nothing runs and the parameter cache (objMap3) is left
            // untouched.
            return;
        }

        // 生成检查项参数缓存Map
        // 本方案的所有参数<检查项ID_参数编码,参数行>
        QFilter qfilters = new QFilter("conformscheme", "=", SrmCommonUtil.getPkValue(context.getTargetObj().getDynamicObject("scheme")));
        // 所有字段参数
        String selectFields = DynamicObjectUtil.getSelectfields("src_conformschemeparam", false);
        // All parameter rows of the target's scheme are loaded with every field, for later lookups
        // by getCheckItemParamValue.
        DynamicObject[] paraRows = BusinessDataServiceHelper.load("src_conformschemeparam", selectFields, qfilters.toArray());
        if (null != paraRows && paraRows.length > 0) {
            DynamicObjectCollection paraRows2 = new DynamicObjectCollection();
            paraRows2.addAll(Arrays.asList(paraRows));
            // The key is check-item id, "_", parameter number, for example "123_C022403". When two
            // rows share a key, the first one loaded is kept.
            Map<String, DynamicObject> paramMap = paraRows2.stream().collect(Collectors.groupingBy(
                    e -> e.getString("checkitem_para.id") + "_" + e.getString("parameter.number"),
                    Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))
            ));

            // 加入缓存以便后续使用
            context.setObjMap3(paramMap);
        }

        // 遍历并执行所有的检查项扩展
        for (DynamicObject row : rows) {
            // 设置当前检查项
            context.setSourceRow(row);
            // 获取当前检查项扩展名称
            String pluginName = row.getString("pluginname2");
            // Items without a plugin name are skipped and keep the result they already had,
            // unchecked when built by createTpl_ResultEntry.
            if (StringUtils.isBlank(pluginName)) {
                continue;
            }
            // The plugin number is the last dot-separated part, so "a.b.CheckX" gives "CheckX"; a
            // name without dots is used whole. The full name is passed as well.
            String[] pluginNames = pluginName.split("\\.");
            String number = pluginNames[pluginNames.length - 1];
            // 执行扩展处理检查项
            ExtPluginFactory.executeExtplugin(number, context, false, pluginName);
        }
    }

    /**
     * <pre>
     * 设置合规主表的结果
     * </pre>
     *
     * @param context     扩展插件上下文
     * @param resultField 字段名称
     * @see ExtPluginContext
     */
    public static void setConformStatus(ExtPluginContext context, String resultField) {
        // The rollup starts at control type "1" and pass, so a result bill with no items ends up
        // passed.
        String finalControlType = "1";
        long finalResultId = ConformResultEnums.PASS.getId();

        // 遍历所有检查项
        DynamicObjectCollection rows = context.getTargetObj().getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            // 获取当前检查项控制类型和结论
            String controlType = row.getString("controltype2");
            // The result is read first as a reference id; when that gives 0, the field is read as
            // a plain id, as setConformCompResult and createTpl_ResultEntry store it.
            long resultId = row.getLong("entry" + resultField + "." + "id");
            resultId = resultId == 0 ? row.getLong("entry" + resultField) : resultId;

            // A failed or unchecked type "2" item ends the loop with type "2" and unpass. A type
            // "1" failure sets unpass but continues, so a later type "2" failure still wins. For
            // example, items [type 1 unpass, type 2 pass, type 2 unchecked] give type "2" and
            // unpass.
            if ("2".equals(controlType)
                    && (ConformResultEnums.UNPASS.getId() == resultId || ConformResultEnums.UNCHECK.getId() == resultId)) {
                finalControlType = "2";
                finalResultId = ConformResultEnums.UNPASS.getId();
                break;
            }
            if ("1".equals(controlType)
                    && (ConformResultEnums.UNPASS.getId() == resultId || ConformResultEnums.UNCHECK.getId() == resultId)) {
                finalControlType = "1";
                finalResultId = ConformResultEnums.UNPASS.getId();
            }
        }

        context.getTargetObj().set("controltype", finalControlType);
        // resultField names the header field (for example "result" or "sysresult"), and the
        // matching item field is "entry" plus that name.
        context.getTargetObj().set(resultField, finalResultId);
    }

    /**
     * <pre>
     * 执行合规自动确认
     * </pre>
     *
     * @param context 扩展插件上下文
     * @see ExtPluginContext
     */
    public static void autoAudit(ExtPluginContext context) {
        // Reads the header control type and result, which setConformStatus must already have
        // written with resultField "result".
        String controlType = context.getTargetObj().getString("controltype");
        long resultId = context.getTargetObj().getLong("result.id");

        // Type "1" is auto-confirmed whatever its result; type "2" only when it passed. Any other
        // value, including none, takes the else branch.
        if ("1".equals(controlType) || ("2".equals(controlType) && ConformResultEnums.PASS.getId() == resultId)) {
            context.getTargetObj().set("billstatus", BillStatusEnum.AUDIT.getVal());
            context.getTargetObj().set("auditor", RequestContext.get().getCurrUserId());
            context.getTargetObj().set("auditdate", TimeServiceHelper.now());
            context.getTargetObj().set("remark", ResManager.loadKDString("系统检查通过，自动确认。", "PdsConformUtils_24", "scm-pds-common"));
        } else {
            // Resetting to saved and clearing the audit fields means a rerun that no longer passes
            // undoes an earlier auto-confirmation.
            context.getTargetObj().set("billstatus", BillStatusEnum.SAVE.getVal());
            context.getTargetObj().set("auditor", null);
            context.getTargetObj().set("auditdate", null);
            context.getTargetObj().set("remark", null);
        }
    }

    /**
     * <pre>
     * 创建子表（记录明细）
     * </pre>
     *
     * @param context 扩展插件上下文
     * @param newEntrys  子表记录
     * @param srcbilltype   源单类型
     * @param srcbillid 源单ID
     * @param projectId 采购项目ID
     * @return 子表（记录明细）
     * @see DynamicObject
     */
    public static DynamicObject createConformCompEntry(ExtPluginContext context, DynamicObjectCollection newEntrys, String srcbilltype,
                                                       long srcbillid, long projectId) {
        // The new record is added to the caller's collection. It takes its check item from the
        // current source row and is linked to the target object's primary key.
        DynamicObject newEntry = newEntrys.addNew();
        newEntry.set("checkitem_id", context.getSourceRow().getLong("checkitem.id"));
        newEntry.set("entryparentid", context.getTargetObj().getPkValue());
        newEntry.set("srcbilltype", srcbilltype);
        newEntry.set("srcbillid", srcbillid);
        newEntry.set("projectid", projectId);

        return newEntry;
    }

    /**
     * <pre>
     * 设置校验结果
     * </pre>
     *
     * @param context 扩展插件上下文
     * @param title   校验结果标题
     * @param sb      校验结果报告
     * @param resultId 结果ID
     * @param count 校验合规的数量
     * @see ExtPluginContext ConformResultEnums
     */
    public static void setConformCompResult(ExtPluginContext context, String title, StringBuilder sb, long resultId, int count) {
        // Title and report are joined and cut to 2000 characters before being stored as the item
        // description.
        String message =  PdsCommonUtils.getSubString(PdsCommonUtils.buildString(title, sb), 2000);
        // System and manual results get the same id, so the item's confirmed result starts equal
        // to the system result.
        context.getSourceRow().set("entrysysresult", resultId);
        context.getSourceRow().set("entryresult", resultId);
        context.getSourceRow().set("entrydescription", message);
        context.getSourceRow().set("count", count);
    }

    /**
     * <pre>
     * 根据不同单据类型从源单获取供应商LIST集合
     * </pre>
     *
     * @param context 扩展插件上下文
     * @return 供应商ID集合
     * @see ExtPluginContext
     */
    public static Set<Long> getTenderOrInviteOrEnrollSupplierIds(ExtPluginContext context) {
        long billId = context.getTargetObj().getLong("srcbillid");
        // The business object number of the result bill decides where suppliers come from.
        String entityName = context.getTargetObj().getString("bizobject.number");
        // 单据标识
        if ("src_apply".equals(entityName) || "src_demand".equals(entityName)) { // 资审入围供应商
            // For apply and demand bills, suppliers come from the bill's supplier entry. This
            // result is not cached, and zero or empty ids are dropped.
            DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "entrysupplier.supplier.id",
                    new QFilter[] { new QFilter("id", "=", billId) });
            //去除0元素和空元素后返回
            return rows.stream().filter(e -> e.getLong("entrysupplier.supplier.id") > 0)
                    .map(e -> e.getLong("entrysupplier.supplier.id")).collect(Collectors.toSet());
        } else { // 投标、邀请或报名供应商
            // Other bills use the supplier ids cached on the context. An empty or missing set is
            // loaded through SupplierUtil and stored for later calls.
            Set<Long> supplierIds = context.getSupplierIds();
            if (null == supplierIds || supplierIds.size() == 0) {
                supplierIds = SupplierUtil.getTenderOrInviteOrEnrollSupplierIds(billId, 0L);
                context.setSupplierIds(supplierIds);
            }

            return supplierIds;
        }
    }

    /**
     * <pre>
     * 根据不同单据类型从源单获取供应商实体行集合
     * </pre>
     *
     * @param context 扩展插件上下文
     * @return 供应商实体行
     * @see DynamicObject
     */
    public static List<DynamicObject> getTenderOrInviteOrEnrollSupplierRows(ExtPluginContext context) {
        long billId = context.getTargetObj().getLong("srcbillid");
        String entityName = context.getTargetObj().getString("bizobject.number");

        // The aliases give each row flat field names such as supplier.id, linkman and phone; one
        // row is returned per supplier entry line.
        if ("src_apply".equals(entityName) || "src_demand".equals(entityName)) { // 资审入围供应商
            // 返回数据
            // 供应商,联系人,联系电话,电子邮箱,供应商地址
            return QueryServiceHelper.query(entityName,
                    "id,entrysupplier.supplier.id supplier.id,entrysupplier.supplier.name supplier.name,entrysupplier.linkman linkman,"
                    + "entrysupplier.phone phone,entrysupplier.email email,entrysupplier.address address",
                    new QFilter[] { new QFilter("id", "=", billId) });
        } else {
            // 查询投标、邀请或报名供应商
            List<DynamicObject> supplierList = context.getSourceObjs();
            if (null == supplierList || supplierList.size() == 0) {
                // The loaded array is wrapped as a fixed-size list and cached on the context, so
                // callers cannot add or remove elements.
                supplierList = Arrays.asList(SupplierUtil.getTenderOrInviteOrEnrollSupplierRows(billId, 0L));
                context.setSourceObjs(supplierList);
            }

            return supplierList;
        }
    }

    /**
     * <pre>
     * 获取校验参数值，从缓存对象中。
     * </pre>
     *
     * @param context 扩展插件上下文
     * @param number 参数代码
     * @param defaultValue 默认值
     * @return 参数值
     * @see ExtPluginContext
     */
    public static String getCheckItemParamValue(ExtPluginContext context, String number, String defaultValue) {
        // 从缓存中获取参数数据
        Map<String, DynamicObject> paramMap = context.getObjMap3();
        // 不存在有效缓存
        if (null == paramMap || paramMap.size() == 0) {
            // There is no cache when conformCheck has not run for this context or the scheme has
            // no parameters; the default is returned then.
            return defaultValue;
        }
        // 获取参数值
        String paraKey = PdsCommonUtils.buildString(PdsCommonUtils.getBaseDataId(context.getSourceRow(), "checkitem"), "_", number);
        DynamicObject obj = paramMap.get(paraKey);

        if (null == obj) {
            return defaultValue;
        }

        // When the parameter row exists, its stored value is returned even if it is blank; only a
        // missing row falls back to the default.
        return obj.getString("paramvalue");
    }

    /**
     * <pre>
     * 执行合规校验报告
     * </pre>
     *
     * @param projectObj   采购项目对象
     * @param extPluginId  扩展插件ID
     * @param extPluginName 扩展插件名称
     * @return PDS扩展插件上下文
     * @see ExtPluginContext
     */
    public static ExtPluginContext conformQuery(DynamicObject projectObj, long extPluginId, String extPluginName) {
        // A fresh context is built in which the project acts as both project and bill, and the
        // bill id holds the extension plugin id.
        ExtPluginContext context = new ExtPluginContext();
        Map<String, Object> fieldMap = new HashMap<>(8);
        // An empty map is registered under "fieldid" in paramMap2; the handler can fill it, and it
        // is returned with the context.
        context.getParamMap2().put("fieldid", fieldMap);
        context.setProjectObj(projectObj);
        context.setBillObj(projectObj);
        context.setProjectId(SrmCommonUtil.getPkValue(projectObj));
        context.setBillId(extPluginId);
        // The handler is looked up by name and run synchronously on this context, which is
        // returned with whatever the handler stored.
        IExtPluginHandler hander = (IExtPluginHandler) ExtPluginFactory.getInstance()
                .getExtPluginInstanceSingle(extPluginName);
        hander.process(context);
        return context;
    }

    /**
     * <pre>
     * 取得预算控制参数
     * </pre>
     */
    public static Map<String, String> getBudgetControlMap(String entityName, String pluginName) {
        // Each value is read from the plugin's extension parameters with a default: source "1",
        // dimension "1", comparison "<=", ratio "100".
        Map<String, String> budgetControlMap = new HashMap<>(4);

        // 预算控制依据，来源
        String budgetSource = (String) ExtParameterUtils.getExtParameterValueByPluginname(entityName, pluginName,
                "budgetControlSource", "1");
        budgetControlMap.put("budgetSource", budgetSource);
        // 预算控制依据，维度
        String budgetDimension = (String) ExtParameterUtils.getExtParameterValueByPluginname(entityName, pluginName,
                "budgetControlDimension", "1");
        budgetControlMap.put("budgetDimension", budgetDimension);
        // 控制方式比较
        String compareType = (String) ExtParameterUtils.getExtParameterValueByPluginname(entityName, pluginName,
                "budgetControlType", "<=");
        budgetControlMap.put("compareType", compareType);
        // 预算控制比率
        String budgetRatio = (String) ExtParameterUtils.getExtParameterValueByPluginname(entityName, pluginName,
                "budgetControlRatio", "100");
        budgetControlMap.put("budgetRatio", budgetRatio);

        return budgetControlMap;
    }

    /**
     * <pre>
     * 取得预算控制参数
     * </pre>
     */
    public static Map<String, String> getBudgetControlMap(ExtPluginContext context) {
        // Same four keys as the other overload, read from the check-item parameters C022403 to
        // C022406. This needs conformCheck to have filled the cache and the current source row to
        // be set.
        Map<String, String> budgetControlMap = new HashMap<>(4);

        // 预算控制依据，维度
        String budgetDimension = getCheckItemParamValue(context, "C022403", "1");
        budgetControlMap.put("budgetDimension", budgetDimension);
        // 预算控制比率
        String budgetRatio = getCheckItemParamValue(context, "C022404", "100");
        budgetControlMap.put("budgetRatio", budgetRatio);
        // 预算控制依据，来源
        String budgetSource = getCheckItemParamValue(context, "C022405", "1");
        budgetControlMap.put("budgetSource", budgetSource);
        // 控制方式比较
        String compareType = getCheckItemParamValue(context, "C022406", "<=");
        budgetControlMap.put("compareType", compareType);

        return budgetControlMap;
    }

    /**
     * <pre>
     * 取得预算金额
     * </pre>
     *
     * @param projectId        项目ID
     * @param buggetControlMap 预算控制参数
     * @return 预算金额
     */
    public static BigDecimal getBudgetAmount(long projectId, Map<String, String> buggetControlMap) {
        // 查询项目基础数据
        String selectFields = "taxtype,sourceamount,amount,sceneamount,scenetaxamount";
        // Besides returning the amount, this stores the project's tax type in the map, which
        // getDecisionAmount reads, so it must run first.
        DynamicObject baseObj = QueryServiceHelper.queryOne("src_project_base", selectFields,
                new QFilter[]{new QFilter("id", "=", projectId)});

        // 获取金额参数
        buggetControlMap.put("taxtype", baseObj.getString("taxtype"));
        // Tax type "2" selects the tax-exclusive amount fields; any other value selects the
        // tax-inclusive ones.
        boolean isNoTax = ("2".equals(buggetControlMap.get("taxtype")));

        // 预算因素考虑，金额
        BigDecimal budgetAmount = BigDecimal.ZERO;
        // Budget source "1" uses the scene amounts; any other value uses the source amount or
        // amount fields.
        if ("1".equals(buggetControlMap.get("budgetSource"))) { // 预算金额
            budgetAmount = isNoTax ? baseObj.getBigDecimal("sceneamount") : baseObj.getBigDecimal("scenetaxamount");
        } else { // 预估金额
            budgetAmount = isNoTax ? baseObj.getBigDecimal("sourceamount") : baseObj.getBigDecimal("amount");
        }

        return budgetAmount;
    }

    /**
     * <pre>
     * 取得定标金额
     * </pre>
     *
     * @param projectId        项目ID
     * @param buggetControlMap 预算控制参数
     * @return 定标金额
     */
    public static Map<String, BigDecimal> getDecisionAmount(long projectId, Map<String, String> buggetControlMap) {
        Map<String, BigDecimal> decisionAmtMap = new HashMap<>();
        // Uses the tax type left in the map by getBudgetAmount; if it is missing, tax-inclusive
        // amounts are used.
        boolean isNoTax = ("2".equals(buggetControlMap.get("taxtype")));

        // Dimension "1" gives one entry keyed "projectId|" with an empty name. Any other value
        // gives one entry per supplier keyed "supplierId|supplierName".
        if ("1".equals(buggetControlMap.get("budgetDimension"))) { // 项目级别
            // 查询定标金额
            DynamicObject decisoinObj = BusinessDataServiceHelper.loadSingle("src_decision", "sumamount,sumtaxamount",
                    new QFilter[]{new QFilter("id", "=", projectId)});
            // 定标金额,供应商ID,供应商名称
            String key = PdsCommonUtils.buildString(projectId, "|", "");
            BigDecimal amount = isNoTax ? decisoinObj.getBigDecimal("sumamount") : decisoinObj.getBigDecimal("sumtaxamount");
            decisionAmtMap.put(key, amount);
        } else { // 供应商级别
            // 查询定标供应商
            DynamicObject[] rows = BusinessDataServiceHelper.load("src_decisionsumsup",
                    "suppliertype,supplier,amount,taxamount",
                    new QFilter[]{new QFilter("project", "=", projectId)});
            // 定标金额汇总
            for (DynamicObject row : rows) {
                BigDecimal amount = isNoTax ? row.getBigDecimal("amount") : row.getBigDecimal("taxamount");
                String key = PdsCommonUtils.buildString(row.getLong("supplier.id"), "|", row.getString("supplier.name"));
                // Rows for the same supplier are summed. For example, rows of 100 and 50 for
                // supplier 7 named X give "7|X" mapped to 150.
                if (null == decisionAmtMap.get(key)) {
                    decisionAmtMap.put(key, amount);
                } else {
                    decisionAmtMap.put(key, decisionAmtMap.get(key).add(amount));
                }
            }
        }

        return decisionAmtMap;
    }

    /**
     * <pre>
     * 预算金额控制金额
     * </pre>
     *
     * @param buggetControlMap 预算控制参数
     * @param decisionAmtMap   定标金额
     * @param budgetAmount     预算金额
     * @return 校验结果描述
     */
    public static StringBuilder budgetVerify(Map<String, String> buggetControlMap, Map<String, BigDecimal> decisionAmtMap,
                                             BigDecimal budgetAmount) {
        // 校验结果描述
        StringBuilder message = new StringBuilder();
        // 遍历定标明细记录
        for (Map.Entry<String, BigDecimal> entry : decisionAmtMap.entrySet()) {
            // 记录校验结果
            message.append(budgetVerify(buggetControlMap, entry, budgetAmount));
        }

        return message;
    }

    /**
     * <pre>
     * 预算金额控制金额
     * </pre>
     *
     * @param buggetControlMap 预算控制参数
     * @param entry            定标明细记录
     * @param budgetAmount     预算金额
     * @return 校验结果描述
     */
    public static StringBuilder budgetVerify(Map<String, String> buggetControlMap, Map.Entry<String, BigDecimal> entry,
                                             BigDecimal budgetAmount) {
        // 校验结果描述
        StringBuilder message = new StringBuilder();
        // The name is the part after "|". A project-level key such as "123|" splits into just
        // ["123"], because split drops trailing empty strings, so the name is empty.
        String[] keys = entry.getKey().split("\\|");
        String name = keys.length > 1 ? PdsCommonUtils.object2String(keys[1], "") : "";

        BigDecimal decisionAmount = entry.getValue();
        // 预算金额校验
        if (!isVerifyOk(buggetControlMap, decisionAmount, budgetAmount)) {
            message.append(name).append(ResManager.loadKDString("预算金额校验不通过：", "PdsConformUtils_19", "scm-pds-common"));
            // 项目的预估金额：
            message.append(ResManager.loadKDString("项目的预估金额：", "PdsConformUtils_20", "scm-pds-common")).append(budgetAmount.setScale(2, RoundingMode.HALF_UP)).append(", ");
            // 定标的中标金额：
            message.append(ResManager.loadKDString("定标的中标金额：", "PdsConformUtils_21", "scm-pds-common")).append(decisionAmount.setScale(2, RoundingMode.HALF_UP)).append(", ");
            // 控制比率：
            message.append(ResManager.loadKDString("控制比率%：", "PdsConformUtils_22", "scm-pds-common")).append(buggetControlMap.get("budgetRatio")).append(", ");
            // 控制方式：
            message.append(ResManager.loadKDString("控制方式：", "PdsConformUtils_23", "scm-pds-common")).append(getCompareTypeName(buggetControlMap));
        }

        return message;
    }

    /**
     * <pre>
     * 预算金额校验
     * </pre>
     *
     * @param buggetControlMap 预算控制参数
     * @param decisionAmount   定标金额
     * @param budgetAmount     预算金额
     * @return 比较结果
     */
    public static boolean isVerifyOk(Map<String, String> buggetControlMap, BigDecimal decisionAmount, BigDecimal budgetAmount) {
        // A zero decision or zero budget amount passes with no comparison.
        if (decisionAmount.compareTo(BigDecimal.ZERO) == 0 || budgetAmount.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }

        // 比率由百分数换算为小数，ratioAmount2 为区间上限
        BigDecimal ratio = new BigDecimal(buggetControlMap.get("budgetRatio")).divide(BigDecimal.TEN).divide(BigDecimal.TEN);
        // The single comparison value and the lower bound of the range operators; for example, a
        // budget of 2000 with ratio "50" gives 1000.
        BigDecimal ratioAmount = budgetAmount.multiply(ratio);
        // This works out to budget × (1 + ratio). With a budget of 1000 and ratio 90, ratioAmount
        // is 900 and ratioAmount2 is 1000 + 900 = 1900. With ratio 100 the bounds are the budget
        // and twice the budget.
        BigDecimal ratioAmount2 = budgetAmount.add(budgetAmount.multiply(ratio));

        // With budget 1000 and ratio 90, a decision of 950 fails "<=" (950 > 900) but passes "><".
        // An unrecognised operator falls through and passes.
        switch (buggetControlMap.get("compareType")) {
            case "=":
                return decisionAmount.compareTo(ratioAmount) == 0;
            case "<=":
                return decisionAmount.compareTo(ratioAmount) <= 0;
            case "<":
                return decisionAmount.compareTo(ratioAmount) < 0;
            case ">=":
                return decisionAmount.compareTo(ratioAmount) >= 0;
            case ">":
                return decisionAmount.compareTo(ratioAmount) > 0;
            case "><":
                return decisionAmount.compareTo(ratioAmount) > 0 && decisionAmount.compareTo(ratioAmount2) < 0;
            case ">=<=":
                return decisionAmount.compareTo(ratioAmount) >= 0 && decisionAmount.compareTo(ratioAmount2) <= 0;
        }

        return true;
    }

    /**
     * <pre>
     * 获取控制方式名称
     * </pre>
     *
     * @param buggetControlMap 预算控制参数
     * @return 控制方式名称
     */
    public static String getCompareTypeName(Map<String, String> buggetControlMap) {
        // Labels cover the same operators as isVerifyOk; any other value gives an empty label in
        // the failure message.
        switch (buggetControlMap.get("compareType")) {
            case "=":    // 中标金额=预估金额×比率%
                return ResManager.loadKDString("中标金额=预估金额×比率%", "PdsConformUtils_12", "scm-pds-common");
            case "<=":    // 中标金额<=预估金额×比率%
                return ResManager.loadKDString("中标金额<=预估金额×比率%", "PdsConformUtils_13", "scm-pds-common");
            case "<":    // 中标金额<预估金额×比率%
                return ResManager.loadKDString("中标金额<预估金额×比率%", "PdsConformUtils_14", "scm-pds-common");
            case ">=":    // 中标金额>=预估金额×比率%
                return ResManager.loadKDString("中标金额>=预估金额×比率%", "PdsConformUtils_15", "scm-pds-common");
            case ">":    // 中标金额>预估金额×比率%
                return ResManager.loadKDString("中标金额>预估金额×比率%", "PdsConformUtils_16", "scm-pds-common");
            case "><":    // 中标金额>预估金额×比率% 且 中标金额<预估金额×(1+比率%)
                return ResManager.loadKDString("中标金额>预估金额×比率% 且 中标金额<预估金额×(1+比率%)", "PdsConformUtils_17", "scm-pds-common");
            case ">=<=":    // 中标金额>=预估金额×比率% 且 中标金额<=预估金额×(1+比率%)
                return ResManager.loadKDString("中标金额>=预估金额×比率% 且 中标金额<=预估金额×(1+比率%)", "PdsConformUtils_18", "scm-pds-common");
        }

        return "";
    }

    /**
     * <pre>
     * 数据行集合按groupField分组，统计每组供应商个数。返回供应商大于1个的分组统计结果
     * 大于1的原因是：一个投标供应商可能对应几份报价，如果查询条件未限制报价，结果可能重复，所以以供应商ID分组
     * </pre>
     *
     * @param rows       数据行
     * @param groupField 分组字段名称
     * @return 供应商份数统计结果，供应商份数大于1的统计结果
     */
    public static Map<String, Integer> getSupplierCountMap(List<DynamicObject> rows, String groupField) {
        // Rows with a blank group value are ignored, and so are supplier ids of 0. For example,
        // group "p1" with suppliers 5, 5 and 8 maps to 2, while a group whose rows all come from
        // supplier 5 is left out.
        Map<String, Integer> countMap = new HashMap<String, Integer>(rows.size());
        Map<String, List<DynamicObject>> supMap = null;
        Map<String, List<DynamicObject>> groupMap = rows.stream().filter(e -> StringUtils.isNotBlank(e.getString(groupField)))
                .collect(Collectors.groupingBy(e -> e.getString(groupField)));
        // 条件1:按分组字段分组，跳过只有一行的分组
        for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
            // A single-row group cannot hold two suppliers, so it is skipped before the supplier
            // grouping.
            if (entry.getValue().size() <= 1) {
                continue;
            }
            // 条件2:供应商去重
            supMap = entry.getValue().stream().filter(e -> e.getLong("supplier.id") > 0)
                    .collect(Collectors.groupingBy(e -> e.getString("supplier.id")));
            // 条件3:供应商个数>1
            if (null != supMap && supMap.size() > 1) {
                countMap.put(entry.getKey(), supMap.size());
            }
        }

        return countMap;
    }

    /**
     * <pre>
     * 获取供应商投标数据（投标单、报价单）
     * </pre>
     *
     * @param context 扩展插件上下文
     * @return 供应商投标数据
     * @see kd.scm.pds.common.extplugin.ExtPluginContext
     */
    public static List<DynamicObject> getSupplierTenderRows(ExtPluginContext context) {
        // 查找上下文缓存
        List<DynamicObject> rows = context.getObjsMap().get("sourcebill");
        // Rows are cached under "sourcebill"; a missing or empty cached list triggers a reload.
        if (null != rows && rows.size() > 0) {
            return rows;
        }
        rows = new ArrayList<>(32);
        // 查询单据
        String selectFields = "id,billno,billdate,suppliertype,supplier,supplierip,auditor,auditdate,turns";
        // A filter already set on the context replaces the default. The default selects audited
        // (C), non-agent bills of the project id held in the target's srcbillid.
        QFilter qfilters = context.getQfilters();
        if (null == qfilters) {
            qfilters = new QFilter("project", "=", context.getTargetObj().getLong("srcbillid"));
            qfilters.and("billstatus", "=", "C");
            qfilters.and("ispuragent", "=", "0");
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load("tnd_tenderbill", selectFields, qfilters.toArray());
        rows.addAll(Arrays.asList(objs));

        // Quote bills are read with the same fields and filter, so the list holds tender bills
        // first and quote bills after them.
        objs = BusinessDataServiceHelper.load("tnd_quotebill", selectFields, qfilters.toArray());
        rows.addAll(Arrays.asList(objs));

        // 缓存查询结果
        context.getObjsMap().put("sourcebill", rows);

        return rows;
    }

    /**
     * <pre>
     * 查找品目（packageId） 下 品项（purlistId） 下 采购清单（materialName）
     * 的供应商投标最终报价清单记录Map（通过供应商投标评估明细查询）
     * Map key格式 packageId_purlistId_materialName
     * </pre>
     *
     * @param context 扩展插件上下文
     * @return 供应商投标最终报价清单记录Map
     * @see kd.scm.pds.common.extplugin.ExtPluginContext
     */
    public static Map<String, List<DynamicObject>> getGroupMap(ExtPluginContext context) {
        // 供应商投标评分数据。市场投标价包含：品目、品项、清单名称、供应商、市场投标价
        String selectFields = "package,purlist,materialname,supplier,bizamount,avgvalue";
        // The target's srcbillid is used as the project id for the assessment query.
        long projectId = context.getTargetObj().getLong("srcbillid");
        QFilter qfilters = new QFilter("billid", "=", projectId);
        // Rows without a supplier are excluded before grouping.
        qfilters.and("supplier", ">", 0L);
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_bidassess_biz", selectFields, qfilters.toArray());

        // 数据行集合按 packageId_purlistId_materialName 方式分组
        return Arrays.asList(rows).stream().collect(
                Collectors.groupingBy(e -> e.getString("package.id") + '_' + e.getString("purlist.purlist.id") + '_' + e.getString("materialname")));
    }

    /**
     * <pre>
     * 设置合规方案子表默认值
     * </pre>
     *
     * @param projectId 采购项目ID
     * @param compObj   合规方案子表对象
     * @see DynamicObject
     */
    public static void setCompDefaultValue(long projectId, DynamicObject compObj) {
        // 根据当前采购项目查找中标规则
        DynamicObject winRuleObj = QueryServiceHelper.queryOne("src_projectf7", "scheme.sumtype,managetype",
                new QFilter[]{new QFilter("id", "=", projectId)});
        // When no project row is found, the component object is left unchanged.
        if (null != winRuleObj) {
            compObj.set("sumtype", winRuleObj.getString("scheme.sumtype"));
            compObj.set("managetype", winRuleObj.getString("managetype"));
        }
    }

    /**
     * <pre>
     * 获取记录日志类型
     * </pre>
     *
     * @param context 扩展插件上下文
     * @return 日志类型
     */
    public static String getLogtype(ExtPluginContext context) {
        // Reads the log type that createTpl_ResultEntry copied into the current check item.
        return context.getSourceRow().getString("logtype2");
    }

    /**
     * <pre>
     * 创建扩展插件上下文
     * </pre>
     *
     * @param validatorData 校验服务数据，单据对象。
     * @return 扩展插件上下文
     */
    public static ExtPluginContext createContext(SrcValidatorData validatorData) {
        // The entity id is the bill's entity type name. Because the bill object is set here,
        // initContext will not load it again.
        ExtPluginContext context = new ExtPluginContext();
        context.setEntityId(validatorData.getBillObj().getDataEntityType().getName());
        context.setBillId(validatorData.getBillObj().getLong("id"));
        context.setOperationKey(validatorData.getOperation());
        context.setBillObj(validatorData.getBillObj());
        return context;
    }
}
