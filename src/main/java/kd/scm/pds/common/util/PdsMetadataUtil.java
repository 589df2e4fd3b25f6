/*
 * Reads a form's runtime form and entity metadata and flattens its controls into lookup structures
 * for pickers and mappings: field key to display name, field key to control class name, key sets,
 * button and operation lists, and combo items. Most public entry points resolve an entity number
 * through getFormMetaData and then walk the form's items. The walk descends into each entry grid
 * (EntryAp), and in getPro and getProSet a child's key and name are prefixed with the entry's, as
 * in "entryentity.qty" / "Details.Quantity". Entry grids whose name contains "(MOV)" are skipped
 * in every walk. When a reference object is requested, getPro also adds each basedata field's
 * sub-properties. updateBdRefName fetches their captions in parallel through PdsMetaDataTask
 * workers, joined by a CountDownLatch.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.AddressEdit;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.AssistantEdit;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.BillStatusEdit;
import kd.bos.form.field.CityEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.GroupEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.logging.BizLog;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.scm.common.util.LowTimer;
import kd.scm.pds.common.concurrent.PdsMetaDataTask;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态表单元数据工具类
 */
@SdkPublic
public class PdsMetadataUtil {

    /**
     * Returns field key to display name for visible fields only (isHidden false), without a
     * reference object, so basedata sub-properties are not added. Keys keep form item order
     * because the map is a LinkedHashMap. An unknown entity number yields an empty map.
     */
    public static Map<String, String> getProMap(String entityKey) {
        Map<String, String> columnMap = new LinkedHashMap<>();
        FormMetadata formmeta = getFormMetaData(entityKey);
        if (null != formmeta) {
            // Parent null marks the top level; entry children are prefixed with their entry key by
            // the recursion inside getPro.
            columnMap = PdsMetadataUtil.getPro(formmeta.getItems(), null);
        }
        return columnMap;
    }

    /**
     * With isHidden true, controls flagged hidden or with visible value 0 are kept as well;
     * otherwise this behaves like the one-argument overload.
     */
    public static Map<String, String> getProMap(String entityKey, boolean isHidden) {
        Map<String, String> columnMap = new LinkedHashMap<>();
        FormMetadata formmeta = getFormMetaData(entityKey);
        if (null != formmeta) {
            columnMap = PdsMetadataUtil.getPro(formmeta.getItems(), null, isHidden);
        }
        return columnMap;
    }

    /**
     * Maps each field key to the simple class name of the runtime control built from its
     * ControlAp, for example "TextEdit" or "DecimalEdit". The map is rebuilt from metadata on each
     * call. When the entity number is unknown, an empty map is returned and the pool entry under
     * "protypemap_" plus the entity number is not written.
     */
    public static Map<String, String> getProTypeMap(String entityKey, boolean isHidden) {
        String key = "protypemap_" + entityKey;
        Map<String, String> columnMap = (Map) PdsObjectPools.getInstance(key);

        columnMap = new LinkedHashMap<>();
        FormMetadata formmeta = getFormMetaData(entityKey);
        if (null != formmeta) {
            columnMap = PdsMetadataUtil.getProType(formmeta.getItems(), null, isHidden);
            // The freshly built map is stored in PdsObjectPools under the same key, replacing any
            // earlier entry.
            PdsObjectPools.putInstance(key, columnMap);
        }
        return columnMap;
    }

    /**
     * Public shortcut that excludes hidden controls; it has no reference object, so no basedata
     * expansion happens.
     */
    public static Map<String, String> getPro(List<ControlAp<?>> items, ControlAp<?> parent) {
        return getPro(items, parent, false);
    }

    /**
     * Public shortcut for getProType that excludes hidden controls.
     */
    public static Map<String, String> getProType(List<ControlAp<?>> items, ControlAp<?> parent) {
        return getProType(items, parent, false);
    }

    /**
     * Resolves the entity number to its metadata id and returns null when no id exists, which is
     * the signal every caller here checks or relies on. Form and entity runtime metadata are read
     * under the same id, and the entity metadata is bound to the form before it is returned.
     * Callers later use FieldAp.getField() and buildRuntimeControl() on the items of this form.
     */
    public static FormMetadata getFormMetaData(String entityKey) {
        String entityId = MetadataDao.getIdByNumber(entityKey, MetaCategory.Entity);
        if (null == entityId) {
            return null;
        }
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        // Binding must happen before the form is returned, because the control walks below read
        // field information through the form items.
        formmeta.bindEntityMetadata(entitymeta);
        return formmeta;
    }

