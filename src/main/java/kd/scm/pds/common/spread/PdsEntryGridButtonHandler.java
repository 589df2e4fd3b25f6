/*
 * Opens a selection page from a grid button cell and later writes the chosen record back into that
 * grid row. handleButtonClick stores the field and row as "fieldKey|rowIndex", a basedata flag
 * and, for basedata, the entity number in the view's page cache. It then opens a modal F7 page
 * whose CloseCallBack actionId is the prefix plus the field key. handleClosedCallBack must run
 * afterwards on the same view: it reads and removes those cache entries, takes a primary key and
 * display text from the return data, and writes them to the model. The cache keys are fixed, so
 * only one pending click is held at a time.
 */
package kd.scm.pds.common.spread;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * EntryGrid 按钮列处理工具类。
 */
public class PdsEntryGridButtonHandler {

    private PdsEntryGridButtonHandler() {
    }

    /** 按钮列回调 actionId 前缀 */
    public static final String CALLBACK_ACTION_PREFIX = "eg_button_";

    /** 缓存 key：待处理按钮的基础资料标记与实体编号 */
    static final String PAGE_KEY_PENDING_IS_BASEDATA = "eg.pendingIsBasedata";
    /**
     * Both keys are written on click and removed on callback. The entity number is written only
     * when the context is a basedata F7, and it feeds the name lookup in queryDisplayTextByPk.
     */
    static final String PAGE_KEY_PENDING_ENTITY_NUMBER = "eg.pendingEntityNumber";

    /** 显示值 / 存储值的取值属性优先级 */
    private static final String[] DISPLAY_PROPS = {"name", "fname", "item", "value"};
    /**
     * Unlike DISPLAY_PROPS, the first non-null value wins here, even if its text is empty.
     */
    private static final String[] STORE_PROPS = {"itemscore", "score", "value"};

    /**
     * 处理按钮列点击。
     * 根据 ButtonCellContext 打开指定的基础资料选择页面。
     *
     * @param view       当前视图
     * @param fieldKey   字段别名
     * @param rowIndex   行号
     * @param ctx        按钮列上下文
     * @param callbackClass 回调类名
     */
    public static void handleButtonClick(IFormView view, String fieldKey, int rowIndex,
                                          ButtonCellContext ctx, String callbackClass) {
        // Without a page key there is nothing to open, so nothing is cached. A later callback with
        // this prefix then finds no pending entry and only reports the event as handled.
        if (ctx == null || ctx.getPageKey() == null || ctx.getPageKey().isEmpty()) {
            return;
        }
        // 缓存当前待处理的字段信息
        String pendingKey = fieldKey + "|" + rowIndex;
        // This key is fixed, so a second click before the first callback overwrites the pending
        // field and row.
        view.getPageCache().put("eg.pendingButtonField", pendingKey);
        view.getPageCache().put(PAGE_KEY_PENDING_IS_BASEDATA, ctx.isBasedataF7() ? "true" : "false");
        if (ctx.isBasedataF7()) {
            view.getPageCache().put(PAGE_KEY_PENDING_ENTITY_NUMBER, ctx.getPageKey());
        }

        // 构造 CloseCallBack 回调
        String actionId = CALLBACK_ACTION_PREFIX + fieldKey;
        CloseCallBack cb = new CloseCallBack(callbackClass, actionId);

        // 打开基础资料选择页面
        OpenFormUtils.openBaseF7Page(view, ctx.getPageKey(), ShowType.Modal,
                ctx.getCustomParams(), ctx.getQFilter(), cb, ctx.isMultiSelect());
    }

