/*
 * Static helpers that map source rows onto an entry of a mobile form's data model and prepare what
 * is shown in its mobile tables. Entry metadata is read from the model's entry type, narrowed to
 * writable properties, and optionally enriched per property with the source field found on a
 * sample row and basedata details. Basedata values go from resolveBasedataObject through
 * resolveEntityNumber to loadBasedataCached. That cache works only between openBasedataCache and
 * closeBasedataCache on the same thread. Handler registration first resolves MobTable controls by
 * entry key, then attaches one factory-built handler per table. SourceEntryNormalizer flattens
 * nested source entries and strips their shared prefix from the field map, returning both in a
 * SourceEntryPackage.
 */
package kd.scm.pds.common.mob;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.dataresolve.PdsBasedataResolver;
import kd.scm.pds.common.dataresolve.PdsDisplayValueConverter;
import kd.sdk.annotation.SdkPublic;

/**
 * Common mobile entry write support.
 * <p>
 * Shared helpers for mobile list plugins:
 * <ul>
 *     <li>Resolve entry metadata from data model, filtering out collection and shadow id fields</li>
 *     <li>Register mobTable package data handler</li>
 *     <li>Load basedata objects, optionally through a per-thread cache</li>
 * </ul>
 *
 */
@SdkPublic
public final class PdsMobEntryWriteSupport {

    /**
     * Entry metadata.
     */
    public static final class EntryMeta {
        /**
         * Collection returned by the model's getEntryEntity for the entry key; its type is the
         * target type for every property lookup here.
         */
        public final DynamicObjectCollection entryEntity;
        /**
         * Property names of the entry type after filterWritableProperties has removed collection
         * and shadow id fields.
         */
        public final List<String> properties;
        /**
         * Underscore plus the entry key after "entry_", or null; for example "entry_bid" gives
         * "_bid".
         */
        public final String entrySuffix;
        /**
         * Target property to source field name; filled only by the four-argument resolveEntryMeta,
         * otherwise empty.
         */
        public final Map<String, String> propertyToSrcField;
        /**
         * True for each property whose target metadata is a BasedataProp, false otherwise,
         * including when the lookup failed.
         */
        public final Map<String, Boolean> basedataFlags;
        /**
         * Base entity id per basedata property; properties whose id is null or empty are absent.
         */
        public final Map<String, String> basedataEntityNumbers;

        public EntryMeta(DynamicObjectCollection entryEntity, List<String> properties, String entrySuffix) {
            // Leaves the three lookup maps empty, as for a result built without a sample row.
            this(entryEntity, properties, entrySuffix, Collections.<String, String>emptyMap(),
                    Collections.<String, Boolean>emptyMap(), Collections.<String, String>emptyMap());
        }

        public EntryMeta(DynamicObjectCollection entryEntity, List<String> properties,
                         String entrySuffix, Map<String, String> propertyToSrcField,
                         Map<String, Boolean> basedataFlags,
                         Map<String, String> basedataEntityNumbers) {
            this.entryEntity = entryEntity;
            this.properties = properties;
            this.entrySuffix = entrySuffix;
            // Null maps become empty maps, so readers never null-check these fields; the empty
            // maps reject puts, so they are read-only.
            this.propertyToSrcField = propertyToSrcField == null
                    ? Collections.<String, String>emptyMap() : propertyToSrcField;
            this.basedataFlags = basedataFlags == null
                    ? Collections.<String, Boolean>emptyMap() : basedataFlags;
            this.basedataEntityNumbers = basedataEntityNumbers == null
                    ? Collections.<String, String>emptyMap() : basedataEntityNumbers;
        }
    }

    private static final Log LOGGER = LogFactory.getLog(PdsMobEntryWriteSupport.class);

    public static final String SUFFIX_DOT_ID = ".id";
    /**
     * Appended to a source field by extractTopName to read that field's name value.
     */
    public static final String SUFFIX_DOT_NAME = ".name";
    public static final String PK_ID = "id";

