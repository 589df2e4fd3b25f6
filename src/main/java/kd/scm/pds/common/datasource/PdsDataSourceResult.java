/*
 * Collects what a data-source run produced, keyed by target key. It holds entity rows,
 * attachment-style map rows, the source kind of each target, warning messages, and per-target
 * metadata maps for field mapping, basedata entities, source field types and combo captions. It
 * also keeps a flat, key-deduplicated list of dynamic column definitions, an optional per-target
 * grouping of them, and an entry type flag that marks a dynamic-column table. Producers fill it
 * through the add and set methods, and merge folds another result in, letting the other's values
 * replace these on equal keys.
 */
package kd.scm.pds.common.datasource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsDataSourceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Source {
        PLUGIN,
        BIZOBJECT,
        NONE
    }

    /**
     * Insertion-ordered, so getEntryDataMap iterates targets in the order they were first added;
     * re-adding a key replaces its rows but keeps its position.
     */
    private final Map<String, List<DynamicObject>> entryDataMap = new LinkedHashMap<String, List<DynamicObject>>(4);

    private final Map<String, List<Map<String, Object>>> attachDataMap = new LinkedHashMap<String, List<Map<String, Object>>>(4);

    /**
     * Shared by entry and attach data: whichever add call runs last for a key decides its source.
     */
    private final Map<String, Source> sourceMap = new HashMap<String, Source>(4);

    private final Map<String, String> warnings = new HashMap<String, String>(2);

    private final Map<String, Map<String, String>> fieldMapsMap = new HashMap<String, Map<String, String>>(4);

    private final Map<String, Map<String, String>> basedataEntityMap = new HashMap<String, Map<String, String>>(4);

    private final Map<String, Map<String, String>> srcFieldTypeMap = new HashMap<String, Map<String, String>>(4);

    private final Map<String, Map<String, Map<String, String>>> comboCaptionMap = new HashMap<String, Map<String, Map<String, String>>>(4);

    private String entryType;

    private final List<PdsDynColumnDef> dynColumns = new ArrayList<PdsDynColumnDef>(4);

    private final Set<String> dynColumnKeys = new HashSet<String>(4);

    private final Map<String, List<PdsDynColumnDef>> dynColumnsByEntry = new LinkedHashMap<String, List<PdsDynColumnDef>>(4);

    private final Map<String, Set<String>> dynColumnKeysByEntry = new HashMap<String, Set<String>>(4);

    public static PdsDataSourceResult empty() {
        return new PdsDataSourceResult();
    }

    public void addEntryData(String targetKey, List<DynamicObject> rows, Source source) {
        if (targetKey == null) {
            return;
        }
        // A null list is replaced by a fresh mutable list, so the stored value is never null; a
        // null source is recorded as NONE.
        entryDataMap.put(targetKey, rows == null ? new ArrayList<DynamicObject>() : rows);
        sourceMap.put(targetKey, source == null ? Source.NONE : source);
    }

    public void addAttachData(String targetKey, List<Map<String, Object>> rows, Source source) {
        if (targetKey == null) {
            return;
        }
        attachDataMap.put(targetKey, rows == null ? new ArrayList<Map<String, Object>>() : rows);
        sourceMap.put(targetKey, source == null ? Source.NONE : source);
    }

    /**
     * 记录某目标的非阻塞告警（异常消息）
     */
    public void warn(String targetKey, Throwable t) {
        if (targetKey == null) {
            return;
        }
        // A null throwable is stored as an empty string, while a throwable without a message is
        // stored as the text "null" because String.valueOf receives a null reference. Only the
        // latest warning per target is kept.
        warnings.put(targetKey, t == null ? "" : String.valueOf(t.getMessage()));
    }

    /**
     * 记录某目标的 目标字段名->源字段名 映射
     */
    public void setFieldMaps(String targetKey, Map<String, String> fm) {
        if (targetKey == null) {
            return;
        }
        fieldMapsMap.put(targetKey, fm == null ? Collections.<String, String>emptyMap() : fm);
    }

    /**
     * 取某目标的字段映射（target->src），未知则空
     */
    public Map<String, String> getFieldMaps(String targetKey) {
        Map<String, String> m = fieldMapsMap.get(targetKey);
        return m == null ? Collections.<String, String>emptyMap() : m;
    }

    /**
     * 记录某目标的 字段->实体 映射
     */
    public void setBasedataEntities(String targetKey, Map<String, String> bem) {
        if (targetKey == null) {
            return;
        }
        basedataEntityMap.put(targetKey, bem == null ? Collections.<String, String>emptyMap() : bem);
    }

    /**
     * 取某目标的字段->实体映射（未知则空）
     */
    public Map<String, String> getBasedataEntities(String targetKey) {
        Map<String, String> m = basedataEntityMap.get(targetKey);
        return m == null ? Collections.<String, String>emptyMap() : m;
    }

    /**
     * 记录某目标的源字段数据类型（srcField->类型）
     */
    public void setSrcFieldTypes(String targetKey, Map<String, String> sft) {
        if (targetKey == null) {
            return;
        }
        srcFieldTypeMap.put(targetKey, sft == null ? Collections.<String, String>emptyMap() : sft);
    }

    /**
     * 取某目标的 srcField->类型 映射（空=未取到）
     */
    public Map<String, String> getSrcFieldTypes(String targetKey) {
        Map<String, String> m = srcFieldTypeMap.get(targetKey);
        return m == null ? Collections.<String, String>emptyMap() : m;
    }

    /**
     * 记录某目标的 Combo caption 字典（字段->(值->caption)）
     */
    public void setComboCaptions(String targetKey, Map<String, Map<String, String>> dict) {
        if (targetKey == null) {
            return;
        }
        comboCaptionMap.put(targetKey,
                dict == null ? Collections.<String, Map<String, String>>emptyMap() : dict);
    }

    /**
     * 取某目标 Combo caption 字典（未知则空）
     */
    public Map<String, Map<String, String>> getComboCaptions(String targetKey) {
        Map<String, Map<String, String>> m = comboCaptionMap.get(targetKey);
        return m == null ? Collections.<String, Map<String, String>>emptyMap() : m;
    }

    /** 明细类型：'3'=动态列，其它普通 */
    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    public String getEntryType() {
        return entryType;
    }

    /** 追加一个动态列（key 为空或重复则丢弃） */
    public void addDynColumn(PdsDynColumnDef col) {
        if (col == null) {
            return;
        }
        String k = col.getKey();
        if (k == null || k.isEmpty()) {
            return;
        }
        // The global list keeps the first column seen for each key; a later column with the same
        // key is dropped even if its name or width differ.
        if (dynColumnKeys.add(k)) {
            dynColumns.add(col);
        }
    }

    /** 追加指定目标的动态列（同时计入全局列集）；同一目标内同一 key 去重。 */
    public void addDynColumn(String targetKey, PdsDynColumnDef col) {
        // The column is offered to the global list first, so it can land there even when targetKey
        // is empty. The per-target set is checked separately, so a key already taken globally by
        // another column object is still added to this target's group.
        addDynColumn(col);
        if (col == null || targetKey == null || targetKey.isEmpty()) {
            return;
        }
        String k = col.getKey();
        if (k == null || k.isEmpty()) {
            return;
        }
        Set<String> keys = dynColumnKeysByEntry.get(targetKey);
        if (keys == null) {
            keys = new HashSet<String>(4);
            dynColumnKeysByEntry.put(targetKey, keys);
        }
        if (keys.add(k)) {
            List<PdsDynColumnDef> list = dynColumnsByEntry.get(targetKey);
            if (list == null) {
                list = new ArrayList<PdsDynColumnDef>(4);
                dynColumnsByEntry.put(targetKey, list);
            }
            list.add(col);
        }
    }

    public List<PdsDynColumnDef> getDynColumns() {
        // Returned as a read-only view over the live list, so columns added later show up in it.
        return Collections.unmodifiableList(dynColumns);
    }

    /** 获取指定目标的动态列；该目标无分组列时退回全局列集。 */
    public List<PdsDynColumnDef> getDynColumns(String targetKey) {
        if (targetKey == null || targetKey.isEmpty()) {
            return getDynColumns();
        }
        List<PdsDynColumnDef> list = dynColumnsByEntry.get(targetKey);
        if (list == null) {
            // A target with no group of its own falls back to the global list;
            // hasEntryGroupedDynColumns tells whether any grouping exists at all.
            return getDynColumns();
        }
        return Collections.unmodifiableList(list);
    }

    /** 是否已有按目标分组的动态列 */
    public boolean hasEntryGroupedDynColumns() {
        return !dynColumnsByEntry.isEmpty();
    }

    /** 是否动态列类型（entryType=='3'） */
    public boolean isDynTable() {
        return "3".equals(entryType);
    }

    public Map<String, List<DynamicObject>> getEntryDataMap() {
        return Collections.unmodifiableMap(entryDataMap);
    }

    public Map<String, List<Map<String, Object>>> getAttachDataMap() {
        return Collections.unmodifiableMap(attachDataMap);
    }

    public Source getSource(String targetKey) {
        // Targets that were never added report NONE rather than null.
        return sourceMap.getOrDefault(targetKey, Source.NONE);
    }

    public Map<String, String> getWarnings() {
        return Collections.unmodifiableMap(warnings);
    }

    public boolean isEmpty() {
        return entryDataMap.isEmpty() && attachDataMap.isEmpty();
    }

    public int size() {
        // Counts keys of both maps, so a target key present in both entry and attach data counts
        // twice.
        return entryDataMap.size() + attachDataMap.size();
    }

    public void merge(PdsDataSourceResult other) {
        if (other == null) {
            return;
        }
        // putAll lets the other result overwrite any key present in both, list for list, without
        // combining rows.
        entryDataMap.putAll(other.entryDataMap);
        attachDataMap.putAll(other.attachDataMap);
        sourceMap.putAll(other.sourceMap);
        warnings.putAll(other.warnings);
        fieldMapsMap.putAll(other.fieldMapsMap);
        basedataEntityMap.putAll(other.basedataEntityMap);
        srcFieldTypeMap.putAll(other.srcFieldTypeMap);
        comboCaptionMap.putAll(other.comboCaptionMap);
        // A null entry type in the other result keeps this one's value.
        if (other.entryType != null) {
            this.entryType = other.entryType;
        }
        // Only the other result's global columns are merged, through the same key dedupe; its
        // per-target column groups are not copied.
        for (PdsDynColumnDef col : other.dynColumns) {
            addDynColumn(col);
        }
    }
}