    /**
     * 处理按钮列回调。
     * 将返回值写入 Model 并刷新对应单元格。
     *
     * @param view       当前视图
     * @param e          ClosedCallBackEvent
     * @param fullConfig 完整配置
     * @param entryEntityKey 分录实体 key
     * @return true 表示事件已被处理
     */
    public static boolean handleClosedCallBack(IFormView view, ClosedCallBackEvent e,
                                                PdsSpreadFullConfig fullConfig,
                                                String entryEntityKey) {
        String actionId = e.getActionId();
        if (actionId == null || !actionId.startsWith(CALLBACK_ACTION_PREFIX)) {
            return false;
        }
        // The method returns here before the cache is cleared, so the pending entries stay until a
        // later click or callback replaces or removes them.
        if (e.getReturnData() == null) {
            return true; // 无返回值，直接忽略
        }
        // 从缓存取出待处理的字段信息
        String pendingKey = view.getPageCache().get("eg.pendingButtonField");
        if (pendingKey == null || !pendingKey.contains("|")) {
            return true;
        }
        // All pending entries are removed before the row is parsed, so a malformed row still
        // leaves the cache empty.
        view.getPageCache().remove("eg.pendingButtonField");
        boolean isBasedata = "true".equals(view.getPageCache().get(PAGE_KEY_PENDING_IS_BASEDATA));
        String entityNumber = view.getPageCache().get(PAGE_KEY_PENDING_ENTITY_NUMBER);
        view.getPageCache().remove(PAGE_KEY_PENDING_IS_BASEDATA);
        view.getPageCache().remove(PAGE_KEY_PENDING_ENTITY_NUMBER);
        // With a limit of 2, the split happens at the first '|' only, and the remainder must be an
        // integer. A non-numeric row ends handling, still returning true.
        String[] parts = pendingKey.split("\\|", 2);
        String fieldKey = parts[0];
        int rowIndex;
        try {
            rowIndex = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            return true;
        }

        // The mapping is looked up by alias and passed to the resolve helpers. A null config
        // simply yields a null mapping.
        PdsSpreadFullConfig.FieldMapping fm = fullConfig != null
                ? fullConfig.getFieldMappingByAlias(fieldKey) : null;

        Object returnData = e.getReturnData();
        Object pkValue = null;
        String displayText = null;

        // 1. 从 returnData 提取主键
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (rows.isEmpty()) {
                return true;
            }
            ListSelectedRow row = rows.get(0);
            pkValue = row.getPrimaryKeyValue();
            // 基础资料字段：按主键查询名称作为显示文本
            if (isBasedata && entityNumber != null && pkValue != null) {
                displayText = queryDisplayTextByPk(entityNumber, pkValue);
            }
            // 未取到显示文本时降级为主键字符串
            if (displayText == null || displayText.isEmpty()) {
                displayText = pkValue != null ? pkValue.toString() : "";
            }
        } else {
            // 非 ListSelectedRowCollection 的回退处理（DynamicObject、单选主键等）
            displayText = resolveDisplayText(returnData, fm);
            // 尝试从 DynamicObject 获取主键，用于写入字段 _id
            if (returnData instanceof DynamicObject) {
                try {
                    pkValue = ((DynamicObject) returnData).getPkValue();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }

        // 2. 写入网格字段（显示用）
        IDataModel model = view.getModel();
        // Basedata fields get the display text in the field itself and the key in a companion
        // field, and a failed write is swallowed. Non-basedata fields get the store value, and
        // exceptions from setValue propagate.
        if (isBasedata) {
            // 基础资料字段：写入显示文本，主键另写入 _id 字段
            try {
                model.setValue(fieldKey, displayText != null ? displayText : "", rowIndex);
            } catch (Exception ignore) {
                // 写入失败时静默忽略，由下方 updateView 刷新显示
            }
        } else {
            Object storeValue = resolveStoreValue(returnData, fm);
            model.setValue(fieldKey, storeValue, rowIndex);
        }

        // 3. 同步写入基础资料 _id 字段
        if (isBasedata && pkValue != null) {
            // For example, "vendor" writes its key to "vendor_id".
            // PdsEntryGridChangeCollector.resolveChangeValue reads that field first when saving,
            // so the key survives even though the grid shows a name.
            String idFieldKey = fieldKey + "_id";
            try {
                model.setValue(idFieldKey, pkValue, rowIndex);
            } catch (Exception ignore) {
                // 写入失败时静默忽略
            }
        }

        // 4. 刷新 UI
        view.updateView(fieldKey, rowIndex);

        return true;
    }

    /**
     * 从返回值中解析显示文本。
     */
    private static String resolveDisplayText(Object returnData, PdsSpreadFullConfig.FieldMapping fm) {
        // A DynamicObject is searched through DISPLAY_PROPS. Anything else, or an object with no
        // usable property, falls back to toString, and null becomes "".
        if (returnData instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) returnData;
            for (String prop : DISPLAY_PROPS) {
                Object val = safeGet(obj, prop);
                if (val != null && !val.toString().isEmpty()) {
                    return val.toString();
                }
            }
        }
        return returnData != null ? returnData.toString() : "";
    }