    /**
     * Per-thread cache keyed by entity number, then id; null while closed. Failed loads are stored
     * as null values too.
     */
    private static final ThreadLocal<Map<String, Map<Long, DynamicObject>>> BASEDATA_CACHE =
            new ThreadLocal<Map<String, Map<Long, DynamicObject>>>();

    /**
     * Appended to a source field to find a companion field whose value is an entity number, used
     * as the last step of resolveEntityNumber.
     */
    private static final String ITEMCLASS_TYPE_SUFFIX = "type";
    /**
     * Suffix of shadow id fields; for example "material_id" shadows basedata "material".
     */
    private static final String SUFFIX_ID = "_id";
    /**
     * Entry keys with this prefix get a suffix from deriveEntrySuffix; other keys get none.
     */
    static final String ENTRY_PREFIX = "entry_";

    private PdsMobEntryWriteSupport() {}

    /** Opens the per-thread basedata cache if it is not open yet. */
    public static void openBasedataCache() {
        // A second call while open keeps the existing map, so nested opens share one cache and the
        // first close ends it for all of them.
        if (BASEDATA_CACHE.get() == null) {
            BASEDATA_CACHE.set(new HashMap<String, Map<Long, DynamicObject>>(8));
        }
    }

    /** Closes the per-thread basedata cache. */
    public static void closeBasedataCache() {
        // Until this runs, the map stays bound to the thread, and later work on that thread would
        // get the objects loaded earlier.
        BASEDATA_CACHE.remove();
    }

