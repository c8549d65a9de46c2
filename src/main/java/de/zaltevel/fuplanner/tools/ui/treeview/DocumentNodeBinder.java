/*
 * Binds tree nodes holding a Resource.Document to a row with an ExpandableCardView. The header
 * shows the title and modified date, and the body shows the text plus one tag per attached link.
 * Tapping a tag passes that link's name and url to the download interface given to the
 * constructor.
 */
package de.zaltevel.fuplanner.tools.ui.treeview;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Resource;
import de.zaltevel.fuplanner.services.kvv.ui.Download;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.ui.cardview.ExpandableCardView;

public class DocumentNodeBinder extends TreeViewBinder<DocumentNodeBinder.ViewHolder> {

    private Download.OnDownloadRequestInterface requestInterface;

    public DocumentNodeBinder(Download.OnDownloadRequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(DocumentNodeBinder.ViewHolder holder, int position, TreeNode node) {
        Resource.Document document = (Resource.Document) node.getContent();
        holder.title.setText(document.getTitle());
        holder.sub_title.setText(UtilsDate.getModifiedDateTime(holder.itemView.getContext(), document.getModifiedDate()));
        holder.notes.setText(document.getBody());

        // Tags are rebuilt from scratch on each bind, so tags from an earlier document on this
        // holder do not pile up.
        holder.mTagGroup.removeAll();
        int size = document.size();
        for(int i = 0; i<size; i++){
            final String name = document.getUrl(i).name;
            // Labels are cut to 40 characters: a 55-character name shows only its first 40, while
            // shorter names stay whole.
            Tag tag = new Tag(name.substring(0, Math.min(40, name.length())));
            tag.id = i;
            tag.layoutColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.colorFUBlue);
            holder.mTagGroup.addTag(tag);
        }

        // tagIndex is used as the link index, which matches because tags were added in link order;
        // links with a null url are ignored.
        holder.mTagGroup.setOnTagClickListener((tag, tagIndex) -> {
            final String url = document.getUrl(tagIndex).url;
            if(url != null) {
                final String name = document.getUrl(tagIndex).name;
                requestInterface.request(name, url);
            }
        });
        holder.itemView.invalidate();
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_announcement_items;
    }

    public class ViewHolder extends TreeViewBinder.ViewHolder {

        final ExpandableCardView card_view;
        final TextView notes;
        final TextView title;
        final TextView sub_title;
        final TagView mTagGroup;

        /**
         * The card's outer and inner views exist only after its onFinishInflate has run, so this
         * holder must be built from a fully inflated row.
         */
        ViewHolder(View rootView) {
            super(rootView);
            card_view = rootView.findViewById(R.id.card_view);
            title =     card_view.getOuterView().findViewById(R.id.title);
            sub_title = card_view.getOuterView().findViewById(R.id.sub_title);
            notes =     card_view.getInnerView().findViewById(R.id.notes);
            mTagGroup = card_view.getInnerView().findViewById(R.id.tag_group);
        }
    }
}
