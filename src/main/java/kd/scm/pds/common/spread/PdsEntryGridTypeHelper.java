/*
 * Adds runtime-only simple properties to the "entryentity" EntryType of a form model, so columns
 * without predefined fields can hold values. ensureDynamicPropsRegistered first registers on the
 * model's own MainEntityType. Only when the thrown message contains one of two localized phrases
 * does it clone the type, register on the clone and write the clone into a MainEntityType-holding
 * field of the model by reflection. ensureCollectionTypeRegistered then points the data entity's
 * entry collection at the current EntryType, also by reflection. Every property gets dbIgnore, an
 * empty alias and an empty display name.
 */
package kd.scm.pds.common.spread;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.util.ReflectionUtils;
import kd.scm.pds.common.spread.PdsSpreadFullConfig.FieldMapping;

/**
 * Entry Grid 动态属性注册助手。
 * 职责：根据列映射配置在分录（entryentity）的 EntryType 上注册动态属性，
 * 使非预定义字段名的列也能通过数据模型读写。
 *
 * 当前实体类型不允许修改时，先克隆 MainEntityType 并在副本上注册动态属性，
 * 再通过 swapModelEntityType 用反射把副本设回数据模型。
 */
class PdsEntryGridTypeHelper {

    private PdsEntryGridTypeHelper() {
        // 工具类，禁止实例化
    }

