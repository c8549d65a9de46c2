package de.zaltevel.fuplanner.tools.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.R;

/**
 * A meal (layout list_canteen_items): name, prices, notes and the vegan, vegetarian, organic and
 * MSC marks.
 */
public class MealViewHolder extends RecyclerView.ViewHolder {
    public final TextView mTitle;
    public final TextView mSubTitle;
    public final TextView mNotes;
    public final View mIconVegan;
    public final View mIconVegetarian;
    public final View mIconBio;
    public final View mIconMsc;

    public MealViewHolder(View view) {
        super(view);
        mTitle = view.findViewById(R.id.title);
        mSubTitle = view.findViewById(R.id.sub_title);
        mNotes = view.findViewById(R.id.notes);
        mIconVegan = view.findViewById(R.id.icon_vegan);
        mIconVegetarian = view.findViewById(R.id.icon_vegetarian);
        mIconBio = view.findViewById(R.id.icon_bio);
        mIconMsc = view.findViewById(R.id.icon_msc);
    }

    /**
     * Clears what a recycled row still shows of its previous meal.
     */
    public void reset() {
        mTitle.setText("");
        mSubTitle.setText("");
        mNotes.setText("");
        mIconVegan.setVisibility(View.GONE);
        mIconVegetarian.setVisibility(View.GONE);
        mIconBio.setVisibility(View.GONE);
        mIconMsc.setVisibility(View.GONE);
    }
}
