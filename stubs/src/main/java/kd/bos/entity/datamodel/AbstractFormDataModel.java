// Stand-in for the host platform: in-memory form data model over one DynamicObject; setting a value raises propertyChanged.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> changedKeys = new LinkedHashSet<>();
    private int initLevel;
    private boolean dataChanged;
    private boolean dataLoaded;
    private Consumer<PropertyChangedArgs> propertyChangedListener;

    protected AbstractFormDataModel(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** Starts the model with a new, empty data entity of the form's type. */
    public void createNewData() {
        loadData(new DynamicObject(entityType));
    }

    /** Starts the model with the given data entity (e.g. one loaded from the store). */
    public void loadData(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
        changedKeys.clear();
        dataChanged = false;
        dataLoaded = true;
    }

    /** The view registers here to pass property changes on to its plug-ins. */
    public void setPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        this.propertyChangedListener = listener;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // This stub ignores includeEntry and returns the same object either way, whereas in the
        // platform passing true also loads entry rows that were not yet loaded.
        return getDataEntity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    // ------------------------------------------------------------------ values

    @Override
    public Object getValue(String key) {
        String entry = ownerEntry(key);
        if (entry == null) {
            return getDataEntity().get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = ownerEntry(key);
        if (entry == null) {
            return getDataEntity().get(key);
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = ownerEntry(key);
        if (entry == null) {
            setOn(getDataEntity(), key, value, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = ownerEntry(key);
        if (entry == null) {
            setOn(getDataEntity(), key, value, -1);
            return;
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        if (row == null) {
            throw new IndexOutOfBoundsException("Entry " + entry + " has no row " + rowIndex);
        }
        setOn(row, key, value, rowIndex);
    }

    private void setOn(DynamicObject target, String key, Object value, int rowIndex) {
        Object oldValue = target.get(key);
        IDataEntityProperty prop = target.getDynamicObjectType().getProperty(key);
        if (value instanceof String && prop != null && prop.getPropertyType() != null
                && Number.class.isAssignableFrom(prop.getPropertyType())) {
            // Text into a number field becomes a number; the property then holds it in its own type.
            value = ((String) value).trim().isEmpty() ? null : new BigDecimal(((String) value).trim());
        }
        if (prop instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            copyRows((DynamicObjectCollection) value, target.getDynamicObjectCollection(key));
        } else if (prop instanceof kd.bos.entity.property.MulBasedataProp && value instanceof Object[]) {
            // Multi-basedata set from ids (or objects): one row per non-empty value.
            DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
            rows.clear();
            for (Object id : (Object[]) value) {
                if (id != null && !Long.valueOf(0L).equals(id)) {
                    rows.addNew().set("fbasedataid", id);
                }
            }
        } else {
            target.set(key, value);
        }
        Object newValue = target.get(key);
        if (sameValue(oldValue, newValue) && !(value instanceof DynamicObjectCollection || value instanceof Object[])) {
            return;
        }
        dataChanged = true;
        changedKeys.add(key);
        if (initLevel == 0 && propertyChangedListener != null) {
            IDataEntityProperty changed = prop != null ? prop : entityType.findProperty(key);
            propertyChangedListener.accept(new PropertyChangedArgs(changed,
                    new ChangeData[] {new ChangeData(rowIndex, target, oldValue, newValue)}));
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    private static void copyRows(DynamicObjectCollection source, DynamicObjectCollection target) {
        if (source == target) {
            return;
        }
        target.clear();
        for (DynamicObject from : source) {
            DynamicObject to = target.addNew();
            for (IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
                if (from.containsProperty(p.getName())) {
                    Object v = from.get(p.getName());
                    if (v instanceof DynamicObjectCollection) {
                        copyRows((DynamicObjectCollection) v, to.getDynamicObjectCollection(p.getName()));
                    } else {
                        to.set(p.getName(), v);
                    }
                }
            }
        }
    }

    /** The entry a field belongs to, null for a header field. */
    private String ownerEntry(String key) {
        IDataEntityProperty prop = entityType.findProperty(key);
        IDataEntityType owner = prop == null ? null : prop.getParent();
        if (owner == null || owner == entityType || Objects.equals(owner.getName(), entityType.getName())) {
            return null;
        }
        return owner.getName();
    }

    /** The parent entry of a sub-entry, null for an entry directly under the header. */
    private String parentEntry(String entryKey) {
        EntityType type = entityType.getAllEntities().get(entryKey);
        IDataEntityType parent = type == null ? null : type.getParent();
        if (parent == null || parent == entityType || Objects.equals(parent.getName(), entityType.getName())) {
            return null;
        }
        return parent.getName();
    }

    // ------------------------------------------------------------------ entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntry(entryKey);
        if (parent == null) {
            return getDataEntity().getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        if (parentRow == null) {
            return new DynamicObjectCollection(entityType.getAllEntities().get(entryKey), null);
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        Integer index = currentRows.get(entryKey);
        if (index == null) {
            return count > 0 ? 0 : -1;
        }
        return Math.min(index, count - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        dataChanged = true;
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter tableValueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int count = tableValueSetter.getCount();
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            for (String field : tableValueSetter.getFields()) {
                if (!tableValueSetter.contains(field, i) || !row.containsProperty(field)) {
                    continue;
                }
                Object value = tableValueSetter.get(field, i);
                if (value instanceof DynamicObjectCollection) {
                    copyRows((DynamicObjectCollection) value, row.getDynamicObjectCollection(field));
                } else {
                    row.set(field, value);
                }
            }
            created[i] = rows.size() - 1;
        }
        if (count > 0) {
            dataChanged = true;
        }
        return created;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                dataChanged = true;
            }
        }
        renumber(rows);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            dataChanged = true;
        }
        currentRows.remove(entryKey);
    }

    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType() == null || rows.getDynamicObjectType().getProperty("seq") == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    // ------------------------------------------------------------------ state

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        if (!dataChanged) {
            changedKeys.clear();
        }
    }

    /** Names of the fields changed since the data was loaded or marked unchanged, comma separated. */
    @Override
    public String getChangeDesc() {
        ArrayList<String> names = new ArrayList<>();
        for (String key : changedKeys) {
            IDataEntityProperty p = entityType.findProperty(key);
            names.add(p != null && p.getDisplayName() != null ? p.getDisplayName().toString() : key);
        }
        return String.join(",", names);
    }

    /** The model lives in memory; there is no separate page cache to write back to. */
    @Override
    public void updateCache() {
    }
}
