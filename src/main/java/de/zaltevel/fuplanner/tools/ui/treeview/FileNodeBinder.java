/*
 * Binds tree nodes holding a Resource.File to the item_file row, showing only the file's title.
 */
package de.zaltevel.fuplanner.tools.ui.treeview;

import android.view.View;
import android.widget.TextView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Resource;

public class FileNodeBinder extends TreeViewBinder<FileNodeBinder.ViewHolder> {
    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(FileNodeBinder.ViewHolder holder, int position, TreeNode node) {
        // The node's content must be a Resource.File, or the cast throws.
        Resource.File fileNode = (Resource.File) node.getContent();
        holder.tvName.setText(fileNode.getTitle());
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_file;
    }

    public class ViewHolder extends TreeViewBinder.ViewHolder {
        final TextView tvName;

        ViewHolder(View rootView) {
            super(rootView);
            this.tvName = rootView.findViewById(R.id.tv_name);
        }
    }
}
