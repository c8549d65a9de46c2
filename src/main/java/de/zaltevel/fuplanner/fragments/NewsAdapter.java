/*
 * Shows news entries as list_news_item rows, each with a title, a category label, a formatted date
 * and the text. setNews replaces the whole list and redraws it. Rows come only from the list's
 * past entries, through getPast and sizePast.
 */
package de.zaltevel.fuplanner.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.types.News;
import de.zaltevel.fuplanner.tools.types.NewsList;
import de.zaltevel.fuplanner.tools.ui.NewsViewHolder;

class NewsAdapter extends RecyclerView.Adapter<NewsViewHolder> {

    /**
     * Null until setNews is called. getItemCount then returns 0, so onBindViewHolder, which reads
     * mValues without a check, is not called while it is null.
     */
    private NewsList mValues = null;

    public void setNews(NewsList values) {
        mValues = values;
        notifyDataSetChanged();
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_news_item, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, int position) {
        // Uses the position argument directly as an index into the past entries.
        News news = mValues.getPast(position);

        holder.mHeader.setText(news.getTitle());
        // Category 1 shows the update label and 0 the tricks label. Any other category shows no
        // label.
        switch (news.getCategory()) {
            case 1:
                holder.mSubLeft.setText(R.string.update_news);
                break;
            case 0:
                holder.mSubLeft.setText(R.string.tricks);
                break;
            default:
                holder.mSubLeft.setText("");
                break;
        }
        // The date is passed through UtilsDate.getModifiedDate before it is shown.
        holder.mSubRight.setText(UtilsDate.getModifiedDate(news.getDate()));
        holder.mText.setText(news.getText());
    }

    @Override
    public int getItemCount() {
        return (mValues != null ? mValues.sizePast() : 0);
    }
}
