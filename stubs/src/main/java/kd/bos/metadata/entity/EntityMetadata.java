// Stand-in for the host platform: entity metadata of a metadata file: its header and entry fields as Field objects.
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {

    private final String key;

    /** Field key -> field, header fields first, then entry fields (entry and sub-entry). */
    private final Map<String, Field<?>> fields = new LinkedHashMap<>();

    public EntityMetadata(String key, JSONObject json) {
        this.key = key;
        addFields(json.getJSONArray("fields"));
        addEntries(json.getJSONArray("entries"));
    }

    private void addFields(JSONArray defs) {
        if (defs == null) {
            return;
        }
        for (int i = 0; i < defs.size(); i++) {
            Field<?> f = Field.create(defs.getJSONObject(i));
            fields.putIfAbsent(f.getKey(), f);
        }
    }

    private void addEntries(JSONArray entries) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            addFields(entry.getJSONArray("fields"));
            addEntries(entry.getJSONArray("entries"));
        }
    }

    /** The field of a key (header or entry); null when the entity has none. */
    public Field<?> getField(String fieldKey) {
        return fields.get(fieldKey);
    }
}
