/*
 * Central helper for the spread and entry-grid plugins: it defines the string keys that dispatch
 * plugin work and identify toolbar buttons and operations, and it stores and reads typed values in
 * the parameter map of an ExtPluginContext. createSpreadContext seeds that map with the full
 * configuration, the spread key and an empty edited-cells map. The paired getters and setters then
 * let separate plugin steps share loaded data, source objects, filters, grid helpers and switch
 * results through the same context. Spread control calls are forwarded unchanged to
 * PdsSpreadControlHelper. The remaining static methods are stateless utilities: building row,
 * group and detail keys, comparing and formatting values, parsing combo items, computing merge
 * ranges for sorted rows, reading a row's context from the data model and evaluating edit-switch
 * conditions against that context.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * Spread 单据处理工具类（公共工具）。
 *
 * <p>提供插件上下文参数的存取方法与 key 常量、Spread 控件操作的委托方法，
 * 以及字符串/数值等通用方法。</p>
 */
public class PdsSpreadHelper {

    /**
     * Shared logger; logFrameworkFallback is the only method that writes to it.
     */
    private static final Log log = LogFactory.getLog(PdsSpreadHelper.class);

    /**
     * The constructor is private, so the class is used only through its static members.
     */
    private PdsSpreadHelper() {
        // 工具类，禁止实例化
    }

    // ========== 0. 异常处理设计 ==========

    /**
     * 框架兜底操作异常处理：记录 info 日志，静默降级。
     *
     * @param context 调用上下文描述（如 "buildRowContext.rowField"）
     * @param e       原始异常
     */
    public static void logFrameworkFallback(String context, Exception e) {
        // Logs at info level with only the exception message and no stack trace, so callers such
        // as safeGetModelValue can swallow the exception and carry on with a fallback value.
        log.info("BOS framework fallback: {}, reason: {}", context, e.getMessage());
    }

    // ========== 1. 常量池 ==========

    /** 坐标分隔符（用于 rowKey 等场景） */
    public static final String COORD_SEP = "|";

    // ========== 2. 分发 key ==========

    /** 渲染数据 key */
    public static final String NUMBER_RENDER = "spread_render";
    /** 退回数据 key */
    public static final String NUMBER_RETURN = "spread_return";
    /** 导出数据 key */
    public static final String NUMBER_EXPORT = "spread_export";
    /** 导入数据 key */
    public static final String NUMBER_IMPORT = "spread_import";

    // ========== 2b. 公共编号常量 ==========

    /** spread_config_load — 配置加载编号 */
    public static final String NUMBER_CONFIG_LOAD = "spread_config_load";
    /** spread_data_load — 数据加载编号 */
    public static final String NUMBER_DATA_LOAD = "spread_data_load";
    /** spread_matrix_render — 矩阵渲染编号 */
    public static final String NUMBER_MATRIX_RENDER = "spread_matrix_render";
    /** entrygrid_render — 引擎表格渲染编号 */
    public static final String NUMBER_ENTRYGRID_RENDER = "entrygrid_render";
    /** entrygrid_edit — 引擎表格编辑处理编号 */
    public static final String NUMBER_ENTRYGRID_EDIT = "entrygrid_edit";
    /** entrygrid_dim_resolve — 维度解析编号 */
    public static final String NUMBER_ENTRYGRID_DIM_RESOLVE = "entrygrid_dim_resolve";

    // ========== 2b. 矩阵视图切换/预览模式 ==========

    /** 视图切换处理编号 */
    public static final String NUMBER_VIEW_SWITCH = "spread_view_switch";

    // ========== 2c. 按钮操作常量 ==========

    /** 保存按钮key */
    public static final String BAR_SAVE = "bar_save";
    /** 保存操作编号 */
    public static final String BAR_SAVE_OP = "save";
    /** 提交按钮key */
    public static final String BAR_SUBMIT = "bar_submit";
    /** 提交操作编号 */
    public static final String BAR_SUBMIT_OP = "submit";

    /** 选择方案按钮key */
    public static final String BAR_SELECT_CONFIG = "selectconfig";
    /** 数据导出按钮key */
    public static final String BAR_EXPORT = "dataexport";
    /** 数据导出操作编号 */
    public static final String BAR_EXPORT_OP = "dataexport";
    /** 重置视图按钮key */
    public static final String BAR_RESETVIEW = "bar_resetview";
    /** 重置视图操作编号 */
    public static final String BAR_RESETVIEW_OP = "resetview";
    /** 数据导入按钮key */
    public static final String BAR_IMPORT = "dataimport";
    /** 数据导入操作编号 */
    public static final String BAR_IMPORT_OP = "dataimport";

    /** 预览模式参数名 */
    public static final String PARAM_PREVIEW_MODE = "previewMode";

    /** Spread 提报回调标识 */
    public static final String CALLBACK_SPREAD_REPORT = "spreadReportCallback";

    // ========== 内部常量（仅 PdsSpreadHelper 内部使用） ==========