    /**
     * Returns two maps under the keys "businessop" (every collected button and dropdown item, key
     * to title) and "businessquery" (only dropdown items whose subtitle is "businessquery",
     * compared case-insensitively). Only items that are ButtonAp are considered. Dropdown items
     * are read only when isDropdownItem is set and the button is a BarItemAp. Dropdown items are
     * not filtered by visibility.
     */
    public static Map<String, Map<String, String>> getButtonPro(String entityKey, boolean isHidden, boolean isDropdownItem) {
        Map<String, Map<String, String>> resultMap = new HashMap<>(2);
        Map<String, String> buttonMap = new LinkedHashMap<>(16);
        Map<String, String> queryMap = new LinkedHashMap<>(16);
        FormMetadata formmeta = PdsMetadataUtil.getFormMetaData(entityKey);

        for (ControlAp<?> ap : formmeta.getItems()) {
            if (!(ap instanceof ButtonAp)) {
                continue;
            }
            // With isHidden false, a button flagged hidden or with visible value 0 is skipped
            // together with all of its dropdown items.
            if (!isHidden) {
                int visVal = ap.getVisibleValue();
                if (ap.isHidden() || visVal == 0) {
                    continue;
                }
            }
            // Buttons without a name are left out, since the name becomes the map value.
            Object displayName = ap.getName();
            if (null == displayName) {
                continue;
            }
            String btnKey = ap.getKey();
            String btnName = displayName.toString();
            buttonMap.put(btnKey, btnName);
            // The button itself is already recorded above; this only decides whether its dropdown
            // items are added too.
            if (!isDropdownItem || !(ap instanceof BarItemAp)) {
                continue;
            }
            List<DropdownItem> itemAps = ((BarItemAp) ap).getDropdownItems();
            if (null == itemAps || itemAps.size() == 0) {
                continue;
            }

            //添加下拉项操作
            for (DropdownItem itemAp : itemAps) {
                // A dropdown key equal to an existing key replaces that value, and the
                // LinkedHashMap keeps the key's first position.
                btnKey = itemAp.getKey();
                btnName = itemAp.getTitle().toString();
                String subTitle = itemAp.getSubTitle().toString();
                // A query item is put into both maps: here into queryMap, and on the next line
                // into buttonMap.
                if ("businessquery".equalsIgnoreCase(subTitle)) {
                    queryMap.put(btnKey, btnName);
                }
                buttonMap.put(btnKey, btnName);
            }
        }
        resultMap.put("businessop", buttonMap);
        resultMap.put("businessquery", queryMap);

        return resultMap;
    }

    /**
     * Returns the visible buttons of the form together with their dropdown items, split into the
     * "businessop" and "businessquery" maps described at getButtonPro.
     */
    public static Map<String, Map<String, String>> getButtonMap(String entityName) {
        String buttonMapKey = "buttonmap_" + entityName;
        Map<String, Map<String, String>> resultMap = (Map) PdsObjectPools.getInstance(buttonMapKey);
        resultMap = PdsMetadataUtil.getButtonPro(entityName, false, true);
        return resultMap;
    }

    /**
     * Delegates with a null reference object, so basedata fields are listed only by their own key
     * and updateBdRefName is not run.
     */
    private static Map<String, String> getPro(List<ControlAp<?>> items, ControlAp<?> parent, boolean isHidden) {
        return getPro((DynamicObject) null, items, parent, isHidden);
    }

    /**
     * Lists the keys of entry grids in form item order. It excludes grids whose name contains
     * "(MOV)" and the fixed keys "entrysubflow", "entrymainflow" and "tplentry". An unknown entity
     * number gives an empty list.
     */
    public static List<String> getEntryKey(String entityKey) {
        List<String> entryList = new ArrayList<>(8);
        FormMetadata formmeta = getFormMetaData(entityKey);
        if (Objects.isNull(formmeta)) {
            return entryList;
        }
        for (ControlAp<?> ap : formmeta.getItems()) {
            if (ap instanceof EntryAp) {
                int result = ap.getName().toString().indexOf("(MOV)");
                if (result == -1 && !Objects.equals(ap.getKey(), "entrysubflow") && !Objects.equals(ap.getKey(), "entrymainflow") && !Objects.equals(ap.getKey(), "tplentry")) {
                    entryList.add(ap.getKey());
                }
            }
        }
        return entryList;
    }

    /**
     * Walks the controls in the same way as getPro, but records control class names. Entry
     * children are stored under their bare keys, not prefixed with the entry key. A child key
     * equal to an earlier key therefore replaces that value, while keeping the earlier position in
     * the LinkedHashMap.
     */
    private static Map<String, String> getProType(List<ControlAp<?>> items, ControlAp<?> parent, boolean isHidden) {
        Map<String, String> columnMap = new LinkedHashMap<>();
        EntryAp entryAp = null;
        for (ControlAp<?> ap : items) {
            // Entry grids are not recorded themselves; their children are collected through the
            // recursive call, with the grid as parent.
            if (ap instanceof EntryAp) {
                int result = ap.getName().toString().indexOf("(MOV)");
                if (result != -1) {
                    continue;
                }

                entryAp = (EntryAp) ap;
                columnMap.putAll(getProType(entryAp.getItems(), entryAp, isHidden));
                continue;
            }
            // Layout, container and button controls carry no field. An entry field met while
            // parent is null is skipped, because entry fields are taken only through the
            // recursion, with their EntryAp as parent.
            if ((ap instanceof BillFormAp) || (ap instanceof ContainerAp)
                    || (ap instanceof ButtonAp) || (ap instanceof BarItemAp)
                    || (ap instanceof FlexPanelAp) || (ap instanceof VectorAp)
                    || ((null == parent) && (ap instanceof EntryFieldAp))) {
                continue;
            }
            if (!isHidden) {
                int visVal = ap.getVisibleValue();
                if (ap.isHidden() || visVal == 0) {
                    continue;
                }
            }
            Object displayName = ap.getName();
            if (null == displayName) {
                continue;
            }

            String proKey = ap.getKey();
            // A runtime control is built only to read its class name. For example, a quantity
            // control gives "QtyEdit".
            String text = ap.buildRuntimeControl().getClass().getSimpleName();
            columnMap.put(proKey, text);
            // A date range field also yields two DateEdit keys for its bounds. For a key "period",
            // the map gets "period" to "DateRangeEdit", plus "periodfrom" and "periodto" to
            // "DateEdit".
            if ("DateRangeEdit".equals(text)) {
                columnMap.put(proKey + "from", "DateEdit");
                columnMap.put(proKey + "to", "DateEdit");
            }
        }
        return columnMap;
    }

