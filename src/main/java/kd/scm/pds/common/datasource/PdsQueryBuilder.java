/*
 * Builds the comma-separated select-property strings and value conversions used when querying a
 * data-source entity. The buildSelectProperties overloads all lead to one core method. It starts
 * from id, adds each requested field and, guided by a srcfieldtype map, DISPLAY_PROP_OVERRIDES and
 * entity metadata, adds root fields and display sub-properties. A LinkedHashSet keeps first-seen
 * order and drops duplicates. buildAllFieldsSelect works from the entity's own property list, and
 * stripRefNameFields removes dotted entries. Metadata failures give fewer fields or an unconverted
 * value instead of an exception.
 */
package kd.scm.pds.common.datasource;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.scm.pds.common.dataresolve.PdsComboCaptionResolver;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询属性选择器
 *
 * <p>职责：</p>
 * <ul>
 *     <li>构建 comboCaptions：字段 → (comboValue → 显示文本)</li>
 *     <li>构建 selectProperties：把字段去重 + id 兜底，并按元数据追加基础资料显示属性</li>
 * </ul>
 */
final class PdsQueryBuilder {

    /**
     * 字段名 → 显示属性名的覆盖映射表
     * 命中时 selectProperties 追加 "{field}.{displayProp}"。
     */
    private static final Map<String, String> DISPLAY_PROP_OVERRIDES = PdsDataSourceConstant.DISPLAY_PROP_OVERRIDES;

    private PdsQueryBuilder() {
    }

    /**
     * Returns true when rootField has an override entry, after adding the root and, if the mapped
     * display property is not blank, "root.display". A blank mapping still counts as handled and
     * adds only the root, so the caller skips its own metadata-based additions.
     */
    private static boolean tryAppendOverrideDisplay(String rootField, Set<String> set) {
        if (!DISPLAY_PROP_OVERRIDES.containsKey(rootField)) {
            return false;
        }
        set.add(rootField);
        String displayProp = DISPLAY_PROP_OVERRIDES.get(rootField);
        if (StringUtils.isNotBlank(displayProp)) {
            set.add(rootField + '.' + displayProp);
        }
        return true;
    }

    /**
     * 构建 comboCaptions：委托 PdsComboCaptionResolver 把 value → caption 映射
     */
    static Map<String, Map<String, String>> buildComboCaptions(MainEntityType entityType, Iterable<String> whenFields) {
        return PdsComboCaptionResolver.buildCaptions(entityType, whenFields);
    }

    /**
     * 构建 selectProperties，按业务对象元数据自动追加基础资料字段的显示属性。
     *
     * @param fields        字段名 Iterable
     * @param srcBizObj     主业务对象编码
     * @return 去重逗号分隔串
     */
    static String buildSelectProperties(Iterable<String> fields, String srcBizObj) {
        return buildSelectProperties(fields, srcBizObj, Collections.<String, String>emptyMap());
    }

    /**
     * 同上，额外接收 srcfieldtype 显式覆盖 Map（key=字段编码，value=srcfieldtype 字符串）
     * <p>
     * 字段的 srcfieldtype 为 "8" 时只追加根字段；Map 为空时仅按元数据属性类型判定。</p>
     */
    static String buildSelectProperties(Iterable<String> fields, String srcBizObj,
                                        Map<String, String> explicitSrcFieldTypes) {
        // A blank code or a metadata lookup failure leaves entityType null, which the core method
        // treats as no metadata: only id and the given fields are selected.
        MainEntityType entityType = null;
        try {
            if (StringUtils.isNotBlank(srcBizObj)) {
                entityType = EntityMetadataCache.getDataEntityType(srcBizObj);
            }
        } catch (RuntimeException ignore) {
            // 元数据加载失败时按无元数据处理
        }
        return buildSelectProperties(fields, entityType, explicitSrcFieldTypes);
    }

    /**
     * 无 srcfieldtype Map 的重载，内部传空 Map。
     */
    static String buildSelectProperties(Iterable<String> fields, MainEntityType entityType) {
        return buildSelectProperties(fields, entityType, Collections.<String, String>emptyMap());
    }

