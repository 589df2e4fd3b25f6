// Stand-in for the host platform: builds the tree of an entity's properties (fields, base data sub-properties, entries).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    /**
     * Root node = the entity (id = its name); one child per property (id = key, text = caption). Base data fields get
     * their referenced primary key as child "key.id" when includeBDPropPK; entries become nodes with their fields
     * (ids "entry.field" when includeEntryEntityAsKeyPrefix) when includeChildEntity. onlyPhysicsField drops
     * properties not stored in the database; "_id" companion properties are left out.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), caption(type.getDisplayName(), type.getName()), true);
        addProperties(root, type, "", option);
        return root;
    }

    private static void addProperties(TreeNode parent, IDataEntityType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (name == null || name.endsWith("_id")) {
                continue;
            }
            String text = caption(p.getDisplayName(), name);
            if (p instanceof EntryProp) {
                if (option.isIncludeChildEntity()) {
                    TreeNode entryNode = new TreeNode(parent.getId(), prefix + name, text, true);
                    String childPrefix = option.isIncludeEntryEntityAsKeyPrefix() ? prefix + name + "." : prefix;
                    addProperties(entryNode, ((EntryProp) p).getItemType(), childPrefix, option);
                    parent.addChild(entryNode);
                }
                continue;
            }
            if (option.isOnlyPhysicsField() && p.isDbIgnore()) {
                continue;
            }
            boolean withPk = p instanceof BasedataProp && option.isIncludeBDPropPK();
            TreeNode node = new TreeNode(parent.getId(), prefix + name, text, withPk);
            if (withPk) {
                IDataEntityProperty pk = ((BasedataProp) p).getComplexType().getPrimaryKey();
                if (pk != null) {
                    node.addChild(new TreeNode(node.getId(), prefix + name + "." + pk.getName(),
                            text + "." + caption(pk.getDisplayName(), pk.getName()), false));
                }
            }
            parent.addChild(node);
        }
    }

    private static String caption(Object displayName, String fallback) {
        return displayName == null || displayName.toString().isEmpty() ? fallback : displayName.toString();
    }
}
