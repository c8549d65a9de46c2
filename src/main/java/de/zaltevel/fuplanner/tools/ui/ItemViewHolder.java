package de.zaltevel.fuplanner.tools.ui;

import android.view.View;
import android.widget.TextView;

import de.zaltevel.fuplanner.R;

/**
 * A list row with a title and two sub texts, left and right (layout list_all_items).
 */
public class ItemViewHolder extends CustomViewHolder {
    public final TextView mTitle;
    public final TextView mSubLeft;
    public final TextView mSubRight;

    public ItemViewHolder(View view) {
        super(view);
        mTitle = view.findViewById(R.id.title);
        mSubLeft = view.findViewById(R.id.sub_left);
        mSubRight = view.findViewById(R.id.sub_right);
    }
}