    /** 配置 key：完整配置 */
    private static final String KEY_FULL_CONFIG = "spread.fullConfig";
    /** 配置 key：单元格映射 */
    private static final String KEY_CELL_MAPPING = "spread.cellMapping";
    /** 配置 key：数据列表 */
    private static final String KEY_DATA_LIST = "spread.dataList";
    /** 配置 key：编辑后单元格 */
    private static final String KEY_EDITED_CELLS = "spread.editedCells";
    /** 配置 key：Spread Key */
    private static final String KEY_SPREAD_KEY = "spread.spreadKey";
    /** 配置 key：回传数据 */
    private static final String KEY_RETURN_DATA = "spread.returnData";
    /** 配置 key：源数据对象列表 */
    private static final String KEY_SOURCE_OBJS = "spread.sourceObjs";
    /** 配置 key：查询过滤条件 */
    private static final String KEY_QFILTERS = "spread.qfilters";
    /** 配置 key：父视图 */
    private static final String KEY_PARENT_VIEW = "spread.parentView";
    /** 配置 key：实体分录 key */
    private static final String KEY_ENTRY_ENTITY_KEY = "spread.entryEntityKey";
    /** 配置 key：预览模式标识 */
    private static final String KEY_PREVIEW_MODE = "spread.previewMode";
    /** 配置 key：EntryGrid 构建器 */
    private static final String KEY_EG_BUILDER = "eg.builder";
    /** 配置 key：EntryGrid 数据加载器 */
    private static final String KEY_EG_DATA_LOADER = "eg.dataLoader";
    /** 配置 key：EntryGrid 编辑处理器 */
    private static final String KEY_EG_EDIT_HANDLER = "eg.editHandler";
    /** 配置 key：PropertyChangedArgs */
    private static final String KEY_EG_PROPERTY_CHANGED_ARGS = "eg.propertyChangedArgs";
    /** 配置 key：导入文件字节 */
    private static final String KEY_IMPORT_FILE_BYTES = "spread.importFileBytes";
    /** 配置 key：导入列维度值映射 */
    private static final String KEY_IMPORT_COL_DIM_VALUES = "spread.importColDimValues";
    /** 配置 key：EntryGrid 列维度值映射 */
    private static final String KEY_COL_DIM_VALUES = "eg.colDimValues";
    /** 配置 key：EntryGrid 列明细值映射 */
    private static final String KEY_COL_DETAIL_VALUES = "eg.colDetailValues";
    /** 配置 key：EntryGrid 缓存查询数据 */
    private static final String KEY_CACHED_QUERY_DATA = "eg.cachedQueryDataList";
    /** 配置 key：Spread action 数据 */
    private static final String KEY_SPREAD_ACTION_JSON = "spread.actionJson";
    /** 配置 key：Spread action 提交标识 */
    private static final String KEY_SPREAD_ACTION_SUBMIT = "spread.actionSubmit";

    // ========== 10. Spread 按钮信息传递常量 ==========

    /** action data 中按钮字段的 key */
    public static final String PARAM_BUTTON_FIELD_KEY = "buttonFieldKey";
    /** action data 中按钮所在行号 */
    public static final String PARAM_BUTTON_ROW_INDEX = "buttonRowIndex";
    /** action data 中按钮对应的回调类名 */
    public static final String PARAM_BUTTON_CALLBACK_CLASS = "callbackClass";
    /** 页面缓存中待处理的按钮字段key */
    public static final String PAGE_KEY_PENDING_BUTTON_FIELD = "eg.pendingButtonField";

    // ========== 3. 运行时传参 key ==========

    /** 配置 key：方案切换的目标configId */
    private static final String KEY_SWITCH_CONFIG_ID = "spread.switchConfigId";
    /** 配置 key：切换结果 */
    private static final String KEY_SWITCH_RESULT = "spread.switchResult";
    /** 配置 key：切换时的编辑引用 */
    private static final String KEY_SWITCH_EDIT_REF = "spread.switchEditRef";

    // ========== 上下文创建与参数存取 ==========

    /**
     * 创建 Spread 插件上下文，并初始化完整配置、Spread Key 和空的编辑单元格映射。
     */
    public static ExtPluginContext createSpreadContext(IFormView view, PdsSpreadFullConfig fullConfig,
            String spreadKey) {
        // Apart from the view, this method sets only the full config, the spread key and the
        // edited cells; every other value must be put in by its setter before its getter returns
        // something useful.
        ExtPluginContext ctx = new ExtPluginContext();
        ctx.setView(view);
        setFullConfig(ctx, fullConfig);
        setSpreadKey(ctx, spreadKey);
        // An empty edited-cells map (initial capacity 16) is stored up front, so callers of
        // getEditedCells on a context built here can add edits without a null check.
        setEditedCells(ctx, new HashMap<>(16));
        return ctx;
    }

    /**
     * Each getter reads its private key from the shared parameter map and casts the value. It
     * returns null when the key was never set, and the cast throws ClassCastException if a value
     * of another type was stored under that key.
     */
    public static PdsSpreadFullConfig getFullConfig(ExtPluginContext ctx) {
        return (PdsSpreadFullConfig) ctx.getParamMap().get(KEY_FULL_CONFIG);
    }

    /**
     * Each setter overwrites any earlier value under its key, so the last writer wins for every
     * plugin step that shares this context.
     */
    public static void setFullConfig(ExtPluginContext ctx, PdsSpreadFullConfig config) {
        ctx.getParamMap().put(KEY_FULL_CONFIG, config);
    }

    public static PdsSpreadCellMapping getCellMapping(ExtPluginContext ctx) {
        return (PdsSpreadCellMapping) ctx.getParamMap().get(KEY_CELL_MAPPING);
    }