    /**
     *  取动态实体及其单据体的基础资料类型字段信息
     * @param obj
     * @param entryName
     * @return
     */
    public static Map<String, String> getDynamicBDProperties(DynamicObject obj, String entryName) {
        // Maps each basedata property name to its base entity id, leaving out AssistantProp
        // properties. Header properties are read first. When entryName is given, that entry's row
        // type is read next, and an entry property with the same name as a header one overwrites
        // it. A null object gives an empty map, and an empty entryName gives header properties
        // only.
        Map<String, String> bdMap = new HashMap<>();
        if (Objects.isNull(obj)) {
            return bdMap;
        }
        obj.getDataEntityType().getProperties().forEach(iDataEntityProperty -> {
            if (!(iDataEntityProperty instanceof AssistantProp) && (iDataEntityProperty instanceof BasedataProp)) {
                bdMap.put(iDataEntityProperty.getName(), ((BasedataProp) iDataEntityProperty).getBaseEntityId());
            }
        });
        if (StringUtils.isEmpty(entryName)) {
            return bdMap;
        }
        // entryName must name an entry collection of the object, since its row type is read
        // directly from that collection.
        obj.getDynamicObjectCollection(entryName).getDynamicObjectType().getProperties().forEach(iDataEntityProperty -> {
            if (!(iDataEntityProperty instanceof AssistantProp) && (iDataEntityProperty instanceof BasedataProp)) {
                bdMap.put(iDataEntityProperty.getName(), ((BasedataProp) iDataEntityProperty).getBaseEntityId());
            }
        });
        return bdMap;
    }