    /**
     * 从返回值中解析存储值。
     */
    private static Object resolveStoreValue(Object returnData, PdsSpreadFullConfig.FieldMapping fm) {
        // Values that are not a DynamicObject, such as a bare key, are returned unchanged. A
        // DynamicObject without any of STORE_PROPS falls back to its display text.
        if (returnData instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) returnData;
            for (String prop : STORE_PROPS) {
                Object val = safeGet(obj, prop);
                if (val != null) {
                    return val;
                }
            }
            // 回退到显示文本
            return resolveDisplayText(returnData, fm);
        }
        return returnData;
    }

    /**
     * Any exception from get, such as a property the object does not have, is turned into null so
     * the property loops can move on to the next candidate.
     */
    private static Object safeGet(DynamicObject obj, String prop) {
        try {
            return obj.get(prop);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按基础资料主键查询该记录的显示文本。
     * <p>
     * 优先取 name，name 为空时降级为 number。
     *
     * @param entityNumber 基础资料实体编号（如 bd_vendor）
     * @param pkValue      主键值（Long 或 String 形式）
     * @return name 或 number 字段值；查询失败或均为空返回 null
     */
    private static String queryDisplayTextByPk(String entityNumber, Object pkValue) {
        try {
            // Only id, name and number are loaded, which is all the fallback chain below reads.
            DynamicObject entity =
                    BusinessDataServiceHelper.loadSingle(pkValue, entityNumber, "id,name,number");
            if (entity == null) {
                return null;
            }
            // 优先 name（多语言基础资料为 LocaleString），降级 number
            Object nameVal = safeGet(entity, "name");
            if (nameVal != null && !nameVal.toString().isEmpty()) {
                return nameVal.toString();
            }
            Object numberVal = safeGet(entity, "number");
            if (numberVal != null && !numberVal.toString().isEmpty()) {
                return numberVal.toString();
            }
            return null;
        } catch (Exception e) {
            // Any failure yields null, so the caller falls back to the key text instead of
            // aborting the callback.
            return null;
        }
    }

    /**
     * 按钮列上下文（传递给 open 方法）。
     */
    public static class ButtonCellContext {
        /**
         * The form or entity to open. For basedata F7 contexts it is also cached as the entity
         * number used for the name lookup.
         */
        private final String pageKey;
        private QFilter qFilter;
        private Map<String, Object> customParams;
        /**
         * Both flags default to false, so a context built with only a page key opens single-select
         * and is written back as a plain value.
         */
        private boolean multiSelect = false;
        private boolean basedataF7 = false;

        public ButtonCellContext(String pageKey) {
            this.pageKey = pageKey;
        }

        public String getPageKey() {
            return pageKey;
        }

        public QFilter getQFilter() {
            return qFilter;
        }

        public void setQFilter(QFilter qFilter) {
            this.qFilter = qFilter;
        }

        public Map<String, Object> getCustomParams() {
            return customParams;
        }

        public void setCustomParams(Map<String, Object> customParams) {
            this.customParams = customParams;
        }

        public boolean isMultiSelect() {
            return multiSelect;
        }

        public void setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
        }

        public boolean isBasedataF7() {
            return basedataF7;
        }

        public void setBasedataF7(boolean basedataF7) {
            this.basedataF7 = basedataF7;
        }
    }
}
