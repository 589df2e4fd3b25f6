package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * PDS 变量变式表视图切换辅助工具类。
 * <p>
 * 提供表视图切换的核心工具方法：
 * <ul>
 *   <li>重新加载项目单据</li>
 *   <li>加载同实体可切换的变式表 ID 列表</li>
 *   <li>获取当前变量变式表 ID（不依赖 this 字段）</li>
 * </ul>
 * 各方法均为静态方法，可被外部调用。
 */
public final class PdsSpreadViewSwitchUtils {

    /** 面板 key: "flex_spread" */
    public static final String FLEX_SPREAD = "flex_spread";

    /** 面板 key: "flex_entry" */
    public static final String FLEX_ENTRY = "flex_entry";

    private PdsSpreadViewSwitchUtils() {
        // 工具类，不可实例化
    }

    /**
     * 重新加载项目单据。
     *
     * @param projectObjId 项目对象ID
     * @return 重新加载的 DynamicObject，ID 为空或加载失败时返回 null
     */
    public static DynamicObject reloadProjectObj(String projectObjId) {
        if (projectObjId == null || projectObjId.isEmpty()) {
            return null;
        }
        try {
            // A non-numeric ID throws NumberFormatException here, and the catch turns it into
            // null, the same result as a failed load.
            long projId = Long.parseLong(projectObjId);
            return BusinessDataServiceHelper.loadSingle(projId, "src_projectf7");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 加载同实体可切换的表视图 ID 列表。
     *
     * @param view            表单视图
     * @param currentConfigId 当前正在使用的表视图配置 ID（不大于 0 时不排除任何项）
     * @return 可切换的表视图 ID 列表（已排除 currentConfigId）；未还原过上下文时返回空列表
     */
    public static List<Long> loadSwitchableConfigIds(IFormView view, long currentConfigId) {
        PdsSpreadCacheManager.DataSourceContext dsCtx =
                PdsSpreadCacheManager.restoreDataSourceContext(view);
        if (dsCtx == null) {
            return new ArrayList<>();
        }
        // projectObj can be null here and is passed to the loader as it is.
        DynamicObject projectObj = reloadProjectObj(dsCtx.getProjectObjId());
        // The result is copied into a new ArrayList so that the remove below works on a list owned
        // by this method.
        List<Long> list = new ArrayList<>(
                PdsSpreadMatrixConfigLoader.loadSpreadOnlyIdsByEntity(
                        dsCtx.getSourceEntityKey(), projectObj));
        if (currentConfigId > 0) {
            // Boxing makes this call remove(Object), so it removes the first matching ID and never
            // an index. Duplicate IDs after the first one stay in the list.
            list.remove(Long.valueOf(currentConfigId));
        }
        return list;
    }

    /**
     * 获取当前变量变式表 ID，不依赖 this 字段。
     * <p>
     * 优先从分录变量变式表配置获取 configId，其次从扩展上下文的配置获取，
     * 最后从 pageCache 中获取。
     *
     * @param view            Pds Form 视图
     * @param useEntryGridMode 是否为分录变量变式表模式
     * @param entryGridFullConfig 分录变量变式表的配置（可为 null）
     * @param extCtx          扩展上下文（可为 null）
     * @param pageKeyCurrentConfig 页面缓存中的当前配置ID键
     * @param pageKeyEgConfig      页面缓存中的分录配置ID键
     * @return 当前 configId，获取不到返回 0
     */
    public static long getCurrentConfigId(IFormView view,
            boolean useEntryGridMode,
            PdsSpreadFullConfig entryGridFullConfig,
            ExtPluginContext extCtx,
            String pageKeyCurrentConfig,
            String pageKeyEgConfig) {

        // 1. 分录变量变式表模式下，取分录配置
        if (useEntryGridMode && entryGridFullConfig != null) {
            // The entry config wins only when the mode flag is set and a config is also present.
            // Otherwise the lookup falls through to the extension context.
            return entryGridFullConfig.getConfigId();
        }

        // 2. 从扩展上下文获取 configId
        if (extCtx != null) {
            PdsSpreadFullConfig config = PdsSpreadHelper.getFullConfig(extCtx);
            if (config != null) {
                return config.getConfigId();
            }
        }

        // 3. 从 pageCache 获取，当前配置键为空时取分录配置键
        String configIdStr = view.getPageCache().get(pageKeyCurrentConfig);
        // Page-cache values are strings. An empty current key falls back to the entry key, so
        // current "" with entry "1024" gives 1024.
        if (configIdStr == null || configIdStr.isEmpty()) {
            configIdStr = view.getPageCache().get(pageKeyEgConfig);
        }
        if (configIdStr == null || configIdStr.isEmpty()) {
            // 0 means not found. loadSwitchableConfigIds treats 0 as "exclude nothing".
            return 0L;
        }
        try {
            return Long.parseLong(configIdStr);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 从表视图单选弹框返回值中解析用户选用的 configId。
     * <p>
     * 返回值为 null、不是 ListSelectedRowCollection 或未选中任何行时视为取消。
     *
     * @param returnData 弹框的返回值
     * @return 选用的 configId，取消或无法解析时返回 -1
     */
    public static long parseResetViewConfigId(Object returnData) {
        if (returnData == null) {
            // -1 marks a cancel, which keeps it apart from the 0 that getCurrentConfigId returns
            // for not found.
            return -1L;
        }
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return -1L;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        if (selectedRows.isEmpty()) {
            return -1L;
        }
        // Only the first selected row counts, and any further rows are ignored.
        Object pkId = selectedRows.get(0).getPrimaryKeyValue();
        if (pkId == null) {
            return -1L;
        }
        try {
            // Parsing through toString accepts both numeric and string keys, so Long 88 and "88"
            // both give 88.
            return Long.parseLong(pkId.toString());
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }
}
