/*
 * Shows modules in a RecyclerView, grouped under semester captions. setModules flattens the module
 * list into mPositionalData, a list of (view type, payload) pairs. Before each run of modules that
 * share a semester, it places a header pair holding that Semester, or null for modules without
 * one. getItemViewType, getItemCount and onBindViewHolder all read from that one flat list, so the
 * rows, their kinds and their count stay in step. Tapping a module row reports the module's id to
 * the listener.
 */
package de.zaltevel.fuplanner.fragments;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Lecturer;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.types.Semester;
import de.zaltevel.fuplanner.tools.ui.CustomViewHolder;
import de.zaltevel.fuplanner.tools.ui.ItemViewHolder;
import de.zaltevel.fuplanner.tools.ui.StringViewHolder;

import java.util.ArrayList;

class ModulesAdapter extends RecyclerView.Adapter<CustomViewHolder> {
    private Modules mValues = null;
    private final ModulesFragment.OnModulesFragmentInteractionListener mListener;
    /**
     * One entry per row: first is TYPE_HEADER or TYPE_ITEM, and second is the Semester or
     * Modules.Module shown in that row.
     */
    private final ArrayList<Pair<Integer, Object>> mPositionalData;

    private final static int TYPE_HEADER = 0;
    /**
     * Only has to differ from TYPE_HEADER, because onCreateViewHolder treats every non-header type
     * as an item row.
     */
    private final static int TYPE_ITEM = 2;

    ModulesAdapter(ModulesFragment.OnModulesFragmentInteractionListener listener) {
        mListener = listener;
        mPositionalData = new ArrayList<>();
    }

    /**
     * values must not be null, because it is iterated directly below.
     */
    public void setModules(Modules values) {
        mValues = values;

        // Build the positionalData
        mPositionalData.clear();
        // Starts from winter semester 0 so that the first module normally gets a header. A null
        // first semester also gets one, since it differs from this non-null start.
        Semester lastSemester = new Semester(Semester.SEM_WS, 0);
        for (Modules.Module module : mValues) {
            // A header is added whenever the semester differs from the previous module's,
            // including changes to or from null. Example: semesters WS2019, WS2019, null, null,
            // SS2020 give header WS2019, two items, header null, two items, header SS2020 and one
            // item, so eight rows. A semester that shows up again after a different one gets a
            // second header.
            if ((module.semester != null && !module.semester.equals(lastSemester)) || (module.semester == null && lastSemester != null)) {
                lastSemester = module.semester;
                mPositionalData.add(new Pair<>(TYPE_HEADER, lastSemester));
            }
            mPositionalData.add(new Pair<>(TYPE_ITEM, module));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType (int position) {
        return mPositionalData.get(position).first;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_all_caption, parent, false);
            return new StringViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_all_items, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int position) {
        // Reads the pair at the holder's current adapter position. The raw Pair needs the casts
        // below.
        Pair data = mPositionalData.get(holder.getAdapterPosition());

        if ((int)data.first == TYPE_HEADER){
            StringViewHolder vh = ((StringViewHolder) holder);

            String semesterString;
            Semester semester = (Semester)data.second;
            // null gives "others". A winter semester spans two years: year Y passes Y and Y+1.
            // Every other type is shown as a summer semester.
            if (semester == null)
                semesterString = holder.mView.getResources().getString(R.string.others);
            else if (semester.getType() == Semester.SEM_WS)
                semesterString = holder.mView.getResources().getString(R.string.winter_semester, semester.getYear(), semester.getYear() + 1);
            else
                semesterString = holder.mView.getResources().getString(R.string.summer_semester, semester.getYear());

            vh.mCaption.setText(semesterString);
        }
        else if ((int)data.first == TYPE_ITEM){
            ItemViewHolder vh = ((ItemViewHolder) holder);
            final Modules.Module module = (Modules.Module)data.second;
            vh.mTitle.setText(module.title);

            // Convert and set subtext as responsible person
            StringBuilder responsible = new StringBuilder();
            // Joins only lecturers marked responsible, separated by commas. With A responsible, B
            // not and C responsible the text is "A, C"; with none responsible it is empty.
            for (Lecturer lecturer : module.lecturer) {
                if (!lecturer.isResponsible()) {
                    continue;
                }
                if (responsible.length() > 0) {
                    responsible.append(", ");
                }
                responsible.append(lecturer.getNameShort());
            }
            vh.mSubLeft.setText(responsible);
            vh.mSubRight.setText(module.type);

            // The lambda captures this row's module, so the id reported is the one bound here.
            vh.mView.setOnClickListener(v -> {
                if (null != mListener) {
                    mListener.onModulesFragmentInteraction(module.getID());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mPositionalData.size();
    }
}
