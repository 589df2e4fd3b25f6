/*
 * Turns a node handler configuration into one display string of handler names. getNodeUserString
 * creates an insertion-ordered set and passes it to collectNames, which walks every property of
 * the object. Single and multi-valued basedata fields that reference bos_user, pds_bizrole or
 * perm_role add their referenced object's name through addName. Entry properties are walked row by
 * row with the same recursion. addName trims names and drops blank ones, and the set drops
 * repeats, so the result joins unique names in first-seen order with semicolons.
 */
package kd.scm.pds.common.nodehandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 节点处理人工具：把节点处理人配置（单据头和分录中引用的用户、业务角色、角色）格式化为显示文本
 */
public class PdsNodeUserUtils {

    /** 处理人配置引用的实体：用户、业务角色、角色 */
    private static final Set<String> HANDLER_ENTITIES = new HashSet<>(Arrays.asList("bos_user", "pds_bizrole",
            "perm_role"));

    /** 处理人之间的分隔符 */
    private static final String SEPARATOR = ";";

    /**
     * 按字段顺序收集处理人名称（去重），以分号连接；没有处理人时为空串
     *
     * @param billObj 节点处理人配置
     * @return 处理人显示文本
     */
    public static String getNodeUserString(DynamicObject billObj) {
        // LinkedHashSet keeps first-seen order and removes repeated names; e.g. fields naming A, B
        // and then A again give "A;B". An object with no handler names, or a null object, yields
        // an empty string.
        Set<String> names = new LinkedHashSet<>(8);
        collectNames(billObj, names);
        return String.join(SEPARATOR, names);
    }

    /**
     * Recursive: entry rows are passed back into this method, so handler fields nested inside
     * entries also contribute. A null object or row adds nothing.
     */
    private static void collectNames(DynamicObject obj, Set<String> names) {
        if (null == obj) {
            return;
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            // The record's creator is not a handler of the node.
            if (property instanceof CreaterProp) {
                continue;
            }
            // Basedata fields that reference entities outside the three handler entities are
            // ignored, even if they carry a name.
            if (property instanceof BasedataProp) {
                if (HANDLER_ENTITIES.contains(((BasedataProp) property).getBaseEntityId())) {
                    addName(obj.getDynamicObject(name), names);
                }
            } else if (property instanceof MulBasedataProp) {
                if (HANDLER_ENTITIES.contains(((MulBasedataProp) property).getBaseEntityId())) {
                    // Each value of a multi-basedata field is a row whose fbasedataid holds the
                    // referenced user or role object.
                    for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                        addName(row.getDynamicObject("fbasedataid"), names);
                    }
                }
            } else if (property instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (DynamicObject row : rows) {
                    collectNames(row, names);
                }
            }
        }
    }

    private static void addName(DynamicObject refObj, Set<String> names) {
        if (null == refObj) {
            return;
        }
        String name = refObj.getString("name");
        // Null or whitespace-only names are dropped, and kept names are trimmed first, so " A "
        // and "A" count as one name.
        if (null != name && !name.trim().isEmpty()) {
            names.add(name.trim());
        }
    }
}
