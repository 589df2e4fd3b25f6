/*
 * Runs a cooperation-risk compliance check over the suppliers invited to, bidding on or enrolled
 * in the project, and writes one summary result back to the compliance context. process exits
 * early with a fixed result when there are no suppliers, no scheme code, no supplier master data
 * or no monitor service. Otherwise it asks the monitor service about each supplier by name, loads
 * the resulting pbd_monitor_result bill, and copies its header and detail rows into the
 * component's entryentity and subentryentity. Per-supplier decisions come from the risk-level name
 * plus the action parameters, are collected in one shared CheckState, and are turned into a title
 * and result by finalizeTitle.
 */
package kd.scm.pds.common.conform.plugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pbd.service.PbdMonitorMService;
import kd.scm.pbd.servicehelper.ServiceFactory;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.enums.ConformResultEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 供应商合作风险检查
 *
 * 功能：
 * 1. 取本项目的邀请/投标/报名供应商列表
 * 2. 每家供应商调用 PbdMonitorMService.executeMonitorByQuery，依据方案编码（C022423）
 *    在 pbd_business_info 上按供应商名称执行风险监控，取得 pbd_monitor_result 风险监控结果
 * 3. 按供应商写入合规检查组件数据的 entryentity，以结果头 + subentryentity 检查项明细
 *    形式记录；按风险等级决定通过/警告/不通过/未检
 * 4. 无法取得风险监控结果时写入未检行
 */
