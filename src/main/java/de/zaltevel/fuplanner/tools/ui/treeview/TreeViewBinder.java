package de.zaltevel.fuplanner.tools.ui.treeview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Creates and binds the rows of one kind of node. TreeViewAdapter picks the binder whose layout id
 * equals the layout id of the node's content.
 */
public abstract class TreeViewBinder<VH extends RecyclerView.ViewHolder> implements LayoutItemType {

    public abstract VH provideViewHolder(View itemView);

    public abstract void bindView(VH holder, int position, TreeNode node);

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View rootView) {
            super(rootView);
        }
    }
}
