/*
 * Collects the parts of a bill's metadata that can be picked as targets: header fields (type "3"),
 * entry tables and custom mobile tables (type "1"), and attachment panels (type "2"). Most entry
 * points first resolve the given number to an entity that has at least one top-level entry table,
 * falling back to the data entity type's name or the form config's entity type id. Metadata
 * lookups that throw runtime exceptions are caught and turned into empty lists or null.
 * scanTargets and scanTargetsDirect combine the individual scans, and every result is returned as
 * an immutable PdsTarget.
 */
package kd.scm.pds.common.datasource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

@SdkPublic
public final class PdsTargetScanUtils {

    /**
     * Entry names skipped by scanEntriesFromType, matched exactly and case-sensitively against the
     * entry's getName().
     */
    public static final Set<String> ENTRY_BLACKLIST = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "tplentryentity", "tplentry",
                    "wflowentryentity", "wfhandleentity",
                    "approvalflowrecord", "entrymainflow",
                    "msgentity", "followerentity", "auditentity",
                    "auditrecords", "attachmententryentity",
                    "billhistoryentity"
            )));

    /**
     * Checked against the lowercased property name, so "BillNo" or "ID" is excluded as well.
     */
    public static final Set<String> BILL_FIELD_BLACKLIST = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "id", "fid", "masterid", "fmasterid",
                    "status", "enable", "billstatus", "bizstatus", "billtype",
                    "createtime", "modifytime", "auditdate",
                    "creator", "modifier", "auditor", "billno"
            )));

    /**
     * Matched against the control's simple class name, because the class itself is never
     * referenced.
     */
    private static final String MOB_TABLE_AP_CLASS = "MobTableAp";
    /**
     * Compared case-insensitively with the reflected getMobTableType value.
     */
    private static final String MOB_TABLE_TYPE_CUSTOM = "customTable";
    /**
     * Recursion starts at depth 0 and returns once depth exceeds 16, so items at depths 0 to 16
     * (seventeen levels) are examined.
     */
    private static final int META_SCAN_MAX_DEPTH = 16;

    private PdsTargetScanUtils() {
    }

    public static String normalizeToParent(String mainBill) {
        return resolveScannableEntity(mainBill);
    }

    /**
     * Null or empty input gives an empty list. The three scans each look the resolved entity up
     * again and swallow their own failures, so one failing part leaves the others intact. Results
     * come in the order fields, entries, panels.
     */
    public static List<PdsTarget> scanTargets(String mainBill) {
        List<PdsTarget> list = new ArrayList<>();
        if (mainBill == null || mainBill.isEmpty()) {
            return list;
        }
        String entityToScan = resolveScannableEntity(mainBill);
        if (entityToScan == null || entityToScan.isEmpty()) {
            return list;
        }
        list.addAll(scanBillFields(entityToScan));
        list.addAll(scanEntries(entityToScan));
        list.addAll(scanAttachPanels(entityToScan));
        return list;
    }

    /**
     * Unlike scanTargets, the number is not swapped for a parent entity. When the entity lacks
     * entry tables, the form metadata of this exact number is read instead, yielding attachment
     * panels and custom mobile tables but no header fields.
     */
    public static List<PdsTarget> scanTargetsDirect(String mainBill) {
        List<PdsTarget> list = new ArrayList<>();
        if (StringUtils.isBlank(mainBill)) {
            return list;
        }
        MainEntityType type = safeGetDataEntityType(mainBill);
        if (type != null && hasEntryEntities(type)) {
            list.addAll(scanBillFieldsFromType(type));
            list.addAll(scanEntriesFromType(type));
            // This call sits outside any try, unlike the one in scanAttachPanels.
            FormMetadata form = PdsMetadataUtil.getFormMetaData(mainBill);
            list.addAll(scanAttachPanelsFromForm(form));
        } else {
            FormMetadata form = readFormMetaByFormCategory(mainBill);
            if (form != null) {
                list.addAll(scanAttachPanelsFromForm(form));
                list.addAll(scanMobTableTargets(form));
            }
        }
        return list;
    }

    /**
     * Resolution order is: blank input returned unchanged, then the input itself if its entity has
     * entry tables, then a differing type name, then a differing form-config entity type id, else
     * the input. Example: a form "a" whose entity type has no entries and whose config points to
     * "b" resolves to "b".
     */
    public static String resolveScannableEntity(String mainBill) {
        if (StringUtils.isBlank(mainBill)) {
            return mainBill;
        }
        MainEntityType type = safeGetDataEntityType(mainBill);
        if (type != null && hasEntryEntities(type)) {
            return mainBill;
        }
        // The entity exists but has no top-level entries, so a differently named underlying type
        // is preferred.
        if (type != null) {
            String typeName = type.getName();
            if (StringUtils.isNotBlank(typeName) && !typeName.equals(mainBill)) {
                return typeName;
            }
        }
        // A null form config makes getEntityTypeId throw a NullPointerException, which is caught
        // here along with lookup failures.
        try {
            String entityTypeId = FormMetadataCache.getFormConfig(mainBill).getEntityTypeId();
            if (StringUtils.isNotBlank(entityTypeId) && !entityTypeId.equals(mainBill)) {
                return entityTypeId;
            }
        } catch (RuntimeException ignored) {}
        return mainBill;
    }

    /**
     * Lets callers branch on null instead of handling lookup exceptions.
     */
    private static MainEntityType safeGetDataEntityType(String name) {
        try {
            return MetadataServiceHelper.getDataEntityType(name);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Requires a non-null type. Only a top-level EntryType counts; an entity whose sole entries
     * are sub-entries returns false.
     */
    public static boolean hasEntryEntities(MainEntityType type) {
        Map<String, EntityType> entities = type.getAllEntities();
        if (entities == null || entities.isEmpty()) {
            return false;
        }
        for (EntityType et : entities.values()) {
            if (et instanceof EntryType && !(et instanceof SubEntryType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name is used as given, without parent resolution, and any runtime failure gives an empty
     * list.
     */
    public static List<PdsTarget> scanEntries(String mainBill) {
        try {
            return scanEntriesFromType(MetadataServiceHelper.getDataEntityType(mainBill));
        } catch (RuntimeException ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Keeps top-level entries only. It drops sub-entries, entry classes whose simple name contains
     * LinkEntry or FlowEntry, and blacklisted names, then labels each remaining entry with its
     * display name or, when that is null, its name.
     */
    public static List<PdsTarget> scanEntriesFromType(MainEntityType type) {
        if (type == null) {
            return new ArrayList<>(0);
        }
        Map<String, EntityType> entities = type.getAllEntities();
        if (entities == null) {
            return new ArrayList<>(0);
        }
        List<PdsTarget> list = new ArrayList<>(entities.size());
        for (Map.Entry<String, EntityType> entry : entities.entrySet()) {
            EntityType et = entry.getValue();
            if (!(et instanceof EntryType) || et instanceof SubEntryType) {
                continue;
            }
            String clsName = et.getClass().getSimpleName();
            if (clsName.contains("LinkEntry") || clsName.contains("FlowEntry")) {
                continue;
            }
            if (ENTRY_BLACKLIST.contains(et.getName())) {
                continue;
            }
            String name = et.getDisplayName() == null ? et.getName() : et.getDisplayName().toString();
            list.add(new PdsTarget("1", et.getName(), name));
        }
        return list;
    }

    /**
     * Looks the name up directly first. Only when that entity has no top-level entries is the name
     * resolved and looked up again. That second lookup can throw, which the catch turns into an
     * empty list.
     */
    public static List<PdsTarget> scanBillFields(String mainBill) {
        try {
            MainEntityType type = safeGetDataEntityType(mainBill);
            if (type != null && hasEntryEntities(type)) {
                return scanBillFieldsFromType(type);
            }
            String resolved = resolveScannableEntity(mainBill);
            return scanBillFieldsFromType(
                    MetadataServiceHelper.getDataEntityType(resolved));
        } catch (RuntimeException ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Walks the entity's properties in their order and skips entry and sub-entry properties, so
     * only header-level fields remain.
     */
    public static List<PdsTarget> scanBillFieldsFromType(MainEntityType type) {
        List<PdsTarget> list = new ArrayList<>();
        if (type == null) {
            return list;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == null) {
                continue;
            }
            if (p instanceof EntryProp || p instanceof SubEntryProp) {
                continue;
            }
            String key = p.getName();
            if (key == null || key.isEmpty()) {
                continue;
            }
            if (BILL_FIELD_BLACKLIST.contains(key.toLowerCase())) {
                continue;
            }
            // The suffix check is case-sensitive, so "org_id" is skipped but "ORG_ID" is kept.
            if (key.endsWith("_id")) {
                continue;
            }
            // Attachment and picture fields are left out here because attachment panels are
            // collected by the panel scans.
            String cls = p.getClass().getSimpleName();
            if (cls.contains("Attachment") || cls.contains("Picture")) {
                continue;
            }
            String name = p.getDisplayName() == null ? key : p.getDisplayName().toString();
            list.add(new PdsTarget("3", key, name));
        }
        return list;
    }

    public static List<PdsTarget> scanAttachPanels(String mainBill) {
        try {
            FormMetadata form = PdsMetadataUtil.getFormMetaData(mainBill);
            return scanAttachPanelsFromForm(form);
        } catch (RuntimeException ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Looks only at the items returned by form.getItems() and does not descend into containers.
     * The first panel with a given key wins and later duplicates are dropped. A null or blank
     * localized name falls back to the key.
     */
    public static List<PdsTarget> scanAttachPanelsFromForm(FormMetadata form) {
        if (form == null || form.getItems() == null) {
            return new ArrayList<>(0);
        }
        List<ControlAp<?>> formItems = form.getItems();
        List<PdsTarget> list = new ArrayList<>(formItems.size());
        Set<String> seenKeys = new HashSet<>(formItems.size() * 2);
        for (ControlAp<?> item : formItems) {
            if (!(item instanceof AttachmentPanelAp)) {
                continue;
            }
            String key = item.getKey();
            if (key == null || !seenKeys.add(key)) {
                continue;
            }
            String name = item.getName() == null ? key : item.getName().getLocaleValue();
            if (StringUtils.isBlank(name)) {
                name = key;
            }
            list.add(new PdsTarget("2", key, name));
        }
        return list;
    }

    /**
     * Finds the form id by number in the Form category, then reads the entity metadata stored
     * under the same id and binds it. A failed binding is ignored so the form is still returned.
     * Any other failure or a missing id gives null.
     */
    public static FormMetadata readFormMetaByFormCategory(String formNumber) {
        try {
            String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
            if (formId == null || formId.isEmpty()) {
                return null;
            }
            Object meta = MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            if (!(meta instanceof FormMetadata)) {
                return null;
            }
            FormMetadata formmeta = (FormMetadata) meta;
            try {
                Object emeta = MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
                if (emeta instanceof EntityMetadata) {
                    formmeta.bindEntityMetadata((EntityMetadata) emeta);
                }
            } catch (RuntimeException ignored) {
            }
            return formmeta;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Tries the number as an entity first, then the entity type id from the form config. Blank
     * input, a blank id or any runtime failure gives null.
     */
    public static MainEntityType loadEntityTypeFromForm(String formNumber) {
        if (StringUtils.isBlank(formNumber)) {
            return null;
        }
        try {
            MainEntityType t = safeGetDataEntityType(formNumber);
            if (t != null) {
                return t;
            }
            String entityTypeId = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
            // Double negation: returns null when the configured entity type id is blank.
            if (!StringUtils.isNotBlank(entityTypeId)) {
                return null;
            }
            return safeGetDataEntityType(entityTypeId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * One seenKeys set is shared across the whole recursion, so a key nested in several containers
     * is reported once.
     */
    public static List<PdsTarget> scanMobTableTargets(FormMetadata form) {
        List<PdsTarget> list = new ArrayList<>();
        if (form == null || form.getItems() == null) {
            return list;
        }
        Set<String> seenKeys = new HashSet<>();
        scanMobTableAps(form.getItems(), list, seenKeys, 0);
        return list;
    }

    /**
     * Depth-first walk that appends custom mobile tables to list in encounter order.
     */
    private static void scanMobTableAps(List<ControlAp<?>> items,
                                       List<PdsTarget> list,
                                       Set<String> seenKeys,
                                       int depth) {
        if (items == null || items.isEmpty() || depth > META_SCAN_MAX_DEPTH) {
            return;
        }
        for (ControlAp<?> item : items) {
            if (item == null) {
                continue;
            }
            if (MOB_TABLE_AP_CLASS.equals(item.getClass().getSimpleName())) {
                String mobTableType = invokeGetMobTableType(item);
                // A null type from reflection fails equalsIgnoreCase, so such tables are ignored.
                if (MOB_TABLE_TYPE_CUSTOM.equalsIgnoreCase(mobTableType)) {
                    String key = item.getKey();
                    if (key != null && !key.isEmpty() && seenKeys.add(key)) {
                        String name = item.getName() == null ? key
                                : item.getName().getLocaleValue();
                        if (StringUtils.isBlank(name)) {
                            name = key;
                        }
                        list.add(new PdsTarget("1", key, name));
                    }
                }
                // Mobile table controls are never descended into, whether custom or not.
                continue;
            }
            // A failure reading one container's children skips that subtree only, and its siblings
            // are still scanned.
            if (item instanceof ContainerAp) {
                try {
                    List<ControlAp<?>> children = ((ContainerAp<?>) item).getItems();
                    scanMobTableAps(children, list, seenKeys, depth + 1);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    // The mobile table control class is not referenced directly, so its type is read reflectively.
    private static String invokeGetMobTableType(Object mobTableAp) {
        // getMethod finds only public methods. A missing method or a failed call returns null,
        // which the caller treats as a non-custom table.
        try {
            Method m = mobTableAp.getClass().getMethod(
                    "getMobTableType");
            Object val = m.invoke(mobTableAp);
            return val == null ? null : val.toString();
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Immutable triple of category code, metadata key and display name. This class uses "1" for
     * entries and custom mobile tables, "2" for attachment panels and "3" for header fields.
     */
    public static final class PdsTarget {
        private final String type;
        private final String key;
        private final String name;

        public PdsTarget(String type, String key, String name) {
            this.type = type;
            this.key = key;
            this.name = name;
        }

        public String getType() { return type; }
        public String getKey() { return key; }
        public String getName() { return name; }
    }
}
