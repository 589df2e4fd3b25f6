// Stand-in for the host platform: multi-language text (one text per language code; the current language is zh_CN).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String DEFAULT_LANG = "zh_CN";

    private final Map<String, String> items = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<?, ?> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() != null) {
                    ls.items.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            }
        }
        return ls;
    }

    /** Text of the current language, else the first text held; null when empty. */
    public String getLocaleValue() {
        String v = items.get(DEFAULT_LANG);
        if (v == null) {
            for (String s : items.values()) {
                if (s != null) {
                    return s;
                }
            }
        }
        return v;
    }

    public void setLocaleValue(String value) {
        items.put(DEFAULT_LANG, value);
    }

    public String getLocaleValue_zh_CN() {
        return items.get("zh_CN");
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<>(items);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && ((LocaleString) o).items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