    /**
     * 核心实现：entityType 可为 null，此时仅 id 兜底 + 原字段。
     * 追加规则：
     * 1. srcfieldtype=="8" -> 仅追加根字段
     * 2. 命中 DISPLAY_PROP_OVERRIDES 或 ItemClassProp -> 追加根字段及其显示属性
     * 3. 其余字段原样追加；若根字段为基础资料类型：无 "." 路径时追加 "{field}.name"，否则追加根字段
     */
    static String buildSelectProperties(Iterable<String> fields, MainEntityType entityType,
                                        Map<String, String> explicitSrcFieldTypes) {
        // id 兜底总是存在
        Set<String> set = new LinkedHashSet<>();
        // id is inserted first, so it always leads the list and is present even when fields is
        // null or every field is blank.
        set.add("id");
        if (fields != null) {
            for (String f : fields) {
                if (StringUtils.isBlank(f)) {
                    continue;
                }
                // 根字段
                int dot = f.indexOf('.');
                // The rules below are keyed on the part before the first dot; for example,
                // "supplier.number" has the root "supplier".
                String rootField = dot > 0 ? f.substring(0, dot) : f;
                // Srcfieldtype "8" takes precedence over overrides and metadata: for
                // "supplier.number" only "supplier" is added, and the dotted path itself is not
                // selected.
                if (explicitSrcFieldTypes != null && "8".equals(explicitSrcFieldTypes.get(rootField))) {
                    // 显式指定为 "8" 时只追加根字段
                    set.add(rootField);
                    continue;
                }
                // tryAppend* 返回 true 表示已追加
                if (tryAppendOverrideDisplay(rootField, set)) {
                    continue;
                }
                if (entityType != null && tryAppendItemClass(entityType, rootField, set)) {
                    continue;
                }
                // 原字段本身
                set.add(f);
                if (entityType == null) {
                    continue;
                }
                try {
                    IDataEntityProperty prop = entityType.findProperty(rootField);
                    // Extras are added only for non-item-class properties whose value type is a
                    // DynamicObject; plain text or number fields stop here with just the field
                    // itself.
                    if (!(prop instanceof DynamicProperty) || prop instanceof ItemClassProp) {
                        continue;
                    }
                    Class<?> pType = ((DynamicProperty) prop).getPropertyType();
                    if (pType == null || !DynamicObject.class.isAssignableFrom(pType)) {
                        continue;
                    }
                    // With supplier as a base-data field, "supplier" adds "supplier.name", while
                    // "supplier.number" adds the root "supplier". Fields
                    // ["supplier.number","billno"] therefore give
                    // "id,supplier.number,supplier,billno".
                    if (dot < 0) {
                        set.add(f + ".name");
                    } else {
                        set.add(rootField);
                    }
                } catch (RuntimeException ignore) {
                    // 元数据解析失败时仅保留原字段
                }
            }
        }
        return String.join(",", set);
    }

    /**
     * 字段元数据类型为 ItemClassProp 时，追加根字段、类型字段及显示属性。
     *
     * @return 已追加则返回 true
     */
    private static boolean tryAppendItemClass(MainEntityType entityType, String rootField, Set<String> set) {
        // Adds the root, the item-class type field when the property names one, and "root.name"
        // unless an override entry supplies another display property. A metadata error returns
        // false, so the caller falls back to plain field handling.
        try {
            IDataEntityProperty prop = entityType.findProperty(rootField);
            if (!(prop instanceof ItemClassProp)) {
                return false;
            }
            set.add(rootField);
            String typePropName = ((ItemClassProp) prop).getTypePropName();
            if (StringUtils.isNotBlank(typePropName)) {
                set.add(typePropName);
            }
            String displayProp = DISPLAY_PROP_OVERRIDES.containsKey(rootField)
                ? DISPLAY_PROP_OVERRIDES.get(rootField)
                : "name";
            if (StringUtils.isNotBlank(displayProp)) {
                set.add(rootField + '.' + displayProp);
            }
            return true;
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    /**
     * 构建包含数据源实体全部可用字段的 selectProperties
     * <p>选择规则：
     * 跳过 DynamicObjectCollection 分录及无别名的属性；
     * 基础资料同级追加显示属性 "{field}.name"；
     * ItemClassProp 追加类型字段，命中 DISPLAY_PROP_OVERRIDES 时用覆盖后的 display prop。</p>
     *
     * @param srcBizObj 数据源实体编码
     * @return 逗号分隔的字段列表，metadata 解析失败时兜底返回 "id"
     */
    static String buildAllFieldsSelect(String srcBizObj) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(srcBizObj);
            return buildAllFieldsSelect(entityType);
        } catch (RuntimeException e) {
            // metadata 解析失败兜底，至少返回 id
            return "id";
        }
    }

