package tellh.com.recyclertreeview_lib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (RecyclerTreeView, not served by any registry): shows the visible nodes of a tree, one
 * row each, through the binder of the node's layout. A tap on a node with children expands or
 * collapses it unless the OnTreeNodeListener consumes the tap.
 */
public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnTreeNodeListener {
        /**
         * Returns true when the tap is handled and the node must not toggle.
         */
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    private final List<? extends TreeViewBinder> viewBinders;
    private final List<TreeNode> displayNodes = new ArrayList<>();
    private OnTreeNodeListener onTreeNodeListener;

    public TreeViewAdapter(List<? extends TreeNode> nodes, List<? extends TreeViewBinder> viewBinders) {
        this.viewBinders = viewBinders;
        if (nodes != null) {
            findDisplayNodes(nodes);
        }
    }

    private void findDisplayNodes(List<? extends TreeNode> nodes) {
        for (TreeNode node : nodes) {
            displayNodes.add(node);
            if (!node.isLeaf() && node.isExpand()) {
                findDisplayNodes(node.getChildList());
            }
        }
    }

    public void setOnTreeNodeListener(OnTreeNodeListener onTreeNodeListener) {
        this.onTreeNodeListener = onTreeNodeListener;
    }

    public List<TreeNode> getDisplayNodes() {
        return displayNodes;
    }

    public int displayIndexOf(TreeNode node) {
        return displayNodes.indexOf(node);
    }

    /**
     * Marks the node expanded and shows its children (and theirs, where expanded) from startIndex;
     * returns how many rows were added.
     */
    public int addChildNodes(TreeNode node, int startIndex) {
        List<TreeNode> childList = node.getChildList();
        int addChildCount = 0;
        for (TreeNode child : childList) {
            displayNodes.add(startIndex + addChildCount++, child);
            if (child.isExpand()) {
                addChildCount += addChildNodes(child, startIndex + addChildCount);
            }
        }
        if (!node.isExpand()) {
            node.toggle();
        }
        return addChildCount;
    }

    /**
     * Marks the node collapsed and hides all rows below it; returns how many rows were removed.
     */
    private int removeChildNodes(TreeNode node) {
        if (node.isLeaf()) return 0;
        List<TreeNode> childList = node.getChildList();
        int removeChildCount = 0;
        for (TreeNode child : childList) {
            if (displayNodes.remove(child)) {
                removeChildCount++;
            }
            if (child.isExpand()) {
                removeChildCount += removeChildNodes(child);
            }
        }
        if (node.isExpand()) {
            node.toggle();
        }
        return removeChildCount;
    }

    @Override
    public int getItemViewType(int position) {
        return displayNodes.get(position).getContent().getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return binderFor(viewType).provideViewHolder(v);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                TreeNode selectedNode = displayNodes.get(pos);
                if (onTreeNodeListener != null && onTreeNodeListener.onClick(selectedNode, holder)) return;
                if (selectedNode.isLeaf()) return;
                boolean isExpand = selectedNode.isExpand();
                int positionStart = pos + 1;
                if (!isExpand) {
                    notifyItemRangeInserted(positionStart, addChildNodes(selectedNode, positionStart));
                } else {
                    notifyItemRangeRemoved(positionStart, removeChildNodes(selectedNode));
                }
                // the node's own row shows its new state
                notifyItemChanged(pos);
                if (onTreeNodeListener != null) onTreeNodeListener.onToggle(!isExpand, holder);
            }
        });
        TreeNode node = displayNodes.get(position);
        binderFor(node.getContent().getLayoutId()).bindView(holder, position, node);
    }

    private TreeViewBinder binderFor(int layoutId) {
        for (TreeViewBinder binder : viewBinders) {
            if (binder.getLayoutId() == layoutId) {
                return binder;
            }
        }
        throw new IllegalStateException("no binder for layout " + layoutId);
    }

    @Override
    public int getItemCount() {
        return displayNodes.size();
    }
}