    /** Loads a basedata object, using the per-thread cache when it is open; returns null on load failure. */
    public static DynamicObject loadBasedataCached(long id, String entityNumber) {
        Map<String, Map<Long, DynamicObject>> cache = BASEDATA_CACHE.get();
        if (cache != null) {
            // One inner map per entity number, so equal ids of different entity types never
            // collide.
            Map<Long, DynamicObject> typeCache =
                    cache.computeIfAbsent(entityNumber, k -> new HashMap<Long, DynamicObject>(8));
            // containsKey rather than a null check, so an id whose earlier load failed returns its
            // cached null without another load.
            if (typeCache.containsKey(id)) {
                return typeCache.get(id);
            }
            DynamicObject obj = null;
            try {
                obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), entityNumber);
            } catch (RuntimeException ex) {
                LOGGER.warn("[MobWrite] basedata obj load fail | type={} | id={}", entityNumber, Long.valueOf(id), ex);
            }
            // The result is cached even when null, so a failing id is logged only once while the
            // cache is open.
            typeCache.put(id, obj);
            return obj;
        }
        // With no cache open, every call loads again and logs again on failure.
        try {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), entityNumber);
        } catch (RuntimeException ex) {
            LOGGER.warn("[MobWrite] basedata obj load fail | type={} | id={}", entityNumber, Long.valueOf(id), ex);
            return null;
        }
    }

    public static EntryMeta resolveEntryMeta(AbstractFormDataModel model,
                                             String entryKey) {
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
        // A missing entry or one without a type gives null, which the four-argument overload
        // passes on.
        if (entryEntity == null || entryEntity.getDynamicObjectType() == null) {
            return null;
        }
        DynamicObjectType entryType = entryEntity.getDynamicObjectType();
        List<String> rawProperties = DynamicObjectUtil.getEntryentityProperties(entryType);
        // Drops collection fields and redundant _id fields so only values that can be written
        // directly remain.
        List<String> properties = filterWritableProperties(rawProperties, entryType);
        String entrySuffix = deriveEntrySuffix(entryKey);
        return new EntryMeta(entryEntity, properties, entrySuffix);
    }

    /**
     * Resolves entry metadata together with each property's source field and basedata info, using a sample source row.
     */
    public static EntryMeta resolveEntryMeta(AbstractFormDataModel model,
                                             String entryKey,
                                             DynamicObject sampleRow,
                                             Map<String, String> fieldMap) {
        EntryMeta base = resolveEntryMeta(model, entryKey);
        if (base == null) {
            return null;
        }
        List<String> properties = base.properties;
        // Without properties there is nothing to map, so the result keeps its empty lookup maps.
        if (properties == null || properties.isEmpty()) {
            return base;
        }

        DynamicObjectType targetType = base.entryEntity.getDynamicObjectType();
        // Sized to the property count because each map gets at most one entry per property.
        Map<String, String> p2s = new HashMap<String, String>(properties.size());
        Map<String, Boolean> bdFlags = new HashMap<String, Boolean>(properties.size());
        Map<String, String> bdEntities = new HashMap<String, String>(properties.size());

        for (String property : properties) {
            // The explicit field map wins; otherwise the sample row's declared fields decide the
            // match.
            String srcField = resolveSrcField(sampleRow, property, fieldMap, base.entrySuffix);
            if (srcField != null) {
                p2s.put(property, srcField);
            }
            IDataEntityProperty prop = null;
            try {
                // A failed lookup leaves prop null; the instanceof test below then marks the
                // property as not basedata.
                prop = targetType == null ? null : targetType.getProperties().get(property);
            } catch (RuntimeException ignore) {
                // ignore
            }
            boolean isBasedata = prop instanceof BasedataProp;
            bdFlags.put(property, Boolean.valueOf(isBasedata));
            if (isBasedata) {
                try {
                    String baseId = ((BasedataProp) prop).getBaseEntityId();
                    if (baseId != null && !baseId.isEmpty()) {
                        bdEntities.put(property, baseId);
                    }
                } catch (RuntimeException ignore) {
                    // ignore
                }
            }
        }

        // A new EntryMeta is built because the fields are final; collection, properties and suffix
        // come from the base result.
        return new EntryMeta(base.entryEntity, properties, base.entrySuffix, p2s, bdFlags, bdEntities);
    }

    /**
     * Resolves the source field name for a target property.
     */
    public static String resolveSrcField(DynamicObject row, String property,
                                         Map<String, String> fieldMap, String entrySuffix) {
        // A non-empty mapping in fieldMap is returned as is, without checking that the row
        // declares it.
        if (fieldMap != null && !fieldMap.isEmpty()) {
            String s = fieldMap.get(property);
            if (s != null && !s.isEmpty()) {
                return s;
            }
        }
        // Same-named field on the row type wins next; with no row, rowHas is false and the suffix
        // rules run.
        if (rowHas(row, property)) {
            return property;
        }
        // With no entry suffix there is nothing to strip, so the property name is used unchanged.
        if (entrySuffix == null || entrySuffix.isEmpty()) {
            return property;
        }
        // For example, suffix "_bid" and property "supplier_bid_id" give base "supplier" and
        // candidate "supplier_id", used if the row declares it.
        String suffixWithId = entrySuffix + SUFFIX_ID;
        if (property.endsWith(suffixWithId)) {
            String base = property.substring(0, property.length() - suffixWithId.length());
            if (!base.isEmpty()) {
                String candidate = base + SUFFIX_ID;
                if (rowHas(row, candidate)) {
                    return candidate;
                }
            }
        }
        // For example, property "supplier_bid" with suffix "_bid" becomes "supplier" when the row
        // declares that field.
        if (property.endsWith(entrySuffix)) {
            String stripped = property.substring(0, property.length() - entrySuffix.length());
            if (!stripped.isEmpty() && rowHas(row, stripped)) {
                return stripped;
            }
        }
        // Fallback is the property itself even when the row lacks it, so later reads of that field
        // may yield null.
        return property;
    }

    /**
     * Checks that the row type declares the field, not that it has a value; any lookup failure
     * counts as absent.
     */
    public static boolean rowHas(DynamicObject row, String field) {
        if (row == null || field == null || field.isEmpty()) {
            return false;
        }
        try {
            return row.getDataEntityType() != null
                    && row.getDataEntityType().getProperties().get(field) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Safe row get.
     */
    public static Object safeGet(DynamicObject row, String srcField) {
        // A failing read of "material_id" is retried as "material.id"; any other failing field
        // returns null.
        try {
            return row.get(srcField);
        } catch (RuntimeException ex) {
            if (srcField.endsWith(SUFFIX_ID) && srcField.length() > SUFFIX_ID.length()) {
                String base = srcField.substring(0, srcField.length() - SUFFIX_ID.length());
                try {
                    return row.get(base + ".id");
                } catch (RuntimeException ignored) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Compares string forms, so Long 100 and String "100" match; object values and a null rowId
     * never count as a match.
     */
    public static boolean isSelfReference(Object v, Object rowId) {
        if (rowId == null || v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return false;
        }
        return String.valueOf(v).equals(String.valueOf(rowId));
    }

    /** Resets the model's data-changed flag, ignoring failures. */
    public static void clearDataChangedSafely(IDataModel model) {
        if (model == null) {
            return;
        }
        try {
            // A failure here is ignored, so callers can reset the flag without a try block of
            // their own.
            model.setDataChanged(false);
        } catch (RuntimeException ignored) {
            // ignore
        }
    }

    /**
     * For example "entry_bid" gives "_bid"; null or any key without the "entry_" prefix gives
     * null.
     */
    public static String deriveEntrySuffix(String entryKey) {
        if (entryKey != null && entryKey.startsWith(ENTRY_PREFIX)) {
            return "_" + entryKey.substring(ENTRY_PREFIX.length());
        }
        return null;
    }

    /**
     * Extracts the display name of a basedata object.
     */
    public static String extractBaseDataName(DynamicObject obj) {
        return PdsBasedataResolver.extractName(obj);
    }

    /**
     * Checks whether the value is a placeholder name.
     * Do not display placeholder values.
     */
    public static boolean isNoPackageName(String value) {
        return PdsBasedataResolver.isNoPackageName(value);
    }

    /**
     * Reads a key only if the row type declares it; returns null otherwise or on failure.
     */
    public static Object safeGetTopKey(DynamicObject row, String key) {
        // The declared-property check comes first, so an undeclared key returns null instead of
        // relying on get to fail.
        if (row == null || key == null || key.isEmpty()) {
            return null;
        }
        try {
            if (row.getDataEntityType() == null
                    || row.getDataEntityType().getProperties().get(key) == null) {
                return null;
            }
            return row.get(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Checks whether the target field is a basedata property.
     */
    public static boolean isTargetBasedataProp(DynamicObject targetEntity, String property) {
        if (targetEntity == null || targetEntity.getDataEntityType() == null) {
            return false;
        }
        try {
            // Same metadata test as in resolveEntryMeta, done on a live entity object instead of
            // the entry type.
            kd.bos.dataentity.metadata.IDataEntityProperty prop =
                    targetEntity.getDataEntityType().getProperties().get(property);
            return prop instanceof kd.bos.entity.property.BasedataProp;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Entity number resolution: prefer target field metadata, then source field metadata;
     * finally fall back to the source *type value.
     */
    public static String resolveEntityNumber(DynamicObject row, String srcField,
                                             String property, DynamicObject targetEntity) {
        // Step one: the target field's own basedata metadata, which also covers a source field
        // stored as a plain id.
        if (targetEntity != null && targetEntity.getDataEntityType() != null) {
            try {
                kd.bos.dataentity.metadata.IDataEntityProperty targetProp =
                        targetEntity.getDataEntityType().getProperties().get(property);
                if (targetProp instanceof kd.bos.entity.property.BasedataProp) {
                    String baseId = ((kd.bos.entity.property.BasedataProp) targetProp).getBaseEntityId();
                    if (baseId != null && !baseId.isEmpty()) {
                        return baseId;
                    }
                }
            } catch (RuntimeException ignore) {
                // ignore
            }
        }
        // Step two: the source field's basedata metadata on the row, used when the target gives no
        // entity id.
        if (row != null && row.getDataEntityType() != null) {
            try {
                kd.bos.dataentity.metadata.IDataEntityProperty rowProp =
                        row.getDataEntityType().getProperties().get(srcField);
                if (rowProp instanceof kd.bos.entity.property.BasedataProp) {
                    String baseId = ((kd.bos.entity.property.BasedataProp) rowProp).getBaseEntityId();
                    if (baseId != null && !baseId.isEmpty()) {
                        return baseId;
                    }
                }
            } catch (RuntimeException ignore) {
                // ignore
            }
        }
        // Step three: the companion field, for example "item" gives "itemtype"; a trimmed value is
        // accepted only if non-empty and containing an underscore.
        Object typeValObj = safeGetTopKey(row, srcField + ITEMCLASS_TYPE_SUFFIX);
        if (typeValObj != null) {
            String entityNumber = typeValObj.toString().trim();
            if (!entityNumber.isEmpty() && entityNumber.indexOf('_') >= 0) {
                return entityNumber;
            }
        }
        // Null tells callers that no load is possible, so they keep the raw id.
        return null;
    }

    /**
     * Resolves basedata value.
     * Prefer DynamicObject; load numeric id when needed;
     * load failure falls back to id.
     */
    public static Object resolveBasedataObject(DynamicObject row, String srcField,
                                               String property, Object v,
                                               DynamicObject targetEntity) {
        // A value that is already an object is returned first, avoiding any load.
        if (v instanceof DynamicObject) {
            return v;
        }
        // Next, the row's own value for the declared source field, which may already hold the
        // object while v holds only its id.
        Object raw = safeGetTopKey(row, srcField);
        if (raw instanceof DynamicObject) {
            return raw;
        }
        // Only numbers are loaded: 0 or a negative id gives null; for example Integer 42 with an
        // entity number gives the loaded object, else Long 42.
        if (v instanceof Number) {
            long id = ((Number) v).longValue();
            if (id <= 0) {
                return null;
            }
            String entityNumber = resolveEntityNumber(row, srcField, property, targetEntity);
            if (entityNumber == null || entityNumber.isEmpty()) {
                // Without an entity number the id is kept as a Long so the caller can still write
                // it.
                return Long.valueOf(id);
            }
            DynamicObject obj = loadBasedataCached(id, entityNumber);
            if (obj != null) {
                return obj;
            }
            return Long.valueOf(id);
        }
        // Strings, null and other types pass through unchanged.
        return v;
    }

    /**
     * Shared basedata display-name resolution.
     */
    public static String resolveBasedataDisplayName(DynamicObject row, String srcField, Object v) {
        // An object's name is used directly; an empty name counts as none.
        if (v instanceof DynamicObject) {
            String name = extractBaseDataName((DynamicObject) v);
            return (name == null || name.isEmpty()) ? null : name;
        }
        if (!(v instanceof Number)) {
            return null;
        }
        long id = ((Number) v).longValue();
        if (id <= 0) {
            return null;
        }
        // No target entity or property is passed, so only the source field metadata and the
        // companion type field can give the entity number.
        String entityNumber = resolveEntityNumber(row, srcField, null, null);
        if (entityNumber == null || entityNumber.isEmpty()) {
            return null;
        }
        // Shares the per-thread cache, so resolving values and display names for the same id loads
        // it only once while the cache is open.
        DynamicObject obj = loadBasedataCached(id, entityNumber);
        if (obj == null) {
            return null;
        }
        String name = extractBaseDataName(obj);
        return (name == null || name.isEmpty()) ? null : name;
    }

    /**
     * Reads the source field's top-level name, skipping empty and placeholder names.
     */
    public static String extractTopName(DynamicObject row, String srcField) {
        // Goes through safeGetTopKey, so it yields a value only when the row type's property
        // lookup accepts the dotted key.
        Object topName = safeGetTopKey(row, srcField + SUFFIX_DOT_NAME);
        if (topName == null) {
            return null;
        }
        String s = topName.toString();
        // Empty strings and values that isNoPackageName flags are both reported as null so they
        // are not displayed.
        return (s.isEmpty() || isNoPackageName(s)) ? null : s;
    }

    /**
     * Resolves the display text of a boolean value strictly.
     */
    public static String resolveBooleanDisplay(Object value) {
        return PdsDisplayValueConverter.resolveBooleanDisplayStrict(value);
    }

    /**
     * Resolves the comboItems display label for the value of a combo field.
     */
    public static String resolveComboCaption(DynamicObject row, String srcField, Object value) {
        // Any missing input gives null, which callers can treat as no caption.
        if (row == null || srcField == null || srcField.isEmpty() || value == null) {
            return null;
        }
        // Compared as a string against item values, so Integer 1 matches an item whose value is
        // "1".
        String s = String.valueOf(value);
        if (s.isEmpty()) {
            return null;
        }
        try {
            if (row.getDataEntityType() == null) {
                return null;
            }
            IDataEntityProperty prop = row.getDataEntityType()
                    .getProperties().get(srcField);
            // Fields that are not combo fields have no captions here, so they give null.
            if (!(prop instanceof ComboProp)) {
                return null;
            }
            List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
            if (items == null || items.isEmpty()) {
                return null;
            }
            // The first matching item wins; a null or empty name gives null, not an empty caption.
            for (ValueMapItem item : items) {
                if (item == null) {
                    continue;
                }
                if (s.equals(item.getValue())) {
                    Object name = item.getName();
                    if (name == null) {
                        return null;
                    }
                    String caption = name.toString();
                    return caption.isEmpty() ? null : caption;
                }
            }
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Safe getKey.
     */
    public static String safeMobColumnKey(MobTableColumn c) {
        if (c == null) {
            return null;
        }
        try {
            return c.getKey();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Filters registerable entry keys.
     */
    public static Set<String> filterMobTableKeys(IFormView view, Set<String> entryKeys) {
        // Insertion order follows the order in which entryKeys is iterated, because
        // collectMobTables fills a LinkedHashMap.
        return new LinkedHashSet<String>(collectMobTables(view, entryKeys).keySet());
    }

    /**
     * Collects entry keys already mapped to MobTable controls.
     */
    public static Map<String, MobTable> collectMobTables(IFormView view, Set<String> entryKeys) {
        // The empty result for missing input cannot be modified, so callers must not add to it.
        if (view == null || entryKeys == null || entryKeys.isEmpty()) {
            return Collections.<String, MobTable>emptyMap();
        }
        Map<String, MobTable> out = new LinkedHashMap<String, MobTable>(entryKeys.size());
        for (String entryKey : entryKeys) {
            try {
                // Keys whose control is absent or not a MobTable are left out, so only
                // registerable tables remain.
                Object ctrl = view.getControl(entryKey);
                if (ctrl instanceof MobTable) {
                    out.put(entryKey, (MobTable) ctrl);
                }
            } catch (RuntimeException ignored) {
                // Skip entries whose control cannot be resolved.
            }
        }
        return out;
    }

    /**
     * Registers data handlers for the mobTable controls of the given entry keys.
     */
    public static void registerMobTableHandler(IFormView view, Set<String> mobTableKeys,
                                               BiFunction<IFormView, String, MobTablePackageDataHandler> handlerFactory) {
        if (view == null || mobTableKeys == null || mobTableKeys.isEmpty() || handlerFactory == null) {
            return;
        }
        // Resolves the controls once and delegates, so both overloads register in the same way.
        registerMobTableHandler(view, collectMobTables(view, mobTableKeys), handlerFactory);
    }

    /**
     * Registers data handlers for already resolved mobTable controls.
     */
    public static void registerMobTableHandler(IFormView view, Map<String, MobTable> mobTables,
                                               BiFunction<IFormView, String, MobTablePackageDataHandler> handlerFactory) {
        if (view == null || mobTables == null || mobTables.isEmpty() || handlerFactory == null) {
            return;
        }
        for (Map.Entry<String, MobTable> e : mobTables.entrySet()) {
            String entryKey = e.getKey();
            MobTable ctrl = e.getValue();
            if (ctrl == null) {
                continue;
            }
            // Effectively final copy of the key passed to the factory.
            final String fEntryKey = entryKey;
            try {
                // The factory runs once per table at registration; the same handler instance is
                // then set on every package-data event of that table.
                final MobTablePackageDataHandler handler = handlerFactory.apply(view, fEntryKey);
                // A null handler or a factory failure skips only that table; the others are still
                // registered.
                if (handler == null) {
                    continue;
                }
                ctrl.addMobTablePackageDataHandlerListener(
                        evt -> evt.setMobTablePackageDataHandler(handler));
            } catch (RuntimeException e1) {
                // Skip package-handler registration for failed entries.
            }
        }
    }

    /**
     * Filters collection properties and shadow id properties.
     */
    public static List<String> filterWritableProperties(List<String> properties,
                                                        DynamicObjectType entryType) {
        // Null inputs are returned unchanged, so a null property list stays null.
        if (entryType == null || properties == null) {
            return properties;
        }
        Set<String> collectionProps = new HashSet<String>();
        Set<String> basedataProps = new HashSet<String>();
        // Only DynamicProperty entries carry a property type to classify; other property kinds
        // never cause a field to be dropped.
        for (IDataEntityProperty prop : entryType.getProperties()) {
            if (!(prop instanceof DynamicProperty)) {
                continue;
            }
            Class<?> pType = ((DynamicProperty) prop).getPropertyType();
            if (pType == null) {
                continue;
            }
            // Collection-typed fields, such as nested entries, cannot take a single value and are
            // removed.
            if (java.util.Collection.class.isAssignableFrom(pType)
                    || DynamicObjectCollection.class.isAssignableFrom(pType)) {
                collectionProps.add(prop.getName());
            } else if (DynamicObject.class.isAssignableFrom(pType)) {
                basedataProps.add(prop.getName());
            }
        }

        // Shadow id property: when both basedata X and X_id are listed, X_id is dropped so only X is written.
        Set<String> shadowIdToFilter = new HashSet<String>();
        // For example, with "material" and "material_id" both listed, "material_id" is dropped;
        // "material_id" listed alone is kept.
        if (!basedataProps.isEmpty()) {
            Set<String> propertySet = new HashSet<String>(properties);
            for (String baseName : basedataProps) {
                String shadow = baseName + SUFFIX_ID;
                if (propertySet.contains(baseName) && propertySet.contains(shadow)) {
                    shadowIdToFilter.add(shadow);
                }
            }
        }

        // When nothing needs removing, the same list instance is returned rather than a copy.
        if (collectionProps.isEmpty() && shadowIdToFilter.isEmpty()) {
            return properties;
        }
        List<String> filtered = new java.util.ArrayList<String>(properties.size());
        for (String p : properties) {
            if (collectionProps.contains(p) || shadowIdToFilter.contains(p)) {
                continue;
            }
            filtered.add(p);
        }
        return filtered;
    }

    /**
     * Normalizes nested source entry field map entries.
     */
    public static final class SourceEntryNormalizer {
        private SourceEntryNormalizer() {}

        public static SourceEntryPackage normalize(List<DynamicObject> rows, Map<String, String> fieldMap) {
            // Nothing to normalize, so the inputs come back with a null stripped prefix.
            if (rows == null || rows.isEmpty() || fieldMap == null || fieldMap.isEmpty()) {
                return new SourceEntryPackage(rows, fieldMap);
            }
            // For example, values "entry.qty" and "entry.price" give "entry"; adding a plain
            // "bill" value gives null.
            String srcPrefix = inferSourcePrefix(fieldMap);
            if (srcPrefix == null) {
                return new SourceEntryPackage(rows, fieldMap);
            }
            String dotPrefix = srcPrefix + ".";

            // Only the first row is inspected, so rows are assumed to share one type.
            DynamicObject sampleRow = rows.get(0);
            boolean alreadyExpanded = false;
            // Rows count as already expanded when some source field, once its prefix is removed,
            // has no further dot and is declared on the sample row.
            for (String srcField : fieldMap.values()) {
                if (srcField == null || !srcField.startsWith(dotPrefix)) {
                    continue;
                }
                String bare = srcField.substring(dotPrefix.length());
                if (!bare.contains(".") && rowHas(sampleRow, bare)) {
                    alreadyExpanded = true;
                    break;
                }
            }

            // Otherwise each row's collection named by the prefix is flattened into a list of
            // child rows.
            List<DynamicObject> effectiveRows = alreadyExpanded ? rows : tryExpand(rows, srcPrefix);
            // The prefix is stripped even if expansion found no child rows and the original rows
            // are kept.
            Map<String, String> effectiveFieldMap = stripPrefix(fieldMap, dotPrefix);
            return new SourceEntryPackage(effectiveRows, effectiveFieldMap, dotPrefix);
        }

        private static String inferSourcePrefix(Map<String, String> fieldMap) {
            Set<String> prefixes = new LinkedHashSet<String>();
            int totalFields = 0;
            int dottedFields = 0;
            for (String srcField : fieldMap.values()) {
                if (srcField == null || srcField.isEmpty()) {
                    continue;
                }
                totalFields++;
                int dot = srcField.indexOf('.');
                if (dot <= 0) {
                    continue;
                }
                prefixes.add(srcField.substring(0, dot));
                dottedFields++;
            }
            // Null when values use different prefixes or any non-empty value has no dot; empty
            // values are not counted.
            if (prefixes.size() != 1 || dottedFields < totalFields) {
                return null;
            }
            return prefixes.iterator().next();
        }

        /**
         * Rows whose collection cannot be read, or is empty, add nothing to the result.
         */
        private static List<DynamicObject> tryExpand(List<DynamicObject> rows, String entryName) {
            List<DynamicObject> expanded = new java.util.ArrayList<DynamicObject>();
            for (DynamicObject row : rows) {
                DynamicObjectCollection cols;
                try {
                    cols = row.getDynamicObjectCollection(entryName);
                } catch (RuntimeException ex) {
                    continue;
                }
                if (cols != null && !cols.isEmpty()) {
                    expanded.addAll(cols);
                }
            }
            // If no row yields children, the original rows are returned, so non-empty input never
            // becomes an empty list.
            return expanded.isEmpty() ? rows : expanded;
        }

        /**
         * Keys are stripped too; if two keys become equal, the one iterated later replaces the
         * earlier.
         */
        private static Map<String, String> stripPrefix(Map<String, String> fieldMap, String dotPrefix) {
            Map<String, String> result = new HashMap<String, String>(fieldMap.size());
            for (Map.Entry<String, String> en : fieldMap.entrySet()) {
                String k = en.getKey();
                String v = en.getValue();
                if (k != null && k.startsWith(dotPrefix)) {
                    k = k.substring(dotPrefix.length());
                }
                if (v != null && v.startsWith(dotPrefix)) {
                    v = v.substring(dotPrefix.length());
                }
                result.put(k, v);
            }
            return result;
        }
    }

    /**
     * SourceEntryPackage.
     */
    public static final class SourceEntryPackage {
        public final List<DynamicObject> rows;
        public final Map<String, String> fieldMap;
        /**
         * Dotted prefix removed from the field map, for example "entry.", or null when nothing was
         * stripped.
         */
        public final String strippedPrefix;

        public SourceEntryPackage(List<DynamicObject> rows, Map<String, String> fieldMap) {
            // Packages built with this constructor report that no prefix was stripped.
            this(rows, fieldMap, null);
        }

        public SourceEntryPackage(List<DynamicObject> rows, Map<String, String> fieldMap,
                                  String strippedPrefix) {
            this.rows = rows;
            this.fieldMap = fieldMap;
            this.strippedPrefix = strippedPrefix;
        }
    }
}