    /**
     * 基于已解析的 MainEntityType 构建 selectProperties
     */
    static String buildAllFieldsSelect(MainEntityType entityType) {
        try {
            if (entityType == null) {
                return "id";
            }
            Set<String> allFields = new LinkedHashSet<>();
            allFields.add("id");
            // Walks only the main entity's top-level properties and skips entry collections and
            // properties without an alias.
            for (IDataEntityProperty prop : entityType.getProperties()) {
                if (!(prop instanceof DynamicProperty)) {
                    continue;
                }
                DynamicProperty dp = (DynamicProperty) prop;
                Class<?> pType = dp.getPropertyType();
                if (pType == null || DynamicObjectCollection.class.isAssignableFrom(pType)) {
                    continue;
                }
                if (dp.getAlias() == null || dp.getAlias().isEmpty()) {
                    continue;
                }
                String pname = prop.getName();
                allFields.add(pname);
                // Item-class properties add their type field and a display property, either the
                // override or name. Other DynamicObject-typed properties add "field.name", or
                // "field.display" from an override; a blank override adds nothing extra.
                if (prop instanceof ItemClassProp) {
                    String typePropName = ((ItemClassProp) prop).getTypePropName();
                    if (StringUtils.isNotBlank(typePropName)) {
                        allFields.add(typePropName);
                    }
                    String displayProp = DISPLAY_PROP_OVERRIDES.containsKey(pname)
                        ? DISPLAY_PROP_OVERRIDES.get(pname)
                        : "name";
                    if (StringUtils.isNotBlank(displayProp)) {
                        allFields.add(pname + '.' + displayProp);
                    }
                } else if (DynamicObject.class.isAssignableFrom(pType)) {
                    if (DISPLAY_PROP_OVERRIDES.containsKey(pname)) {
                        String displayProp = DISPLAY_PROP_OVERRIDES.get(pname);
                        if (StringUtils.isNotBlank(displayProp)) {
                            allFields.add(pname + '.' + displayProp);
                        }
                    } else {
                        allFields.add(pname + ".name");
                    }
                }
            }
            // If only id was collected, no property qualified and the result is "id", the same
            // value returned for null metadata or any runtime failure.
            if (allFields.size() <= 1) {
                return "id";
            }
            return String.join(",", allFields);
        } catch (RuntimeException e) {
            return "id";
        }
    }

    /**
     * 带实体名的过滤条件值类型适配版
     * <p>按属性类型转换值：
     * 属性类型是 Long -> 转为 Long
     * 属性类型是 Integer -> 转为 Integer
     * 属性类型是 String -> String.valueOf
     * 元数据加载失败或转换失败时直接返回原值</p>
     *
     * @param value          运行时值
     * @param srcBizObj      数据源实体编码
     * @param propName       属性标识名
     * @return 适配后的值
     */
    static Object adaptFilterValue(Object value, String srcBizObj, String propName) {
        if (value == null || StringUtils.isBlank(srcBizObj) || StringUtils.isBlank(propName)) {
            return value;
        }
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(srcBizObj);
            return adaptFilterValue(value, type, propName);
        } catch (RuntimeException ignore) {
            return value;
        }
    }

    /**
     * 基于已解析的 MainEntityType 的类型适配版
     */
    static Object adaptFilterValue(Object value, MainEntityType type, String propName) {
        if (value == null || type == null || StringUtils.isBlank(propName)) {
            return value;
        }
        try {
            IDataEntityProperty prop = type.findProperty(propName);
            if (!(prop instanceof DynamicProperty)) {
                return value;
            }
            Class<?> dataType = ((DynamicProperty) prop).getPropertyType();
            // Conversion follows the property's declared type. "123" for a Long property becomes
            // 123L, a Double 3.9 for an Integer property becomes 3 by truncation, and a Long
            // outside int range wraps through intValue. An unparsable string such as "abc" is
            // returned unchanged.
            if (Long.class.equals(dataType) || long.class.equals(dataType)) {
                if (value instanceof Long) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                try {
                    return Long.parseLong(String.valueOf(value));
                } catch (NumberFormatException e) {
                    return value;
                }
            }
            if (Integer.class.equals(dataType) || int.class.equals(dataType)) {
                if (value instanceof Integer) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                try {
                    return Integer.parseInt(String.valueOf(value));
                } catch (NumberFormatException e) {
                    return value;
                }
            }
            // Any non-null value for a String property becomes its String.valueOf text, so 42
            // becomes "42". Other property types keep the value as it is.
            if (String.class.equals(dataType)) {
                return String.valueOf(value);
            }
            return value;
        } catch (RuntimeException ignore) {
            return value;
        }
    }

    /**
     * 去掉包含 "." 的显示属性字段，只保留裸字段
     *
     * @param selectProps 包含展示属性的完整 selectProperties
     * @return 去掉展示属性的裸 selectProperties，为空时返回 "id"
     */
    static String stripRefNameFields(String selectProps) {
        if (selectProps == null || selectProps.isEmpty()) {
            return "id";
        }
        // Removes every dotted display entry, so "id,supplier,supplier.name" becomes
        // "id,supplier". If every part is dotted, the result falls back to "id".
        String[] parts = selectProps.split(",");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.contains(".")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(p);
        }
        return sb.length() > 0 ? sb.toString() : "id";
    }
}
