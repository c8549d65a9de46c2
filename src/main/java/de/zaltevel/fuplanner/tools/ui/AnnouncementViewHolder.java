package de.zaltevel.fuplanner.tools.ui;

import android.view.View;
import android.widget.TextView;

import com.cunoraz.tagview.TagView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.ui.cardview.ExpandableCardView;

/**
 * An expandable card (layout list_announcement_items): title and sub title in its outer view,
 * notes and attachment tags in its inner view.
 */
public class AnnouncementViewHolder extends CustomViewHolder {
    private final ExpandableCardView mCardView;
    public final TextView mTitle;
    public final TextView mSubTitle;
    public final TextView mNotes;
    public final TagView mTagGroup;

    public AnnouncementViewHolder(View view) {
        super(view);
        // The card inflates its outer and inner views itself, so they are searched separately.
        mCardView = view.findViewById(R.id.card_view);
        mTitle = mCardView.getOuterView().findViewById(R.id.title);
        mSubTitle = mCardView.getOuterView().findViewById(R.id.sub_title);
        mNotes = mCardView.getInnerView().findViewById(R.id.notes);
        mTagGroup = mCardView.getInnerView().findViewById(R.id.tag_group);
    }

    /**
     * Returns a recycled card to its start state.
     */
    public void reset() {
        mCardView.reset();
    }
}
