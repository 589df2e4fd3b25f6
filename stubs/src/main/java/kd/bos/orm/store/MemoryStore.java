// Stand-in for the host platform: in-memory store per entity (deep copies, id sequence) with filter, flat-query and order-by evaluation.
package kd.bos.orm.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ReferenceLoader;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MetadataLoader;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    /**
     * Rows and ids live only in this process's memory, whereas the platform keeps both in its
     * database: they vanish when the JVM ends, and clear() empties every table and restarts ids so
     * that the next one is 100001.
     */
    private static final long FIRST_ID = 100000L;
    private static final int COPY_DEPTH = 3;
    private static final AtomicLong SEQUENCE = new AtomicLong(FIRST_ID);
    /** table key -> pk key -> stored copy, in insertion order. */
    private static final Map<String, LinkedHashMap<String, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, String> TABLE_NAMES = new java.util.concurrent.ConcurrentHashMap<>();

    static {
        ReferenceLoader.register((entity, pk) -> {
            DynamicObject stored = find(entity, pk);
            return stored == null ? null : copy(stored, stored.getDynamicObjectType(), COPY_DEPTH);
        });
    }

    private MemoryStore() {
    }

    /** Empties every table and restarts the id sequence. */
    public static synchronized void clear() {
        TABLES.clear();
        SEQUENCE.set(FIRST_ID);
    }

    /** A copy of every table's row map (stored rows are replaced on save, never changed in place). */
    public static synchronized Map<String, LinkedHashMap<String, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<String, DynamicObject>> copy = new HashMap<>();
        TABLES.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    /** Puts back the tables of a snapshot (a rolled-back transaction). */
    public static synchronized void restore(Map<String, LinkedHashMap<String, DynamicObject>> snapshot) {
        // Restoring replaces every table with the snapshot, so writes made by other threads since
        // the snapshot was taken are undone too, unlike a database rollback, which undoes only its
        // own transaction's writes; the id sequence is not rewound.
        TABLES.clear();
        snapshot.forEach((k, v) -> TABLES.put(k, new LinkedHashMap<>(v)));
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static DynamicObjectType typeOf(String entity) {
        DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
        if (t == null) {
            throw new IllegalArgumentException("No metadata for entity " + entity);
        }
        return t;
    }

    /** Entities whose metadata file names another entity's "table" share that entity's stored rows (list/F7 views). */
    private static String tableOf(String entity) {
        return TABLE_NAMES.computeIfAbsent(entity, e -> {
            if (!MetadataLoader.exists(e)) {
                return e;
            }
            String table = MetadataLoader.readJson(e).getString("table");
            return table == null || table.trim().isEmpty() ? e : table.trim();
        });
    }

    private static String pkKey(Object pk) {
        pk = Values.normalize(pk);
        if (pk == null) {
            return null;
        }
        if (pk instanceof Number) {
            return String.valueOf(((Number) pk).longValue());
        }
        String s = pk.toString().trim();
        return s.matches("-?\\d+") ? String.valueOf(Long.parseLong(s)) : s;
    }

    private static boolean isEmptyPk(Object pk) {
        pk = Values.normalize(pk);
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L
                || pk instanceof String && (((String) pk).trim().isEmpty() || "0".equals(((String) pk).trim()));
    }

    // ------------------------------------------------------------------ save / delete

    /** Gives new ids to the header and rows that have none, then stores deep copies; returns the given objects. */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            assignIds(obj);
            DynamicObjectType type = obj.getDynamicObjectType();
            String table = tableOf(type.getName());
            DynamicObject stored = find(type.getName(), obj.getPkValue());
            // an entity sharing another's table writes only its own fields into the stored row
            DynamicObject copy = table.equals(type.getName()) || stored == null ? new DynamicObject(type)
                    : copy(stored, stored.getDynamicObjectType(), COPY_DEPTH);
            copyInto(obj, copy, COPY_DEPTH);
            copy.setFromDatabase(true);
            TABLES.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(pkKey(obj.getPkValue()), copy);
            obj.setFromDatabase(true);
        }
        return objs;
    }

    /** Sets a new id on the object when it has none (rows are left alone). */
    public static void assignPk(DynamicObject obj) {
        DynamicProperty pk = obj.getDynamicObjectType().getPrimaryKey();
        if (pk != null && isEmptyPk(obj.getPkValue())) {
            obj.set(pk.getName(), idValue(pk));
        }
    }

    private static Object idValue(DynamicProperty pk) {
        long id = nextId();
        Class<?> t = pk.getPropertyType();
        return t == String.class ? String.valueOf(id) : (Object) Long.valueOf(id);
    }

    /** Sets new ids on the object and its entry rows where they have none. */
    public static void assignIds(DynamicObject obj) {
        assignPk(obj);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row != null && row.getDynamicObjectType() != null) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        typeOf(entity);
        LinkedHashMap<String, DynamicObject> table = TABLES.get(tableOf(entity));
        if (table == null) {
            return 0;
        }
        int before = table.size();
        table.values().removeIf(o -> matches(o, filters));
        return before - table.size();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        LinkedHashMap<String, DynamicObject> table = TABLES.get(tableOf(entity));
        return table != null && table.remove(pkKey(pk)) != null;
    }

    // ------------------------------------------------------------------ reads

    /** The stored object itself (not a copy), or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        LinkedHashMap<String, DynamicObject> table = TABLES.get(tableOf(entity));
        String key = pkKey(pk);
        return table == null || key == null ? null : table.get(key);
    }

    /** A fresh copy of the stored object in the given type, or null. */
    public static DynamicObject load(String entity, Object pk, DynamicObjectType type) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : loaded(stored, type);
    }

    public static DynamicObject loaded(DynamicObject stored, DynamicObjectType type) {
        DynamicObject c = copy(stored, type == null ? stored.getDynamicObjectType() : type, COPY_DEPTH);
        c.setFromDatabase(true);
        return c;
    }

    /** Stored objects (not copies) matching all filters, sorted by orderBy when given. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        LinkedHashMap<String, DynamicObject> table = TABLES.get(tableOf(entity));
        List<DynamicObject> out = new ArrayList<>();
        if (table == null) {
            return out;
        }
        for (DynamicObject o : table.values()) {
            if (matches(o, filters)) {
                out.add(o);
            }
        }
        List<String[]> keys = parseOrderBy(orderBy);
        if (!keys.isEmpty()) {
            out.sort(comparator(keys, o -> o, Collections.emptyMap()));
        }
        return out;
    }

    /** Flat rows keyed by the selected names (aliases allowed); one row per row of the entries the selection names. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = parseSelect(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            if (rowType.getProperty(f[1]) == null) {
                rowType.registerSimpleProperty(new DynamicSimpleProperty(f[1], Object.class, null));
            }
        }
        List<String[]> keys = parseOrderBy(orderBy);
        List<Object[]> hits = new ArrayList<>();
        LinkedHashMap<String, DynamicObject> table = TABLES.get(tableOf(entity));
        if (table != null) {
            for (DynamicObject header : table.values()) {
                Set<String> selectPaths = new LinkedHashSet<>();
                for (String[] f : fields) {
                    selectPaths.add(f[0]);
                }
                for (Map<String, DynamicObject> binding : bindings(header, collectionPaths(header, selectPaths),
                        new HashMap<>())) {
                    if (matches(header, filters, binding)) {
                        hits.add(new Object[] {header, binding});
                    }
                }
            }
        }
        if (!keys.isEmpty()) {
            hits.sort(rowComparator(keys));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] hit : hits) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject header = (DynamicObject) hit[0];
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> binding = (Map<String, DynamicObject>) hit[1];
            DynamicObject row = new DynamicObject(rowType);
            for (String[] f : fields) {
                Object v = first(values(header, f[0], binding));
                row.set(f[1], v instanceof LocaleString ? v.toString() : v);
            }
            rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Object[]> rowComparator(List<String[]> keys) {
        return (a, b) -> {
            for (String[] k : keys) {
                Object va = first(values((DynamicObject) a[0], k[0], (Map<String, DynamicObject>) a[1]));
                Object vb = first(values((DynamicObject) b[0], k[0], (Map<String, DynamicObject>) b[1]));
                Integer c = Values.compare(va, vb);
                int r = c == null ? String.valueOf(va).compareTo(String.valueOf(vb)) : c;
                if (r != 0) {
                    return k[1] != null ? -r : r;
                }
            }
            return 0;
        };
    }

    private static Comparator<DynamicObject> comparator(List<String[]> keys, java.util.function.Function<DynamicObject, DynamicObject> f,
            Map<String, DynamicObject> binding) {
        return (a, b) -> {
            for (String[] k : keys) {
                Object va = first(values(f.apply(a), k[0], binding));
                Object vb = first(values(f.apply(b), k[0], binding));
                Integer c = Values.compare(va, vb);
                int r = c == null ? String.valueOf(va).compareTo(String.valueOf(vb)) : c;
                if (r != 0) {
                    return k[1] != null ? -r : r;
                }
            }
            return 0;
        };
    }

    /** Each key: {path, "desc" or null}. */
    private static List<String[]> parseOrderBy(String orderBy) {
        List<String[]> keys = new ArrayList<>();
        if (orderBy == null) {
            return keys;
        }
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t.length == 0 || t[0].isEmpty()) {
                continue;
            }
            boolean desc = t.length > 1 && "desc".equalsIgnoreCase(t[t.length - 1]);
            keys.add(new String[] {t[0], desc ? "desc" : null});
        }
        return keys;
    }

    /** Each field: {path, name in the row}; "a.b as x" and "a.b x" give the alias. */
    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t.length == 0 || t[0].isEmpty()) {
                continue;
            }
            String alias = t.length >= 3 && "as".equalsIgnoreCase(t[1]) ? t[2] : t.length == 2 ? t[1] : t[0];
            fields.add(new String[] {t[0], alias});
        }
        return fields;
    }

    // ------------------------------------------------------------------ filters

    public static boolean matches(DynamicObject header, QFilter[] filters) {
        return matches(header, filters, Collections.emptyMap());
    }

    /**
     * True when some choice of rows for the entries the filters name (rows already bound stay fixed; an empty entry
     * counts as one empty row) satisfies every filter, as a join of header and entry rows would.
     */
    private static boolean matches(DynamicObject header, QFilter[] filters, Map<String, DynamicObject> bound) {
        List<QFilter> list = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    list.add(f);
                    f.collectProperties(paths);
                }
            }
        }
        if (list.isEmpty()) {
            return true;
        }
        List<String> colls = collectionPaths(header, paths);
        colls.removeAll(bound.keySet());
        for (Map<String, DynamicObject> binding : bindings(header, colls, new HashMap<>(bound))) {
            boolean all = true;
            for (QFilter f : list) {
                if (!f.test(path -> values(header, path, binding))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Paths (from the header) of the entries and multi-select collections that the given field paths run through. */
    private static List<String> collectionPaths(DynamicObject header, Set<String> fieldPaths) {
        Set<String> out = new LinkedHashSet<>();
        for (String path : fieldPaths) {
            DynamicObjectType type = header.getDynamicObjectType();
            String prefix = "";
            for (String seg : path.split("\\.")) {
                DynamicProperty p = type == null ? null : type.getProperty(seg);
                if (!(p instanceof DynamicCollectionProperty)) {
                    break;
                }
                prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
                out.add(prefix);
                type = ((DynamicCollectionProperty) p).getItemType();
            }
        }
        List<String> list = new ArrayList<>(out);
        list.sort(Comparator.comparingInt(s -> s.split("\\.").length));
        return list;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject header, List<String> paths,
            Map<String, DynamicObject> start) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        bind(header, paths, 0, start, out);
        return out;
    }

    private static void bind(DynamicObject header, List<String> paths, int idx, Map<String, DynamicObject> binding,
            List<Map<String, DynamicObject>> out) {
        if (idx == paths.size()) {
            out.add(new HashMap<>(binding));
            return;
        }
        String path = paths.get(idx);
        List<DynamicObject> rows = rowsAt(header, path, binding);
        if (rows.isEmpty()) {
            binding.put(path, null);
            bind(header, paths, idx + 1, binding, out);
        } else {
            for (DynamicObject row : rows) {
                binding.put(path, row);
                bind(header, paths, idx + 1, binding, out);
            }
        }
        binding.remove(path);
    }

    private static List<DynamicObject> rowsAt(DynamicObject header, String path, Map<String, DynamicObject> binding) {
        int dot = path.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? header : binding.get(path.substring(0, dot));
        if (owner == null) {
            return Collections.emptyList();
        }
        Object v = owner.get(dot < 0 ? path : path.substring(dot + 1));
        return v instanceof DynamicObjectCollection ? new ArrayList<>((DynamicObjectCollection) v) : Collections.emptyList();
    }

    /** Values of a dotted path; bound collections give their bound row, others every row (an empty one gives null). */
    static List<Object> values(DynamicObject header, String path, Map<String, DynamicObject> binding) {
        List<Object> out = new ArrayList<>();
        walk(header, path.trim().split("\\."), 0, "", binding, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] segs, int i, String prefix, Map<String, DynamicObject> binding,
            List<Object> out) {
        String seg = segs[i];
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        boolean last = i == segs.length - 1;
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicProperty p = type.getProperty(seg);
        if (p == null) {
            if ("id".equals(seg) && last) {
                out.add(obj.getPkValue());
            } else if (seg.endsWith("_id") && last && type.getProperty(seg.substring(0, seg.length() - 3)) instanceof DynamicComplexProperty) {
                out.add(refId(obj, seg.substring(0, seg.length() - 3)));
            } else if (type.getProperty("fbasedataid") instanceof DynamicComplexProperty) {
                DynamicObject ref = deref(obj, "fbasedataid");
                if (ref == null) {
                    out.add(null);
                } else {
                    walk(ref, segs, i, prefix, binding, out);
                }
            } else {
                throw new IllegalArgumentException("NoSuchPropertyException: " + type.getName() + " has no property " + path);
            }
            return;
        }
        if (p instanceof DynamicCollectionProperty) {
            List<DynamicObject> rows;
            if (binding.containsKey(path)) {
                rows = Collections.singletonList(binding.get(path));
            } else {
                rows = new ArrayList<>((DynamicObjectCollection) obj.get(seg));
                if (rows.isEmpty()) {
                    rows = Collections.singletonList(null);
                }
            }
            for (DynamicObject row : rows) {
                if (row == null) {
                    out.add(null);
                } else if (last) {
                    out.add(row.getDynamicObjectType().getProperty("fbasedataid") instanceof DynamicComplexProperty
                            ? refId(row, "fbasedataid") : row.getPkValue());
                } else {
                    walk(row, segs, i + 1, path, binding, out);
                }
            }
        } else if (p instanceof DynamicComplexProperty) {
            if (last) {
                out.add(refId(obj, seg));
                return;
            }
            DynamicObject ref = deref(obj, seg);
            if (ref == null) {
                out.add(i + 1 == segs.length - 1 && "id".equals(segs[i + 1]) ? (Object) 0L : null);
            } else {
                walk(ref, segs, i + 1, path, binding, out);
            }
        } else {
            out.add(last ? obj.get(seg) : null);
        }
    }

    /** Id of a reference; an empty reference gives 0 (as the id column of a table would). */
    private static Object refId(DynamicObject obj, String name) {
        Object id = obj.get(name + "_id");
        return isEmptyPk(id) ? (Object) 0L : id;
    }

    /** The stored version of a referenced object, else the object the reference holds. */
    private static DynamicObject deref(DynamicObject obj, String name) {
        Object id = obj.get(name + "_id");
        if (isEmptyPk(id)) {
            return null;
        }
        DynamicComplexProperty p = (DynamicComplexProperty) obj.getDynamicObjectType().getProperty(name);
        DynamicObjectType refType = p.getComplexType();
        DynamicObject stored = refType == null ? null : find(refType.getName(), id);
        return stored != null ? stored : (DynamicObject) obj.get(name);
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    // ------------------------------------------------------------------ copies

    /**
     * Deep copy into a new object of the target type (properties matched by name). A reference to a stored object is
     * kept as its id (read back from the store on access); any other reference is copied up to the given depth.
     */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType targetType, int depth) {
        DynamicObject dst = new DynamicObject(targetType);
        copyInto(src, dst, depth);
        return dst;
    }

    private static void copyInto(DynamicObject src, DynamicObject dst, int depth) {
        DynamicObjectType srcType = src.getDynamicObjectType();
        DynamicObjectType dstType = dst.getDynamicObjectType();
        for (IDataEntityProperty ip : new ArrayList<>(dstType.getProperties())) {
            String name = ip.getName();
            DynamicProperty sp = srcType.getProperty(name);
            if (sp == null || isCompanion(dstType, name)) {
                continue;
            }
            if (ip instanceof DynamicComplexProperty && sp instanceof DynamicComplexProperty) {
                Object id = src.get(name + "_id");
                DynamicObjectType refType = ((DynamicComplexProperty) sp).getComplexType();
                if (isEmptyPk(id)) {
                    dst.set(name, null);
                } else if (refType != null && find(refType.getName(), id) != null) {
                    dst.set(name + "_id", id);
                } else {
                    DynamicObject ref = (DynamicObject) src.get(name);
                    if (ref == null) {
                        dst.set(name + "_id", id); // referenced entity has no metadata: keep the id
                    } else {
                        dst.set(name, depth > 0 ? copy(ref, ref.getDynamicObjectType(), depth - 1) : ref);
                    }
                }
            } else if (ip instanceof DynamicCollectionProperty) {
                Object v = src.get(name);
                DynamicObjectCollection target = dst.getDynamicObjectCollection(name);
                target.clear();
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        copyInto(row, target.addNew(), depth);
                    }
                }
            } else if (!(ip instanceof DynamicComplexProperty) && !(sp instanceof DynamicCollectionProperty)
                    && !(sp instanceof DynamicComplexProperty)) {
                Object v = src.get(name);
                if (v instanceof LocaleString) {
                    v = LocaleString.fromMap(((LocaleString) v).toMap());
                } else if (v instanceof java.util.Date) {
                    v = ((java.util.Date) v).clone();
                }
                dst.set(name, v);
            }
        }
    }

    private static boolean isCompanion(DynamicObjectType type, String name) {
        return name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty;
    }
}
