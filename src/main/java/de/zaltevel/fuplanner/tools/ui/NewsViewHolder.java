package de.zaltevel.fuplanner.tools.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.R;

/**
 * A news entry (layout list_news_item): header, category and date below it, then the text.
 */
public class NewsViewHolder extends RecyclerView.ViewHolder {
    public final TextView mHeader;
    public final TextView mSubLeft;
    public final TextView mSubRight;
    public final TextView mText;

    public NewsViewHolder(View view) {
        super(view);
        mHeader = view.findViewById(R.id.header);
        mSubLeft = view.findViewById(R.id.sub_left);
        mSubRight = view.findViewById(R.id.sub_right);
        mText = view.findViewById(R.id.text);
    }
}