    public static void setCellMapping(ExtPluginContext ctx, PdsSpreadCellMapping mapping) {
        ctx.getParamMap().put(KEY_CELL_MAPPING, mapping);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getDataList(ExtPluginContext ctx) {
        // The cast is unchecked, so the list's element type is not verified here; a wrongly typed
        // list fails only when its elements are read.
        return (List<Map<String, Object>>) ctx.getParamMap().get(KEY_DATA_LIST);
    }

    public static void setDataList(ExtPluginContext ctx, List<Map<String, Object>> dataList) {
        ctx.getParamMap().put(KEY_DATA_LIST, dataList);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getEditedCells(ExtPluginContext ctx) {
        // The map is read straight from the context and not copied here, so edits one step puts
        // into it are seen by later readers of the same context.
        return (Map<String, Object>) ctx.getParamMap().get(KEY_EDITED_CELLS);
    }

    public static void setEditedCells(ExtPluginContext ctx, Map<String, Object> editedCells) {
        ctx.getParamMap().put(KEY_EDITED_CELLS, editedCells);
    }

    public static String getSpreadKey(ExtPluginContext ctx) {
        return (String) ctx.getParamMap().get(KEY_SPREAD_KEY);
    }

    public static void setSpreadKey(ExtPluginContext ctx, String spreadKey) {
        ctx.getParamMap().put(KEY_SPREAD_KEY, spreadKey);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getReturnData(ExtPluginContext ctx) {
        return (Map<String, Object>) ctx.getParamMap().get(KEY_RETURN_DATA);
    }

    public static void setReturnData(ExtPluginContext ctx, Map<String, Object> returnData) {
        ctx.getParamMap().put(KEY_RETURN_DATA, returnData);
    }

    @SuppressWarnings("unchecked")
    public static List<DynamicObject> getSourceObjs(ExtPluginContext ctx) {
        return (List<DynamicObject>) ctx.getParamMap().get(KEY_SOURCE_OBJS);
    }

    /**
     * 按索引获取源数据对象，列表为空或索引越界时返回null。
     */
    public static DynamicObject getSourceObj(ExtPluginContext ctx, int dataIndex) {
        List<DynamicObject> sourceObjs = getSourceObjs(ctx);
        // Guards against an unset list and against out-of-range indexes. For example, with a list
        // of size 3, a dataIndex of 3 or -1 yields null rather than an exception.
        if (sourceObjs != null && dataIndex >= 0 && dataIndex < sourceObjs.size()) {
            return sourceObjs.get(dataIndex);
        }
        return null;
    }

    public static void setSourceObjs(ExtPluginContext ctx, List<DynamicObject> sourceObjs) {
        ctx.getParamMap().put(KEY_SOURCE_OBJS, sourceObjs);
    }

    public static QFilter[] getQfilters(ExtPluginContext ctx) {
        return (QFilter[]) ctx.getParamMap().get(KEY_QFILTERS);
    }

    public static void setQfilters(ExtPluginContext ctx, QFilter[] qfilters) {
        ctx.getParamMap().put(KEY_QFILTERS, qfilters);
    }

    public static IFormView getParentView(ExtPluginContext ctx) {
        return (IFormView) ctx.getParamMap().get(KEY_PARENT_VIEW);
    }

    public static void setParentView(ExtPluginContext ctx, IFormView parentView) {
        ctx.getParamMap().put(KEY_PARENT_VIEW, parentView);
    }

    public static String getEntryEntityKey(ExtPluginContext ctx) {
        return (String) ctx.getParamMap().get(KEY_ENTRY_ENTITY_KEY);
    }

    public static void setEntryEntityKey(ExtPluginContext ctx, String entryEntityKey) {
        ctx.getParamMap().put(KEY_ENTRY_ENTITY_KEY, entryEntityKey);
    }

    public static boolean isPreviewMode(ExtPluginContext ctx) {
        // Boolean.TRUE.equals makes an unset key, or any value that is not Boolean.TRUE, read as
        // false.
        return Boolean.TRUE.equals(ctx.getParamMap().get(KEY_PREVIEW_MODE));
    }

    public static void setPreviewMode(ExtPluginContext ctx, boolean preview) {
        // The primitive is autoboxed to Boolean, which is the form isPreviewMode tests for.
        ctx.getParamMap().put(KEY_PREVIEW_MODE, preview);
    }

    public static String getSpreadActionJson(ExtPluginContext ctx) {
        return (String) ctx.getParamMap().get(KEY_SPREAD_ACTION_JSON);
    }

    public static void setSpreadActionJson(ExtPluginContext ctx, String spreadJson) {
        ctx.getParamMap().put(KEY_SPREAD_ACTION_JSON, spreadJson);
    }

    /**
     * Unlike isPreviewMode and getSwitchResult, this returns the boxed Boolean, so callers get
     * null when the submit flag was never set and must handle that case.
     */
    public static Boolean getSpreadActionSubmit(ExtPluginContext ctx) {
        return (Boolean) ctx.getParamMap().get(KEY_SPREAD_ACTION_SUBMIT);
    }

    public static void setSpreadActionSubmit(ExtPluginContext ctx, Boolean isSubmit) {
        ctx.getParamMap().put(KEY_SPREAD_ACTION_SUBMIT, isSubmit);
    }

    public static PdsEntryGridBuilder getEntryGridBuilder(ExtPluginContext ctx) {
        return (PdsEntryGridBuilder) ctx.getParamMap().get(KEY_EG_BUILDER);
    }

    public static void setEntryGridBuilder(ExtPluginContext ctx, PdsEntryGridBuilder builder) {
        ctx.getParamMap().put(KEY_EG_BUILDER, builder);
    }

    public static PdsEntryGridDataLoader getEntryGridDataLoader(ExtPluginContext ctx) {
        return (PdsEntryGridDataLoader) ctx.getParamMap().get(KEY_EG_DATA_LOADER);
    }

    public static void setEntryGridDataLoader(ExtPluginContext ctx, PdsEntryGridDataLoader dataLoader) {
        ctx.getParamMap().put(KEY_EG_DATA_LOADER, dataLoader);
    }

    public static PdsEntryGridEditHandler getEntryGridEditHandler(ExtPluginContext ctx) {
        return (PdsEntryGridEditHandler) ctx.getParamMap().get(KEY_EG_EDIT_HANDLER);
    }

    public static void setEntryGridEditHandler(ExtPluginContext ctx, PdsEntryGridEditHandler editHandler) {
        ctx.getParamMap().put(KEY_EG_EDIT_HANDLER, editHandler);
    }

    public static PropertyChangedArgs getPropertyChangedArgs(ExtPluginContext ctx) {
        return (PropertyChangedArgs) ctx.getParamMap().get(KEY_EG_PROPERTY_CHANGED_ARGS);
    }

    public static void setPropertyChangedArgs(ExtPluginContext ctx, PropertyChangedArgs args) {
        ctx.getParamMap().put(KEY_EG_PROPERTY_CHANGED_ARGS, args);
    }

    public static byte[] getImportFileBytes(ExtPluginContext ctx) {
        return (byte[]) ctx.getParamMap().get(KEY_IMPORT_FILE_BYTES);
    }

    public static void setImportFileBytes(ExtPluginContext ctx, byte[] bytes) {
        ctx.getParamMap().put(KEY_IMPORT_FILE_BYTES, bytes);
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> getImportColDimValues(ExtPluginContext ctx) {
        return (LinkedHashMap<String, String>) ctx.getParamMap().get(KEY_IMPORT_COL_DIM_VALUES);
    }

    public static void setImportColDimValues(ExtPluginContext ctx, LinkedHashMap<String, String> colDimValues) {
        ctx.getParamMap().put(KEY_IMPORT_COL_DIM_VALUES, colDimValues);
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> getColDimValues(ExtPluginContext ctx) {
        return (LinkedHashMap<String, String>) ctx.getParamMap().get(KEY_COL_DIM_VALUES);
    }

    public static void setColDimValues(ExtPluginContext ctx, LinkedHashMap<String, String> colDimValues) {
        ctx.getParamMap().put(KEY_COL_DIM_VALUES, colDimValues);
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> getColDetailValues(ExtPluginContext ctx) {
        return (LinkedHashMap<String, String>) ctx.getParamMap().get(KEY_COL_DETAIL_VALUES);
    }

    public static void setColDetailValues(ExtPluginContext ctx, LinkedHashMap<String, String> colDetailValues) {
        ctx.getParamMap().put(KEY_COL_DETAIL_VALUES, colDetailValues);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getCachedQueryDataList(ExtPluginContext ctx) {
        return (List<Map<String, Object>>) ctx.getParamMap().get(KEY_CACHED_QUERY_DATA);
    }

    public static void setCachedQueryDataList(ExtPluginContext ctx, List<Map<String, Object>> dataList) {
        ctx.getParamMap().put(KEY_CACHED_QUERY_DATA, dataList);
    }

    /**
     * 获取方案切换的目标configId，未设置或非数值时返回0。
     */
    public static long getSwitchConfigId(ExtPluginContext ctx) {
        Object val = ctx.getParamMap().get(KEY_SWITCH_CONFIG_ID);
        // An unset key or a non-numeric value yields 0, so a result of 0 also stands for "not
        // set". Any stored Number, such as an Integer or a Long, is converted through longValue.
        return val instanceof Number ? ((Number) val).longValue() : 0L;
    }

    public static void setSwitchConfigId(ExtPluginContext ctx, long configId) {
        // The long is autoboxed to Long, which passes the Number check in getSwitchConfigId.
        ctx.getParamMap().put(KEY_SWITCH_CONFIG_ID, configId);
    }

    /**
     * 获取切换结果，未设置或非布尔值时返回false。
     */
    public static boolean getSwitchResult(ExtPluginContext ctx) {
        Object val = ctx.getParamMap().get(KEY_SWITCH_RESULT);
        // Anything other than a stored Boolean, including an unset key, reads as false.
        return val instanceof Boolean ? ((Boolean) val).booleanValue() : false;
    }

    public static void setSwitchResult(ExtPluginContext ctx, boolean result) {
        ctx.getParamMap().put(KEY_SWITCH_RESULT, result);
    }

    public static Object getSwitchEditRef(ExtPluginContext ctx) {
        // The value is returned untyped; the caller must know what kind of object setSwitchEditRef
        // stored.
        return ctx.getParamMap().get(KEY_SWITCH_EDIT_REF);
    }

    public static void setSwitchEditRef(ExtPluginContext ctx, Object editRef) {
        ctx.getParamMap().put(KEY_SWITCH_EDIT_REF, editRef);
    }

    // ========== 4. 数值比较 ==========

    /**
     * 判断两个值是否变更：都为空视为未变更；都非空时先按数值比较，无法解析时按trim后的文本比较。
     */
    public static boolean isValueChanged(String originalStr, String currentStr) {
        // Blank here means null or empty without trimming, so a string of spaces counts as a
        // value, while null and "" are treated as equal.
        boolean origBlank = originalStr == null || originalStr.isEmpty();
        boolean currBlank = currentStr == null || currentStr.isEmpty();
        if (origBlank && currBlank) return false;
        if (origBlank || currBlank) return true;
        // An exact string match returns early, before the cost of parsing.
        if (originalStr.equals(currentStr)) return false;
        try {
            // compareTo ignores scale, so "1.0" vs "1.00" and "5" vs " 5 " compare equal and
            // report no change.
            BigDecimal orig = new BigDecimal(originalStr.trim());
            BigDecimal curr = new BigDecimal(currentStr.trim());
            return orig.compareTo(curr) != 0;
        } catch (NumberFormatException e) {
            // Non-numeric text falls back to trimmed equality. For example, "abc" vs " abc "
            // counts as unchanged, while "abc" vs "abd" counts as changed.
            return !originalStr.trim().equals(currentStr.trim());
        }
    }

    // ========== 委托：委托给 PdsSpreadControlHelper 的 Spread 控件操作方法 ==========

    /** @see PdsSpreadControlHelper#setSheetData(String, IClientViewProxy, List, List, int, int) */
    public static void setSheetData(String spreadKey, IClientViewProxy view,
            List<Map<String, Object>> cells, List<Map<String, Object>> spans,
            int rowCount, int colCount) {
        // This and the following delegate methods pass their arguments unchanged to
        // PdsSpreadControlHelper and add no logic of their own.
        PdsSpreadControlHelper.setSheetData(spreadKey, view, cells, spans, rowCount, colCount);
    }

    /** @see PdsSpreadControlHelper#decodeSpreadJson(String) */
    public static String decodeSpreadJson(String encoded) {
        return PdsSpreadControlHelper.decodeSpreadJson(encoded);
    }

    /** @see PdsSpreadControlHelper#buildSpan(int, int, int, int) */
    public static Map<String, Object> buildSpan(int row, int col, int rowCount, int colCount) {
        return PdsSpreadControlHelper.buildSpan(row, col, rowCount, colCount);
    }

    /** @see PdsSpreadControlHelper#buildCell(int, int, Object) */
    public static Map<String, Object> buildCell(int row, int col, Object value) {
        return PdsSpreadControlHelper.buildCell(row, col, value);
    }

    /**
     * 锁定Spread区域（按行列索引）。
     */
    public static void setCellLock(String spreadKey, IClientViewProxy view,
            int rowStart, int colStart, int rowCount, int colCount) {
        PdsSpreadControlHelper.setCellLock(spreadKey, view, rowStart, colStart, rowCount, colCount);
    }

    /**
     * 解锁Spread区域（按行列索引）。
     */
    public static void setCellUnlock(String spreadKey, IClientViewProxy view,
            int rowStart, int colStart, int rowCount, int colCount) {
        PdsSpreadControlHelper.setCellUnlock(spreadKey, view, rowStart, colStart, rowCount, colCount);
    }

    /** @see PdsSpreadControlHelper#batchHighlightCells(String, IClientViewProxy, List, String) */
    public static void batchHighlightCells(String spreadKey, IClientViewProxy view,
            List<int[]> cells, String bgColor) {
        PdsSpreadControlHelper.batchHighlightCells(spreadKey, view, cells, bgColor);
    }

    /** @see PdsSpreadControlHelper#batchSetCellState(String, IClientViewProxy, List, String, boolean) */
    public static void batchSetCellState(String spreadKey, IClientViewProxy view,
            List<int[]> cells, String bgColor, boolean locked) {
        PdsSpreadControlHelper.batchSetCellState(spreadKey, view, cells, bgColor, locked);
    }

    /** @see PdsSpreadControlHelper#freezeSheet(String, IClientViewProxy, int, int) */
    public static void freezeSheet(String spreadKey, IClientViewProxy view,
            int frozenRows, int frozenCols) {
        PdsSpreadControlHelper.freezeSheet(spreadKey, view, frozenRows, frozenCols);
    }

    /** @see PdsSpreadControlHelper#updateSingleCell(String, IClientViewProxy, int, int, Object) */
    public static void updateSingleCell(String spreadKey, IClientViewProxy view,
            int row, int col, Object value) {
        PdsSpreadControlHelper.updateSingleCell(spreadKey, view, row, col, value);
    }

    /** @see PdsSpreadControlHelper#autoFitColumns(String, IClientViewProxy) */
    public static void autoFitColumns(String spreadKey, IClientViewProxy view) {
        PdsSpreadControlHelper.autoFitColumns(spreadKey, view);
    }

    /** @see PdsSpreadControlHelper#autoFitRows(String, IClientViewProxy) */
    public static void autoFitRows(String spreadKey, IClientViewProxy view) {
        PdsSpreadControlHelper.autoFitRows(spreadKey, view);
    }

    /** @see PdsSpreadControlHelper#setCellStyle(String, IClientViewProxy, List) */
    public static void setCellStyle(String spreadKey, IClientViewProxy view,
            List<Map<String, Object>> styleItems) {
        PdsSpreadControlHelper.setCellStyle(spreadKey, view, styleItems);
    }

    // ========== 字符串/数值通用方法（领域类可独立调用） ==========

    /**
     * 构建行Key（多行纬字段通过|拼接）。
     * <p>同时填充rowValues数组。</p>
     *
     * @param row          数据Map
     * @param rowFieldsCfg 行纬字段配置
     * @param rowValues    输出：行纬字段值数组（预分配，大小=rowFieldsCfg.size()）
     * @return 行Key（多行纬以|分隔，如"mat1|prod_A"）
     */
    public static String buildRowKey(Map<String, Object> row,
            List<PdsSpreadMatrixConfig.RowFieldConfig> rowFieldsCfg, String[] rowValues) {
        // rowValues is an output parameter and must have at least rowFieldsCfg.size() slots, or
        // filling it throws ArrayIndexOutOfBoundsException.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < rowFieldsCfg.size(); i++) {
            // Values go through strVal, so null becomes "" and surrounding spaces are dropped. For
            // example, mat=" mat1 " and prod=null give the key "mat1|" and rowValues ["mat1", ""].
            rowValues[i] = strVal(row.get(rowFieldsCfg.get(i).getFieldKey()));
            // The separator goes only between values, so a single row field gives a key without
            // any '|'.
            if (i > 0) buf.append(COORD_SEP);
            buf.append(rowValues[i]);
        }
        return buf.toString();
    }

    /**
     * 构建分组Key。
     * <p>优先级：fieldKey_id > codeFieldKey > fieldKey原始值。</p>
     *
     * @param row          当前行数据
     * @param colGroupCfg  列分组配置
     * @return 分组Key值
     */
    public static String buildGroupKey(Map<String, Object> row,
            PdsSpreadMatrixConfig.ColGroupConfig colGroupCfg) {
        // A missing group config gives every row the same empty key.
        if (colGroupCfg == null) {
            return "";
        }
        return resolveDimKey(row, colGroupCfg.getFieldKey(), colGroupCfg.getCodeFieldKey());
    }

    /**
     * 构建明细Key。
     * <p>优先级：fieldKey_id > codeFieldKey > fieldKey原始值，与buildGroupKey保持一致。</p>
     *
     * @param row           当前行数据
     * @param colDetailCfg  明细维纬配置
     * @return 明细Key值
     */
    public static String buildDetailKey(Map<String, Object> row,
            PdsSpreadMatrixConfig.ColDetailConfig colDetailCfg) {
        // A missing detail config gives every row the same empty key, matching buildGroupKey.
        if (colDetailCfg == null) {
            return "";
        }
        return resolveDimKey(row, colDetailCfg.getFieldKey(), colDetailCfg.getCodeFieldKey());
    }

    /**
     * 解析维度字段的唯一Key（_id > codeFieldKey > 原始值）。
     *
     * @param row          当前行数据
     * @param fieldKey     维度字段key
     * @param codeFieldKey 编码字段key（可为null）
     * @return 维度唯一Key值
     */
    public static String resolveDimKey(Map<String, Object> row, String fieldKey, String codeFieldKey) {
        // A null row or null field key returns "" instead of throwing.
        if (row == null || fieldKey == null) {
            return "";
        }
        // 优先使用 fieldKey_id
        String id = strVal(row.get(fieldKey + "_id"));
        // strVal trims, so an id made only of spaces counts as absent and the code lookup is tried
        // next. For example, the row {unit_id: "", unitcode: "KG", unit: "Kilogram"} with fieldKey
        // "unit" and codeFieldKey "unitcode" returns "KG".
        if (!id.isEmpty()) {
            return id;
        }
        // 其次使用 codeFieldKey
        if (codeFieldKey != null) {
            String code = strVal(row.get(codeFieldKey));
            if (!code.isEmpty()) {
                return code;
            }
        }
        // _id 和 code 都为空时使用原始值
        return strVal(row.get(fieldKey));
    }

    /**
     * 安全转换为字符串值（null安全，自动trim）。
     *
     * @param obj 任意对象
     * @return 字符串值（null返回空串）
     */
    public static String strVal(Object obj) {
        // The toString result is trimmed, so the returned text never has leading or trailing
        // whitespace.
        return obj == null ? "" : obj.toString().trim();
    }

    /**
     * 转换为BigDecimal（null/空串返回ZERO，无法解析返回ZERO）。
     *
     * @param value 任意对象
     * @return BigDecimal值
     */
    public static BigDecimal toBigDecimal(Object value) {
        // Null, blank text and unparseable text all map to ZERO, so callers can't tell a missing
        // value from a real zero.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            // An existing BigDecimal is returned as the same instance, with its scale kept.
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Other Number types go through doubleValue and BigDecimal.valueOf, which uses the
            // double's canonical string. For example, Integer 3 becomes 3.0 (scale 1), and Float
            // 0.1f becomes 0.10000000149011612.
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            // BigDecimal's own syntax applies, so exponent text such as "1e3" is accepted, while
            // "abc" lands in the catch and gives ZERO.
            return new BigDecimal(str);
        } catch (NumberFormatException ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 判断字符串是否非空（null安全，自动trim）。
     *
     * @param str 字符串（可为null）
     * @return 非null且trim后非空返回true
     */
    public static boolean isNotBlank(String str) {
        // Whitespace-only text counts as blank here, unlike the untrimmed blank test in
        // isValueChanged.
        return str != null && !str.trim().isEmpty();
    }

    /**
     * 解析下拉选项（value:label 或纯文本格式）。
     * <p>含冒号的项按 真实值:显示文本 拆分；不含冒号的项值=文本。
     * 只要有一项含冒号即返回真实值列表，否则真实值列表为null。</p>
     *
     * @param fixedValues 固定值字符串，逗号分隔，每项为 value:label 或纯 label
     * @return [0]=显示标签列表, [1]=真实值列表（null表示纯 label 格式）
     */
    @SuppressWarnings("unchecked")
    public static List<String>[] parseComboItems(String fixedValues) {
        // fixedValues must be non-null. String.split drops trailing empty items, so "a,b," yields
        // two items, but an empty middle item, as in "a,,b", is kept as an empty label and value.
        String[] parts = fixedValues.split(",");
        // Generic array creation is not allowed, so a raw List array is built and the unchecked
        // warning suppressed. Slot 1 stays null unless a key:value item is seen.
        List<String>[] result = new List[]{new ArrayList<>(parts.length), null};
        boolean hasKeyValue = false;
        List<String> texts = result[0];
        // A value is collected for every item, including plain ones whose value equals their
        // label, so labels and values stay aligned by index.
        List<String> values = new ArrayList<>(parts.length);

        for (String part : parts) {
            int colonIdx = part.indexOf(':');
            // colonIdx > 0 requires a non-empty value before the colon, so an item like ":Open"
            // has its colon at 0 and is kept whole as a plain label.
            if (colonIdx > 0) {
                hasKeyValue = true;
                // Only the first colon splits the item, so "a:b:c" gives the value "a" and the
                // label "b:c".
                values.add(part.substring(0, colonIdx).trim());
                texts.add(part.substring(colonIdx + 1).trim());
            } else {
                String trimmed = part.trim();
                texts.add(trimmed);
                values.add(trimmed);
            }
        }
        // One key:value item is enough to expose the whole values list. For example,
        // "1:Open,Other" gives labels [Open, Other] and values [1, Other], while "A,B" gives
        // labels [A, B] and a null values list.
        if (hasKeyValue) {
            result[1] = values;
        }
        return result;
    }

    /**
     * 构建键值映射表（按两列表的较短长度配对，跳过null键）。
     *
     * @param keys   键列表
     * @param values 值列表
     * @return key→value 映射Map
     */
    public static Map<String, String> buildComboMap(List<String> keys, List<String> values) {
        // Null or empty lists give a new empty map, never null.
        if (keys == null || values == null || keys.isEmpty() || values.isEmpty()) {
            return new HashMap<>(0);
        }
        // Capacity is twice the pair count, which keeps the map below the default load factor
        // without resizing.
        Map<String, String> map = new HashMap<>(Math.min(keys.size(), values.size()) * 2);
        // Pairs are taken only up to the shorter list, so 3 keys and 2 values give 2 entries. A
        // later duplicate key overwrites the earlier one, and null values are kept.
        for (int i = 0; i < Math.min(keys.size(), values.size()); i++) {
            String k = keys.get(i);
            if (k != null) {
                map.put(k, values.get(i));
            }
        }
        return map;
    }

    /**
     * 获取字段类型的零值。
     * <p>根据 FieldMapping 的数据类型返回对应的零值：
     * <ul>
     *   <li>未配置 → BigDecimal.ZERO</li>
     *   <li>布尔型（7）→ false</li>
     *   <li>基础资料型（5）→ null</li>
     *   <li>数值型 → BigDecimal.ZERO</li>
     *   <li>其他 → 空串</li>
     * </ul>
     * </p>
     *
     * @param fm 字段映射配置
     * @return 类型安全的零值/默认值
     */
    public static Object getZeroValue(PdsSpreadFullConfig.FieldMapping fm) {
        // A null mapping defaults to ZERO. The checks run in order, so boolean type 7 and basedata
        // type 5 get their defaults whatever isNumericType reports for them.
        if (fm == null) {
            return BigDecimal.ZERO;
        }
        if ("7".equals(fm.getDataType())) {
            return false;
        }
        if ("5".equals(fm.getDataType())) {
            return null;
        }
        if (fm.isNumericType()) {
            return BigDecimal.ZERO;
        }
        return "";
    }

    // ========== 12b. 数值小数位数提取 ==========

    /**
     * 从NumberFormat样式字符串小数点后连续的"0"/"#"个数推导小数位数。
     * <ul>
     *   <li>"#,##0.00000" → 5</li>
     *   <li>"0.00000" → 5</li>
     *   <li>"0.00" → 2</li>
     *   <li>"#,##0.00" → 2</li>
     *   <li>无小数点（如"#,##0"）或小数点后无位数 → defaultScale</li>
     * </ul>
     *
     * @param format        NumberFormat样式字符串
     * @param defaultScale  默认小数位数
     * @return 小数位数
     */
    public static int parseScaleFromFormat(String format, int defaultScale) {
        // A null or empty format uses defaultScale.
        if (format == null || format.isEmpty()) {
            return defaultScale;
        }
        int dotIdx = format.indexOf('.');
        if (dotIdx < 0) {
            return defaultScale;
        }
        int digits = 0;
        // Only the run of '0' or '#' right after the first dot is counted, and scanning stops at
        // any other character. For example, "0.00%" gives 2 and "#,##0.##" gives 2.
        for (int i = dotIdx + 1; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '0' || c == '#') {
                digits++;
            } else {
                break;
            }
        }
        // A format that ends at the dot, such as "0.", counts zero digits and falls back to
        // defaultScale.
        return digits > 0 ? digits : defaultScale;
    }

    /**
     * 格式化 BigDecimal 为 TextField 展示值。
     * <p>按映射规则中 format 的小数位数（默认2位）四舍五入，用 toPlainString() 输出普通数字。</p>
     *
     * @param value   BigDecimal 值
     * @param fm      字段映射（取 format）
     * @return 格式化字符串
     */
    public static String formatNumericForTextField(BigDecimal value, PdsSpreadFullConfig.FieldMapping fm) {
        if (value == null) {
            return "";
        }
        // fm must be non-null because its format is read; a null or dotless format gives a scale
        // of 2.
        int scale = parseScaleFromFormat(fm.getFormat(), 2);
        // HALF_UP turns 1.005 with format "0.00" into "1.01". toPlainString keeps a value such as
        // 1E+3 out of exponent form, so it prints as "1000.00" at scale 2.
        return value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    // ========== 12c. 分层合并范围计算 ==========

    /**
     * 计算层级合并区域。
     * <p>
     * 在有序行中，当前层及其所有上层字段值都与前一行相同的连续行合并为一个区域。
     * </p>
     *
     * @param rowMap     行数据映射（rowKey -> rowValues）
     * @param rowKeys    有序行key列表
     * @param fieldIndex 合并层在rowFields中的索引
     * @return 合并范围列表，每项为 [startRow, mergeCount]
     */
    public static List<int[]> computeHierarchicalMergeRanges(Map<String, String[]> rowMap,
            List<String> rowKeys, int fieldIndex) {
        List<int[]> ranges = new ArrayList<>();
        // Fewer than two rows can't form a merge, so an empty list is returned.
        if (rowKeys == null || rowKeys.size() <= 1) {
            return ranges;
        }
        int start = 0;
        // start marks the first row of the current run. When row i differs from row i-1, the run
        // from start up to i-1 is closed.
        for (int i = 1; i < rowKeys.size(); i++) {
            if (hasFieldValueChanged(rowMap, rowKeys, i, fieldIndex)) {
                // Only runs longer than one row are recorded, since a single row needs no span.
                // Trace with field-0 values x, x, y, y, z and fieldIndex 0: i=2 closes [0,2], i=4
                // closes [2,2], and the final lone z is skipped, giving [[0,2],[2,2]].
                if (i - start > 1) {
                    ranges.add(new int[]{start, i - start});
                }
                start = i;
            }
        }
        // The last run has no later change to close it, so it is checked after the loop.
        if (rowKeys.size() - start > 1) {
            ranges.add(new int[]{start, rowKeys.size() - start});
        }
        return ranges;
    }

    /**
     * 检测当前行在同层级或更高层级的字段值是否与前一行不同。
     */
    private static boolean hasFieldValueChanged(Map<String, String[]> rowMap,
            List<String> rowKeys, int rowIdx, int fieldIndex) {
        // Every field from 0 to fieldIndex is compared, not just fieldIndex, which keeps a
        // lower-level merge inside its parent group. For example, rows (A,m) and (B,m) differ at
        // field 0, so the field-1 merge breaks there even though field 1 matches.
        for (int f = 0; f <= fieldIndex; f++) {
            // Every key in rowKeys needs an entry in rowMap with at least fieldIndex+1 values, and
            // the current row's values must be non-null, because both lookups and equals are used
            // unguarded.
            String prev = rowMap.get(rowKeys.get(rowIdx - 1))[f];
            String cur = rowMap.get(rowKeys.get(rowIdx))[f];
            if (!cur.equals(prev)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从字段alias中提取Model字段名。
     * <p>去除前缀后返回（如rl_purauxtype_name → purauxtype_name）</p>
     *
     * @param fieldAlias 字段alias（如 rl_purauxtype_name）
     * @param prefix    前缀（如 rl_）
     * @return Model字段名
     */
    public static String extractFieldName(String fieldAlias, String prefix) {
        // If either argument is null or the alias lacks the prefix, the alias is returned
        // unchanged; for example, ("purauxtype_name", "rl_") comes back as it was.
        if (fieldAlias != null && prefix != null && fieldAlias.startsWith(prefix)) {
            return fieldAlias.substring(prefix.length());
        }
        return fieldAlias;
    }

    /**
     * 从Model中读取当前行的上下文数据（行字段/值字段/查询字段）。
     *
     * @param model       数据模型
     * @param fullConfig  完整配置
     * @param rowIndex    分录行索引
     * @param colDimValue 列维度值（非null时值字段key追加"_"+该值）
     * @return 字段alias → 当前值的上下文Map
     */
    public static Map<String, Object> buildRowContext(IDataModel model,
            PdsSpreadFullConfig fullConfig, int rowIndex, String colDimValue) {
        // Keys in the result are plain aliases and values are strings, with "" standing for a null
        // or unreadable model value.
        Map<String, Object> ctx = new HashMap<>();
        // 行字段
        for (PdsSpreadFullConfig.FieldMapping rm : fullConfig.getFieldMappingsByRole("1")) {
            // Row fields (role 1) are read at the plain alias. A value of data type 9 is passed
            // through PdsEntryGridBuilder.reverseComboCode before it is turned into a string.
            String alias = rm.resolveAlias();
            Object val = safeGetModelValue(model, alias, rowIndex, "rowField");
            if (val != null && "9".equals(rm.getDataType())) {
                val = PdsEntryGridBuilder.reverseComboCode(val.toString(), rm);
            }
            ctx.put(alias, val != null ? val.toString() : "");
        }
        // 值字段
        for (PdsSpreadFullConfig.FieldMapping vm : fullConfig.getFieldMappingsByRole("3")) {
            String alias = vm.resolveAlias();
            // For a dynamic column the model key gets the dimension suffix, while the context key
            // stays the plain alias. For example, alias "qty" with colDimValue "202" reads model
            // field "qty_202" and stores it as "qty", so conditions written against "qty" see the
            // current column's value.
            String modelKey = colDimValue != null ? alias + "_" + colDimValue : alias;
            Object val = safeGetModelValue(model, modelKey, rowIndex, "valueField");
            if (val != null && "9".equals(vm.getDataType())) {
                val = PdsEntryGridBuilder.reverseComboCode(val.toString(), vm);
            }
            ctx.put(alias, val != null ? val.toString() : "");
        }
        // 查询字段
        for (PdsSpreadFullConfig.FieldMapping qm : fullConfig.getFieldMappingsByRole("4")) {
            String alias = qm.resolveAlias();
            // Query fields (role 4) with a blank alias are skipped. Unlike row and value fields,
            // query fields get no reverseComboCode step.
            if (!isNotBlank(alias)) {
                continue;
            }
            Object val = safeGetModelValue(model, alias, rowIndex, "queryField");
            ctx.put(alias, val != null ? val.toString() : "");
        }
        return ctx;
    }

    /**
     * [框架兜底]安全读取模型字段值，异常时记录兜底日志并返回null。
     *
     * @param model     数据模型
     * @param modelKey  模型字段key（可能含动态列后缀）
     * @param rowIndex  行索引
     * @param fieldType 字段类型标签（用于日志定位）
     * @return 字段值，异常返回null
     */
    private static Object safeGetModelValue(IDataModel model, String modelKey,
            int rowIndex, String fieldType) {
        try {
            // Any exception from getValue is logged through logFrameworkFallback and turned into
            // null, so one failing field doesn't abort building the whole context.
            return model.getValue(modelKey, rowIndex);
        } catch (Exception e) {
            // The log label combines the field role and the model key, for example
            // "buildRowContext.valueField[qty_202]".
            logFrameworkFallback("buildRowContext." + fieldType + "[" + modelKey + "]", e);
            return null;
        }
    }

    // ========== 14. 功能开关条件评估 ==========

    /**
     * 评估功能开关条件是否满足。
     * <p>
     * 条件格式：字段alias=期望值，如 isfixed=0。
     * 当前行指定字段的值等于期望值时返回true（功能开启），不等返回false（功能关闭）。
     * 条件为空或null时默认开启；解析出错时返回false。
     * </p>
     * <p>
     * 支持格式：
     * <ul>
     *   <li>单条件：{@code isfixed=0}</li>
     *   <li>不等：{@code isfixed!=0}</li>
     *   <li>多条 AND：{@code 条件1&&条件2&&条件3}（以&&分隔）</li>
     *   <li>多值匹配：{@code matype IN 1,2}</li>
     *   <li>等值比较时布尔值自动标准化：true/1 → "1"，false/0 → "0"</li>
     * </ul>
     * </p>
     *
     * @param condition 条件字符串
     * @param row       当前行数据Map（key为alias，value为字段值）
     * @return true=功能开启，false=功能关闭
     */
    static boolean evaluateEditCondition(String condition, Map<String, Object> row) {
        // A null or empty condition enables the feature.
        if (condition == null || condition.isEmpty()) {
            return true;
        }
        try {
            // Every part joined by && must hold, and evaluation stops at the first false part.
            // There is no OR operator.
            String[] parts = condition.split("&&");
            for (String part : parts) {
                if (!evaluateSingleCondition(part.trim(), row)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Any runtime exception during evaluation disables the feature; for example, a null
            // row throws as soon as a part reads a field.
            return false;
        }
    }

    /**
     * 评估单条条件。
     * <p>支持 field=value / field!=value / field IN v1,v2 三种格式，无法识别的条件视为满足。</p>
     */
    private static boolean evaluateSingleCondition(String condition, Map<String, Object> row) {
        // The order of checks matters. " IN " is tested first, and "!=" before "=", because "!="
        // contains '='; testing '=' first would split "isfixed!=0" into the field "isfixed!" and
        // the value "0". The IN keyword must be upper case with a space on each side.
        int inIdx = condition.indexOf(" IN ");
        if (inIdx > 0) {
            // Both the actual value and each listed value are trimmed. For example, "matype IN
            // 1,2" matches a row with matype=" 2 ".
            String fieldAlias = condition.substring(0, inIdx).trim();
            String valuesStr = condition.substring(inIdx + 4).trim();
            String actual = strVal(row.get(fieldAlias));
            for (String v : valuesStr.split(",")) {
                if (v.trim().equals(actual)) {
                    return true;
                }
            }
            return false;
        }
        int neqIdx = condition.indexOf("!=");
        if (neqIdx > 0) {
            String fieldAlias = condition.substring(0, neqIdx).trim();
            String expectedValue = condition.substring(neqIdx + 2).trim();
            // != compares trimmed strings without boolean normalization, so "isfixed!=0" is true
            // when the field holds "false".
            return !expectedValue.equals(strVal(row.get(fieldAlias)));
        }
        int eqIdx = condition.indexOf('=');
        // A part with no '=', with '=' at position 0, or with '=' as its last character (an empty
        // expected value) is unrecognized and counts as satisfied.
        if (eqIdx <= 0 || eqIdx >= condition.length() - 1) {
            return true;
        }
        String fieldAlias = condition.substring(0, eqIdx).trim();
        String expectedValue = condition.substring(eqIdx + 1).trim();
        String actualValue = strVal(row.get(fieldAlias));

        if (expectedValue.equals(actualValue)) {
            return true;
        }
        // Boolean normalization applies only to equality. For example, expected "1" matches actual
        // "true" (as from a stored Boolean.TRUE), and expected "false" matches "0"; other strings
        // compare unchanged.
        return normalizeBoolStr(expectedValue).equals(normalizeBoolStr(actualValue));
    }

    /**
     * 布尔值标准化辅助方法。
     */
    private static String normalizeBoolStr(String s) {
        // Only the exact lower-case spellings and the digits are mapped; "TRUE" or "yes" come back
        // unchanged.
        if ("true".equals(s) || "1".equals(s)) {
            return "1";
        }
        if ("false".equals(s) || "0".equals(s)) {
            return "0";
        }
        return s;
    }
}
