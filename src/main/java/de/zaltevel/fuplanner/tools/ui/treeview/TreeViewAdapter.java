package de.zaltevel.fuplanner.tools.ui.treeview;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.tools.UtilsUi;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a forest of TreeNodes as a flat list: every root, and below each expanded node its
 * children. A click on a row goes to the OnTreeNodeListener first; unless it returns true, a
 * non-leaf node is expanded or collapsed.
 */
public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Indent per tree level, in dp.
     */
    private static final int INDENT_DP = 24;

    private final List<? extends TreeViewBinder> viewBinders;
    private final List<TreeNode> displayNodes = new ArrayList<>();
    /**
     * The start padding each row layout has by itself, keyed by layout id; the indent is added.
     */
    private final SparseIntArray basePadding = new SparseIntArray();
    private OnTreeNodeListener onTreeNodeListener;

    public TreeViewAdapter(List<? extends TreeViewBinder> viewBinders) {
        this.viewBinders = viewBinders;
    }

    public interface OnTreeNodeListener {
        /**
         * @return true when the click is consumed, so the node is not toggled.
         */
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    public void setOnTreeNodeListener(OnTreeNodeListener onTreeNodeListener) {
        this.onTreeNodeListener = onTreeNodeListener;
    }

    /**
     * Replaces the shown tree by the given roots.
     */
    protected void refresh(List<TreeNode> roots) {
        displayNodes.clear();
        for (TreeNode root : roots) {
            displayNodes.add(root);
            if (root.isExpand())
                collectVisible(root, displayNodes);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return displayNodes.get(position).getContent().getLayoutId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        basePadding.put(viewType, view.getPaddingStart());
        RecyclerView.ViewHolder holder = getBinder(viewType).provideViewHolder(view);
        // Rows that handle their own clicks (like an expandable card) keep them.
        if (!view.hasOnClickListeners())
            view.setOnClickListener(v -> onRowClick(holder));
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TreeNode node = displayNodes.get(position);
        View view = holder.itemView;
        int indent = (int) UtilsUi.convertDpToPixels(view.getContext(), node.getHeight() * INDENT_DP);
        view.setPaddingRelative(basePadding.get(getItemViewType(position)) + indent, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        getBinder(getItemViewType(position)).bindView(holder, position, node);
    }

    @Override
    public int getItemCount() {
        return displayNodes.size();
    }

    private void onRowClick(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
            return;
        TreeNode node = displayNodes.get(position);
        if (onTreeNodeListener != null && onTreeNodeListener.onClick(node, holder))
            return;
        if (!node.isLeaf())
            toggle(node, position);
    }

    private void toggle(TreeNode node, int position) {
        List<TreeNode> children = new ArrayList<>();
        if (node.isExpand()) {
            // The rows below the node that belong to its subtree are removed.
            collectVisible(node, children);
            displayNodes.subList(position + 1, position + 1 + children.size()).clear();
            node.setExpand(false);
            notifyItemRangeRemoved(position + 1, children.size());
        } else {
            node.setExpand(true);
            collectVisible(node, children);
            displayNodes.addAll(position + 1, children);
            notifyItemRangeInserted(position + 1, children.size());
        }
    }

    /**
     * Adds the children of the node, and recursively those of expanded children, in display order.
     */
    private static void collectVisible(TreeNode node, List<TreeNode> out) {
        for (Object child : node.getChildList()) {
            TreeNode childNode = (TreeNode) child;
            out.add(childNode);
            if (childNode.isExpand())
                collectVisible(childNode, out);
        }
    }

    private TreeViewBinder getBinder(int layoutId) {
        for (TreeViewBinder binder : viewBinders) {
            if (binder.getLayoutId() == layoutId)
                return binder;
        }
        throw new IllegalStateException("No binder for layout " + layoutId);
    }
}
