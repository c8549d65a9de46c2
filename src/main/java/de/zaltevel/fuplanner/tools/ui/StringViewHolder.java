package de.zaltevel.fuplanner.tools.ui;

import android.view.View;
import android.widget.TextView;

import de.zaltevel.fuplanner.R;

/**
 * A caption row holding one text (layout list_all_caption).
 */
public class StringViewHolder extends CustomViewHolder {
    public final TextView mCaption;

    public StringViewHolder(View view) {
        super(view);
        mCaption = view.findViewById(R.id.caption);
    }
}
