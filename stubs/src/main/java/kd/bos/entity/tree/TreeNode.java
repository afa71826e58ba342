// Stand-in for the platform API, written from this project's callers: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a parent id, id, text, an open flag (false until set) and a child list that addChild
 * appends to.
 */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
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
        children.add(child);
    }
}
