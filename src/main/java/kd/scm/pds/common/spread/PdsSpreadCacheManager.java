/*
 * Carries spread state across separate form callbacks and into a child window, using three stores.
 * A process-wide concurrent map holds runtime parameter maps under random UUID keys, with a
 * five-minute age limit. customParam entries on a FormShowParameter carry string recovery seeds.
 * The view's IPageCache holds string snapshots, where the cell mapping and edited cells become
 * Base64 text of Java serialization. persistToPageCache/restoreFromPageCache rebuild an
 * ExtPluginContext, while the persistDataSourceContext and writeRecoverySeeds pairs both end in a
 * DataSourceContext that can reload source rows or build pk filters. Each write must run before
 * its restore, which returns null when its marker value was never stored.
 */
package kd.scm.pds.common.spread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * Spread 跨回调协作的缓存管理器。
 *
 * <ul>
 * <li><b>参数缓存</b>：{@link #cacheParams(Map)} 存入、{@link #takeParams(String)} 取出，
 * {@link #peekParams(String)} 只读不移除；条目 TTL 5 分钟，容量达到 100 时惰性逐出过期条目。</li>
 * <li><b>PageCache 持久化</b>：{@link #persistToPageCache(IFormView, ExtPluginContext)} /
 * {@link #restoreFromPageCache(IFormView, String)} / {@link #setEntryFilter(IFormView, boolean)}。</li>
 * <li><b>恢复种子</b>：{@link #writeRecoverySeeds(Map, Map, PdsSpreadFullConfig, IFormView)} 写入 customParam，
 * 由 {@link #restoreDataSourceContextFromParam(FormShowParameter)} 等方法读取。</li>
 * </ul>
 */
public final class PdsSpreadCacheManager {

    /**
     * Used only by the two Base64 helpers, to log a failure together with the caller's context
     * label.
     */
    private static final Log log = LogFactory.getLog(PdsSpreadCacheManager.class);

    // ---------- 参数缓存类常量 ----------

    /**
     * cacheParams 缓存条目 TTL（毫秒，5 分钟）。
     */
    private static final long PARAM_TTL_MS = 5 * 60 * 1000L;

    /**
     * 惰性逐出阈值——缓存容量达到此值时清理过期条目。
     */
    private static final int EVICT_THRESHOLD = 100;

    // ---------- 跨窗口传参 customParam 键常量 ----------

    /** customParam 键：参数缓存 key。 */
    public static final String PARAM_CACHE_KEY = "spreadCacheKey";

    /** 恢复种子 customParam 键：spread 配置 id。 */
    public static final String SEED_CONFIG_ID = "spreadSeedConfigId";

    /** 恢复种子 customParam 键：开启模式（withData/fromList/preview）。 */
    public static final String SEED_OPEN_MODE = "spreadSeedOpenMode";

    /** 恢复种子 customParam 键：预览模式标识。 */
    public static final String SEED_PREVIEW = "spreadSeedPreview";

    /** 恢复种子 customParam 键：项目对象 id。 */
    public static final String SEED_PROJECT_OBJ_ID = "spreadSeedProjectObjId";

    /** 恢复种子 customParam 键：逗号分隔的 pk 集合。 */
    public static final String SEED_PK_IDS = "spreadSeedPkIds";

    /** 恢复种子 customParam 键：父单据 pk（withData 模式）。 */
    public static final String SEED_PARENT_BILL_PK = "spreadSeedParentBillPk";

    /** 恢复种子 customParam 键：父单据实体键（withData 模式）。 */
    public static final String SEED_PARENT_ENTITY_KEY = "spreadSeedParentEntityKey";

    /** 恢复种子 customParam 键：数据源实体 key。 */
    public static final String SEED_SOURCE_ENTITY_KEY = "spreadSeedSourceEntityKey";

    /** 恢复种子 customParam 键：spread 标题。 */
    public static final String SEED_TITLE = "spreadSeedTitle";

    private PdsSpreadCacheManager() {
        // 工具类禁止实例化
    }

    /**
     * 将恢复种子（configId/entityKey/title/openMode/pkIds/parentBillPk 等）写入 customParam。
     *
     * <p>
     * 仅写入非 null 字段；取 pk 等框架调用失败时记录日志后继续。
     * </p>
     *
     * @param paramMap
     *            customParam map
     * @param runtimeParams
     *            运行期参数（含 openMode/pkIds/spreadProjectObj/previewMode）；可为 null
     * @param fullConfig
     *            完整配置（取 id/entityKey/title）；为 null 时不写入
     * @param callerView
     *            调用方视图（取 parentBillPk/parentEntityKey）；可为 null
     */
    public static void writeRecoverySeeds(Map<String, Object> paramMap, Map<String, Object> runtimeParams,
            PdsSpreadFullConfig fullConfig, IFormView callerView) {
        // Both are required; returning here writes no seeds at all, not even the runtime ones
        // below.
        if (paramMap == null || fullConfig == null) {
            return;
        }
        // Written only when positive, so getSeedConfigId's 0 result means the same thing as "no
        // seed".
        if (fullConfig.getConfigId() > 0) {
            paramMap.put(SEED_CONFIG_ID, String.valueOf(fullConfig.getConfigId()));
        }
        // 数据源实体 key
        if (fullConfig.getEntityKey() != null) {
            paramMap.put(SEED_SOURCE_ENTITY_KEY, fullConfig.getEntityKey());
        }
        if (fullConfig.getTitle() != null) {
            paramMap.put(SEED_TITLE, fullConfig.getTitle());
        }

        // The config seeds written above stay in place even when there are no runtime params.
        if (runtimeParams == null) {
            return;
        }
        // openMode must be a String or absent; any other value type makes this cast throw out of
        // the method.
        String openMode = (String) runtimeParams.get("openMode");
        if (openMode != null) {
            paramMap.put(SEED_OPEN_MODE, openMode);
        }
        // Only a Boolean TRUE counts. The string "true" or a missing value writes nothing, so
        // isSeedPreview then reads false.
        if (Boolean.TRUE.equals(runtimeParams.get("previewMode"))) {
            paramMap.put(SEED_PREVIEW, "true");
        }

        // 项目对象 pk（从 spreadProjectObj 提取）
        Object projectObj = runtimeParams.get("spreadProjectObj");
        // instanceof also rejects null, so no project seed is written when the object is absent.
        if (projectObj instanceof DynamicObject) {
            try {
                Object pkValue = ((DynamicObject) projectObj).getPkValue();
                if (pkValue != null) {
                    paramMap.put(SEED_PROJECT_OBJ_ID, pkValue.toString());
                }
            } catch (Exception ex) {
                // 取项目 pk 失败不影响弹窗打开
                PdsSpreadHelper.logFrameworkFallback("writeRecoverySeeds.projectPk", ex);
            }
        }

        // 集合 pk：pkIds 数组渲染为逗号分隔串
        Object pkIdsObj = runtimeParams.get("pkIds");
        // Example: pkIds {101L, 102L, 103L} becomes "101,102,103". An empty array writes "", which
        // recoverQFilters later treats as no filter. A List instead of an array is ignored.
        if (pkIdsObj instanceof Object[]) {
            Object[] pkIds = (Object[]) pkIdsObj;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pkIds.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(pkIds[i]);
            }
            paramMap.put(SEED_PK_IDS, sb.toString());
        }

        // withData 模式：父单据 pk + 父单据实体键
        if ("withData".equals(openMode) && callerView != null) {
            try {
                // Stored as a String because restoreDataSourceContextFromParam casts every seed
                // back to String.
                Object parentPk = callerView.getModel().getDataEntity().getPkValue();
                if (parentPk != null) {
                    paramMap.put(SEED_PARENT_BILL_PK, String.valueOf(parentPk));
                }
                String parentEntityName = callerView.getModel().getDataEntityType().getName();
                if (parentEntityName != null) {
                    paramMap.put(SEED_PARENT_ENTITY_KEY, parentEntityName);
                }
            } catch (Exception ex) {
                // 父单据取不到不影响弹窗打开
                PdsSpreadHelper.logFrameworkFallback("writeRecoverySeeds.parentBill", ex);
            }
        }
    }

    /**
     * 读恢复种子中的配置 id。
     *
     * @param param
     *            FormShowParameter
     * @return configId；未设或解析失败返回 0
     */
    public static long getSeedConfigId(FormShowParameter param) {
        // A null parameter, a missing seed and a bad number all give 0, so callers cannot tell
        // these cases apart.
        if (param == null) {
            return 0L;
        }
        Object value = param.getCustomParam(SEED_CONFIG_ID);
        if (value == null) {
            return 0L;
        }
        // Example: "42" gives 42, while "abc" throws NumberFormatException and the catch below
        // returns 0.
        try {
            return Long.parseLong(value.toString());
        } catch (Exception ex) {
            // 格式错误返回 0
            return 0L;
        }
    }

    /**
     * 读恢复种子中的预览模式标识。
     *
     * @param param
     *            FormShowParameter
     * @return 种子值为 "true" 时返回 true
     */
    public static boolean isSeedPreview(FormShowParameter param) {
        // Compares to the String "true", matching what writeRecoverySeeds stores. A Boolean TRUE
        // placed in customParam by other code would not match.
        return param != null && "true".equals(param.getCustomParam(SEED_PREVIEW));
    }

    /**
     * 读恢复种子中的开启模式。
     *
     * @param param
     *            FormShowParameter
     * @return 开启模式；param 为 null 或未设时返回 null
     */
    public static String getSeedOpenMode(FormShowParameter param) {
        // Assumes the seed is a String, as writeRecoverySeeds writes it; a value of another type
        // makes the cast throw.
        return param == null ? null : (String) param.getCustomParam(SEED_OPEN_MODE);
    }

    /**
     * 从 customParam 中的恢复种子重建数据源上下文快照。
     *
     * <p>
     * 与 {@link #restoreDataSourceContext(IFormView)} 的差异：本方法读 FormShowParameter.getCustomParam，而非 PageCache。
     * </p>
     *
     * @param param
     *            FormShowParameter
     * @return DataSourceContext，openMode 为空时返回 null
     */
    public static DataSourceContext restoreDataSourceContextFromParam(FormShowParameter param) {
        if (param == null) {
            return null;
        }
        String openMode = (String) param.getCustomParam(SEED_OPEN_MODE);
        // The open mode marks whether seeds exist; an empty string counts as missing. The other
        // five fields may each be null in the result.
        if (openMode == null || openMode.isEmpty()) {
            return null;
        }
        // Each seed is cast to String. Fields that were never written come back as null rather
        // than making the build fail.
        return new DataSourceContext(openMode, (String) param.getCustomParam(SEED_SOURCE_ENTITY_KEY),
                (String) param.getCustomParam(SEED_PROJECT_OBJ_ID), (String) param.getCustomParam(SEED_PK_IDS),
                (String) param.getCustomParam(SEED_PARENT_BILL_PK), (String) param.getCustomParam(SEED_PARENT_ENTITY_KEY));
    }

    // ---------- 跨回调 PageCache 持久化键 ----------

    private static final String PAGE_KEY_CONFIG_ID = "spread.configId";
    /**
     * Together with the config-id key, these keys are written by persistToPageCache (entry filter
     * by setEntryFilter) and read back by restoreFromPageCache and its private helpers.
     */
    private static final String PAGE_KEY_ENTRY_ENTITY = "spread.entryEntityKey";
    /**
     * Public and shared: persistToPageCache writes "true" or "false" here, while
     * persistDataSourceContext writes only "true". So whichever runs later decides the value that
     * restoreBasicState sees.
     */
    public static final String PAGE_KEY_PREVIEW_PUBLIC = "spread.previewMode";
    private static final String PAGE_KEY_CELL_MAPPING = "spread.cellMapping";
    private static final String PAGE_KEY_ENTRY_FILTER = "spread.entryFilter";
    /**
     * Holds Base64 text, or "" meaning no edits; restoreBasicState skips the empty string.
     */
    private static final String PAGE_KEY_EDITED_CELLS = "spread.editedCells";

    // ---------- 数据源上下文 PageCache 键 ----------
    private static final String PAGE_KEY_OPEN_MODE = "spread.openMode";
    /**
     * Written by persistDataSourceContext and read by restoreDataSourceContext. They live in the
     * same page cache as the keys above, but neither restore path reads the other's keys.
     */
    private static final String PAGE_KEY_SOURCE_ENTITY_KEY = "spread.sourceEntityKey";
    private static final String PAGE_KEY_PROJECT_OBJ_ID = "spread.projectObjId";
    private static final String PAGE_KEY_PK_IDS = "spread.pkIds";
    private static final String PAGE_KEY_PARENT_BILL_PK = "spread.parentBillPk";
    private static final String PAGE_KEY_PARENT_ENTITY_KEY = "spread.parentEntityKey";

    /** entrystatus 字段 "C"=已确认 */
    private static final String ENTRYSTATUS_CONFIRMED = "C";

    /**
     * 缓存运行期参数，返回缓存 key。条目带创建时间戳，用于过期判断。
     *
     * @param params
     *            运行期参数
     * @return 缓存 key
     */
    public static String cacheParams(Map<String, Object> params) {
        // Sweeping before the put means the entry being added can never be removed by the same
        // call.
        evictExpiredParams();
        // A random UUID lets callers on different threads add entries without choosing keys or
        // colliding.
        String key = UUID.randomUUID().toString();
        // TimestampedEntry keeps a reference to the caller's map rather than a copy, so later
        // changes to that map show through take and peek.
        PARAM_CACHE.put(key, new TimestampedEntry(params));
        return key;
    }

    /**
     * 取出缓存的运行期参数，命中后从缓存中移除。
     *
     * @param key
     *            cacheParams 返回的缓存 key
     * @return 缓存的参数，未命中返回 null
     */
    public static Map<String, Object> takeParams(String key) {
        // ConcurrentHashMap rejects null keys, so without this check remove would throw
        // NullPointerException.
        if (key == null) {
            return null;
        }
        // Removal makes a take one-shot: a second call with the same key returns null. Unlike
        // peekParams, the entry's age is not checked here.
        TimestampedEntry entry = PARAM_CACHE.remove(key);
        return entry != null ? entry.params : null;
    }

    /**
     * 读取缓存参数但不移除。
     *
     * @param key
     *            cacheParams 返回的缓存 key
     * @return 缓存的参数，未命中/过期返回 null
     */
    public static Map<String, Object> peekParams(String key) {
        // Same null guard as takeParams, since ConcurrentHashMap.get also rejects null.
        if (key == null) {
            return null;
        }
        TimestampedEntry entry = PARAM_CACHE.get(key);
        // An expired entry is reported as a miss but stays in the map until takeParams or a sweep
        // removes it.
        return (entry == null || entry.isExpired()) ? null : entry.params;
    }

    /**
     * 惰性逐出过期条目。仅当缓存容量达到 EVICT_THRESHOLD 时触发。
     */
    private static void evictExpiredParams() {
        if (PARAM_CACHE.size() < EVICT_THRESHOLD) {
            return;
        }
        // removeIf on the entry-set view of a ConcurrentHashMap works while other threads keep
        // reading and writing.
        PARAM_CACHE.entrySet().removeIf(e -> e.getValue().isExpired());
    }

    /**
     * 持久化状态到 PageCache：configId / entryEntityKey / previewMode / cellMapping / editedCells。
     */
    public static void persistToPageCache(IFormView view, ExtPluginContext ctx) {
        // Without both a view and a context there is nothing to write, and existing cache values
        // are left as they are.
        if (view == null || ctx == null) {
            return;
        }
        IPageCache cache = view.getPageCache();

        // 保存配置 ID
        PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(ctx);
        // When the config is missing or its id is not positive, nothing is written, so an id from
        // an earlier persist stays in place.
        if (fullConfig != null && fullConfig.getConfigId() > 0) {
            cache.put(PAGE_KEY_CONFIG_ID, String.valueOf(fullConfig.getConfigId()));
        }

        // 保存分录键
        String entryEntityKey = PdsSpreadHelper.getEntryEntityKey(ctx);
        if (entryEntityKey != null) {
            cache.put(PAGE_KEY_ENTRY_ENTITY, entryEntityKey);
        }

        // 保存 previewMode
        cache.put(PAGE_KEY_PREVIEW_PUBLIC, String.valueOf(PdsSpreadHelper.isPreviewMode(ctx)));

        // 保存单元格映射（Base64 序列化）
        PdsSpreadCellMapping cellMapping = PdsSpreadHelper.getCellMapping(ctx);
        // If serialization fails, null comes back and the previous cached mapping is kept rather
        // than cleared.
        if (cellMapping != null) {
            String serialized = serializeCellMapping(cellMapping);
            if (serialized != null) {
                cache.put(PAGE_KEY_CELL_MAPPING, serialized);
            }
        }

        // 保存 editedCells；为空时写入空串
        Map<String, Object> editedCells = PdsSpreadHelper.getEditedCells(ctx);
        // A serialization failure here also leaves the previous value in place.
        if (editedCells != null && !editedCells.isEmpty()) {
            String serialized = serializeEditedCells(editedCells);
            if (serialized != null) {
                cache.put(PAGE_KEY_EDITED_CELLS, serialized);
            }
        } else {
            // The empty string overwrites edits from an earlier persist, so an emptied edit set
            // does not come back on restore.
            cache.put(PAGE_KEY_EDITED_CELLS, "");
        }
    }

    /**
     * 从 PageCache 恢复状态。
     *
     * @param view
     *            表单视图
     * @param spreadKey
     *            传给 createSpreadContext 的 spread key（可为 null）
     * @return 恢复的 ExtPluginContext，无可恢复的 configId 时返回 null
     */
    public static ExtPluginContext restoreFromPageCache(IFormView view, String spreadKey) {
        // Returns null instead of a context, so callers can tell that nothing was restored.
        if (view == null) {
            return null;
        }
        IPageCache cache = view.getPageCache();

        // 检查是否有可恢复的数据
        String configIdStr = cache.get(PAGE_KEY_CONFIG_ID);
        // The config id marks a persisted state; without it no context is built.
        if (configIdStr == null || configIdStr.isEmpty()) {
            return null;
        }

        // 加载配置并创建上下文
        PdsSpreadFullConfig fullConfig = loadConfigById(configIdStr);
        // fullConfig is null when the stored id is bad or loading fails, and that null is passed
        // on as is. The steps that follow must keep their order: the parent restore reads the
        // entry key set by restoreBasicState, and restoreDataList needs the source rows set by the
        // parent restore.
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, fullConfig, spreadKey);

        // 恢复基本状态
        restoreBasicState(cache, ctx);

        // 恢复父视图和源数据
        restoreParentViewAndSourceObjs(view, cache, ctx);

        // 按需重新加载 dataList
        restoreDataList(ctx, fullConfig);

        // The context is returned even when some steps restored nothing, for example when there is
        // no parent view.
        return ctx;
    }

    /**
     * 设置分录过滤标志。
     *
     * @param view
     *            表单视图
     * @param needFilter
     *            是否需要过滤
     */
    public static void setEntryFilter(IFormView view, boolean needFilter) {
        // Stored as "true" or "false"; restoreParentViewAndSourceObjs filters rows only for
        // "true".
        if (view != null) {
            view.getPageCache().put(PAGE_KEY_ENTRY_FILTER, String.valueOf(needFilter));
        }
    }

    /**
     * 按 id 加载配置，失败返回 null。
     */
    private static PdsSpreadFullConfig loadConfigById(String configIdStr) {
        try {
            // A NumberFormatException and a loader error are both caught below and turned into
            // null.
            long configId = Long.parseLong(configIdStr);
            return PdsSpreadMatrixConfigLoader.loadById(configId);
        } catch (Exception e) {
            PdsSpreadHelper.logFrameworkFallback("loadConfigById", e);
            return null;
        }
    }

    /**
     * 恢复基本状态（entryEntityKey、previewMode、cellMapping、editedCells）。
     */
    private static void restoreBasicState(IPageCache cache, ExtPluginContext ctx) {
        // 恢复分录实体键
        String entryEntityKey = cache.get(PAGE_KEY_ENTRY_ENTITY);
        // A missing key leaves the entry entity key that createSpreadContext set on the context.
        if (entryEntityKey != null) {
            PdsSpreadHelper.setEntryEntityKey(ctx, entryEntityKey);
        }

        // 恢复 previewMode
        if ("true".equals(cache.get(PAGE_KEY_PREVIEW_PUBLIC))) {
            // Only a true value is copied across; "false" or a missing value leaves the context's
            // preview flag as it was.
            PdsSpreadHelper.setPreviewMode(ctx, true);
        }

        // 恢复 cellMapping
        String cellMappingStr = cache.get(PAGE_KEY_CELL_MAPPING);
        // An empty or missing string skips deserializing, and a failed decode (null) leaves the
        // mapping unset.
        if (cellMappingStr != null && !cellMappingStr.isEmpty()) {
            PdsSpreadCellMapping cellMapping = deserializeCellMapping(cellMappingStr);
            if (cellMapping != null) {
                PdsSpreadHelper.setCellMapping(ctx, cellMapping);
            }
        }

        // 恢复 editedCells
        String editedCellsStr = cache.get(PAGE_KEY_EDITED_CELLS);
        // The empty string written by persistToPageCache for "no edits" is skipped here.
        if (editedCellsStr != null && !editedCellsStr.isEmpty()) {
            Map<String, Object> editedCells = deserializeEditedCells(editedCellsStr);
            if (editedCells != null) {
                PdsSpreadHelper.setEditedCells(ctx, editedCells);
            }
        }
    }

    /**
     * 恢复父视图和源数据对象。
     */
    private static void restoreParentViewAndSourceObjs(IFormView view, IPageCache cache, ExtPluginContext ctx) {
        IFormView parentView = view.getParentView();
        // Without a parent view, neither the parent reference nor any source rows are restored.
        if (parentView == null) {
            return;
        }
        // 设置父视图引用
        PdsSpreadHelper.setParentView(ctx, parentView);
        // 从父视图的分录中恢复源数据对象
        String entryEntityKey = PdsSpreadHelper.getEntryEntityKey(ctx);
        // This key comes from restoreBasicState, so that step must run first; a blank key means
        // there is no entry to read from.
        if (entryEntityKey == null || entryEntityKey.trim().isEmpty()) {
            return;
        }
        try {
            // Reads the parent's live entry rows, not a saved copy, so the result reflects the
            // parent's current state.
            DynamicObjectCollection rows = parentView.getModel().getEntryEntity(entryEntityKey);
            if (rows == null || rows.isEmpty()) {
                return;
            }
            // Copying into a new list keeps the list handed to the context separate from the
            // parent model's collection.
            List<DynamicObject> sourceObjs = new ArrayList<>(rows);
            // 根据过滤标志过滤
            if ("true".equals(cache.get(PAGE_KEY_ENTRY_FILTER))) {
                // Keeps only rows whose entrystatus is "C", when setEntryFilter stored true.
                sourceObjs = filterByEntryStatus(sourceObjs);
            }
            PdsSpreadHelper.setSourceObjs(ctx, sourceObjs);
        } catch (Exception e) {
            // Any framework failure leaves the source rows unset, and restoreDataList then does
            // nothing.
            PdsSpreadHelper.logFrameworkFallback("restoreParentViewAndSourceObjs", e);
        }
    }

    /**
     * 按需恢复 dataList（如果尚未初始化）。
     */
    private static void restoreDataList(ExtPluginContext ctx, PdsSpreadFullConfig fullConfig) {
        // A dataList already on the context is kept; mapping runs only when none exists.
        if (PdsSpreadHelper.getDataList(ctx) != null) {
            return;
        }
        List<DynamicObject> sourceObjs = PdsSpreadHelper.getSourceObjs(ctx);
        // Needs both source rows and a config; a failed config load (null) stops the rebuild here.
        if (sourceObjs == null || sourceObjs.isEmpty() || fullConfig == null) {
            return;
        }
        // 重新执行字段映射
        List<Map<String, Object>> dataList = PdsSpreadMatrixDataLoader.mapDynamicObjects(fullConfig.getFieldMappings(),
                sourceObjs, fullConfig.getEntryEntityKey());
        // An empty mapping result is not stored, so the context's dataList stays null.
        if (dataList != null && !dataList.isEmpty()) {
            PdsSpreadHelper.setDataList(ctx, dataList);
        }
    }

    // ---------- 序列化 helper ----------

    /** 序列化 cellMapping。 */
    static String serializeCellMapping(PdsSpreadCellMapping mapping) {
        return serializeToBase64(mapping, "serializeCellMapping");
    }

    /** 反序列化 cellMapping。 */
    static PdsSpreadCellMapping deserializeCellMapping(String base64) {
        return deserializeFromBase64(base64, "deserializeCellMapping");
    }

    /**
     * 序列化 editedCells（复制为 HashMap 后序列化）。
     */
    static String serializeEditedCells(Map<String, Object> editedCells) {
        if (editedCells == null) {
            return null;
        }
        // Copying into a HashMap fixes the written object's class whatever Map the caller passed;
        // each value still has to be Serializable or the write fails and returns null.
        return serializeToBase64(new HashMap<>(editedCells), "serializeEditedCells");
    }

    /** 反序列化 editedCells。 */
    @SuppressWarnings("unchecked")
    static Map<String, Object> deserializeEditedCells(String base64) {
        // Unchecked cast: if the stored object is some other type, the error appears only when
        // entries are later used.
        return (Map<String, Object>) deserializeFromBase64(base64, "deserializeEditedCells");
    }

    /**
     * Java 序列化后 Base64 编码，失败记录日志并返回 null。
     */
    private static String serializeToBase64(Object obj, String context) {
        // A null input gives null without logging, and callers then skip writing to the cache.
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                oos.writeObject(obj);
                // Flushing before toByteArray makes sure all of the object stream's buffered bytes
                // reach the array.
                oos.flush();
                return Base64.getEncoder().encodeToString(baos.toByteArray());
            }
        } catch (Exception e) {
            // Only the message is logged; the null return tells callers to keep the old cache
            // value.
            log.warn("Serialize failed: context={}, error={}", context, e.getMessage());
            return null;
        }
    }

    /**
     * Base64 解码后 Java 反序列化，失败记录日志并返回 null。
     */
    @SuppressWarnings("unchecked")
    private static <T> T deserializeFromBase64(String base64, String context) {
        // The empty string is the "nothing stored" marker, so it returns null without logging.
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            // Bad Base64 throws IllegalArgumentException and a missing class throws
            // ClassNotFoundException; both end in the catch below.
            byte[] bytes = Base64.getDecoder().decode(base64);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes); ObjectInputStream ois = new ObjectInputStream(bais)) {
                return (T) ois.readObject();
            }
        } catch (Exception e) {
            log.warn("Deserialize failed: context={}, error={}", context, e.getMessage());
            return null;
        }
    }

    // ---------- entrystatus 过滤 ----------

    /**
     * 只保留 entrystatus="C"（已确认）的对象。
     *
     * @param sourceObjs
     *            原始源数据对象列表
     * @return 过滤后的列表
     */
    public static List<DynamicObject> filterByEntryStatus(List<DynamicObject> sourceObjs) {
        // Returns a new list and leaves the input unchanged. A row whose status is null is
        // dropped, because the constant's equals returns false for null.
        return sourceObjs.stream()
                .filter(obj -> ENTRYSTATUS_CONFIRMED.equals(obj.getString("entrystatus")))
                .collect(Collectors.toList());
    }

    /**
     * 构建 entrystatus="C" 的 QFilter。
     *
     * @return entryentity.entrystatus 的 QFilter
     */
    public static QFilter buildEntryStatusQFilter() {
        // Uses the fixed path entryentity.entrystatus, so it matches only data whose entry is
        // named entryentity.
        return new QFilter("entryentity.entrystatus", "=", ENTRYSTATUS_CONFIRMED);
    }

    /**
     * 判断字段映射是否包含 entrystatus 字段（按 fieldName 以 ".entrystatus" 结尾判断）。
     *
     * @param config
     *            完整配置
     * @return true 如果包含 entrystatus 字段
     */
    public static boolean hasEntryStatusField(PdsSpreadFullConfig config) {
        if (config == null || config.getFieldMappings() == null) {
            return false;
        }
        // Example: "entryentity.entrystatus" matches, but a bare "entrystatus" does not, because
        // the leading dot is required.
        return config.getFieldMappings().stream()
                .anyMatch(fm -> fm.getFieldName() != null && fm.getFieldName().endsWith(".entrystatus"));
    }

    /**
     * 将数据源上下文（openMode/previewMode/实体键/项目 pk/pkIds/父单据信息）持久化到 PageCache。
     *
     * @param view
     *            表单视图
     * @param runtimeParams
     *            运行期参数
     * @param fullConfig
     *            完整配置（获取数据源实体键）
     */
    public static void persistDataSourceContext(IFormView view, Map<String, Object> runtimeParams,
            PdsSpreadFullConfig fullConfig) {
        // The cache's values are left unchanged when there is no view.
        if (view == null) {
            return;
        }
        IPageCache cache = view.getPageCache();

        // 开启模式
        String openMode = null;
        // Runtime params are optional. Without them, only the source entity key can be written,
        // and restoreDataSourceContext then returns null because no open mode is stored.
        if (runtimeParams != null) {
            openMode = (String) runtimeParams.get("openMode");
            if (openMode != null) {
                cache.put(PAGE_KEY_OPEN_MODE, openMode);
            }
        }
        // previewMode
        if (runtimeParams != null && Boolean.TRUE.equals(runtimeParams.get("previewMode"))) {
            // Only ever writes "true", so a "false" stored earlier by persistToPageCache is
            // overwritten only in the preview case.
            cache.put(PAGE_KEY_PREVIEW_PUBLIC, "true");
        }

        // 数据源实体键
        if (fullConfig != null && fullConfig.getEntityKey() != null) {
            // Taken from the config, not from the runtime params, so it is written even when
            // runtimeParams is null.
            cache.put(PAGE_KEY_SOURCE_ENTITY_KEY, fullConfig.getEntityKey());
        }

        // 项目对象 pk（从 spreadProjectObj 提取）
        if (runtimeParams != null) {
            Object projectObj = runtimeParams.get("spreadProjectObj");
            if (projectObj instanceof DynamicObject) {
                try {
                    Object pkValue = ((DynamicObject) projectObj).getPkValue();
                    if (pkValue != null) {
                        cache.put(PAGE_KEY_PROJECT_OBJ_ID, pkValue.toString());
                    }
                } catch (Exception ex) {
                    PdsSpreadHelper.logFrameworkFallback("persistDataSourceContext.projectPk", ex);
                }
            }
        }

        // 集合 pkIds
        if (runtimeParams != null) {
            Object pkIdsObj = runtimeParams.get("pkIds");
            // Joined the same way as in writeRecoverySeeds; for example {7L, 8L} gives "7,8", the
            // form recoverQFilters splits.
            if (pkIdsObj instanceof Object[]) {
                Object[] pkIds = (Object[]) pkIdsObj;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pkIds.length; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(pkIds[i]);
                }
                cache.put(PAGE_KEY_PK_IDS, sb.toString());
            }
        }

        // withData 模式：父单据信息
        if ("withData".equals(openMode) && view.getParentView() != null) {
            // Parent info is read from the view's own parent here, whereas writeRecoverySeeds
            // reads it from the caller view it is given.
            try {
                Object parentPk = view.getParentView().getModel().getDataEntity().getPkValue();
                if (parentPk != null) {
                    cache.put(PAGE_KEY_PARENT_BILL_PK, String.valueOf(parentPk));
                }
                String parentEntityName = view.getParentView().getModel().getDataEntityType().getName();
                if (parentEntityName != null) {
                    cache.put(PAGE_KEY_PARENT_ENTITY_KEY, parentEntityName);
                }
            } catch (Exception ex) {
                // A failure after the pk was stored leaves the pk without a parent entity key, and
                // recoverSourceObjs then falls back to the source entity key.
                PdsSpreadHelper.logFrameworkFallback("persistDataSourceContext.parentBill", ex);
            }
        }
    }

    /**
     * 从 PageCache 恢复数据源上下文快照。
     *
     * @param view
     *            表单视图
     * @return DataSourceContext，openMode 不存在时返回 null
     */
    public static DataSourceContext restoreDataSourceContext(IFormView view) {
        if (view == null) {
            return null;
        }
        IPageCache cache = view.getPageCache();
        String openMode = cache.get(PAGE_KEY_OPEN_MODE);
        // An open mode must have been stored by persistDataSourceContext; otherwise no snapshot is
        // built.
        if (openMode == null || openMode.isEmpty()) {
            return null;
        }
        // Keys that were never written read back as null fields, which recoverSourceObjs and
        // recoverQFilters check before use.
        return new DataSourceContext(openMode, cache.get(PAGE_KEY_SOURCE_ENTITY_KEY),
                cache.get(PAGE_KEY_PROJECT_OBJ_ID), cache.get(PAGE_KEY_PK_IDS), cache.get(PAGE_KEY_PARENT_BILL_PK),
                cache.get(PAGE_KEY_PARENT_ENTITY_KEY));
    }

    /**
     * 参数缓存条目，记录创建时间用于过期判断。
     */
    private static class TimestampedEntry {

        /**
         * Held by reference and never copied; it may be null if cacheParams was given null, and a
         * hit then looks the same as a miss.
         */
        final Map<String, Object> params;

        /**
         * Wall-clock time from System.currentTimeMillis, so moving the system clock changes how
         * old entries appear.
         */
        final long createdAt;

        TimestampedEntry(Map<String, Object> params) {
            this.params = params;
            this.createdAt = System.currentTimeMillis();
        }

        boolean isExpired() {
            // Example: an entry created at t=0 is live at t=300000 ms and expired from t=300001
            // ms.
            return System.currentTimeMillis() - createdAt > PARAM_TTL_MS;
        }
    }

    /**
     * Static, so one map is shared by every view and thread in the JVM; entries can be taken by
     * any caller that holds the key.
     */
    private static final ConcurrentHashMap<String, TimestampedEntry> PARAM_CACHE = new ConcurrentHashMap<>();

    /**
     * 数据源上下文 DTO，保存开启模式及相关原始参数。
     */
    public static class DataSourceContext {

        public static final String PARAM_OPEN_MODE = "openMode";

        public static final String PARAM_PK_IDS = "pkIds";

        /** 从源单据界面带出模式 */
        public static final String MODE_WITH_DATA = "withData";

        /** 从单据列表带出模式 */
        public static final String MODE_FROM_LIST = "fromList";

        /** 预览模式 */
        public static final String MODE_PREVIEW = "preview";

        /**
         * All fields hold the same strings that were stored. When the object is built by either
         * restore method, openMode is non-empty.
         */
        private final String openMode;

        private final String sourceEntityKey;

        private final String projectObjId;

        private final String pkIds;

        private final String parentBillPk;

        private final String parentEntityKey;

        /**
         * Package-private, so outside code gets instances only from the two restore methods.
         */
        DataSourceContext(String openMode, String sourceEntityKey, String projectObjId, String pkIds,
                String parentBillPk, String parentEntityKey) {
            this.openMode = openMode;
            this.sourceEntityKey = sourceEntityKey;
            this.projectObjId = projectObjId;
            this.pkIds = pkIds;
            this.parentBillPk = parentBillPk;
            this.parentEntityKey = parentEntityKey;
        }

        public String getOpenMode() {
            return openMode;
        }

        public String getSourceEntityKey() {
            return sourceEntityKey;
        }

        public String getProjectObjId() {
            return projectObjId;
        }

        public String getPkIds() {
            return pkIds;
        }

        public String getParentBillPk() {
            return parentBillPk;
        }

        public String getParentEntityKey() {
            return parentEntityKey;
        }

        /**
         * 恢复源数据对象。优先从父视图分录恢复，否则按父单据 pk 从数据库加载。
         *
         * @param view
         *            表单视图
         * @param config
         *            完整配置
         * @return 源数据对象列表，无法恢复时返回 null
         */
        public List<DynamicObject> recoverSourceObjs(IFormView view, PdsSpreadFullConfig config) {
            // Both are required; with either missing, neither the parent view nor the database is
            // tried.
            if (view == null || config == null) {
                return null;
            }
            IFormView parentView = view.getParentView();
            // 优先从父视图恢复
            if (parentView != null) {
                try {
                    String entryEntityKey = config.getEntryEntityKey();
                    // Uses the config's entry key, not the filter flag, so rows recovered from the
                    // parent view are not filtered by entrystatus.
                    DynamicObjectCollection rows = parentView.getModel().getEntryEntity(entryEntityKey);
                    if (rows != null && !rows.isEmpty()) {
                        // A non-empty parent entry wins. An empty entry or an exception falls
                        // through to the database load below.
                        return new ArrayList<>(rows);
                    }
                } catch (Exception ex) {
                    PdsSpreadHelper.logFrameworkFallback("recoverSourceObjs.parentView", ex);
                }
            }
            // 数据库兜底加载：实体键优先 parentEntityKey，回退 sourceEntityKey；
            // 配置含 entrystatus 字段时只保留已确认行。
            String dbEntityKey = (parentEntityKey != null && !parentEntityKey.isEmpty()) ? parentEntityKey : sourceEntityKey;
            // Needs a parent bill pk and an entity key. For example, the fromList mode normally
            // stores no parent pk, so it ends in null.
            if (parentBillPk != null && !parentBillPk.isEmpty() && dbEntityKey != null && !dbEntityKey.isEmpty()) {
                try {
                    long billPk = Long.parseLong(parentBillPk);
                    // A non-numeric pk throws in parseLong and returns null through the catch
                    // below.
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(billPk), dbEntityKey);
                    if (bill == null) {
                        return null;
                    }
                    String entryEntityKey = config.getEntryEntityKey();
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryEntityKey);
                    if (rows == null || rows.isEmpty()) {
                        return null;
                    }
                    List<DynamicObject> result = new ArrayList<>(rows);
                    // Filtering applies only when a field mapping ends in ".entrystatus", matching
                    // hasEntryStatusField.
                    if (PdsSpreadCacheManager.hasEntryStatusField(config)) {
                        result = PdsSpreadCacheManager.filterByEntryStatus(result);
                    }
                    // An empty list after filtering is reported as null, the same as a missing
                    // bill.
                    return result.isEmpty() ? null : result;
                } catch (Exception ex) {
                    PdsSpreadHelper.logFrameworkFallback("recoverSourceObjs.dbFallback", ex);
                    return null;
                }
            }
            return null;
        }

        /**
         * 由 pkIds 重建主键过滤；配置含 entrystatus 字段时追加已确认过滤。
         *
         * @param config
         *            完整配置
         * @return QFilter 数组，pkIds 为空或解析失败时返回 null
         */
        public QFilter[] recoverQFilters(PdsSpreadFullConfig config) {
            // A missing or empty pk string, such as the "" written for an empty array, means there
            // is no pk filter.
            if (pkIds == null || pkIds.isEmpty()) {
                return null;
            }
            try {
                // Example: "101, 102" gives [101L, 102L] after trim. "101,,102" yields an empty
                // part, which fails to parse, so the method returns null.
                String[] parts = pkIds.split(",");
                Object[] ids = new Object[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    ids[i] = Long.parseLong(parts[i].trim());
                }
                QFilter pkFilter = new QFilter("id", "in", ids);
                if (PdsSpreadCacheManager.hasEntryStatusField(config)) {
                    // The extra status filter uses the same path and value as
                    // buildEntryStatusQFilter, added only when the config maps an entrystatus
                    // field.
                    return new QFilter[] {pkFilter, new QFilter("entryentity.entrystatus", "=", "C")};
                }
                return new QFilter[] {pkFilter};
            } catch (Exception ex) {
                PdsSpreadHelper.logFrameworkFallback("recoverQFilters", ex);
                return null;
            }
        }
    }
}