    /**
     * Turns each map entry into a combo item whose value is the key and whose caption is the map
     * value, wrapped as a plain LocaleString. The items are then ordered by their values.
     */
    public static List<ComboItem> buildPropComboItems(Map<String, String> propertiesMap) {
        List<ComboItem> items = new ArrayList<>(16);
        Iterator<Entry<String, String>> propertyEntryIter = propertiesMap.entrySet().iterator();
        while (propertyEntryIter.hasNext()) {
            Entry<String, String> propertyEntry = propertyEntryIter.next();
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(propertyEntry.getValue()));
            item.setValue(propertyEntry.getKey());
            items.add(item);
        }
        // Order: an empty value first, then values without '.' before values with '.', then plain
        // string order. For example, values "b.x", "a", "" and "c" come out as "", "a", "c",
        // "b.x".
        Collections.sort(items, new Comparator<ComboItem>() {
            @Override
            public int compare(ComboItem comb1, ComboItem comb2) {
                String comb1Str = comb1.getValue();
                String comb2Str = comb2.getValue();
                if ("".equals(comb1Str)) {
                    return -1;
                }
                if ("".equals(comb2Str)) {
                    return 1;
                }
                if (comb1Str.indexOf('.') >= 0 && comb2Str.indexOf('.') < 0) {
                    return 1;
                }
                if (comb1Str.indexOf('.') < 0 && comb2Str.indexOf('.') >= 0) {
                    return -1;
                }
                return comb1.getValue().compareTo(comb2.getValue());
            }
        });
        return items;
    }

    /**
     * 获取字段名称
     *
     * @param control 控件实体
     * @return 字段名称
     */
    public static String getFieldDisplayName(Control control) {
        // 金额
        if (control instanceof AmountEdit) {
            // Each branch reads the bound property's display name in the current locale. The
            // checks run top to bottom and the first matching type wins.
            return ((AmountEdit) control).getProperty().getDisplayName().getLocaleValue();
            // 附件
        } else if (control instanceof AttachmentEdit) {
            return ((AttachmentEdit) control).getProperty().getDisplayName().getLocaleValue();
            // 基础资料
        } else if (control instanceof BasedataEdit) {
            return ((BasedataEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof BasedataPropEdit) {
            return ((BasedataPropEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof BillStatusEdit) {
            return ((BillStatusEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof CityEdit) {
            return ((CityEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof ComboEdit) {
            return ((ComboEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof DateEdit) {
            return ((DateEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof DateRangeEdit) {
            return ((DateRangeEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof DateTimeEdit) {
            return ((DateTimeEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof DecimalEdit) {
            return ((DecimalEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof ItemClassEdit) {
            return ((ItemClassEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof ItemClassTypeEdit) {
            return ((ItemClassTypeEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof LargeTextEdit) {
            return ((LargeTextEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof MainOrgEdit) {
            return ((MainOrgEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof MulBasedataEdit) {
            return ((MulBasedataEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof MulComboEdit) {
            return ((MulComboEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof OrgEdit) {
            return ((OrgEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof QtyEdit) {
            return ((QtyEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof TextEdit) {
            return ((TextEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof UnitEdit) {
            return ((UnitEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof UserEdit) {
            return ((UserEdit) control).getProperty().getDisplayName().getLocaleValue();
            // 独立的资料
        } else if (control instanceof GroupEdit) {
            return ((GroupEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof MaterielEdit) {
            return ((MaterielEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof AddressEdit) {
            return ((AddressEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof AssistantEdit) {
            return ((AssistantEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof EmailEdit) {
            return ((EmailEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof TelephoneEdit) {
            return ((TelephoneEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof IntegerEdit) {
            return ((IntegerEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else if (control instanceof FieldEdit) {
            // Any remaining FieldEdit that did not match a type listed above still resolves
            // through its property here.
            return ((FieldEdit) control).getProperty().getDisplayName().getLocaleValue();
        } else {
            // A control that is not one of the field edits above, such as a button or a container,
            // yields an empty string.
            return "";
        }
    }


	/**
	 * Finds the first item whose key equals containerName and returns the keys of the visible
	 * items whose parent id is that item's id, in form item order. Only direct children are
	 * returned, not controls nested deeper. Children whose name contains "(MOV)" are skipped. When
	 * no item has that key, the result is null rather than an empty list.
	 */
	public static List<String> getContainerProperties(String metadataName, String containerName) {
        String entityId = MetadataDao.getIdByNumber(metadataName, MetaCategory.Entity);
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        formmeta.bindEntityMetadata(entitymeta);

        String containerId = null;
        // The first item with a matching key wins, and only its id is used for the child search.
        for (ControlAp<?> ap : formmeta.getItems()) {
            if (containerName.equals(ap.getKey())) {
                containerId = ap.getId();
                break;
            }
        }
        if (null == containerId) {
            return null;
        }

        List<String> properties = new ArrayList<>();
        for (ControlAp<?> ap : formmeta.getItems()) {
            int result = ap.getName().toString().indexOf("(MOV)");
            if (result != -1) {
                continue;
            }
            // Parent ids are compared with the container's id, not its key. The key is used only
            // to find the id above.
            if (!containerId.equals(ap.getParentId())) {
                continue;
            }
            int visVal = ap.getVisibleValue();
            // Hidden children are always excluded here; unlike the other walks, there is no switch
            // to include them.
            if (ap.isHidden() || visVal == 0) {
                continue;
            }
            properties.add(ap.getKey());
        }
        return properties;
    }


    /**
     * 获取单据操作状态信息List
     *
     * @return
     */
    public static List<ComboItem> getOpreateComboItemList(String entityNumber) {
        // Builds one combo item per operation of the entity, with caption set to the operation
        // name and value set to the operation key, in the order getDataEntityOperate returns them.
        // Operations without a name are skipped. An entity with no operations gives an empty list.
        ComboItem comboItem;
        List<ComboItem> comboList = new ArrayList<>(16);
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber);
        if (dataEntityOperate.size() == 0) {
            return comboList;
        }
        LocaleString localeString = null;
        for (Map<String, Object> operate : dataEntityOperate) {
            String key = (String) operate.get("key");

            Object name = operate.get("name");
            if (name == null) {
                continue;
            }
            localeString = new LocaleString(ResManager.loadKDString("未命名操作",
                    "PdsMetadataUtil_0", "scm-pds-common", new Object[0]));
            // A name given as a map is treated as a multilingual text and converted with
            // LocaleString.fromMap; any other value is used through its toString.
            if (name instanceof Map) {
                localeString = LocaleString.fromMap((Map) name);
            } else {
                localeString = new LocaleString(name.toString());
            }

            comboItem = new ComboItem(localeString, key);
            comboList.add(comboItem);
        }
        return comboList;
    }

    /**
     * 通过控件类型获取列表项
     *
     * @param entityKey
     * @param controlType
     * @return
     */
    public static List<ComboItem> getComboItemFiled(String entityKey, String controlType) {

        // Lists attachment targets for a picker. For "entryap", it gives attachment fields inside
        // entry grids, plus attachment fields found by the extra pass below. For
        // "attachmentpanelap", it gives attachment panels, with caption set to the panel name and
        // value set to the panel key. Any other control type gives an empty list, and so does a
        // blank entity key.
        List<ComboItem> entries = new ArrayList<>(16);

        if (StringUtils.isBlank(entityKey)) {
            return entries;
        }
        FormMetadata formMetadata = getFormMetaData(entityKey);
        List<ControlAp<?>> items = formMetadata.getItems();

        ComboItem comboItem;
        Set<String> keySet = new HashSet<>(8);

        for (ControlAp<?> item : items) {
            switch (controlType) {
                case "entryap":
                    //单据体：跳过名称含(MOV)的单据体
                    int result = item.getName().toString().indexOf("(MOV)");
                    if (result != -1 || !(item instanceof EntryAp)) {
                        continue;
                    }

                    List<ControlAp<?>> entryItems = ((EntryAp) item).getItems();
                    for (ControlAp<?> entryItem : entryItems) {
                        // Entry children that are not EntryFieldAp fail this cast. The exception
                        // is caught, logged, and that child is skipped, so one odd child does not
                        // stop the loop.
                        try {
                            Field<?> fieldAp = ((EntryFieldAp) entryItem).getField();
                            if (fieldAp instanceof AttachmentField) {
                                // The value joins entry key and field key, and the caption joins
                                // entry name and field name. For example, entry "entry1" named
                                // "Docs" with field "attach" named "File" gives value
                                // "entry1.attach" and caption "Docs.File".
                                comboItem = new ComboItem(new LocaleString(item.getName() + "." + fieldAp.getName()), item.getKey() + "." + fieldAp.getKey());
                                entries.add(comboItem);
                                // Only the bare field key is remembered here. The extra pass below
                                // compares against it so that a field already listed as
                                // "entry.field" is not listed again.
                                keySet.add(fieldAp.getKey());
                            }

                        } catch (Exception e) {
                            BizLog.log("tranferexception error:" + e.getMessage());
                        }

                    }
                    break;
                case "attachmentpanelap":
                    //附件面板
                    if (item instanceof AttachmentPanelAp) {
                        comboItem = new ComboItem(item.getName(), item.getKey());
                        entries.add(comboItem);
                        keySet.add(item.getKey());
                    }
                    break;
                default:
                    break;
            }
        }
        /**
         * 附件字段需要单独查询出来
         * 特殊附件字段处理过程
         */
        if ("entryap".equals(controlType)) {
            // Extra pass for "entryap": every item not already collected and not
            // "bidattach_biddoc" is offered to getSpecialAttachFields. Attachment fields found
            // this way are added under their own key, with no entry prefix.
            Set<String> excludedFields = new HashSet<>(8);

            excludedFields.add("bidattach_biddoc");
            for (ControlAp<?> item : items) {
                if (keySet.contains(item.getKey()) || excludedFields.contains(item.getKey())) {
                    continue;
                }
                getSpecialAttachFields(item, entries);

            }
        }


        return entries;
    }

    /**
     * Appends a combo item (caption is the control name, value is the control key) only when the
     * control is a FieldAp bound to an AttachmentField; any other control leaves the list
     * unchanged.
     */
    private static void getSpecialAttachFields(ControlAp<?> item, List<ComboItem> entries) {
        if (item instanceof FieldAp) {
            Field<?> fieldAp = ((FieldAp) item).getField();
            if (fieldAp instanceof AttachmentField) {
                ComboItem comboItem = new ComboItem(item.getName(), item.getKey());
                entries.add(comboItem);
            }
        }
    }

    /**
     * 获取单据操作状态信息Map
     *
     * @return
     */
    public static Map<String, String> getOpreateMap(String entityNumber) {
        // Same source and name handling as getOpreateComboItemList, but returns operation key to
        // name in the current locale. A repeated key keeps the last name, and HashMap iteration
        // order is unspecified.
        Map<String, String> opreateMap = new HashMap<>(8);
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber);
        if (dataEntityOperate.size() == 0) {
            return opreateMap;
        }
        LocaleString localeString = null;
        for (Map<String, Object> operate : dataEntityOperate) {
            String key = (String) operate.get("key");

            Object name = operate.get("name");
            if (name == null) {
                continue;
            }
            localeString = new LocaleString(ResManager.loadKDString("未命名操作",
                    "PdsMetadataUtil_0", "scm-pds-common", new Object[0]));
            if (name instanceof Map) {
                localeString = LocaleString.fromMap((Map) name);
            } else {
                localeString = new LocaleString(name.toString());
            }

            // getLocaleValue picks the text of the current locale out of a multilingual name.
            opreateMap.put(key, localeString.getLocaleValue());
        }
        return opreateMap;
    }

    /**
     * 获取实体下拉字段的选项列表
     */
    public static List<ComboItem> getComboProp(String entityName, String fieldName) {
        // Copies the options of a combo property into form combo items, keeping value, caption,
        // visibility and image key in declaration order. fieldName must name a combo property of
        // the entity. A null entity or field name gives an empty list.
        if (null != entityName && null != fieldName) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
            ComboProp comboProp = (ComboProp) type.findProperty(fieldName);
            List<ComboItem> retList = new ArrayList<>(16);
            for (ValueMapItem valueMapItem : comboProp.getComboItems()) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(valueMapItem.getValue());
                comboItem.setCaption(valueMapItem.getName());
                comboItem.setItemVisible(valueMapItem.isItemVisible());
                comboItem.setImageKey(valueMapItem.getImageKey());
                retList.add(comboItem);
            }
            return retList;
        } else {
            return new ArrayList<>();
        }

    }

    /**
     * 获取继承父单据
     *
     * @param inheritpath 继承父单据数据
     * @return 继承后子单据实体的标识
     */
    public static Set<String> getInheritMetaNumber(String inheritpath) {
        // Loads, through the cache-backed loader, the form metadata rows whose "inheritpath"
        // matches the given path, using the enabled and masterid conditions added below. From each
        // row it collects the number of the linked basedatafield. Rows pointing to the same number
        // collapse into one set element.
        Set<String> metaNumberSet = new HashSet<>(256);

        QFilter inheriPathFilter = new QFilter("inheritpath", "match", inheritpath);
        inheriPathFilter.and("enabled", "=", "1");
        inheriPathFilter.and("masterid", "=", " ");

        // Only id, number and basedatafield are selected, and basedatafield.number is read from
        // them below.
        Map<Object, DynamicObject> formmetaMap = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,number,basedatafield", inheriPathFilter.toArray());

        Iterator<Entry<Object, DynamicObject>> formmetaMapIterator = formmetaMap.entrySet().iterator();
        while (formmetaMapIterator.hasNext()) {
            Entry<Object, DynamicObject> formmetaMapEntry = formmetaMapIterator.next();
            metaNumberSet.add(formmetaMapEntry.getValue().getString("basedatafield.number"));
        }
        return metaNumberSet;
    }



    /**
     * 获取实体的 字段属性集合，包括隐藏字段属性
     *
     * @param entityKey
     * @param isHidden
     * @return Map<String, String> <fieldkey, fieldname>
     */
    public static Map<String, String> getAllProMap(String entityKey, boolean isHidden, boolean includeRef) {
        // Returns field key to display name for the whole form, including entries; isHidden true
        // keeps hidden controls. A blank or unknown entity number gives an empty map. With
        // includeRef, basedata fields also yield sub-property entries such as "supplier.number" to
        // "Supplier.Number", resolved by updateBdRefName.
        Map<String, String> columnMap = new LinkedHashMap<>();
        if (StringUtils.isBlank(entityKey)) {
            return columnMap;
        }
        FormMetadata formmeta = getFormMetaData(entityKey);
        if (null != formmeta) {
            DynamicObject entityObj = null;
            if (includeRef) {
                // The new object is used only to read property types. getPro adds one blank row to
                // each entry collection on it to reach the entry row type.
                entityObj = BusinessDataServiceHelper.newDynamicObject(entityKey);
            }
            columnMap = PdsMetadataUtil.getPro(entityObj, formmeta.getItems(), null, isHidden);
        }
        return columnMap;
    }

    /**
     * Variant for callers that already hold the form metadata, so it is not read again. Null
     * metadata gives an empty map. The reference object is created only when includeRef is set and
     * the entity key is not blank.
     */
    public static Map<String, String> getAllProMap(FormMetadata formmeta, String entityKey, boolean isHidden, boolean includeRef) {
        if (null == formmeta) {
            return new LinkedHashMap<>();
        }
        DynamicObject entityObj = null;
        if (includeRef && StringUtils.isNotBlank(entityKey)) {
            entityObj = BusinessDataServiceHelper.newDynamicObject(entityKey);
        }
        return PdsMetadataUtil.getPro(entityObj, formmeta.getItems(), null, isHidden);
    }

    /**
     * Core walk behind getProMap and getAllProMap. Entry grids recurse with the grid as parent.
     * Non-field controls, entry fields at the top level and, unless isHidden is set, hidden
     * controls are skipped. BasedataPropField keys are rewritten to "basedataKey.prop". With a
     * reference object, basedata fields are collected into three maps keyed by field key. These
     * are then handed to updateBdRefName, which adds the sub-property entries after the plain
     * fields.
     */
    private static Map<String, String> getPro(DynamicObject entityObj, List<ControlAp<?>> items, ControlAp<?> parent, boolean isHidden) {
        Map<String, String> columnMap = new LinkedHashMap<>();
        EntryAp entryAp = null;
        Map<String, String> baseDataEntityMap = new HashMap<>();
        Map<String, String> baseDataNameMap = new HashMap<>();
        Map<String, Map<String, String>> baseDataProMap = new HashMap<>();
        StringBuilder val = null;
        for (ControlAp<?> ap : items) {
            if (ap instanceof EntryAp) {
                int result = ap.getName().toString().indexOf("(MOV)");
                if (result != -1) {
                    continue;
                }

                entryAp = (EntryAp) ap;
                DynamicObject entryRow = null;
                if (null != entityObj) {
                    // The entry's key must exist as a property of the reference object before a
                    // blank row is added. Otherwise the child walk gets a null row, and basedata
                    // expansion is off for that entry.
                    DynamicProperty proPerty = entityObj.getDynamicObjectType().getProperty(entryAp.getKey());
                    if (null != proPerty) {
                        DynamicObjectCollection cols = entityObj.getDynamicObjectCollection(entryAp.getKey());
                        entryRow = cols.addNew();
                    }
                }
                columnMap.putAll(getPro(entryRow, entryAp.getItems(), entryAp, isHidden));
                continue;
            }
            // Same filters as getProType. Entry fields reach the map only through the recursive
            // call, where parent is the grid.
            if ((ap instanceof BillFormAp) || (ap instanceof ContainerAp)
                    || (ap instanceof ButtonAp) || (ap instanceof BarItemAp)
                    || (ap instanceof FlexPanelAp) || (ap instanceof VectorAp)
                    || ((null == parent) && (ap instanceof EntryFieldAp))) {
                continue;
            }
            if (!isHidden) {
                int visVal = ap.getVisibleValue();
                if (ap.isHidden() || visVal == 0) {
                    continue;
                }
            }
            Object displayName = ap.getName();
            if (null == displayName) {
                continue;
            }

            String proKey = ap.getKey();
            String text = displayName.toString();

            // 若字段是引用基础资料的扩展字段（BasedataPropField），
            // 将字段标识转换为 基础资料控件标识.显示属性；无法转换的字段跳过
            if (ap instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) ap;
                Field<?> field = fieldAp.getField();
                // Example: a BasedataPropField that refers to a basedata control with key
                // "material" and display property "number" is stored as "material.number". A field
                // that cannot be mapped to a sibling control and a display property is left out
                // entirely.
                if (field instanceof BasedataPropField) {
                    BasedataPropField bpField = (BasedataPropField) field;
                    String refBaseFieldId = bpField.getRefBaseFieldId();
                    String refDisplayProp = bpField.getRefDisplayProp();
                    if (StringUtils.isBlank(refBaseFieldId) || StringUtils.isBlank(refDisplayProp)) {
                        continue;
                    }
                    // 在当前控件列表中，通过 refBaseFieldId 找到对应基础资料控件的 key
                    String refBaseFieldKey = null;
                    // The referenced basedata control is looked up only in the current items list,
                    // which is the same entry level. The first control whose field id matches
                    // wins.
                    for (ControlAp<?> sibling : items) {
                        if (!(sibling instanceof FieldAp)) {
                            continue;
                        }
                        Field<?> siblingField = ((FieldAp) sibling).getField();
                        if (siblingField != null && refBaseFieldId.equals(siblingField.getId())) {
                            refBaseFieldKey = sibling.getKey();
                            break;
                        }
                    }
                    if (StringUtils.isBlank(refBaseFieldKey)) {
                        continue;
                    }
                    // refDisplayProp 可能是 name/number，也可能是复杂属性，如 organization.name
                    String displayProp = refDisplayProp;
                    // Only a dotted path loses its trailing ".name". "organization.name" becomes
                    // "organization", giving "material.organization". A plain "name" has no dot
                    // and is kept.
                    if (displayProp.contains(".") && displayProp.endsWith(".name")) {
                        // 去掉末尾的 .name
                        displayProp = displayProp.substring(0, displayProp.length() - 5);
                    }
                    if (StringUtils.isBlank(displayProp)) {
                        continue;
                    }
                    proKey = refBaseFieldKey + "." + displayProp;
                }
            }

            if (null != entityObj) {
                // The property is looked up by the control's original key, not by a key rewritten
                // above.
                DynamicProperty pro = entityObj.getDynamicObjectType().getProperty(ap.getKey());
                if (pro instanceof BasedataProp) {
                    BasedataProp bdPro = (BasedataProp) pro;
                    // A basedata property without a base entity id makes the whole field leave the
                    // map, not only its sub-properties.
                    if (null == bdPro.getBaseEntityId()) {
                        continue;
                    }

                    DataEntityPropertyCollection proCols = bdPro.getComplexType().getProperties();
                    Map<String, String> refProMap = new HashMap<>();
                    for (IDataEntityProperty dtPro : proCols) {
                        // Id-like and internal properties are not offered as sub-properties. Only
                        // the remaining names are candidates, and each is later matched against
                        // the worker results.
                        if (dtPro.getName().endsWith("_id")
                                || "multilanguagetext".equals(dtPro.getName())
                                || "masterid".equals(dtPro.getName())
                                || "id".equals(dtPro.getName())) {
                            continue;
                        }
                        refProMap.put(dtPro.getName(), text + "." + dtPro.getName());
                    }
                    // All three maps share the field key. updateBdRefName joins them on it to
                    // build "field.prop" keys and "FieldName.PropCaption" values.
                    baseDataNameMap.put(ap.getKey(), text);
                    baseDataEntityMap.put(ap.getKey(), bdPro.getBaseEntityId());
                    baseDataProMap.put(ap.getKey(), refProMap);
                }
            }

            // Inside an entry, key and name are both prefixed. Field "qty" named "Quantity" in
            // entry "entryentity" named "Details" becomes "entryentity.qty" mapped to
            // "Details.Quantity".
            if (null != parent) {
                val = new StringBuilder();
                val.append(parent.getKey());
                val.append('.');
                val.append(proKey);
                proKey = val.toString();

                val = new StringBuilder();
                val.append(parent.getName());
                val.append('.');
                val.append(ap.getName());
                text = val.toString();
            }
            columnMap.put(proKey, text);
        }
        // Sub-property entries are appended only when a reference object was given. Each entry
        // level runs its own resolution with its own parent, and the time spent is logged.
        if (null != entityObj) {
            LowTimer timer = new LowTimer();
            updateBdRefName(parent, columnMap, baseDataEntityMap, baseDataNameMap, baseDataProMap);
            BizLog.log("updateBdRefName cost:" + timer.msValue());
        }
        return columnMap;
    }

    /**
     * Collects the distinct base entity ids and submits one PdsMetaDataTask per id to the
     * "scm.common.METADATA_BD_WORKER" pool. Each task shares entityProMap and the latch. After
     * waiting on the latch, it adds "field.prop" to "FieldName.PropCaption" for each candidate
     * property that has a caption in the task results.
     */
    private static void updateBdRefName(final ControlAp<?> parent, Map<String, String> columnMap, Map<String,
            String> baseDataEntityMap, Map<String, String> baseDataNameMap, Map<String, Map<String, String>> baseDataProMap) {
        Set<String> entityKeySet = new HashSet<>(baseDataEntityMap.size());
        for (Entry<String, String> baseDataEntity : baseDataEntityMap.entrySet()) {
            if (null == baseDataEntity.getValue()) {
                continue;
            }
            entityKeySet.add(baseDataEntity.getValue());
        }
        Set<String> handledEntitySet = new HashSet<>(entityKeySet.size());

        // The latch count equals the number of distinct ids. getPro never stores a null entity id,
        // so exactly one task is submitted per counted id, and await returns once each task has
        // counted down.
        final CountDownLatch countDownLatch = new CountDownLatch(entityKeySet.size());
        ConcurrentHashMap<String, Map<String, String>> entityProMap = new ConcurrentHashMap<>(baseDataEntityMap.size());
        for (Entry<String, String> baseDataEntity : baseDataEntityMap.entrySet()) {
            // handledEntitySet keeps two fields that point to the same basedata entity from
            // starting a second task.
            if (!handledEntitySet.add(baseDataEntity.getValue())) {
                continue;
            }
            PdsMetaDataTask metaDataTask = new PdsMetaDataTask(baseDataEntity.getValue(), entityProMap, countDownLatch);
            ThreadPoolServiceFactory.create().execute(metaDataTask, "scm.common.METADATA_BD_WORKER");
        }
        try {
            // On interruption, the error is logged and the method goes on with whatever results
            // are already in entityProMap.
            countDownLatch.await();
        } catch (InterruptedException e) {
            BizLog.log("contDaowLatch exception :" + e.getMessage());
        }

        for (Entry<String, Map<String, String>> baseDataPro : baseDataProMap.entrySet()) {
            String entityKey = baseDataEntityMap.get(baseDataPro.getKey());
            // An entity with no result from its task contributes nothing; its fields keep only
            // their own entry in columnMap.
            Map<String, String> proMap = entityProMap.get(entityKey);
            if (null == proMap) {
                continue;
            }
            for (Entry<String, String> proEntry : baseDataPro.getValue().entrySet()) {
                String proText = proMap.get(proEntry.getKey());
                if (null == proText) {
                    continue;
                }
                if (null != parent) {
                    // Example: in entry "entry" named "Details", field "supplier" named "Supplier"
                    // with sub-property "name" captioned "Name" gives key "entry.supplier.name"
                    // and value "Details.Supplier.Name".
                    columnMap.put(parent.getKey() + "." + baseDataPro.getKey() + "." + proEntry.getKey(),
                            parent.getName().toString() + "." + baseDataNameMap.get(baseDataPro.getKey()) + "." + proText);
                } else {
                    columnMap.put(baseDataPro.getKey() + "." + proEntry.getKey(),
                            baseDataNameMap.get(baseDataPro.getKey()) + "." + proText);
                }
            }
        }
    }

    /**
     * 获取实体的 字段属性集合，包括隐藏字段属性
     *
     * @param entityKey
     * @param isHidden
     * @return
     */
    public static Set<String> getAllProSet(String entityKey, boolean isHidden, boolean includeRef, boolean includeContainer) {
        // Returns only field keys, as a HashSet with no defined order, built by getProSet. With
        // includeRef, header basedata fields add "field.prop" keys. An unknown entity number gives
        // an empty set.
        Set<String> proSet = new HashSet<>();
        FormMetadata formmeta = getFormMetaData(entityKey);
        if (null != formmeta) {
            DynamicObject entityObj = null;
            if (includeRef) {
                entityObj = BusinessDataServiceHelper.newDynamicObject(entityKey);
            }
            proSet = PdsMetadataUtil.getProSet(entityObj, formmeta.getItems(), null, isHidden, includeRef, includeContainer);
        }
        return proSet;
    }

    /**
     * Convenience overload with includeContainer false, so container controls are skipped.
     */
    public static Set<String> getAllProSet(String entityKey, boolean isHidden, boolean includeRef) {

        return  getAllProSet(entityKey, isHidden, includeRef, false);
    }

    /**
     * Convenience overload with includeContainer false.
     */
    public static Set<String> getProSet(DynamicObject entityObj, List<ControlAp<?>> items,
                                        ControlAp<?> parent, boolean isHidden, boolean isRef) {
        return getProSet(entityObj, items, parent, isHidden, isRef, false);
    }

    /**
     * Differs from getPro in several ways. Toolbars are also skipped. BasedataPropField fields are
     * left out. Basedata sub-property keys are added directly from the property type, with no
     * worker lookup. Entry recursion passes a null reference object, so only header basedata
     * fields are expanded. The isRef flag is only passed along in recursive calls and does not
     * change the result on its own.
     */
    public static Set<String> getProSet(DynamicObject entityObj, List<ControlAp<?>> items,
                                        ControlAp<?> parent, boolean isHidden, boolean isRef, boolean includeContainer) {
        Set<String> proSet = new HashSet<>();
        EntryAp entryAp = null;
        StringBuilder val = null;
        for (ControlAp<?> ap : items) {
            if (ap instanceof EntryAp) {
                int result = ap.getName().toString().indexOf("(MOV)");
                if (result != -1) {
                    continue;
                }
                entryAp = (EntryAp) ap;
                proSet.addAll(getProSet(null, entryAp.getItems(), entryAp, isHidden, isRef, includeContainer));
                continue;
            }
            if ((ap instanceof BillFormAp) || (ap instanceof ButtonAp)
                    || (ap instanceof BarItemAp)
                    || (ap instanceof FlexPanelAp) || (ap instanceof VectorAp)
                    || (ap instanceof ToolbarAp)) {
                continue;
            }
            if (includeContainer) {
                // With includeContainer set, a container directly under an entry is walked with
                // the same entry as parent, so its fields come out as "entry.field". That nested
                // call uses the five-argument overload, so containers inside it are skipped. A
                // container outside an entry is not skipped here and, if visible and named, its
                // own key is added.
                if ((ap instanceof ContainerAp) && (parent instanceof EntryAp)) {
                    proSet.addAll(getProSet(null, ((ContainerAp) ap).getItems(), parent, isHidden, isRef));
                    // 递归查询单据体内容器中的字段
                    continue;
                }
            } else {
                if (ap instanceof ContainerAp) {
                    continue;
                }
            }
            if (((null == parent) && (ap instanceof EntryFieldAp))) {
                continue;
            }
            if (!isHidden) {
                int visVal = ap.getVisibleValue();
                if (ap.isHidden() || visVal == 0) {
                    continue;
                }
            }
            Object displayName = ap.getName();
            if (null == displayName) {
                continue;
            }

            String proKey = ap.getKey();


            // 引用基础资料属性的扩展字段不加入字段集合
            if (ap instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) ap;
                Field<?> field = fieldAp.getField();
                // Fields that show a property of another basedata control are not added, neither
                // under their own key nor rewritten.
                if (field instanceof BasedataPropField) {
                    continue;
                }
            }

            if (null != entityObj) {
                DynamicProperty pro = entityObj.getDynamicObjectType().getProperty(ap.getKey());
                if (pro instanceof BasedataProp) {
                    BasedataProp bdPro = (BasedataProp) pro;
                    if (null == bdPro.getBaseEntityId()) {
                        continue;
                    }

                    DataEntityPropertyCollection proCols = bdPro.getComplexType().getProperties();
                    for (IDataEntityProperty dtPro : proCols) {
                        if (dtPro.getName().endsWith("_id")
                                || "multilanguagetext".equals(dtPro.getName())
                                || "masterid".equals(dtPro.getName())
                                || "id".equals(dtPro.getName())) {
                            continue;
                        }
                        // Sub-property keys carry no entry prefix. For example, field "supplier"
                        // adds "supplier.number" next to "supplier".
                        proSet.add(ap.getKey() + "." + dtPro.getName());
                    }
                }
            }

            if (null != parent) {
                val = new StringBuilder();
                val.append(parent.getKey());
                val.append('.');
                val.append(proKey);
                proKey = val.toString();
            }
            proSet.add(proKey);
        }
        return proSet;
    }

    /**
     * Returns one string per entry grid (excluding names with "(MOV)") or per attachment panel,
     * depending on controlType. Each string is built from the control key, the separator "|" and
     * the control name. A null argument, an unknown entity or another control type gives an empty
     * list.
     */
    public static List<String> getEntityKey_namesByControlType(String entityKey, String controlType) {
        List<String> entityKeyList = new ArrayList<>(8);
        if (Objects.isNull(entityKey) || Objects.isNull(controlType)) {
            return entityKeyList;
        }

        FormMetadata formMetadata = getFormMetaData(entityKey);
        if (null == formMetadata) {
            return entityKeyList;
        }

        List<ControlAp<?>> items = formMetadata.getItems();

        for (ControlAp<?> item : items) {
            switch (controlType) {
                case "entryap":
                    //单据体：跳过名称含(MOV)的单据体
                    if (item instanceof EntryAp) {
                        int result = item.getName().toString().indexOf("(MOV)");
                        if (result == -1) {
                            entityKeyList.add(PdsCommonUtils.buildString(item.getKey(), "|", item.getName()));
                        }
                    }
                    break;
                case "attachmentpanelap":
                    //附件面板
                    if (item instanceof AttachmentPanelAp) {
                        entityKeyList.add(PdsCommonUtils.buildString(item.getKey(), "|", item.getName()));
                    }
                    break;
                default:
                    break;
            }
        }

        return entityKeyList;
    }
}
