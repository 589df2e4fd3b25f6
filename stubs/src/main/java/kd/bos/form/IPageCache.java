// Stand-in for the host platform: per-page string cache (kept in memory on the view).
package kd.bos.form;

import java.util.List;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void batchRemove(List<String> keys);
}
