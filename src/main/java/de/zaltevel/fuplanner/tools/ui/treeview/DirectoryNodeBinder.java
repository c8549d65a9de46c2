/*
 * Binds tree nodes holding a Resource.Folder to the item_dir row: the folder title plus an arrow
 * that is turned 90 degrees when the node is expanded and hidden for leaf nodes.
 */
package de.zaltevel.fuplanner.tools.ui.treeview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Resource;

public class DirectoryNodeBinder extends TreeViewBinder<DirectoryNodeBinder.ViewHolder> {
    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(DirectoryNodeBinder.ViewHolder holder, int position, TreeNode node) {
        // Clears the earlier rotation and drawable on the holder before this node's rotation is
        // applied.
        holder.ivArrow.setRotation(0);
        holder.ivArrow.setImageResource(R.drawable.ic_keyboard_arrow_right);
        int rotateDegree = node.isExpand() ? 90 : 0;
        holder.ivArrow.setRotation(rotateDegree);
        // The node's content must be a Resource.Folder, or the cast throws.
        Resource.Folder dirNode = (Resource.Folder) node.getContent();
        holder.tvName.setText(dirNode.getTitle());
        if (node.isLeaf()) {
            // INVISIBLE rather than GONE keeps the arrow's space in the row.
            holder.ivArrow.setVisibility(View.INVISIBLE);
        } else {
            holder.ivArrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_dir;
    }

    public static class ViewHolder extends TreeViewBinder.ViewHolder {
        private final ImageView ivArrow;
        private final TextView tvName;

        ViewHolder(View rootView) {
            super(rootView);
            this.ivArrow = rootView.findViewById(R.id.iv_arrow);
            this.tvName = rootView.findViewById(R.id.tv_name);
        }

        public ImageView getIvArrow() {
            return ivArrow;
        }

        public TextView getTvName() {
            return tvName;
        }
    }
}