    /**
     * 确保数据模型的 EntryType 包含所有动态属性字段。
     * 直接注册失败且异常信息表明类型不可修改时，改为克隆类型注册后替换回模型。
     *
     * @param dynamicFieldKeys    需要注册的动态字段Key列表
     * @param fieldKeyMappingMap  字段Key → FieldMapping 映射
     * @param model               数据模型
     * @return true 表示注册成功，false 表示无需注册或注册失败
     */
    static boolean ensureDynamicPropsRegistered(List<String> dynamicFieldKeys,
                                                 Map<String, FieldMapping> fieldKeyMappingMap,
                                                 IDataModel model) {
        // An empty key list returns false just like a failure, so callers cannot tell "nothing to
        // do" from "did not work".
        if (dynamicFieldKeys == null || dynamicFieldKeys.isEmpty()) {
            return false;
        }

        try {
            MainEntityType currentType = model.getDataEntityType();
            if (currentType == null) {
                return false;
            }

            try {
                // 直接在当前 MainEntityType 上注册动态属性
                registerDynamicProps(currentType, dynamicFieldKeys, fieldKeyMappingMap);
                // Also reached when the type has no "entryentity", because registerDynamicProps
                // then returns without registering anything.
                return true;
            } catch (RuntimeException ex) {
                // 类型不可修改时：克隆 MainEntityType，注册动态属性后设回模型
                String msg = ex.getMessage();
                // The fallback depends on the exception message containing one of two resource
                // strings; the match is a plain substring test against the texts ResManager
                // returns.
                if (msg != null && (msg.contains(ResManager.loadKDString("单例", "PdsEntryGridTypeHelper_0", "scm-pds-common", new Object[0])) || msg.contains(ResManager.loadKDString("不允许修改", "PdsEntryGridTypeHelper_1", "scm-pds-common", new Object[0])))) {
                    return forceRegisterOnSealedType(currentType, model, dynamicFieldKeys, fieldKeyMappingMap);
                }
                // Other runtime exceptions are rethrown only to land in the outer catch, which
                // turns them into false.
                throw ex;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 确保数据包中分录集合的 DynamicObjectType 与模型当前的 EntryType 一致，
     * 不一致时通过反射替换为最新 EntryType，使新注册的动态属性在集合行上可用。
     *
     * @param dynamicFieldKeys 动态字段Key列表（为空时不处理）
     * @param model 数据模型
     */
    static void ensureCollectionTypeRegistered(List<String> dynamicFieldKeys, IDataModel model) {
        if (dynamicFieldKeys == null || dynamicFieldKeys.isEmpty()) {
            return;
        }
        try {
            MainEntityType mainType = model.getDataEntityType();
            // A missing entity returns quietly; a non-EntryType under this key throws
            // ClassCastException, which the catch swallows.
            EntryType updatedEntryType = (EntryType) mainType.getAllEntities().get("entryentity");
            if (updatedEntryType == null) {
                return;
            }
            DynamicObject dataEntity = model.getDataEntity(true);
            if (dataEntity == null) {
                return;
            }
            Object collObj = dataEntity.get("entryentity");
            if (!(collObj instanceof DynamicObjectCollection)) {
                return;
            }
            DynamicObjectCollection collection = (DynamicObjectCollection) collObj;
            // Compared by reference: only the very same EntryType instance counts as up to date,
            // and any other instance triggers replacement.
            if (collection.getDynamicObjectType() == updatedEntryType) {
                return;
            }
            // replaceCollectionType looks the EntryType up from the model again instead of reusing
            // updatedEntryType.
            replaceCollectionType(collection, model);
        } catch (Exception e) {
            // 非致命，忽略
        }
    }

    /**
     * 通过反射替换 DynamicObjectCollection 内部的 DynamicObjectType 字段。
     *
     * 遍历集合类的字段（含父类），把第一个 DynamicObjectType 类型的字段
     * 设置为最新的 EntryType。
     *
     * @param collection 待修复的集合
     * @param model      数据模型（用于获取最新的 EntryType）
     */
    private static void replaceCollectionType(DynamicObjectCollection collection, IDataModel model) {
        try {
            MainEntityType mainType = model.getDataEntityType();
            EntryType newEntryType = (EntryType) mainType.getAllEntities().get("entryentity");
            if (newEntryType == null) {
                return;
            }
            // 使用反射逐字段查找 DynamicObjectType 子类型
            AtomicBoolean replaced = new AtomicBoolean(false);
            // The filter admits fields whose declared type is DynamicObjectType or a subclass; the
            // first admitted field is overwritten whatever it held before.
            ReflectionUtils.doWithFields(collection.getClass(), field -> {
                if (!replaced.get()) {
                    ReflectionUtils.makeAccessible(field);
                    ReflectionUtils.setField(field, collection, newEntryType);
                    replaced.set(true);
                }
            }, field -> DynamicObjectType.class.isAssignableFrom(field.getType()));
        } catch (Exception e) {
            // 替换失败时忽略
        }
    }

    /**
     * 在指定 MainEntityType 上注册所有需要的动态属性。
     *
     * @param mainType 主实体类型（可能是原版或克隆版）
     * @param dynamicFieldKeys 需要注册的字段Key列表
     * @param fieldKeyMappingMap 字段Key → FieldMapping 映射
     */
    static void registerDynamicProps(MainEntityType mainType,
                                              List<String> dynamicFieldKeys,
                                              Map<String, FieldMapping> fieldKeyMappingMap) {
        EntryType entryType = (EntryType) mainType.getAllEntities().get("entryentity");
        if (entryType == null) {
            return;
        }
        for (String fieldKey : dynamicFieldKeys) {
            // fm is looked up before the existence check but only matters for keys not yet
            // registered; a key with no mapping gets a default TextProp.
            Object existingProp = entryType.getProperty(fieldKey);
            FieldMapping fm = fieldKeyMappingMap.get(fieldKey);
            if (existingProp != null) {
                // 已有属性，不重复注册
                continue;
            }
            // needsIdCompanion 字段本身就是 _id 字段时，单独注册为 DecimalProp
            if (fm != null && fm.needsIdCompanion() && fieldKey.endsWith("_id")) {
                DecimalProp idProp = new DecimalProp();
                idProp.setScale(0);
                idProp.setName(fieldKey);
                idProp.setDisplayName(new LocaleString());
                idProp.setDbIgnore(true);
                idProp.setAlias("");
                entryType.registerSimpleProperty(idProp);
                continue;
            }
            // 其他字段按 dataType 选对应 prop 类型
            // needsIdCompanion 字段需要同时注册主字段和 _id 伴随字段
            DynamicSimpleProperty mainProp = createDynamicProp(fieldKey, fm);
            entryType.registerSimpleProperty(mainProp);
            if (fm != null && fm.needsIdCompanion() && !fieldKey.endsWith("_id")) {
                // 注册伴随 _id Decimal 属性
                String idFieldKey = fieldKey + "_id";
                // The companion is skipped if already present, for instance when "supplier_id"
                // came earlier in the key list.
                if (entryType.getProperty(idFieldKey) == null) {
                    DecimalProp idProp = new DecimalProp();
                    idProp.setScale(0);
                    idProp.setName(idFieldKey);
                    idProp.setDisplayName(new LocaleString());
                    idProp.setDbIgnore(true);
                    idProp.setAlias("");
                    entryType.registerSimpleProperty(idProp);
                }
            }
        }
    }

    /**
     * 注册基础资料属性（附带 RefId 属性）。
     * 按 fm 配置的基础资料实体设置 baseEntityId 与 complexType，再注册 "_id" 后缀的 RefId 属性。
     */
    private static void registerBasedataPropWithRefId(EntryType entryType, String fieldKey,
                                                       FieldMapping fm) {
        BasedataProp bdProp = new BasedataProp();
        String entityNumber = fm.getBasedataEntity();
        try {
            // If the entity lookup fails, the property is still registered, just without a base
            // entity id or complex type.
            MainEntityType baseType = EntityMetadataCache.getDataEntityType(entityNumber);
            bdProp.setBaseEntityId(baseType.getName());
            bdProp.setComplexType(baseType);
        } catch (Exception e) {
            // 获取失败时跳过实体类型设置
        }
        DynamicSimpleProperty prop = (DynamicSimpleProperty) (Object) bdProp;
        prop.setName(fieldKey);
        prop.setDisplayName(new LocaleString());
        prop.setDbIgnore(true);
        prop.setAlias("");
        entryType.registerSimpleProperty(prop);

        // 额外注册 RefId 属性（_id 后缀）
        String refIdKey = fieldKey + "_id";
        try {
            DynamicSimpleProperty refIdProp = bdProp.createRefIDProp();
            refIdProp.setName(refIdKey);
            refIdProp.setDbIgnore(true);
            refIdProp.setAlias("");
            // The base data property is linked to the RefId property even when a property with
            // that key already exists and the registration below is skipped.
            bdProp.setRefIdPropName(refIdKey);
            bdProp.setRefIdProp(refIdProp);
            if (entryType.getProperty(refIdKey) == null) {
                entryType.registerSimpleProperty(refIdProp);
            }
        } catch (Exception e) {
            // 创建或注册 RefId 属性失败时忽略
        }
    }

    /**
     * 根据 FieldMapping.dataType 创建对应的动态简单属性。
     */
    static DynamicSimpleProperty createDynamicProp(String fieldKey, FieldMapping fm) {
        if (fm == null) {
            return createDefaultTextProp(fieldKey);
        }
        String dataType = fm.getDataType();
        DynamicSimpleProperty prop;
        // Codes are checked in this order: "7" Boolean, "5" date, "1" integer, "2" decimal with
        // scale 0, "A" text. Only after these does isNumericType choose a decimal, so "2" keeps
        // scale 0 regardless of its format.
        if ("7".equals(dataType)) {
            prop = new BooleanProp();
        } else if ("5".equals(dataType)) {
            prop = new DateProp();
        } else if ("1".equals(dataType)) {
            prop = new IntegerProp();
        } else if ("2".equals(dataType)) {
            DecimalProp dp = new DecimalProp();
            dp.setScale(0);
            prop = dp;
        } else if ("A".equals(dataType)) {
            prop = new TextProp();
        } else if (fm.isNumericType()) {
            // 其他数值类型字段：精度取自格式，默认 2 位
            DecimalProp dp = new DecimalProp();
            // 2 is the fallback scale handed to parseScaleFromFormat.
            dp.setScale(PdsSpreadHelper.parseScaleFromFormat(fm.getFormat(),
                    2));
            prop = dp;
        } else {
            // Any remaining mapping that isNumericType rejects becomes text.
            prop = new TextProp();
        }
        prop.setName(fieldKey);
        prop.setDisplayName(new LocaleString());
        prop.setDbIgnore(true);
        prop.setAlias("");
        return prop;
    }

    /**
     * 为没有 FieldMapping 的 Key 创建默认 TextProp（兜底）。
     */
    private static TextProp createDefaultTextProp(String fieldKey) {
        TextProp prop = new TextProp();
        prop.setName(fieldKey);
        prop.setDisplayName(new LocaleString());
        prop.setDbIgnore(true);
        prop.setAlias("");
        return prop;
    }

    /**
     * 克隆 MainEntityType 并注册动态属性，然后通过反射将克隆类型设回数据模型。
     * 避免直接修改不可修改的 MainEntityType。
     *
     * 实施方案：
     * 1. 克隆 MainEntityType
     * 2. 在克隆类型的 EntryType 上注册动态属性
     * 3. 反射替换模型中持有 MainEntityType 的字段
     */
    private static boolean forceRegisterOnSealedType(MainEntityType mainType, IDataModel model,
                                                      List<String> dynamicFieldKeys,
                                                      Map<String, FieldMapping> fieldKeyMappingMap) {
        try {
            // 克隆 MainEntityType
            MainEntityType clonedType = (MainEntityType) mainType.clone();

            // 在克隆的类型上注册动态属性
            registerDynamicProps(clonedType, dynamicFieldKeys, fieldKeyMappingMap);

            // 通过反射将克隆的 MainEntityType 设回 model
            return swapModelEntityType(model, clonedType);
        } catch (CloneNotSupportedException ex) {
            // Any failure while cloning, registering or swapping yields false.
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 通过反射将 model 中持有 MainEntityType 的字段替换为克隆的 MainEntityType。
     * 遍历 model 类（含父类）的字段，只替换第一个当前值为 MainEntityType 的字段。
     */
    private static boolean swapModelEntityType(Object model, MainEntityType newType) {
        AtomicBoolean replaced = new AtomicBoolean(false);
        ReflectionUtils.doWithFields(
                model.getClass(),
                field -> {
                    if (!replaced.get()) {
                        try {
                            ReflectionUtils.makeAccessible(field);
                            Object old = ReflectionUtils.getField(field, model);
                            // Checking the current value means a broadly typed field is replaced
                            // only when it already holds a MainEntityType; the first such field in
                            // walk order wins.
                            if (old instanceof MainEntityType) {
                                ReflectionUtils.setField(field, model, newType);
                                replaced.set(true);
                            }
                        } catch (Exception e) {
                            // 忽略单个字段反射失败
                        }
                    }
                },
                field -> {
                    // 只筛选 MainEntityType 相关的字段
                    Class<?> ft = field.getType();
                    // Admits fields declared as MainEntityType or any supertype of it other than
                    // Object, so a field declared with a broader type is considered too.
                    return ft.isAssignableFrom(MainEntityType.class) && ft != Object.class;
                });
        return replaced.get();
    }
}
