package kd.scm.pds.common.mob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.annotation.SdkPublic;

/**
 * entryType="3" 自定义移动端表格行数据的页面缓存读写门面。
 *
 * <p>行集合以 JSON 形式存入 {@link IPageCache}，key = {@value #KEY_PREFIX}{@code <entryKey>:rows}。
 * 写入端经 {@link #saveRows}，读取端（{@link PdsMobCustomTablePackageHandler}）经 {@link #loadRows}。
 */
@SdkPublic
public final class PdsMobCustomTableCache {

    /** 缓存 key 前缀 */
    private static final String KEY_PREFIX = "pds_mob_ct:";

    private static final String SUFFIX_ROWS = ":rows";

    private PdsMobCustomTableCache() {
        // 工具类禁实例化
    }

    /**
     * Every public method must build keys here to stay in step. For example, entryKey 'e1' gives
     * 'pds_mob_ct:e1:rows'.
     */
    private static String rowsKey(String entryKey) {
        return KEY_PREFIX + entryKey + SUFFIX_ROWS;
    }

    /**
     * 把指定 entryKey 的行集合序列化后存入页面缓存。
     *
     * @param view      IFormView
     * @param entryKey  分录 key（也用于构造 cache key）
     * @param rows      行集合；空集合也写入
     */
    public static void saveRows(IFormView view, String entryKey, List<Map<String, Object>> rows) {
        IPageCache cache = resolveCache(view);
        // A null or empty entryKey, or null rows, stores nothing and leaves any earlier value in
        // place.
        if (cache == null || isBlank(entryKey) || rows == null) {
            return;
        }
        // Serialization and cache failures are swallowed, so the caller gets no signal that
        // nothing was saved.
        try {
            String json = SerializationUtils.toJsonString(rows);
            cache.put(rowsKey(entryKey), json);
        } catch (RuntimeException ignore) {
            // 缓存写入失败静默处理
        }
    }

    /**
     * 取指定 entryKey 的行集合。缓存缺失 / 格式异常返回空 List。
     *
     * @param view      IFormView
     * @param entryKey  分录 key
     * @return 行集合，元素顺序与写侧一致；缺失时返回不可变空 List
     */
    public static List<Map<String, Object>> loadRows(IFormView view, String entryKey) {
        IPageCache cache = resolveCache(view);
        if (cache == null || isBlank(entryKey)) {
            // The empty lists returned here are immutable. A successfully parsed result is a new
            // ArrayList.
            return Collections.emptyList();
        }
        String json = cache.get(rowsKey(entryKey));
        if (isBlank(json)) {
            return Collections.emptyList();
        }
        try {
            // Any parse failure gives the same empty list as a missing key, so callers cannot tell
            // the two apart. Non-map elements are dropped, so the result can be shorter than the
            // saved list.
            Object parsed = SerializationUtils.fromJsonString(json, List.class);
            if (!(parsed instanceof List<?>)) {
                return Collections.emptyList();
            }
            List<?> raw = (List<?>) parsed;
            // 仅保留 Map 形态的元素
            List<Map<String, Object>> result = new ArrayList<>(raw.size());
            for (Object item : raw) {
                if (item instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> rowMap = (Map<String, Object>) item;
                    result.add(rowMap);
                }
            }
            return result;
        } catch (RuntimeException ignore) {
            // 反序列化失败返回空 List
            return Collections.emptyList();
        }
    }

    /**
     * 清除指定 entryKey 的行缓存。
     *
     * @param view      IFormView
     * @param entryKey  分录 key
     */
    public static void clear(IFormView view, String entryKey) {
        IPageCache cache = resolveCache(view);
        if (cache == null || isBlank(entryKey)) {
            return;
        }
        try {
            cache.remove(rowsKey(entryKey));
        } catch (RuntimeException ignore) {
            // 静默
        }
    }

    /**
     * 探测指定 entryKey 的行缓存是否存在（非空字符串即存在）。
     *
     * @param view      IFormView
     * @param entryKey  分录 key
     * @return true 表示已存入，false 表示缓存缺失或 view/key 不可用
     */
    public static boolean hasRows(IFormView view, String entryKey) {
        // Only checks that the stored string is non-empty and never parses it. So hasRows can be
        // true while loadRows returns an empty list.
        IPageCache cache = resolveCache(view);
        if (cache == null || isBlank(entryKey)) {
            return false;
        }
        try {
            String json = cache.get(rowsKey(entryKey));
            return !isBlank(json);
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    /**
     * A null view, or a getPageCache that throws, turns every public method into a no-op or an
     * empty result.
     */
    private static IPageCache resolveCache(IFormView view) {
        if (view == null) {
            return null;
        }
        try {
            return view.getPageCache();
        } catch (RuntimeException ignore) {
            return null;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }
}