public class PdsConformControlSupCooperate implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /** 日志 */
    private static final Log log = LogFactory.getLog(PdsConformControlSupCooperate.class);

    // ==================== 实体 / 表编码 ====================
    /** PBD 风险监控结果 */
    private static final String PBD_MONITOR_RESULT = "pbd_monitor_result";
    /** 供应商 */
    private static final String BD_SUPPLIER = "bd_supplier";

    /**
     * Of these fields only id and name are read later, by handleSupplier.
     */
    private static final String SELECT_SUPPLIER_FIELDS = "id,number,name,enable";

    // ==================== 检查项参数代码 ====================
    /** C022423 风险监控方案编码 */
    private static final String PARAM_SCHEME_NUMBER = "C022423";
    /** C022424 高风险处理方式 */
    private static final String PARAM_HIGHRISK_ACTION = "C022424";
    /** C022425 通过处理方式 */
    private static final String PARAM_PASS_ACTION = "C022425";
    /** C022426 超时处理方式 */
    private static final String PARAM_TIMEOUT_ACTION = "C022426";

    /** 参数缺省值 */
    private static final String DEFAULT_ACTION = "1";
    /** 警告通过 */
    private static final String WARN_PASS = "2";

    // ==================== 合规检查组件分录字段 ====================
    private static final String F_SUPPLIER_ID = "supplier_id";
    private static final String F_BILLNO = "billno";
    private static final String F_CREATETIME = "createtime";
    private static final String F_SCORE = "score";
    private static final String F_RESULTID_ID = "resultid_id";
    private static final String F_SYSRESULT = "sysresult";

    // ==================== 合规检查组件检查项明细（subentryentity） ====================
    private static final String SUB_ENTRY = "subentryentity";
    private static final String SUB_F_SUBCHECKITEM_ID = "subcheckitem_id";
    private static final String SUB_F_CHECKITEMWEIGHT = "checkitemweight";
    private static final String SUB_F_CHECKRESULT_ID = "checkresult_id";
    private static final String SUB_F_SUBSCORE = "subscore";
    private static final String SUB_F_ABNORMALCOUNT = "abnormalcount";
    private static final String SUB_F_CONFIRMRESULT_ID = "confirmresult_id";
    private static final String SUB_F_CONFIRMSCORE = "confirmscore";
    private static final String SUB_F_REASON = "reason";

    // ==================== pbd_monitor_result 表头字段 ====================
    private static final String PBD_HF_BILLNO = "billno";
    private static final String PBD_HF_CREATETIME = "createtime";
    /**
     * Dotted paths read the id and name of the referenced result record on the monitor bill
     * header.
     */
    private static final String PBD_HF_RESULT_ID = "result.id";
    private static final String PBD_HF_RESULT_NAME = "result.name";
    private static final String PBD_HF_SCORE = "score";

    // ==================== pbd_monitor_result 检查项明细 ====================
    private static final String PBD_EF_CHECKITEM_ID = "checkitem.id";
    private static final String PBD_EF_CHECKITEMWEIGHT = "checkitemweight";
    private static final String PBD_EF_CHECKRESULT_ID = "checkresult.id";
    private static final String PBD_EF_CHECKRESULT_NAME = "checkresult.name";
    private static final String PBD_EF_ITEMSCORE = "itemscore";
    private static final String PBD_EF_ABNORMALCOUNT = "abnormalcount";
    private static final String PBD_EF_CONFIRMRESULT_ID = "confirmresult.id";
    private static final String PBD_EF_CONFIRMSCORE = "confirmscore";
    private static final String PBD_EF_REASON = "reason";

    /**
     * Filled once per run by resolveParams and then only read, for every supplier.
     */
    static final class CheckParams {
        String schemeNumber; // C022423 风险监控方案编码
        String highRiskAction; // C022424
        String passAction; // C022425
        String timeoutAction; // C022426
    }

    /** 风险等级分类 */
    private enum RiskLevelType {
        /**
         * TIMEOUT also covers a blank name and any name that matches none of the keywords in
         * classifyRiskLevel.
         */
        HIGH,
        UNPASS,
        UNNEEDCHECK,
        LOW_OR_PASS,
        TIMEOUT
    }

    /** 遍历循环内部累积状态 */
    static final class CheckState {
        /**
         * Set to false as soon as one supplier is judged not passed, and never set back to true
         * during the run.
         */
        boolean isVerifyOk = true;
        boolean hasWarn = false;
        /**
         * Both sets are keyed by the supplier id as a string, so one supplier's name is added to
         * its message at most once.
         */
        final Set<String> unPassKeySet = new HashSet<String>();
        final Set<String> unCheckKeySet = new HashSet<String>();
        /**
         * First holds the not-passed supplier names, then becomes the detail text handed to
         * setConformCompResult.
         */
        final StringBuilder sb = new StringBuilder();
        final StringBuilder sbUnCheck = new StringBuilder();
        /**
         * Stays 0 until an early exit or finalizeTitle sets it.
         */
        long resultId = 0L;
        String title = "";
        int count = 0;
    }

    /** entry 处理期间的上下文 */
    static final class EntryCtx {
        /**
         * A new instance is built for each supplier in handleSupplier, so nothing carries over
         * between suppliers.
         */
        ExtPluginContext ext;
        DynamicObjectCollection newRows;
        CheckParams params;
        long projectId;
        long supplierId;
        String supplierName;
        /**
         * Null when the monitor call failed, returned an error, or gave no positive resultId.
         */
        Long monitorResultId;
    }

    /** 单条 entry 决策结果 */
    static final class EntryDecision {
        /**
         * decide and applyTimeoutDecision set at most one of the three flags; an UNNEEDCHECK level
         * leaves all three false, so it affects neither the messages nor the warning.
         */
        long entrySysResult;
        boolean entryUnPass;
        boolean entryUnCheck;
        boolean entryWarn;
    }

    /**
     * The early exits run in a fixed order and each writes its result with count 0 without
     * touching the component data; only the full path clears, refills and saves entryentity.
     */
    @Override
    public void process(ExtPluginContext context) {
        // 项目 ID（单据的 srcbillid）
        long projectId = context.getTargetObj().getLong("srcbillid");

        CheckState state = new CheckState();

        Set<Long> supplierIds = PdsConformUtils.getTenderOrInviteOrEnrollSupplierIds(context);
        if (null == supplierIds || supplierIds.isEmpty()) {
            state.resultId = ConformResultEnums.UNNEEDCHECK.getId();
            state.title = ResManager.loadKDString("本项目未邀请供应商，无需检查。",
                    "PdsConformControlSupCooperate_0", "scm-pds-common", new Object[0]);
            writeResult(context, state);
            return;
        }

        // Parameters are read only after at least one supplier is known.
        CheckParams params = resolveParams(context);
        if (StringUtils.isBlank(params.schemeNumber)) {
            state.resultId = ConformResultEnums.UNNEEDCHECK.getId();
            state.title = ResManager.loadKDString("未配置风险监控方案编码（参数 C022423），无需检查。",
                    "PdsConformControlSupCooperate_1", "scm-pds-common", new Object[0]);
            writeResult(context, state);
            return;
        }

        DynamicObjectCollection rows = querySuppliers(supplierIds);
        if (null == rows || rows.isEmpty()) {
            state.resultId = ConformResultEnums.UNNEEDCHECK.getId();
            state.title = ResManager.loadKDString("未找到供应商主数据，无需检查。",
                    "PdsConformControlSupCooperate_2", "scm-pds-common", new Object[0]);
            writeResult(context, state);
            return;
        }

        // Resolved once for all suppliers; if it is unavailable, the result is UNCHECK rather than
        // UNNEEDCHECK, so the check is expected to be run again.
        Object monitorApi = resolveMonitorApi();
        if (null == monitorApi) {
            state.resultId = ConformResultEnums.UNCHECK.getId();
            state.title = ResManager.loadKDString("风险监控服务不可用，请稍后重试。",
                    "PdsConformControlSupCooperate_3", "scm-pds-common", new Object[0]);
            writeResult(context, state);
            return;
        }
        PbdMonitorMService monitorService = (PbdMonitorMService) monitorApi;

        // 获取或创建合规检查组件数据
        DynamicObject compObj = ComponentUtils.getOrCreateCompData("pds_conformbill",
                SrmCommonUtil.getPkValue(context.getTargetObj()), "pds_collaboration");
        DynamicObjectCollection newRows = compObj.getDynamicObjectCollection("entryentity");
        // Clearing first makes a rerun replace the previous run's rows rather than append to them.
        newRows.clear();

        // 每家供应商一条风险检查结果头
        for (DynamicObject supplierRow : rows) {
            // Each supplier adds exactly one head row, either with detail rows or as a fallback
            // row.
            handleSupplier(context, monitorService, newRows, params, projectId, supplierRow, state);
        }

        // Must run after the loop, because it reads the flags and name lists that all suppliers
        // have built up.
        finalizeTitle(state);

        // The row count is taken from the entries, which here equals the number of supplier rows
        // returned by the query.
        state.count = newRows.size();
        // 保存组件数据
        PdsCommonUtils.saveDynamicObjects(compObj);

        writeResult(context, state);
    }

    /** 写入合规检查结果 */
    private void writeResult(ExtPluginContext context, CheckState state) {
        PdsConformUtils.setConformCompResult(context, state.title, state.sb, state.resultId, state.count);
    }

    private CheckParams resolveParams(ExtPluginContext context) {
        CheckParams params = new CheckParams();
        // The default is an empty string, so a missing parameter is caught by the isBlank check in
        // process.
        params.schemeNumber = PdsConformUtils.getCheckItemParamValue(context, PARAM_SCHEME_NUMBER, "");
        params.highRiskAction = PdsConformUtils.getCheckItemParamValue(context, PARAM_HIGHRISK_ACTION, DEFAULT_ACTION);
        params.passAction = PdsConformUtils.getCheckItemParamValue(context, PARAM_PASS_ACTION, DEFAULT_ACTION);
        params.timeoutAction = PdsConformUtils.getCheckItemParamValue(context, PARAM_TIMEOUT_ACTION, DEFAULT_ACTION);
        return params;
    }

    private DynamicObjectCollection querySuppliers(Set<Long> supplierIds) {
        // The "in" filter returns each matching supplier once, whatever the set holds.
        QFilter qfilter = new QFilter("id", "in", supplierIds);
        return QueryServiceHelper.query(BD_SUPPLIER, SELECT_SUPPLIER_FIELDS, qfilter.toArray());
    }

    private void handleSupplier(ExtPluginContext context, PbdMonitorMService api, DynamicObjectCollection newRows,
                                CheckParams params, long projectId, DynamicObject supplierRow, CheckState state) {
        EntryCtx ctx = new EntryCtx();
        ctx.ext = context;
        ctx.newRows = newRows;
        ctx.params = params;
        ctx.projectId = projectId;
        ctx.supplierId = supplierRow.getLong("id");
        ctx.supplierName = supplierRow.getString("name");

        // 按供应商名称在 pbd_business_info 上执行风险监控
        Map<String, Object> monitorRes = invokeMonitor(api, params.schemeNumber, supplierRow.getString("name"));
        ctx.monitorResultId = parseMonitorResultId(monitorRes);

        // A null id skips loading, and a load that finds nothing also ends in the fallback row.
        DynamicObject monitorObj = loadMonitorResult(ctx.monitorResultId);
        if (null == monitorObj) {
            fillFallbackHead(ctx, state);
            return;
        }
        fillHeadAndSubEntries(ctx, monitorObj, state);
    }

    /**
     * Any exception from the service lookup is logged as a warning and turned into null, which
     * process reports as UNCHECK for the whole check.
     */
    private static Object resolveMonitorApi() {
        try {
            return ServiceFactory.getService(PbdMonitorMService.class);
        } catch (Exception e) {
            log.warn("PbdMonitorMService 服务不可用，pbd 模块版本可能过低: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Exceptions are logged and swallowed; the null return makes parseMonitorResultId give null,
     * which leads to the timeout-style fallback row for that supplier.
     */
    private Map<String, Object> invokeMonitor(PbdMonitorMService api, String schemeNumber, String supplierName) {
        try {
            Map<String, Object> queryParams = new HashMap<String, Object>(8);
            queryParams.put("schemeNumber", schemeNumber);
            queryParams.put("targetFormId", "pbd_business_info");
            queryParams.put("queryField", "suppliername");
            queryParams.put("queryValue", supplierName);
            // Asks the service to include detail, which the subentryentity copy in
            // fillHeadAndSubEntries relies on.
            queryParams.put("withDetail", true);
            return api.executeMonitorByQuery(queryParams);
        } catch (Exception e) {
            log.error("调用风险监控接口失败, schemeNumber={}, supplier={}",
                    new Object[]{schemeNumber, supplierName, e});
            return null;
        }
    }

    private DynamicObject loadMonitorResult(Long monitorResultId) {
        if (null == monitorResultId) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(monitorResultId, PBD_MONITOR_RESULT);
    }

    /** 兜底：创建结果头但不带 subentryentity（未取得风险监控结果） */
    private void fillFallbackHead(EntryCtx ctx, CheckState state) {
        EntryDecision decision = new EntryDecision();
        // A supplier without a loadable monitor bill is treated like a timeout: warn-pass when
        // C022426 is "2", otherwise UNCHECK.
        applyTimeoutDecision(decision, ctx.params);

        // If an id was returned but the bill did not load, the row still points at that id; with
        // no id it gets an empty form id and 0.
        boolean hasResult = (null != ctx.monitorResultId);
        DynamicObject headRow = PdsConformUtils.createConformCompEntry(
                ctx.ext,
                ctx.newRows,
                hasResult ? PBD_MONITOR_RESULT : "",
                hasResult ? ctx.monitorResultId : 0,
                ctx.projectId);
        headRow.set(F_SUPPLIER_ID, ctx.supplierId);
        headRow.set(F_SYSRESULT, decision.entrySysResult);
        accumulate(state, decision, ctx.supplierId, ctx.supplierName);
    }

    /** 从 pbd_monitor_result 头部取值，遍历 entryentity 构造 subentryentity */
    private void fillHeadAndSubEntries(EntryCtx ctx, DynamicObject monitorObj, CheckState state) {
        // Header values are read once and copied onto the component head row below.
        String resultName = monitorObj.getString(PBD_HF_RESULT_NAME);
        long resultId = monitorObj.getLong(PBD_HF_RESULT_ID);
        String billno = monitorObj.getString(PBD_HF_BILLNO);
        Date createtime = monitorObj.getDate(PBD_HF_CREATETIME);
        BigDecimal score = monitorObj.getBigDecimal(PBD_HF_SCORE);

        // Example: a result name of "高风险" gives HIGH; with C022424 set to "2" the row is PASS with
        // a warning, otherwise UNPASS.
        RiskLevelType riskType = classifyRiskLevel(resultName);
        EntryDecision decision = decide(riskType, ctx.params);

        DynamicObject headRow = PdsConformUtils.createConformCompEntry(ctx.ext, //
                ctx.newRows, //
                PBD_MONITOR_RESULT, //
                ctx.monitorResultId, //
                ctx.projectId);

        headRow.set(F_SUPPLIER_ID, ctx.supplierId);
        headRow.set(F_BILLNO, billno);
        headRow.set(F_CREATETIME, createtime);
        // A null score is stored as zero.
        headRow.set(F_SCORE, (null == score) ? BigDecimal.ZERO : score);
        // A result id of 0 or less is treated as empty and the reference field is left unset.
        if (resultId > 0) {
            headRow.set(F_RESULTID_ID, resultId);
        }
        headRow.set(F_SYSRESULT, decision.entrySysResult);
        // The supplier's outcome is counted here from the header level alone; the detail rows
        // copied below do not change it.
        accumulate(state, decision, ctx.supplierId, ctx.supplierName);

        // A bill with no detail rows still keeps its head row, just without subentryentity rows.
        DynamicObjectCollection pbdEntries = monitorObj.getDynamicObjectCollection("entryentity");
        if (null == pbdEntries || pbdEntries.isEmpty()) {
            return;
        }

        DynamicObjectCollection subRows = headRow.getDynamicObjectCollection(SUB_ENTRY);
        for (DynamicObject pbdEntry : pbdEntries) {
            fillSubEntry(ctx, pbdEntry, subRows);
        }
    }

    /** 从单条 entryentity 读取字段写入 subentryentity 新行 */
    private void fillSubEntry(EntryCtx ctx, DynamicObject pbdEntry, DynamicObjectCollection subRows) {
        pbdEntry.getString(PBD_EF_CHECKRESULT_NAME); // 结果未使用
        long dimCheckItemId = pbdEntry.getLong(PBD_EF_CHECKITEM_ID);
        long dimCheckresultId = pbdEntry.getLong(PBD_EF_CHECKRESULT_ID);
        BigDecimal dimWeight = pbdEntry.getBigDecimal(PBD_EF_CHECKITEMWEIGHT);
        BigDecimal dimScore = pbdEntry.getBigDecimal(PBD_EF_ITEMSCORE);
        int dimAbnormal = pbdEntry.getInt(PBD_EF_ABNORMALCOUNT);
        long dimConfirmResultId = pbdEntry.getLong(PBD_EF_CONFIRMRESULT_ID);
        BigDecimal dimConfirmScore = pbdEntry.getBigDecimal(PBD_EF_CONFIRMSCORE);
        String dimReason = pbdEntry.getString(PBD_EF_REASON);

        // One new detail row per monitor detail row, in the same order.
        DynamicObject subRow = subRows.addNew();
        // Ids of 0 or less are treated as empty references and those fields are left unset; null
        // numbers and reason are stored as zero and an empty string.
        if (dimCheckItemId > 0) {
            subRow.set(SUB_F_SUBCHECKITEM_ID, dimCheckItemId);
        }
        subRow.set(SUB_F_CHECKITEMWEIGHT, (null == dimWeight) ? BigDecimal.ZERO : dimWeight);
        if (dimCheckresultId > 0) {
            subRow.set(SUB_F_CHECKRESULT_ID, dimCheckresultId);
        }
        subRow.set(SUB_F_SUBSCORE, (null == dimScore) ? BigDecimal.ZERO : dimScore);
        subRow.set(SUB_F_ABNORMALCOUNT, dimAbnormal);
        if (dimConfirmResultId > 0) {
            subRow.set(SUB_F_CONFIRMRESULT_ID, dimConfirmResultId);
        }
        subRow.set(SUB_F_CONFIRMSCORE, (null == dimConfirmScore) ? BigDecimal.ZERO : dimConfirmScore);
        subRow.set(SUB_F_REASON, (null == dimReason) ? "" : dimReason);
    }

    /** 根据风险等级映射决策结果；其余情况按超时处理 */
    private EntryDecision decide(RiskLevelType riskType, CheckParams params) {
        // A new decision object is returned each time, with every flag false unless a case sets
        // it.
        EntryDecision decision = new EntryDecision();
        switch (riskType) {
            case HIGH:
                // Only the value "2" turns a high risk into a warned pass; any other value of
                // C022424 falls through to not passed.
                if (WARN_PASS.equals(params.highRiskAction)) {
                    decision.entrySysResult = ConformResultEnums.PASS.getId();
                    decision.entryWarn = true;
                    break;
                }
                // fall through
            case UNPASS:
                decision.entrySysResult = ConformResultEnums.UNPASS.getId();
                decision.entryUnPass = true;
                break;
            case UNNEEDCHECK:
                decision.entrySysResult = ConformResultEnums.UNNEEDCHECK.getId();
                break;
            case LOW_OR_PASS:
                decision.entrySysResult = ConformResultEnums.PASS.getId();
                // A low or passed level always passes; C022425 only decides whether the pass is
                // flagged as a warning.
                decision.entryWarn = WARN_PASS.equals(params.passAction);
                break;
            case TIMEOUT:
            default:
                applyTimeoutDecision(decision, params);
                break;
        }
        return decision;
    }

    private void applyTimeoutDecision(EntryDecision decision, CheckParams params) {
        // Any value other than "2", including the default, makes the row UNCHECK and puts the
        // supplier on the retry list.
        if (WARN_PASS.equals(params.timeoutAction)) {
            decision.entrySysResult = ConformResultEnums.PASS.getId();
            decision.entryWarn = true;
            return;
        }
        decision.entrySysResult = ConformResultEnums.UNCHECK.getId();
        decision.entryUnCheck = true;
    }

    /** 累积到 state：按供应商去重（同一供应商只计一次） */
    private void accumulate(CheckState state, EntryDecision decision, long supplierId, String supplierName) {
        // The else-if chain gives not passed priority over not checked, and not checked over
        // warning.
        if (decision.entryUnPass) {
            state.isVerifyOk = false;
            // add returns false for an id already seen, so a repeated supplier does not add its
            // name twice.
            if (state.unPassKeySet.add(String.valueOf(supplierId))) {
                appendNameChunk(state.sb, supplierName);
            }
        } else if (decision.entryUnCheck) {
            if (state.unCheckKeySet.add(String.valueOf(supplierId))) {
                appendNameChunk(state.sbUnCheck, supplierName);
            }
        } else if (decision.entryWarn) {
            state.hasWarn = true;
        }
    }

    private void appendNameChunk(StringBuilder sb, String supplierName) {
        // A separator is added only between names, so "A" then "B" gives "A、B".
        if (sb.length() > 0) {
            sb.append('、');
        }
        sb.append(supplierName);
    }

    private void finalizeTitle(CheckState state) {
        // Priority is not passed, then not checked, then warning, then plain pass. Example: A not
        // passed and B not checked gives UNPASS with detail "A。"; B's name is dropped because
        // sbUnCheck is used only in the second branch.
        if (!state.isVerifyOk) {
            state.resultId = ConformResultEnums.UNPASS.getId();
            state.title = ResManager.loadKDString("以下供应商合作风险检查不通过：",
                    "PdsConformControlSupCooperate_4", "scm-pds-common", new Object[0]);
            state.sb.append('。');
        } else if (state.sbUnCheck.length() > 0) {
            state.resultId = ConformResultEnums.UNCHECK.getId();
            state.title = ResManager.loadKDString("以下供应商风险监控超时或无法获取，请稍后重查：",
                    "PdsConformControlSupCooperate_5", "scm-pds-common", new Object[0]);
            // Reached only when no supplier failed, so sb is still empty and ends up as the
            // unchecked names plus a full stop.
            state.sb.append(state.sbUnCheck).append('。');
        } else if (state.hasWarn) {
            state.resultId = ConformResultEnums.PASS.getId();
            state.title = ResManager.loadKDString("本项目供应商合作风险检查通过（存在预警）。",
                    "PdsConformControlSupCooperate_6", "scm-pds-common", new Object[0]);
        } else {
            state.resultId = ConformResultEnums.PASS.getId();
            state.title = ResManager.loadKDString("本项目供应商合作风险检查通过。",
                    "PdsConformControlSupCooperate_7", "scm-pds-common", new Object[0]);
        }
    }

    /**
     * 从 executeMonitorByQuery 返回 Map 中解析 pbd_monitor_result 主键。
     * 返回含 error、resultId 为空或不大于 0 时均视为缺失。
     */
    private Long parseMonitorResultId(Map<String, Object> monitorRes) {
        // An error key wins even if a resultId is also present.
        if (null == monitorRes || monitorRes.containsKey("error")) {
            return null;
        }
        Object rawResultId = monitorRes.get("resultId");
        if (null == rawResultId) {
            return null;
        }
        // Any value that object2Long turns into 0 or less gives null, the same as a missing id.
        long resultIdValue = PdsCommonUtils.object2Long(rawResultId);
        return (resultIdValue > 0) ? Long.valueOf(resultIdValue) : null;
    }

    private RiskLevelType classifyRiskLevel(String levelName) {
        // A blank level name gives TIMEOUT, so the row follows the C022426 action.
        if (StringUtils.isBlank(levelName)) {
            return RiskLevelType.TIMEOUT;
        }
        String trimmedName = levelName.trim();
        // The checks run in order and use contains, so order matters: "不通过" contains "通过" and must
        // be tested before the pass group, and "无需检查" contains "无" and must be tested before it
        // too. Otherwise a "不通过" level would be classed as LOW_OR_PASS. A name with "高" anywhere
        // is HIGH, even if it also holds "低". "未检" (not checked) is TIMEOUT, so it ends up as UNCHECK.
        if (trimmedName.contains(ResManager.loadKDString("高", "PdsConformControlSupCooperate_8", "scm-pds-common", new Object[0]))) {
            return RiskLevelType.HIGH;
        }
        if (trimmedName.contains(ResManager.loadKDString("不通过", "PdsConformControlSupCooperate_9", "scm-pds-common", new Object[0]))) {
            return RiskLevelType.UNPASS;
        }
        if (trimmedName.contains(ResManager.loadKDString("无需检查", "PdsConformControlSupCooperate_10", "scm-pds-common", new Object[0]))) {
            return RiskLevelType.UNNEEDCHECK;
        }
        if (trimmedName.contains(ResManager.loadKDString("未检", "PdsConformControlSupCooperate_16", "scm-pds-common", new Object[0]))) {
            return RiskLevelType.TIMEOUT;
        }
        // Example: "中风险" contains none of the earlier keywords but contains "中", so it is
        // LOW_OR_PASS.
        if (trimmedName.contains(ResManager.loadKDString("低", "PdsConformControlSupCooperate_11", "scm-pds-common", new Object[0]))
                || trimmedName.contains(ResManager.loadKDString("中", "PdsConformControlSupCooperate_12", "scm-pds-common", new Object[0]))
                || trimmedName.contains(ResManager.loadKDString("通过", "PdsConformControlSupCooperate_13", "scm-pds-common", new Object[0]))
                || trimmedName.contains(ResManager.loadKDString("无", "PdsConformControlSupCooperate_14", "scm-pds-common", new Object[0]))
                || trimmedName.contains(ResManager.loadKDString("正常", "PdsConformControlSupCooperate_15", "scm-pds-common", new Object[0]))) {
            return RiskLevelType.LOW_OR_PASS;
        }
        // Any other name is handled like a timeout rather than as a pass.
        return RiskLevelType.TIMEOUT;
    }
}
