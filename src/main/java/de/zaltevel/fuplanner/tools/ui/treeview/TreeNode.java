package de.zaltevel.fuplanner.tools.ui.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the tree shown by TreeViewAdapter. Nodes start collapsed; a node without children is
 * a leaf.
 */
public class TreeNode<T extends LayoutItemType> {
    private final T content;
    private TreeNode parent;
    private final List<TreeNode> childList = new ArrayList<>();
    private boolean isExpand = false;

    public TreeNode(T content) {
        this.content = content;
    }

    public void addChild(TreeNode node) {
        childList.add(node);
        node.parent = this;
    }

    public T getContent() {
        return content;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public boolean isLeaf() {
        return childList.isEmpty();
    }

    List<TreeNode> getChildList() {
        return childList;
    }

    void setExpand(boolean expand) {
        isExpand = expand;
    }

    /**
     * Depth below the root: 0 for a root node.
     */
    int getHeight() {
        int height = 0;
        for (TreeNode node = parent; node != null; node = node.parent)
            height++;
        return height;
    }
}
