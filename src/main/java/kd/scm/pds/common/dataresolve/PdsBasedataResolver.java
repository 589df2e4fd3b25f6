package kd.scm.pds.common.dataresolve;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 基础资料（BasedataProp / 数据类型 8）专用解析器。
 *
 * <ul>
 *   <li>{@link #extractName} — 显示文本优先级（名称 → 编号，"ByItem" 排除，否则 null）</li>
 *   <li>{@link #isNoPackageName} — "ByItem" 占位符识别</li>
 *   <li>{@link #navigateNestedFK} — {@code parent.child} 级联 FK 导航</li>
 *   <li>{@link #readNestedDisplay} — 级联 FK 导航后取 child 的显示文本</li>
 *   <li>{@link #readBasedataObject} — {@code row.get(fieldName)} 取出 DynamicObject，失败时走嵌套 FK 回退</li>
 *   <li>{@link #isBasedataProp} / {@link #resolveBaseEntityId} — 元数据判定与 baseEntityId 取值</li>
 * </ul>
 *
 * <p><b>线程安全</b>：本类无状态，所有方法 thread-safe。
 */
public final class PdsBasedataResolver {

    /** 单据基础资料的默认展示属性名（"名称"字段）。 */
    public static final String FIELD_NAME = "name";

    /** 单据基础资料的编号属性名。 */
    public static final String FIELD_NUMBER = "number";

    /**
     * Holds only static helpers; every method returns null or false instead of throwing on bad
     * input or a failed read.
     */
    private PdsBasedataResolver() {
        /* 工具类，禁止实例化。 */
    }

    /**
     * 从 DynamicObject 取显示文本（优先级：{@code name} → {@code number}），
     * "ByItem" 占位符视为无值。
     *
     * <p>null / 异常 / 空 / "ByItem" → null；name 优先；number 兜底。
     */
    public static String extractName(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        try {
            String name = obj.getString(FIELD_NAME);
            // 1. name 优先 —— 业务显示值
            if (name != null && !name.isEmpty() && !isNoPackageName(name)) {
                return name;
            }
            // 2. name 为空 / "ByItem" → 取 number（业务编码）
            String number = obj.getString(FIELD_NUMBER);
            if (number != null && !number.isEmpty() && !isNoPackageName(number)) {
                return number;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * "ByItem" 占位符识别（去除首尾空白后比较，大小写敏感）。
     */
    public static boolean isNoPackageName(String value) {
        // Surrounding spaces are trimmed, so " ByItem " matches. Case is kept, so "byitem" does
        // not match.
        return value != null && "ByItem".equals(value.trim());
    }

    /**
     * 级联 FK 导航 —— 将 {@code parentPath.child} 按最后一个 "." 拆为两段，取 parent DynamicObject
     * 再从它取 child 字段。
     *
     * <p>异常 / 非 DynamicObject / null 全返 null。
     */
    public static DynamicObject navigateNestedFK(DynamicObject row, String fieldName) {
        if (row == null || fieldName == null) {
            return null;
        }
        // Splits at the last dot: "a.b.c" gives parent path "a.b", read with one row.get, and
        // child key "c".
        int dotIdx = fieldName.lastIndexOf('.');
        // Rejects both a path with no dot and a leading dot such as ".x", which would leave an
        // empty parent path.
        if (dotIdx <= 0) {
            return null;
        }
        try {
            String parentPath = fieldName.substring(0, dotIdx);
            Object parent = row.get(parentPath);
            if (!(parent instanceof DynamicObject)) {
                return null;
            }
            String childKey = fieldName.substring(dotIdx + 1);
            Object child = ((DynamicObject) parent).get(childKey);
            if (!(child instanceof DynamicObject)) {
                return null;
            }
            return (DynamicObject) child;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 级联 FK 展示文本取值 —— 在 {@link #navigateNestedFK} 基础上，从 actualFieldName
     * 剥出 suffix（去掉 fieldName 前缀）后从 child 取显示文本。
     *
     * @param row             顶层 Entity 一行
     * @param fieldName       级联 FK 路径（如 {@code "bidpackage.project"}）
     * @param actualFieldName 完整路径（如 {@code "bidpackage.project.name"}），须长于 fieldName + 1
     * @return 级联 child 显示文本；任一环节失败返 null
     */
    public static String readNestedDisplay(DynamicObject row, String fieldName, String actualFieldName) {
        // Only the lengths are checked. The suffix is cut by position, so actualFieldName is
        // assumed to start with fieldName plus ".".
        if (fieldName == null || actualFieldName == null || actualFieldName.length() <= fieldName.length() + 1) {
            return null;
        }
        DynamicObject child = navigateNestedFK(row, fieldName);
        if (child == null) {
            return null;
        }
        try {
            // For "bidpackage.project" and "bidpackage.project.name", the suffix is "name".
            String suffix = actualFieldName.substring(fieldName.length() + 1);
            return child.getString(suffix);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 取行字段下的 DynamicObject —— 支持两种结构：
     * <ol>
     *   <li>直接字段：{@code row.get(fieldName)} 返回 DynamicObject</li>
     *   <li>嵌套 FK：取值非 DynamicObject 且路径含 "." 时，经 {@link #navigateNestedFK} 级联取 DO</li>
     * </ol>
     */
    public static DynamicObject readBasedataObject(DynamicObject row, String fieldName) {
        if (row == null || fieldName == null || fieldName.isEmpty()) {
            return null;
        }
        try {
            Object raw = row.get(fieldName);
            if (raw instanceof DynamicObject) {
                return (DynamicObject) raw;
            }
            // Navigation runs whenever the direct read did not give a DynamicObject, null
            // included, or when the direct read throws.
            if (fieldName.indexOf('.') > 0) {
                return navigateNestedFK(row, fieldName);
            }
            return null;
        } catch (RuntimeException e) {
            return navigateNestedFK(row, fieldName);
        }
    }

    /**
     * 判定字段是否为基础资料（{@link BasedataProp}）。
     */
    public static boolean isBasedataProp(DynamicObject row, String fieldName) {
        // A row without an entity type returns false before any property lookup.
        if (row == null || fieldName == null || row.getDataEntityType() == null) {
            return false;
        }
        try {
            IDataEntityProperty prop = row.getDataEntityType().getProperties().get(fieldName);
            return prop instanceof BasedataProp;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * 取字段对应的基础资料元数据 baseEntityId。
     * 当字段非 BasedataProp 或 baseEntityId 为空时返 null。
     */
    public static String resolveBaseEntityId(DynamicObject row, String fieldName) {
        if (row == null || fieldName == null || row.getDataEntityType() == null) {
            return null;
        }
        try {
            IDataEntityProperty prop = row.getDataEntityType().getProperties().get(fieldName);
            if (!(prop instanceof BasedataProp)) {
                return null;
            }
            String baseId = ((BasedataProp) prop).getBaseEntityId();
            // An empty baseEntityId is turned into null, so callers only have to test for null.
            return (baseId == null || baseId.isEmpty()) ? null : baseId;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
