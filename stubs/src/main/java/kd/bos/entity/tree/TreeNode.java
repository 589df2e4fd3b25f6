// Stand-in for the host platform: a tree-view node (id, parent id, text, children, opened state).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private boolean expandable;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text, boolean expandable) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.expandable = expandable;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
