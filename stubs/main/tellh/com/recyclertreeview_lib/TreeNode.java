/*
 * A tree node holding content, a child list, a parent link that addChild sets, and an expanded
 * flag that toggle flips in place.
 */
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (RecyclerTreeView, not served by any registry): a node of the tree with its content,
 * parent, children and expanded state.
 */
public class TreeNode<T extends LayoutItemType> {
    private final T content;
    private TreeNode<T> parent;
    private final List<TreeNode<T>> childList = new ArrayList<>();
    private boolean isExpand;

    public TreeNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public List<TreeNode<T>> getChildList() {
        return childList;
    }

    public TreeNode<T> addChild(TreeNode<T> node) {
        childList.add(node);
        node.parent = this;
        return this;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return childList.isEmpty();
    }

    public boolean isExpand() {
        return isExpand;
    }

    public boolean toggle() {
        isExpand = !isExpand;
        return isExpand;
    }
}
