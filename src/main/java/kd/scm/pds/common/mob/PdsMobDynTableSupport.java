/*
 * Adds runtime columns to a mobile table control. installDynColumnsListener registers a listener
 * on a MobTable. Each time that table is about to create its columns, the listener builds columns
 * from a copied definition list and appends those whose key is not yet present.
 * buildDynamicColumns loads the class named by AP_CLASS by reflection and resolves its
 * constructor, buildRuntimeControl and setters once. It then sets key, id, name, bound field and
 * width on one instance per definition and keeps each result that is a MobTableColumn. Failures
 * are absorbed at each level: a missing class gives an empty list, a missing setter is skipped,
 * and a failing column is dropped.
 */
package kd.scm.pds.common.mob;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.scm.pds.common.datasource.PdsDynColumnDef;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动 MobTable 动态列构造助手——通过反射使用
 * {@code kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.TextMobTableColumnAp} 构造列。
 * <p>
 * 主方法：
 * <ul>
 * <li>{@link #installDynColumnsListener}：给移动表格控件安装
 *     {@link IBeforeCreateMobTableColumnsListener}，创建列时按声明追加缺失的列，不覆盖既有列；</li>
 * <li>{@link #buildDynamicColumns}：反射构造一组 {@link MobTableColumn}（设置 key/id/name/mobTableField/width），
 *     单列失败跳过不阻断其他列。</li>
 * </ul>
 * </p>
 * <p>
 * 绑定字段由列 key 加上 {@link PdsMobEntryWriteSupport#deriveEntrySuffix(String)} 派生的后缀组成。
 * </p>
 */
@SdkPublic
public final class PdsMobDynTableSupport {

    /**
     * The class is loaded by name at run time, so this code compiles without a direct reference to
     * it.
     */
    private static final String AP_CLASS = "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.TextMobTableColumnAp";

    private PdsMobDynTableSupport() {
    }

    /**
     * 给移动表格控件安装一个 {@link IBeforeCreateMobTableColumnsListener}，
     * 在创建列时把声明的列中尚不存在的 {@link MobTableColumn} 追加进去。
     * <p>
     * 参数无效、取控件失败或控件不是 {@link MobTable} 时静默跳过。
     * </p>
     *
     * @param view     移动表单的 {@code IFormView}
     * @param entryKey 控件 key（如 {@code "entryentity"}）
     * @param columns  由 {@link PdsDynColumnDef} 描述的列声明
     */
    public static void installDynColumnsListener(IFormView view, String entryKey,
            List<PdsDynColumnDef> columns) {
        if (view == null || entryKey == null || entryKey.isEmpty()
                || columns == null || columns.isEmpty()) {
            return;
        }
        Object ctrl;
        // An exception from getControl ends the install quietly, and no listener is added.
        try {
            ctrl = view.getControl(entryKey);
        } catch (RuntimeException ignored) {
            return;
        }
        // A null control or a control of any other type gets no listener.
        if (!(ctrl instanceof MobTable)) {
            return;
        }
        MobTable mobTable = (MobTable) ctrl;
        // 复制一份列声明，避免调用方后续修改影响监听器
        final List<PdsDynColumnDef> snapshot = new ArrayList<>(columns);
        // Each call adds one more listener, so calling this twice registers two. Deduplication by
        // key still stops the second one from adding duplicate columns.
        mobTable.addBeforeCreateMobTableColumnsListener(new IBeforeCreateMobTableColumnsListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
                // The event's own list is changed in place. If there is no list there is nothing
                // to add to.
                List<MobTableColumn> existing = event.getMobTableColumns();
                if (existing == null) {
                    return;
                }
                // Columns are rebuilt from the copied definitions on every event, not cached, and
                // are then merged by key.
                List<MobTableColumn> dyn = buildDynamicColumns(snapshot, entryKey);
                // 按 key 去重追加
                addMissingColumnsByKey(existing, dyn);
            }
        });
    }

    /**
     * 把一组 {@link PdsDynColumnDef} 转为 {@link MobTableColumn} 运行时实例。
     * <p>
     * 列控件类不存在时返回空列表；单列失败仅跳过不阻断其他列。
     * </p>
     *
     * @param defs     列声明
     * @param entryKey 控件 key（用于派生绑定字段后缀）
     * @return 运行时 {@link MobTableColumn} 列表
     */
    public static List<MobTableColumn> buildDynamicColumns(List<PdsDynColumnDef> defs,
            String entryKey) {
        // A null definition list gives an empty list with capacity 0.
        List<MobTableColumn> columns = new ArrayList<>(defs == null ? 0 : defs.size());
        if (defs == null || defs.isEmpty()) {
            return columns;
        }
        // A null suffix makes the bound field the plain column key.
        String entrySuffix = PdsMobEntryWriteSupport.deriveEntrySuffix(entryKey);
        Class<?> apClass;
        Method buildMethod;
        Constructor<?> apCtor;
        Method mSetKey;
        Method mSetId;
        Method mSetName;
        Method mSetMobTableField;
        Method mSetWidth;
        try {
            // The no-argument constructor and buildRuntimeControl are required, and missing either
            // gives an empty list. The setters are optional and become null when absent.
            apClass = Class.forName(AP_CLASS);
            buildMethod = apClass.getMethod("buildRuntimeControl");
            // The constructor is not made accessible, so if it is not public, newInstance throws
            // for every column and each column is dropped.
            apCtor = apClass.getDeclaredConstructor();
            mSetKey = safeGetMethod(apClass, "setKey", String.class);
            mSetId = safeGetMethod(apClass, "setId", String.class);
            mSetName = safeGetMethod(apClass, "setName", LocaleString.class);
            mSetMobTableField = safeGetMethod(apClass, "setMobTableField", String.class);
            mSetWidth = safeGetMethod(apClass, "setWidth", LocaleString.class);
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
            // 无此列控件类——返回空 list
            return columns;
        }
        for (PdsDynColumnDef col : defs) {
            try {
                Object colAp = apCtor.newInstance();
                invokeSetter(colAp, mSetKey, col.getKey());
                // The key is also used as the id.
                invokeSetter(colAp, mSetId, col.getKey());
                invokeSetter(colAp, mSetName, new LocaleString(col.getName()));
                String bindField;
                // With key "qty" and a derived suffix S, the bound field is "qty" followed by S.
                if (entrySuffix != null) {
                    bindField = col.getKey() + entrySuffix;
                } else {
                    bindField = col.getKey();
                }
                invokeSetter(colAp, mSetMobTableField, bindField);
                // 宽度；无 setWidth 方法时跳过
                invokeSetter(colAp, mSetWidth, new LocaleString(col.getWidth()));
                // Only a result that is a MobTableColumn is kept. Any other type is dropped
                // without an error.
                Object runtime = buildMethod.invoke(colAp);
                if (runtime instanceof MobTableColumn) {
                    columns.add((MobTableColumn) runtime);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // 单列失败不阻断整体——其余列继续组装
            }
        }
        return columns;
    }

    /** 按列 key 去重追加——已存在的 key 跳过。 */
    private static void addMissingColumnsByKey(List<MobTableColumn> target, List<MobTableColumn> source) {
        if (target == null || source == null || source.isEmpty()) {
            return;
        }
        // 已存在 key 的索引
        Set<String> existKeys = new HashSet<>(target.size() + source.size());
        for (MobTableColumn c : target) {
            String k = PdsMobEntryWriteSupport.safeMobColumnKey(c);
            if (k != null) {
                existKeys.add(k);
            }
        }
        for (MobTableColumn c : source) {
            String k = PdsMobEntryWriteSupport.safeMobColumnKey(c);
            if (k != null && !existKeys.contains(k)) {
                target.add(c);
                // Recording each appended key also removes duplicates within the source, so of two
                // source columns with key "qty" only the first is added.
                existKeys.add(k);
            }
        }
    }

    /** 安全获取方法（缺失时返回 {@code null}，调用方跳过 setter）。 */
    private static Method safeGetMethod(Class<?> cls, String name, Class<?> paramType) {
        try {
            // getMethod finds only public methods, inherited ones included, and needs an exact
            // parameter type.
            return cls.getMethod(name, paramType);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /** 安全 invoke——method 为 {@code null} 时跳过不抛。 */
    private static void invokeSetter(Object target, Method method, Object value) {
        if (method == null) {
            return;
        }
        try {
            // Exceptions from the setter itself are swallowed as well, so a rejected value leaves
            // that property unset.
            method.invoke(target, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // 单 setter 失败不阻断整体
        }
    }
}
