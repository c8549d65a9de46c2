/*
 * Shows a list of canteens in a RecyclerView, one list_all_items row per canteen with its name,
 * address and city. The owning fragment passes in new data through setCanteens, which redraws the
 * whole list. Tapping a row reports that canteen's id to the listener given at construction.
 */
package de.zaltevel.fuplanner.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.canteen.types.Canteen;
import de.zaltevel.fuplanner.services.canteen.types.Canteens;
import de.zaltevel.fuplanner.tools.ui.ItemViewHolder;

class CanteensAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Stays null until the first setCanteens call. Until then getItemCount returns 0 and
     * onBindViewHolder returns early.
     */
    private Canteens mValues = null;
    private final CanteensFragment.OnCanteensFragmentInteractionListener mListener;

    CanteensAdapter(CanteensFragment.OnCanteensFragmentInteractionListener listener) {
        mListener = listener;
    }

    public void setCanteens(Canteens values){
        mValues = values;
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_all_items, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        if (mValues == null) {
            return;
        }
        // Reads from the holder's current adapter position rather than from the position argument.
        final Canteen canteen = mValues.get(holder.getAdapterPosition());
        holder.mTitle.setText(canteen.getName());
        holder.mSubLeft.setText(canteen.getAddress());
        holder.mSubRight.setText(canteen.getCity());


        // The lambda captures this row's canteen, so the id reported is the one bound here. The
        // listener may be null, so it is checked at click time.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onCanteensFragmentInteraction(canteen.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }
}
