/*
 * Lists a module's gradebook, with a caption row for the total percentage followed by one row per
 * gradebook entry. Each row is a (view type, value) pair in mPositionalData. For grade rows the
 * value is the entry index shifted left by 10 bits, which onBindViewHolder decodes by dividing by
 * 0x400. setModule fills the rows, so until it is called the list is empty.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.services.kvv.types.Grade;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.tools.ui.StringViewHolder;

import java.util.ArrayList;

class ModDetailGradebookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TOTAL = 0;
    private static final int TYPE_GRADE = 1;
    /**
     * This evaluates to 0, so each grade row's value is simply its index shifted left by 10.
     */
    private static final int SECTION_GRADE = 0x00000 << 10;

    private Modules.Module mModule = null;
    /**
     * The first element is the view type; the second is TYPE_TOTAL for the total row, or the
     * encoded index for grade rows.
     */
    private final ArrayList<Pair<Integer, Integer>> mPositionalData = new ArrayList<>();

    public void setModule(Modules.Module module) {
        mModule = module;
        setModule();
    }

    private void setModule() {
        mPositionalData.clear();

        // Total grade
        mPositionalData.add(new Pair<>(TYPE_TOTAL, TYPE_TOTAL));

        for (int i = 0; i < getGradesCount(); i++) {
            // Section grades
            mPositionalData.add(new Pair<>(TYPE_GRADE, SECTION_GRADE + (i << 10)));
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TOTAL: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_all_caption, parent, false);
                return new StringViewHolder(view);
            }
            case TYPE_GRADE: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_moddetails_gradebook, parent, false);
                return new GradeViewHolder(view);
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end return -1.
        if (position < mPositionalData.size()) {
            return mPositionalData.get(position).first;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mModule == null || position > mPositionalData.size()) return;
        Pair<Integer, Integer> positionalData = mPositionalData.get(position);
        switch (positionalData.first) {
            case TYPE_TOTAL: {
                StringViewHolder header = (StringViewHolder) holder;
                // The fraction is multiplied by 100 for display, e.g. 0.85 is shown as 85.
                header.mCaption.setText(header.mView.getResources()
                        .getString(R.string.current_percentage, mModule.getGradebookFraction() * 100f));
                break;
            }
            case TYPE_GRADE: {
                // 0x0400 is 1024, or 1 << 10, which undoes the shift: 2048 / 1024 = 2.
                final int gradeIndex = positionalData.second / 0x0400;
                GradeViewHolder grade = (GradeViewHolder) holder;
                // The decoded index is a position in the same gradebook list that setModule
                // counted, in the same order.
                Grade gradeData = mModule.gradebook.get(gradeIndex);
                grade.mTitle.setText(gradeData.getItemName());
                grade.mGrade.setText(String.valueOf(gradeData.getPoints()));
                grade.mGradeMax.setText(String.valueOf(gradeData.getMaxPoints()));
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mPositionalData.size();
    }

    private int getGradesCount() {
        // A null gradebook counts as empty, which leaves only the total row.
        return mModule.gradebook != null ? mModule.gradebook.size() : 0;
    }

    /**
     * Caches the title, points and maximum-points text views of one grade row.
     */
    private class GradeViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final TextView mGrade;
        private final TextView mGradeMax;

        GradeViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
            mGrade = view.findViewById(R.id.grade);
            mGradeMax = view.findViewById(R.id.grade_max);
        }

        @Override
        public String toString() {
            // Appends the three displayed texts to the default description.
            return super.toString() + " '" + mTitle.getText() + " '" + mGrade.getText() + " '" + mGradeMax.getText() + "'";
        }
    }
}
