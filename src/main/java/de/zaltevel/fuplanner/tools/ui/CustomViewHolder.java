/*
 * A RecyclerView holder that keeps its item view in the public final field mView.
 */
package de.zaltevel.fuplanner.tools.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CustomViewHolder extends RecyclerView.ViewHolder {
    public final View mView;

    public CustomViewHolder(View v) {
        super(v);
        mView = v;
    }
}
