/*
 * Writes entry type "3" custom mobile tables in three caller-ordered phases. beforeWrite installs
 * dynamic-column listeners for each entry. writeRows normalizes the rows and passes them to
 * PdsMobCustomTableWriteSupport, together with the per-entry basedata, field-type and
 * combo-caption maps, inside an open basedata cache. afterWrite registers a
 * PdsMobCustomTablePackageHandler on each MobTable, then refreshes only the tables whose page
 * cache already holds rows; that handler later reads those cached rows back.
 */
package kd.scm.pds.common.mob;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.scm.pds.common.datasource.PdsDataSourceResult;
import kd.scm.pds.common.datasource.PdsDynColumnDef;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动端 entryType="3" 自定义移动端表格分录写入实现。
 *
 * <ul>
 *   <li>{@link #beforeWrite}：调 {@link PdsMobDynTableSupport#installDynColumnsListener} 为各条目安装动态列监听器。</li>
 *   <li>{@link #writeRows}：归一化行集合后经 {@link PdsMobCustomTableWriteSupport} 写入，期间开启基础资料缓存。</li>
 *   <li>{@link #afterWrite}：给各 {@link MobTable} 注册 {@link PdsMobCustomTablePackageHandler} 行渲染器，
 *       并对已有缓存行的条目 {@code view.updateView(entryKey)}。</li>
 * </ul>
 */
@SdkPublic
public class PdsDynTableWriter implements IMobEntryWriter {

    @Override
    public void beforeWrite(IFormView view, Set<String> entryTypeKeys, PdsDataSourceResult result) {
        // A null result leaves no column definitions to install, so it ends the method just as
        // missing keys or view do.
        if (view == null || entryTypeKeys == null || entryTypeKeys.isEmpty() || result == null) {
            return;
        }
        // 无通用列且未按条目分组时不安装监听器
        List<PdsDynColumnDef> fallback = result.getDynColumns();
        // When grouped is true, each entry uses only its own group, and the result-wide fallback
        // list is not consulted.
        boolean grouped = result.hasEntryGroupedDynColumns();
        if ((fallback == null || fallback.isEmpty()) && !grouped) {
            return;
        }
        for (String entryKey : entryTypeKeys) {
            // 按条目分组时只用该组列；否则用通用列
            List<PdsDynColumnDef> scoped = grouped ? result.getDynColumns(entryKey) : fallback;
            if (scoped == null || scoped.isEmpty()) {
                continue;
            }
            PdsMobDynTableSupport.installDynColumnsListener(view, entryKey, scoped);
        }
    }

    @Override
    public void writeRows(IFormView view, String entryKey, List<DynamicObject> rows, Map<String, String> fieldMap, PdsDataSourceResult result) {
        // Without an entry key or any row there is nothing to write, and the basedata cache is
        // never opened.
        if (entryKey == null || entryKey.isEmpty() || rows == null || rows.isEmpty()) {
            return;
        }
        // 归一化行集合与字段映射
        PdsMobEntryWriteSupport.SourceEntryPackage pkg =
                PdsMobEntryWriteSupport.SourceEntryNormalizer.normalize(rows, fieldMap);
        List<DynamicObject> effectiveRows = pkg.rows;
        Map<String, String> effectiveFieldMap = pkg.fieldMap;

        // Without a result, each of the three lookups becomes an empty map instead of being read
        // per entry.
        Map<String, String> basedataEntities = result == null
                ? Collections.<String, String>emptyMap() : result.getBasedataEntities(entryKey);
        Map<String, String> srcFieldTypes = result == null
                ? Collections.<String, String>emptyMap() : result.getSrcFieldTypes(entryKey);
        Map<String, Map<String, String>> comboCaptions = result == null
                ? Collections.<String, Map<String, String>>emptyMap()
                : result.getComboCaptions(entryKey);
        // normalize 去掉了字段前缀时，本地 map 同步去前缀
        String strippedPrefix = pkg.strippedPrefix;
        // These maps are keyed by source field names. Once normalize has stripped a prefix from
        // the row fields, the keys must lose it too, or every lookup misses. With prefix "entry.",
        // key "entry.qty" becomes "qty".
        if (strippedPrefix != null && !strippedPrefix.isEmpty()) {
            basedataEntities = stripMapKeyPrefix(basedataEntities, strippedPrefix);
            srcFieldTypes = stripMapKeyPrefix(srcFieldTypes, strippedPrefix);
            comboCaptions = stripComboCaptionsPrefix(comboCaptions, strippedPrefix);
        }
        // The cache is opened just before writing and closed in finally, so it is closed even when
        // the write throws.
        PdsMobEntryWriteSupport.openBasedataCache();
        try {
            PdsMobCustomTableWriteSupport.writeRows(view, entryKey, effectiveRows, effectiveFieldMap,
                    basedataEntities, srcFieldTypes, comboCaptions);
        } finally {
            PdsMobEntryWriteSupport.closeBasedataCache();
        }
    }

    @Override
    public void afterWrite(IFormView view, Set<String> entryTypeKeys, PdsDataSourceResult result) {
        Map<String, MobTable> mobTables = PdsMobEntryWriteSupport.collectMobTables(view, entryTypeKeys);
        // Entries that resolve to no MobTable are left out, so with none found no handler is
        // registered and nothing is refreshed.
        if (mobTables.isEmpty()) {
            return;
        }
        // 注册移动端表格行渲染器 + updateView 触发前端重渲染
        PdsMobEntryWriteSupport.registerMobTableHandler(view, mobTables,
                (v, k) -> new PdsMobCustomTablePackageHandler(v, k));
        // Refreshing comes after registration, so any redraw can go through the handler that was
        // just installed.
        refreshViews(view, mobTables.keySet());
    }

    /**
     * 仅对缓存中已有行数据的 MobTable 调 {@code view.updateView(entryKey)}；其余跳过。
     */
    private static void refreshViews(IFormView view, Set<String> mobTableKeys) {
        for (String entryKey : mobTableKeys) {
            if (!PdsMobCustomTableCache.hasRows(view, entryKey)) {
                continue;
            }
            // A failed refresh of one table is swallowed so the remaining tables are still
            // refreshed.
            try {
                view.updateView(entryKey);
            } catch (RuntimeException ignore) {
                // 刷新失败忽略
            }
        }
    }

    /**
     * 把前缀从 map 各 key 上剥除，返回新 map；空 map 原样返回。
     */
    private static Map<String, String> stripMapKeyPrefix(Map<String, String> map, String dotPrefix) {
        if (map == null || map.isEmpty()) {
            // A null or empty input is returned as the same instance, so the result may still be
            // null.
            return map;
        }
        // A new map is built, so the map obtained from the result is never changed.
        Map<String, String> result = new HashMap<>(map.size());
        for (Map.Entry<String, String> e : map.entrySet()) {
            String k = e.getKey();
            // Keys without the prefix are kept as they are. If stripping makes two keys equal, as
            // with "entry.qty" and "qty", the entry put last in iteration order wins.
            if (k != null && k.startsWith(dotPrefix)) {
                k = k.substring(dotPrefix.length());
            }
            result.put(k, e.getValue());
        }
        return result;
    }

    /** 同 {@link #stripMapKeyPrefix} 但 value 为 Map，value 内部不处理 */
    private static Map<String, Map<String, String>> stripComboCaptionsPrefix(
            Map<String, Map<String, String>> map, String dotPrefix) {
        if (map == null || map.isEmpty()) {
            return map;
        }
        // The keys are rewritten exactly as in stripMapKeyPrefix; the inner caption maps are put
        // into the new map as the same instances.
        Map<String, Map<String, String>> result = new HashMap<>(map.size());
        for (Map.Entry<String, Map<String, String>> e : map.entrySet()) {
            String k = e.getKey();
            if (k != null && k.startsWith(dotPrefix)) {
                k = k.substring(dotPrefix.length());
            }
            result.put(k, e.getValue());
        }
        return result;
    }
}
